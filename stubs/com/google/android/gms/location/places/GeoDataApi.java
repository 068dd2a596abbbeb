// Stand-in for Google Play services places (Google's place server): searches the place list in
// the class-path resource places.json (stubs/places.json), a JSON array of
// {"id", "name", "address", "lat", "lng", "types": [web API type names]}.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class GeoDataApi {

    private static final int SUCCESS = 0;
    private static final int ERROR = 13;

    private static List<Place> places;

    GeoDataApi() {
    }

    /**
     * Places whose name and address together hold every word of the query, those inside the
     * bounds first. The filter is not applied: the app only asks for no filter (type 0).
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        List<AutocompletePrediction> inside = new ArrayList<>();
        List<AutocompletePrediction> outside = new ArrayList<>();
        String[] words = query.toLowerCase(Locale.ROOT).split("[\\s,]+");
        for (Place place : places()) {
            String text = (place.getName() + " " + place.getAddress()).toLowerCase(Locale.ROOT);
            boolean matches = true;
            for (String word : words) {
                matches &= text.contains(word);
            }
            if (matches) {
                (bounds != null && bounds.contains(place.getLatLng()) ? inside : outside).add(new AutocompletePrediction(place));
            }
        }
        inside.addAll(outside);
        return new PendingResult<>(new AutocompletePredictionBuffer(new Status(SUCCESS), inside));
    }

    /** The places with the given ids; an error status when there is none. */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<>();
        for (Place place : places()) {
            if (Arrays.asList(placeIds).contains(place.getId())) {
                found.add(place);
            }
        }
        return new PendingResult<>(new PlaceBuffer(new Status(found.isEmpty() ? ERROR : SUCCESS), found));
    }

    private static synchronized List<Place> places() {
        if (places == null) {
            try (InputStream in = GeoDataApi.class.getResourceAsStream("/places.json")) {
                JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                places = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    places.add(new Place(list.getJSONObject(i)));
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("cannot read places.json", e);
            }
        }
        return places;
    }
}
