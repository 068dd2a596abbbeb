// Stand-in for Google Play services places (Google's place server): a place matching typed text.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

import java.util.List;

public final class AutocompletePrediction {

    private final Place place;

    AutocompletePrediction(Place place) {
        this.place = place;
    }

    public String getPlaceId() {
        return place.getId();
    }

    /** The name, as plain text: the match style is not applied. */
    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return place.getName();
    }

    /** The address, as plain text: the match style is not applied. */
    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return place.getAddress();
    }

    /** Name and address, as plain text: the match style is not applied. */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        return place.getName() + ", " + place.getAddress();
    }

    public List<Integer> getPlaceTypes() {
        return place.types;
    }
}
