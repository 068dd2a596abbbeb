package com.peldafen.passenger.events;

public class SmsEvent {
    public String mCode;

    public SmsEvent(String code) {
        this.mCode = code;
    }
}
