// Stand-in for Google Play services places (Google's place server): the kind of place to search
// for. The app asks only for no filter (type 0), so it is not kept.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    public static final class Builder {

        public Builder setTypeFilter(int typeFilter) {
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter();
        }
    }
}
