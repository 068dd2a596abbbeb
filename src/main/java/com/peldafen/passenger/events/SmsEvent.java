/*
 * Holds one public code string; with no constructor, it is null until assigned directly.
 */
package com.peldafen.passenger.events;

public class SmsEvent {
    public String mCode;
}
