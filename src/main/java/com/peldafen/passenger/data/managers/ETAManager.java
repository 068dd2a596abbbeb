/*
 * Fetches arrival-time estimates through a repository built from the backend's shared REST
 * adapter. Two GET routes are added: one that takes departure and arrival coordinates, and one
 * that takes a ride id. Both methods build a parameter map, invoke their route and turn the JSON
 * object reply into an Eta with the repository's createObject. A null reply is passed on as a
 * successful null result, and errors are forwarded unchanged.
 */
package com.peldafen.passenger.data.managers;

import com.google.android.gms.maps.model.LatLng;
import com.galdano.android.loopback.PersistedModelRepository;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;
import com.peldafen.passenger.BuildConfig;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Eta;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ETAManager {

    private ETARepository mETARepository;

    ETAManager(Backend backend) {
        mETARepository = backend.getRestAdapter().createRepository(ETARepository.class);
    }

    public ETARepository getmETARepository() {
        return mETARepository;
    }

    public static class ETARepository extends PersistedModelRepository<Eta> {
        public ETARepository() {
            super("eta", null, Eta.class);
        }

        @Override
        public RestContract createContract() {
            final RestContract contract = super.createContract();
            final String cls = getClassName();
            contract.addItem(new RestContractItem("/eta", "GET"), cls + ".eta");
            // The ":rideId" segment has the same name as the "rideId" parameter key that
            // getRideEta sends.
            contract.addItem(new RestContractItem("/eta/:rideId", "GET"), cls + ".rideEta");
            return contract;
        }

        public void getEta(LatLng departure, LatLng arrival, final ObjectCallback<Eta> callback) {
            final Map<String, Object> params = new HashMap<>();
            // Either point may be null, and its pair of keys is then left out; e.g. a null arrival
            // sends only departureLat and departureLng, plus backend if it is set.
            if (departure != null) {
                params.put("departureLat", departure.latitude);
                params.put("departureLng", departure.longitude);
            }
            if (arrival != null) {
                params.put("arrivalLat", arrival.latitude);
                params.put("arrivalLng", arrival.longitude);
            }
            // The build-time backend value is sent only when Utils.isNull says it is set;
            // otherwise no "backend" key is sent.
            if (!Utils.isNull(BuildConfig.DISPATCH_BACKEND)) {
                params.put("backend", BuildConfig.DISPATCH_BACKEND);
            }
            invokeStaticMethod("eta", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Eta eta = null;
                    // A null JSON reply leads to onSuccess(null) rather than onError, so callers
                    // must handle a null Eta.
                    if (jsonObject != null) {
                        Map<String, Object> model = JsonUtil.fromJson(jsonObject);
                        eta = createObject(model);
                    }
                    callback.onSuccess(eta);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        public void getRideEta(String rideId, final ObjectCallback<Eta> callback) {
            final Map<String, Object> params = new HashMap<>();
            // The ride id goes into the map as given, with no check for null or empty.
            params.put("rideId", rideId);
            invokeStaticMethod("rideEta", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Eta eta = null;
                    if (jsonObject != null) {
                        Map<String, Object> model = JsonUtil.fromJson(jsonObject);
                        eta = createObject(model);
                    }
                    callback.onSuccess(eta);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }
    }
}
