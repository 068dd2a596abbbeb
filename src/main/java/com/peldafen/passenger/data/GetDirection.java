/*
 * Runs one Directions request in doInBackground, off the main thread. Each route's encoded
 * overview polyline becomes a PolylineOptions styled from resources. AsyncTask then calls
 * onPostExecute on the main thread, which hands the list to the default EventBus. The context is
 * held for the task's whole life, to read the API key and the line width and color. The system
 * property host.google replaces the base host when it is set.
 */
package com.peldafen.passenger.data;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.events.AddPolyLineEvent;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okio.Okio;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the Directions API for the route between two points and posts it on the main thread as
 * an AddPolyLineEvent, one line per route. A failed request posts an empty list, so the map may
 * ask again.
 */
public class GetDirection extends AsyncTask<Void, Void, List<PolylineOptions>> {
    private Context mContext;
    private LatLng mOrigin, mDestination;

    public GetDirection(Context context, LatLng origin, LatLng destination) {
        mContext = context;
        mOrigin = origin;
        mDestination = destination;
    }

    @Override
    protected List<PolylineOptions> doInBackground(Void... params) {
        List<PolylineOptions> lines = new ArrayList<>();
        try {
            // The coordinates are filled in through %s, so each double goes in as its
            // Double.toString text, e.g. origin=52.37,4.89.
            URL url = new URL(String.format(System.getProperty("host.google", "https://maps.googleapis.com") + "/maps/api/directions/json?origin=%s,%s&destination=%s,%s&key=%s", mOrigin.latitude, mOrigin.longitude, mDestination.latitude, mDestination.longitude, mContext.getString(R.string.google_web_api_key)));
            // The whole body is read as UTF-8 text before parsing. A reply with no routes array
            // throws JSONException and ends in the catch below.
            JSONArray routes = new JSONObject(Okio.buffer(Okio.source(url.openStream())).readUtf8()).getJSONArray("routes");
            for (int i = 0; i < routes.length(); i++) {
                // Only the route's overview polyline is decoded into points; the per-step
                // polylines are not read.
                List<LatLng> points = PolyUtil.decode(routes.getJSONObject(i).getJSONObject("overview_polyline").getString("points"));
                lines.add(new PolylineOptions()
                        .add(points.toArray(new LatLng[0]))
                        .width(mContext.getResources().getInteger(R.integer.route_line_width))
                        .color(ContextCompat.getColor(mContext, R.color.route_color)));
            }
        } catch (IOException | JSONException e) {
            // Routes parsed before the error stay in the list, so a failure partway through posts
            // a partial list rather than an empty one.
            e.printStackTrace();
        }
        return lines;
    }

    @Override
    protected void onPostExecute(List<PolylineOptions> lines) {
        EventBus.getDefault().post(new AddPolyLineEvent(lines));
    }
}
