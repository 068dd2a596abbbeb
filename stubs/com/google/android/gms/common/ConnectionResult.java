// Stand-in for Google Play services common (on a host without Play services): a connection outcome.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
}
