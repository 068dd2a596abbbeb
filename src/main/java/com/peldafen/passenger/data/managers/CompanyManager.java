/*
 * Builds a company repository and a point-of-interest repository once, from the backend's shared
 * REST adapter, when the manager is constructed. It then hands them out through getters, so every
 * caller of a given manager shares the same two repositories.
 */
package com.peldafen.passenger.data.managers;

import com.galdano.android.loopback.PersistedModelRepository;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.POI;

public class CompanyManager {

    private final CompanyRepository mCompanyRepository;
    private final POIRepository mPOIRepository;

    CompanyManager(Backend backend) {
        mCompanyRepository = backend.getRestAdapter().createRepository(CompanyRepository.class);
        mPOIRepository = backend.getRestAdapter().createRepository(POIRepository.class);
    }

    public CompanyRepository getCompanyRepository() {
        return mCompanyRepository;
    }

    public POIRepository getPOIRepository() {
        return mPOIRepository;
    }

    public static class POIRepository extends PersistedModelRepository<POI> {
        public POIRepository() {
            // Passes "poi" as the second constructor argument, whereas CompanyRepository passes
            // null there.
            super("poi", "poi", POI.class);
        }
    }

    public static class CompanyRepository extends PersistedModelRepository<Company> {
        public CompanyRepository() {
            super("company", null, Company.class);
        }
    }
}
