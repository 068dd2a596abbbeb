/*
 * Finds available drivers near a point through a repository built from the backend's shared REST
 * adapter. getTaxis packs the coordinates, radius, a fixed status and a limit into parameters and
 * calls a GET nearLocation route. It then parses the JSON array reply into a list of Driver
 * objects for the callback.
 */
package com.peldafen.passenger.data.managers;

import com.galdano.android.loopback.PersistedModelRepository;
import com.galdano.android.loopback.callbacks.JsonArrayParser;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;
import com.peldafen.passenger.data.models.Driver;

import java.util.HashMap;
import java.util.Map;

public class DriverManager {

    private DriverRepository mDriverRepository;

    DriverManager(Backend backend) {
        mDriverRepository = backend.getRestAdapter().createRepository(DriverRepository.class);
    }

    public DriverRepository getDriverRepository() {
        return mDriverRepository;
    }

    public static class DriverRepository extends PersistedModelRepository<Driver> {
        public DriverRepository() {
            super("vehicles", null, Driver.class);
        }

        @Override
        public RestContract createContract() {
            final RestContract contract = super.createContract();
            final String cls = getClassName();
            // The route path embeds a filter that asks only for the id, bearing and gps fields, so
            // those are the fields the parsed Driver objects can be expected to carry.
            contract.addItem(new RestContractItem("/drivers/nearLocation?filter={\"fields\":[\"id\",\"bearing\",\"gps\"]}", "GET"), cls + ".NearLocation");
            return contract;
        }

        public void getTaxis(double lat, double lng, int radius, int limit, ListCallback<Driver> callback) {
            Map<String, Object> params = new HashMap<>();
            params.put("latitude", lat);
            params.put("longitude", lng);
            params.put("radius", radius);
            // The status is always "available"; callers cannot choose another status.
            params.put("status", "available");
            params.put("limit", limit);

            // JsonArrayParser uses this repository to turn each element of the returned array into
            // a Driver before passing the list to the callback.
            invokeStaticMethod("NearLocation", params, new JsonArrayParser(this, callback));
        }
    }
}
