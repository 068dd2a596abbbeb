/*
 * Runnable that blocks on an HTTP request, so it is meant for a background thread. It asks the
 * Google Places nearby search for airports within 50 km of the given coordinates and turns each
 * result into a FilterPlace. It then posts all of them in one AirportEvent on EventBus. On any I/O
 * or JSON error the stack trace is printed and no event is posted.
 */
package com.peldafen.passenger.data;

import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.FilterPlace;
import com.peldafen.passenger.events.AirportEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAirports implements Runnable {
    /**
     * lat and lng are passed as text straight into the location query parameter; mResult keeps the
     * raw response body.
     */
    private String mResult = "", lat, lng;
    private List<Object> data;
    private InputStream mInputStream;
    private ArrayList<FilterPlace> mPlaces;
    private HashMap<String, Object> mPoiLoc;

    public GetAirports(String lat, String lng) {
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public void run() {
        URL url = null;
        mPlaces = new ArrayList<>();
        try {
            // The "host.google" system property can replace the Places host; radius=50000 sets the
            // search radius in meters.
            url = new URL(String.format(System.getProperty("host.google", "https://maps.googleapis.com") + "/maps/api/place/nearbysearch/json?location=%s,%s&radius=50000&type=airport&key=%s", lat, lng, Application.getSharedInstance().getString(R.string.google_web_api_key)));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {
                mInputStream = urlConnection.getInputStream();
                // A buffer of 8 characters reads the UTF-8 response line by line.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(mInputStream, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                mInputStream.close();
                mResult = sb.toString();

                JSONObject json = new JSONObject(mResult);
                // The "results" array is converted into a list of maps, so the nested geometry can
                // be read with plain map lookups.
                data = JsonUtil.fromJson(json.getJSONArray("results"));
                urlConnection.disconnect();
                for (HashMap<String, Object> place : (Iterable<HashMap<String, Object>>) (Object) data) {
                    // Coordinates sit at geometry.location; String.valueOf turns a missing lat or
                    // lng into the text "null".
                    mPoiLoc = ((HashMap<String, Object>) place.get("geometry"));
                    mPoiLoc = ((HashMap<String, Object>) mPoiLoc.get("location"));
                    FilterPlace filterPlace = new FilterPlace();
                    filterPlace.setLatitude(String.valueOf(mPoiLoc.get("lat")));
                    filterPlace.setLongitude(String.valueOf(mPoiLoc.get("lng")));
                    filterPlace.setName((String) place.get("name"));
                    filterPlace.setPlaceId((String) place.get("place_id"));
                    filterPlace.setVicinity((String) place.get("vicinity"));
                    filterPlace.setTypes((ArrayList) place.get("types"));
                    mPlaces.add(filterPlace);

                }

                AirportEvent event = new AirportEvent();
                event.setData(mPlaces);
                // The event is posted even when the search found nothing, carrying an empty list.
                EventBus.getDefault().post(event);

            } catch (IOException e) {
                e.printStackTrace();

            }


        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
