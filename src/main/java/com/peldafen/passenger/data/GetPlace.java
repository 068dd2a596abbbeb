package com.peldafen.passenger.data;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.events.OrderAddressEvent;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import okio.Okio;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves a place id with the Places details API into an app Address and posts it as an
 * OrderAddressEvent. A name and types already known (from a FilterPlace) go into the address's
 * alias and type. Nothing is posted when the lookup fails.
 */
public class GetPlace implements Runnable {
    private String mPlaceId, mName;
    private ArrayList mTypes;

    public GetPlace(String placeId) {
        this(placeId, null, null);
    }

    public GetPlace(String placeId, String name, ArrayList types) {
        mPlaceId = placeId;
        mName = name;
        mTypes = types;
    }

    @Override
    public void run() {
        try {
            URL url = new URL(String.format(System.getProperty("host.google", "https://maps.googleapis.com") + "/maps/api/place/details/json?placeid=%s&key=%s", mPlaceId, Application.getSharedInstance().getString(R.string.google_web_api_key)));
            JSONObject result = new JSONObject(Okio.buffer(Okio.source(url.openStream())).readUtf8()).getJSONObject("result");
            JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
            // Each address component names its part in "types", e.g. route or street_number.
            JSONObject parts = new JSONObject();
            JSONArray components = result.getJSONArray("address_components");
            for (int i = 0; i < components.length(); i++) {
                JSONObject component = components.getJSONObject(i);
                JSONArray types = component.getJSONArray("types");
                for (int j = 0; j < types.length(); j++) {
                    parts.put(types.getString(j), "country".equals(types.getString(j)) ? component.getString("short_name") : component.getString("long_name"));
                }
            }
            Address address = new Address(location.getDouble("lat"), location.getDouble("lng"), mPlaceId,
                    parts.optString("route", null), parts.optString("country", null), parts.optString("locality", null),
                    parts.optString("postal_code", null), parts.optString("street_number", null), result.optString("formatted_address", null));
            address.setAlias(mName);
            address.setType(mTypes);
            EventBus.getDefault().post(new OrderAddressEvent(address));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }
}
