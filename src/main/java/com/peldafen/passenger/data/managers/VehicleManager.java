/*
 * Gives the app a REST repository for Vehicle records, created once from the backend's adapter and
 * shared through getVehicleRepository.
 */
package com.peldafen.passenger.data.managers;

import com.galdano.android.loopback.PersistedModelRepository;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;
import com.peldafen.passenger.data.models.Vehicle;

public class VehicleManager {

    private VehicleRepository mVehicleRepository;

    VehicleManager(final Backend backend) {
        mVehicleRepository = backend.getRestAdapter()
                .createRepository(VehicleRepository.class);
    }

    public VehicleRepository getVehicleRepository() {
        return mVehicleRepository;
    }

    public static class VehicleRepository extends PersistedModelRepository<Vehicle> {

        public VehicleRepository() {
            // The plural name is passed as null, so route naming is left to the base class's
            // handling of that case.
            super("vehicles", null, Vehicle.class);
        }

        /**
         * Adds a "vehicle" method that GETs /vehicles/ with a JSON filter in the query string,
         * asking the server for at most 30 records.
         */
        @Override
        public RestContract createContract() {
            RestContract contract = super.createContract();
            final String className = getClassName();
            contract.addItem(new RestContractItem(
                    "/vehicles/?filter={\"limit\":\"30\"}",
                    "GET"), className + ".vehicle");
            return contract;
        }

    }

}
