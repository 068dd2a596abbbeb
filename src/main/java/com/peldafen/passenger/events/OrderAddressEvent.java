package com.peldafen.passenger.events;

import com.peldafen.passenger.data.models.Address;

/**
 * Carries either a platform geocoder address or, from GetPlace, an app Address model.
 */
public class OrderAddressEvent {
    public android.location.Address mAddress;
    public Address mAddressModel;

    public OrderAddressEvent(android.location.Address address) {
        this.mAddress = address;
    }

    public OrderAddressEvent(Address addressModel) {
        this.mAddressModel = addressModel;
    }
}
