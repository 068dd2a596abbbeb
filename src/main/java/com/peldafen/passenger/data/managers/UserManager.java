/*
 * Wraps a REST-backed user repository to register, log in, log out, look up and update the app's
 * current user, reporting every outcome through asynchronous callbacks. UserManager builds a User
 * for each sign-up kind, saves it, and then logs in with the same credentials so the caller
 * receives a session. The nested UserRepository adds server routes to its contract and turns login
 * responses into an access token that is set on the shared REST adapter. It also keeps the current
 * user's id and a cached copy, which later lookups read before they ask the server.
 */
package com.peldafen.passenger.data.managers;

import com.galdano.android.loopback.AccessToken;
import com.galdano.android.loopback.AccessTokenRepository;
import com.galdano.android.loopback.PersistedUserRepository;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.User;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class UserManager {

    /**
     * Kept so the manager can reach the shared backend; the repository below is built from its
     * REST adapter.
     */
    final Backend mBackend;
    /**
     * Created once in the constructor and handed out by getUserRepository, so every caller shares
     * the same login state and user cache.
     */
    final UserRepository mUserRepository;

    /**
     * Package-private, so managers are only built inside this package from an existing Backend.
     */
    UserManager(final Backend backend) {
        mBackend = backend;
        mUserRepository = backend.getRestAdapter()
                .createRepository(UserRepository.class);
    }

    public UserRepository getUserRepository() {
        return mUserRepository;
    }

    /**
     * Email and password sign-up. The type tag "password" is sent with the user so the server can
     * tell it apart from the "facebook" and "google" kinds set by the two methods below.
     */
    public User registerUser(String firstName,String lastName, String email, String phone, String password, final ObjectCallback<User> callback) {
        User user = new User(firstName, lastName, email, phone);
        user.setPassword(password);
        user.setType("password");
        return registerUser(user, callback);
    }

    /**
     * The Facebook id and token set here are also what loginUser(User, ...) later checks to choose
     * the facebook login path.
     */
    public User registerFacebookUser(String firstName, String lastName, String email, String phone, String facebookId, String facebookToken, final ObjectCallback<User> callback) {
        User user = new User(firstName, lastName, email, phone);
        user.setFacebookId(facebookId);
        user.setFacebookToken(facebookToken);
        user.setType("facebook");
        return registerUser(user, callback);
    }

    public User registerGoogleUser(String firstName, String lastName, String email, String phone, String googleId, String googleToken, final ObjectCallback<User> callback) {
        User user = new User(firstName, lastName, email, phone);
        user.setGoogleId(googleId);
        user.setGoogleToken(googleToken);
        user.setType("google");
        return registerUser(user, callback);
    }

    /**
     * Returns the new User at once, before the asynchronous save has finished, so its
     * server-assigned fields may still be unset when the caller first reads it.
     */
    public User registerUser(final User user, final ObjectCallback<User> callback) {
        final User new_user = getUserRepository().createObject(user.toMap());
        // Locale.getDefault().getLanguage() usually gives a lowercase code. A Dutch device
        // therefore stores "nl", because the matched value is kept as given, while a French device
        // ("fr") falls through and stores "EN".
        final String language = Locale.getDefault().getLanguage();
        // Only Dutch and English are supported; anything else falls back to English
        if("NL".equalsIgnoreCase(language) || "EN".equalsIgnoreCase(language)) {
            new_user.setLanguage(language);
        } else {
            new_user.setLanguage("EN");
        }
        // Logs in only after the save succeeds, because the server must hold the account before
        // the credentials can be checked. A failed save goes straight to the caller and skips the
        // login.
        new_user.save(new VoidCallback() {
            @Override
            public void onSuccess() {
                getUserRepository().loginUser(new_user, callback);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
        return new_user;
    }

    public String getCurrentUserId() {
        return String.valueOf(getUserRepository().getCurrentUserId());
    }

    public void getCurrentUser(ObjectCallback<User> callback) {
        getUserRepository().getCurrentUser(callback);
    }

    /**
     * Answers from the cache when it can and asks the server only otherwise. A null user from the
     * server is turned into an error, so onSuccess always receives a user.
     */
    public void isLoggedIn(ObjectCallback<User> callback) {
        if(getUserRepository().getCachedCurrentUser() == null) {
            getUserRepository().findCurrentUser(new ObjectCallback<User>() {
                @Override
                public void onSuccess(User object) {

                    if(object == null) callback.onError(new Throwable("user is null"));
                    else callback.onSuccess(object);

                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        } else {
            callback.onSuccess(getUserRepository().getCachedCurrentUser());
        }
    }

    /**
     * These three login helpers differ only in the provider enum, which decides how login and
     * secret are wrapped inside the request.
     */
    public void loginDefault(final String email, final String password, final com.galdano.android.loopback.UserRepository.LoginCallback<User> callback) {
        getUserRepository().loginUser(UserRepository.LoginProvider.taxiid, email, password, callback);
    }

    public void loginGoogle(final String id, final String token, final com.galdano.android.loopback.UserRepository.LoginCallback<User> callback) {
        getUserRepository().loginUser(UserRepository.LoginProvider.google, id, token, callback);
    }

    public void loginFacebook(final String id, final String token, final com.galdano.android.loopback.UserRepository.LoginCallback<User> callback) {
        getUserRepository().loginUser(UserRepository.LoginProvider.facebook, id, token, callback);
    }

    public void logout(final VoidCallback callback) {
        getUserRepository().logout(callback);
    }

    /**
     * Calls the "reset" route declared in createContract. The "id" entry is sent as null and only
     * the email identifies the account; the response body is ignored and only its arrival counts
     * as success.
     */
    public void resetPassword(String email, final VoidCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", null);
        params.put("email", email);
        getUserRepository().invokeStaticMethod("reset", params, new Adapter.Callback() {
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }

            @Override
            public void onSuccess(String responseBody) {
                callback.onSuccess();
            }
        });
    }

    /**
     * Repository for the "user" model with plural "users", so the routes below start with the name
     * the base class gives for REST URLs.
     */
    public static class UserRepository extends PersistedUserRepository<User> {

        /**
         * Created lazily by getAccessTokenRepository; it is only needed to turn login responses
         * into AccessToken objects.
         */
        private AccessTokenRepository accessTokenRepository;

        public UserRepository() {
            super("user", "users", User.class);
        }

        /**
         * Extends the base contract with five extra routes. Each route is keyed by className plus
         * a method name, and that same name is what invokeStaticMethod passes. For example
         * "getCompany" issues GET /users/:id/company, with :id expected to be filled from the
         * params entry of the same name.
         */
        @Override
        public RestContract createContract() {
            RestContract contract = super.createContract();
            final String className = getClassName();
            contract.addItem(new RestContractItem(
                    "/" + this.getNameForRestUrl() + "/:id/verifyPhone/:token",
                    "POST"), className + ".verifyPhone");
            contract.addItem(new RestContractItem(
                    "/" + this.getNameForRestUrl() + "/:id/activeRide",
                    "GET"), className + ".activeRide");
            contract.addItem(new RestContractItem(
                    "/" + this.getNameForRestUrl() + "/reset",
                    "POST"), className + ".reset");
            contract.addItem(new RestContractItem(
                    "/" + this.getNameForRestUrl() + "/:credentials/resendPhoneToken",
                    "GET"), className + ".resendPhoneToken");
            contract.addItem(new RestContractItem(
                    "/" + this.getNameForRestUrl() + "/:id/company",
                    "GET"), className + ".getCompany");
            return contract;
        }

        /**
         * A null argument leaves its field unchanged. A new phone number also clears the
         * phone-verified flag, so the number has to be verified again. The updated user is saved
         * through the same callback the caller gave.
         */
        public void updateUser(final String firstName, final String lastName, final String phone, final String email, final String password, final String addressId, final VoidCallback callback) {
            getCurrentUser(new ObjectCallback<User>() {
                @Override
                public void onSuccess(User user) {
                    if(firstName != null) user.setFirstName(firstName);
                    if(lastName != null) user.setLastName(lastName);
                    if(phone != null) {
                        user.setPhoneNumber(phone);
                        user.setPhoneVerified(false);
                    }
                    if(email != null) user.setEmail(email);
                    if(addressId != null) user.setAddressId(addressId);
                    if(password != null) user.setPassword(password);
                    user.save(callback);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * A null language still saves the user unchanged, so the callback fires in both cases.
         */
        public void updateUserLanguage(final String language, final VoidCallback callback) {
            getCurrentUser(new ObjectCallback<User>() {
                @Override
                public void onSuccess(User user) {
                    if(language != null) user.setLanguage(language);
                    user.save(callback);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }


        /**
         * Returns the cached user without a network call when one is held; otherwise it asks the
         * server for the current user and passes the result through as it comes.
         */
        public void getCurrentUser(final ObjectCallback<User> callback) {
            if(getCachedCurrentUser() != null) {
                callback.onSuccess(getCachedCurrentUser());
                return;
            }
            findCurrentUser(new ObjectCallback<User>() {
                @Override
                public void onSuccess(User object) {
                    callback.onSuccess(object);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Skips the cache on purpose. With a stored user id it fetches that record by id, so the
         * caller gets fresh server data; without one it falls back to findCurrentUser.
         */
        public void getCurrentUserNoCache(final ObjectCallback<User> callback) {
            if(getCurrentUserId() != null) {
                findById(getCurrentUserId(), new ObjectCallback<User>() {
                    @Override
                    public void onSuccess(User object) {
                        callback.onSuccess(object);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                    }
                });
            } else {
                findCurrentUser(new ObjectCallback<User>() {
                    @Override
                    public void onSuccess(User object) {
                        callback.onSuccess(object);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                    }
                });
            }
        }

        public void getUserLanguage(final ObjectCallback<String> callback) {
            getCurrentUser(new ObjectCallback<User>() {
                @Override
                public void onSuccess(User object) {
                    callback.onSuccess(object.getLanguage());
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Built on first use from the same REST adapter, so it shares the adapter's access token
         * and base URL.
         */
        private AccessTokenRepository getAccessTokenRepository() {
            if(accessTokenRepository == null) {
                accessTokenRepository = getRestAdapter().createRepository(AccessTokenRepository.class);
            }
            return accessTokenRepository;
        }

        /**
         * On success the caller is simply told. On failure the local session is still torn down:
         * the stored id is passed to destroy, the current id is cleared and the adapter's token is
         * removed. After that the error is reported, so a failed server logout still leaves the
         * app logged out locally.
         */
        @Override
        public void logout(final VoidCallback callback) {
            super.logout(new VoidCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onError(Throwable t) {
                    if(!Utils.isNull(getCurrentUserId())) destroy((String) getCurrentUserId());
                    setCurrentUserId(null);
                    getRestAdapter().clearAccessToken();
                    callback.onError(t);
                }
            });
        }

        /**
         * Every login request carries a fixed companyId plus one provider-keyed credentials map.
         * For example google with login "a" and secret "b" sends {"google": {"id": "a", "token":
         * "b"}}. Any provider other than google or facebook, taxiid included, sends {"password":
         * {"email": login, "password": secret}}.
         */
        public void loginUser(final LoginProvider provider, final String login, final String secret, final com.galdano.android.loopback.UserRepository.LoginCallback<User> callback) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("companyId", "IoFz8UXcv0rhmo1wDXNr4gHnR0VXxPv7hEMKMhTN*7I=");
            Map<String, Object> credentials = new HashMap<String, Object>();
            switch(provider) {
                case google:
                    credentials.put("id", login);
                    credentials.put("token", secret);
                    params.put("google", credentials);
                    break;
                case facebook:
                    credentials.put("id", login);
                    credentials.put("token", secret);
                    params.put("facebook", credentials);
                    break;
                default:
                    credentials.put("email", login);
                    credentials.put("password", secret);
                    params.put("password", credentials);
            }
            invokeStaticMethod("login", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    AccessToken accessToken = getAccessTokenRepository()
                            .createObject(JsonUtil.fromJson(response));
                    getRestAdapter().setAccessToken(accessToken.getId().toString());
                    JSONObject userObj = response.optJSONObject("user");
                    User user = null;
                    if (userObj != null) {
                        user = createObject(JsonUtil.fromJson(userObj));
                    }
                    setCurrentUserId(accessToken.getUserId());
                    cachedCurrentUser = user;
                    callback.onSuccess(accessToken, user);
                }
            });
        }

        /**
         * Chooses the login path from the tokens the User carries: Facebook is checked first, then
         * Google, and otherwise email and password. A user holding both tokens therefore logs in
         * through Facebook. Only the user is passed back and the access token is dropped.
         */
        public void loginUser(final User user, final ObjectCallback<User> callback) {
            final com.galdano.android.loopback.UserRepository.LoginCallback loginCallback = new com.galdano.android.loopback.UserRepository.LoginCallback<User>() {
                @Override
                public void onSuccess(AccessToken accessToken, User currentUser) {
                    callback.onSuccess(currentUser);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            };
            if(user.getFacebookToken() != null) {
                loginUser(LoginProvider.facebook, user.getFacebookId(), user.getFacebookToken(), loginCallback);
            } else if(user.getGoogleToken() != null) {
                loginUser(LoginProvider.google, user.getGoogleId(), user.getGoogleToken(), loginCallback);
            } else {
                loginUser(LoginProvider.taxiid, user.getEmail(), user.getPassword(), loginCallback);
            }
        }

        /**
         * An empty server response gives the caller a null user rather than an error.
         */
        public void verifyPhone(final String id, final String token, final ObjectCallback<User> callback) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("id", id);
            params.put("token", token);
            invokeStaticMethod("verifyPhone", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    User user = response != null ? createObject(JsonUtil.fromJson(response)) : null;
                    callback.onSuccess(user);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Builds the Company by mapping the response's JSON fields onto the Company bean.
         */
        public void getCompany(final String id, final ObjectCallback<Company> callback) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("id", id);
            invokeStaticMethod("getCompany", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    callback.onSuccess(BeanUtil.objectFromMap(JsonUtil.fromJson(response), Company.class));
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * The credentials value fills the :credentials segment of the route. The response body is
         * ignored and the call only signals success or failure.
         */
        public void resendPhoneToken(String credentials, final VoidCallback callback) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("credentials", credentials);
            invokeStaticMethod("resendPhoneToken", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    callback.onSuccess();
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Rides are built with the order manager's ride repository, reached through
         * Backend.getDefault(), so they come out as that repository's model objects. A null
         * response means no active ride and is passed on as null.
         */
        public void getActiveRide(String id, final ObjectCallback<Ride> callback) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("id", id);
            invokeStaticMethod("activeRide", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Ride ride = (response != null) ? Backend.getDefault().getOrderManager().getRideRepository().createObject(JsonUtil.fromJson(response)) : null;
                    callback.onSuccess(ride);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * The constant names are used only as switch cases in loginUser. The request keys are the
         * literal strings set there, not these names.
         */
        public enum LoginProvider {
            taxiid, google, facebook;
        }

    }
}
