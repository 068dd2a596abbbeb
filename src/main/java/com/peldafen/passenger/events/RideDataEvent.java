/*
 * Bundles a ride with its driver and vehicle as public fields set together in one constructor
 * call. Any of the three may be null if passed so.
 */
package com.peldafen.passenger.events;

import com.peldafen.passenger.data.models.Driver;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.Vehicle;

public class RideDataEvent {
    public Ride mRide;
    public Driver mDriver;
    public Vehicle mVehicle;

    public RideDataEvent(Ride ride, Driver driver, Vehicle vehicle) {
        this.mRide = ride;
        this.mDriver = driver;
        this.mVehicle = vehicle;
    }
}
