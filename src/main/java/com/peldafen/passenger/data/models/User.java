/*
 * Extends the loopback User with the passenger's profile: names, email, phone with its
 * verification flag, social login ids and tokens, type, address id, language and a blocked flag.
 * Password and email are overridden to use fields declared here. Phone verification and the
 * active-ride lookup are delegated to the repository the user is attached to, and only proceed
 * when that repository is a UserManager.UserRepository. validateSmsToken calls the remote validate
 * method directly.
 */
package com.peldafen.passenger.data.models;

import android.text.TextUtils;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.Transient;
import com.galdano.android.remoting.adapters.Adapter;
import com.peldafen.passenger.data.managers.UserManager;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class User extends com.galdano.android.loopback.User implements Serializable {
    public User() {
        super();
    }

    public User(String fname, String lname, String email, String phone) {
        // Fills the fields through the setters; the no-argument constructor leaves these strings
        // null.
        this.setLname(lname);
        this.setFname(fname);
        this.setEmail(email);
        this.setPhoneNumber(phone);
    }

    private String password;
    @Override
    public String getPassword() {
        return password;
    }
    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    private String facebookId;
    public String getFacebookId() {
        return facebookId;
    }
    public void setFacebookId(String fbId) {
        this.facebookId = fbId;
    }

    private String googleId;
    public String getGoogleId() {
        return googleId;
    }
    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    private String fname;
    public String getFname() {
        return fname;
    }
    public void setFname(String fname) {
        this.fname = fname;
    }

    private String lname;
    public String getLname() {
        return lname;
    }
    public void setLname(String lname) {
        this.lname = lname;
    }

    private String email;
    @Override
    public String getEmail() {
        return email;
    }
    @Override
    public void setEmail(String email) {
        this.email = email;
    }

    @Transient
    public void setName(String firstName, String lastName) {

    }

    @Transient
    public String getFirstName() {
        return fname;
    }

    @Transient
    public void setFirstName(String firstName) {
        this.fname = firstName;
    }

    @Transient
    public String getLastName() {
        return lname;
    }

    @Transient
    public void setLastName(String lastName) {
        this.lname = lastName;
    }

    @Transient
    public String getFullName() {
        // Empty means null or zero length, as TextUtils.isEmpty checks. Examples: Ann and Lee give
        // Ann Lee, Ann with an empty last name gives Ann, and both empty give null rather than an
        // empty string.
        if (TextUtils.isEmpty(lname) && TextUtils.isEmpty(fname)) {
            return null;
        } else if (TextUtils.isEmpty(lname) && !TextUtils.isEmpty(fname)) {
            return fname;
        } else if (!TextUtils.isEmpty(lname) && TextUtils.isEmpty(fname)) {
            return lname;
        } else {
            return fname + " " + lname;
        }
    }

    private String phone;
    public String getPhoneNumber() {
        return phone;
    }
    public void setPhoneNumber(String phone) {
        this.phone = phone;
    }

    private boolean phoneVerified;

    private String facebookToken;
    public String getFacebookToken() {
        return facebookToken;
    }
    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    private String googleToken;
    public String getGoogleToken() {
        return googleToken;
    }
    public void setGoogleToken(String googleToken) {
        this.googleToken = googleToken;
    }

    public void validateSmsToken(String smsToken, final VoidCallback callback) {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("smsToken", smsToken);

        // The response body is ignored; any successful answer from the validate method is reported
        // as onSuccess with no data.
        this.invokeMethod("validate", parameters, new Adapter.JsonObjectCallback() {
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess();
            }
        });
    }

    private String type;
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    private String addressId;
    public String getAddressId() {
        return addressId;
    }
    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    private String language;
    public String getLanguage() {
        return language;
    }
    public void setLanguage(String language) {
        this.language = language;
    }

    @Transient
    public void verifyPhone(String smsToken, final ObjectCallback<User> callback) {
        // With no UserManager.UserRepository attached this throws instead of calling the callback.
        // String.valueOf turns an id of any type into a string before it is passed on.
        if (this.getRepository() != null && this.getRepository() instanceof UserManager.UserRepository) {
            ((UserManager.UserRepository) this.getRepository()).verifyPhone(String.valueOf(getId()), smsToken, callback);
        } else {
            throw new IllegalStateException("getRepository() is null or not an instance of UserManager.UserRepository");
        }
    }

    @Transient
    public void getActiveRide(final ObjectCallback<Ride> callback) {
        if (this.getRepository() != null && this.getRepository() instanceof UserManager.UserRepository) {
            ((UserManager.UserRepository) this.getRepository()).getActiveRide((String) getId(), new ObjectCallback<Ride>() {
                @Override
                public void onSuccess(Ride object) {
                    callback.onSuccess(object);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }
    }

    public boolean isPhoneVerified() {
        return phoneVerified;
    }

    public void setPhoneVerified(boolean phoneVerified) {
        this.phoneVerified = phoneVerified;
    }

    /**
     * Starts false, so a user whose data never sets it counts as not blocked.
     */
    private boolean blocked = false;
    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
}
