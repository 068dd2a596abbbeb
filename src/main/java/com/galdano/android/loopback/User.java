package com.galdano.android.loopback;

/**
 * A user account, logged in with its email and password.
 */
public class User extends PersistedModel {

    private String email;
    private String password;

    public User() {
        super(null, null);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
