/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.peldafen.passenger;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.peldafen.passenger.bolt.permission.C2D_MESSAGE";
    }
}
