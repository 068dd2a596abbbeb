package com.galdano.android.loopback;

/**
 * The login answer: its id is the token, userId the logged-in user.
 */
public class AccessToken extends Model {

    private Object userId;

    public Object getUserId() {
        return userId;
    }

    public void setUserId(Object userId) {
        this.userId = userId;
    }
}
