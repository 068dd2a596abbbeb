/*
 * Carries no data; receiving an instance of this type is the whole message.
 */
package com.peldafen.passenger.events;

public class NoNetworkEvent {
}
