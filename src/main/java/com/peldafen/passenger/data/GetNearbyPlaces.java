/*
 * Runs on whatever thread the caller gives it. It builds the search URL from the lat and lng text
 * and converts the results array through JsonUtil into plain maps and lists. Each result's
 * coordinates, name, place id, vicinity and types are copied into a FilterPlace. The AirportEvent
 * is posted on the default EventBus after an IOException or JSONException too. FilterResultAdapter
 * subscribes to it on the main thread.
 */
package com.peldafen.passenger.data;

import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.FilterPlace;
import com.peldafen.passenger.events.AirportEvent;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okio.Okio;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the places within 500 m of a position with a Places nearby search, like GetAirports, and
 * posts them as an AirportEvent; the list is empty when the search fails.
 */
public class GetNearbyPlaces implements Runnable {
    private String lat, lng;

    public GetNearbyPlaces(String lat, String lng) {
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public void run() {
        ArrayList<FilterPlace> places = new ArrayList<>();
        try {
            // lat and lng are inserted unchanged, so they must already be decimal text, e.g.
            // location=52.3,4.7.
            URL url = new URL(String.format(System.getProperty("host.google", "https://maps.googleapis.com") + "/maps/api/place/nearbysearch/json?location=%s,%s&radius=500&key=%s", lat, lng, Application.getSharedInstance().getString(R.string.google_web_api_key)));
            List<Object> data = JsonUtil.fromJson(new JSONObject(Okio.buffer(Okio.source(url.openStream())).readUtf8()).getJSONArray("results"));
            // The cast through Object lets the raw List be walked as maps; each element is cast to
            // HashMap as it is reached.
            for (HashMap<String, Object> place : (Iterable<HashMap<String, Object>>) (Object) data) {
                HashMap<String, Object> location = (HashMap<String, Object>) ((HashMap<String, Object>) place.get("geometry")).get("location");
                FilterPlace filterPlace = new FilterPlace();
                // String.valueOf keeps whatever number JsonUtil produced, e.g. 52.3 becomes
                // "52.3". A missing value becomes "null", which Utils.isNull treats as absent.
                filterPlace.setLatitude(String.valueOf(location.get("lat")));
                filterPlace.setLongitude(String.valueOf(location.get("lng")));
                filterPlace.setName((String) place.get("name"));
                filterPlace.setPlaceId((String) place.get("place_id"));
                filterPlace.setVicinity((String) place.get("vicinity"));
                // types stays the raw list of the API's type strings, the same shape that GetPlace
                // takes as an address type.
                filterPlace.setTypes((ArrayList) place.get("types"));
                places.add(filterPlace);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        AirportEvent event = new AirportEvent();
        event.setData(places);
        EventBus.getDefault().post(event);
    }
}
