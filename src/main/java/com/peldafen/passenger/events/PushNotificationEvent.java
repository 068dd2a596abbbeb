/*
 * Wraps a push notification bundle as a parcelable event. It pulls out the title, message, type,
 * ride id and active flag, and keeps the whole bundle as well. CREATOR rebuilds an instance from a
 * Parcel written by writeToParcel, so the event can travel wherever Android expects a Parcelable.
 */
package com.peldafen.passenger.events;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class PushNotificationEvent implements Parcelable {

    public static final Parcelable.Creator<PushNotificationEvent> CREATOR = new Parcelable.Creator<PushNotificationEvent>() {
        @Override
        public PushNotificationEvent createFromParcel(Parcel source) {
            return new PushNotificationEvent(source);
        }

        @Override
        public PushNotificationEvent[] newArray(int size) {
            return new PushNotificationEvent[size];
        }
    };
    private final Bundle originalPushNotification;
    private final String title;
    private final String message;
    private final String action;
    private final String rideId;
    private final String type;
    private final boolean rideActive;
    /**
     * Missing string keys leave their fields null, and a missing "active" key gives false. The
     * action is not read from the bundle and stays null.
     */
    public PushNotificationEvent(Bundle bundle){
        this.originalPushNotification = bundle;
        this.title = bundle.getString("title");
        this.message = bundle.getString("message");
        this.type = bundle.getString("type");
        this.rideId = bundle.getString("rideId");
        this.rideActive = bundle.getBoolean("active", false);
        this.action = null;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: bundle, title, message,
     * type, ride id, action, then the flag as one byte. Changing either order without the other
     * shifts every later field.
     */
    protected PushNotificationEvent(Parcel in) {
        this.originalPushNotification = in.readBundle();
        this.title = in.readString();
        this.message = in.readString();
        this.type = in.readString();
        this.rideId = in.readString();
        this.action = in.readString();
        this.rideActive = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(this.originalPushNotification);
        dest.writeString(this.title);
        dest.writeString(this.message);
        dest.writeString(this.type);
        dest.writeString(this.rideId);
        dest.writeString(this.action);
        // The boolean is stored as a byte of 1 or 0, and the reader treats any nonzero byte as
        // true.
        dest.writeByte((byte) (this.rideActive ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }
    public Bundle getOriginalPushNotification() {
        return originalPushNotification;
    }
    public String getTitle() {
        return title;
    }
    public String getMessage() {
        return message;
    }
    public String getAction() {
        return action;
    }
    public String getRideId() { return rideId; }
    public String getType() { return type; }
    public boolean isRideActive() {
        return rideActive;
    }
    /**
     * Returns true for every event, whatever its contents.
     */
    public boolean shouldShowDialog() {
        return true;
    }
}
