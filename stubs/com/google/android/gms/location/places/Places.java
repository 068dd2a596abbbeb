// Stand-in for Google Play services places (Google's place server): the places APIs.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {

    public static final Api<Void> GEO_DATA_API = new Api<>();
    public static final GeoDataApi GeoDataApi = new GeoDataApi();
}
