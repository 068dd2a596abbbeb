package com.galdano.android.loopback;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User repository adding login and logout. The current user id is persisted in SharedPreferences
 * and survives restarts.
 */
public class PersistedUserRepository<U extends User> extends PersistedModelRepository<U> {
    /** Shared preferences attribute for the current user id. */
    public static final String PROPERTY_CURRENT_USER_ID = "currentUserId";
    /** The name of the shared preferences. */

    public static final String SHARED_PREFERENCES_NAME = RestAdapter.class.getCanonicalName();
    /** Cache for the {@link AccessTokenRepository AccessTokenRepository} repository. */
    private AccessTokenRepository accessTokenRepository;

    /**
     * Loaded lazily from preferences. Null means no user is logged in.
     */
    private Object currentUserId;

    private boolean isCurrentUserIdLoaded;

    protected U cachedCurrentUser;

    /**
     * Created on first use because it needs the REST adapter.
     */
    private AccessTokenRepository getAccessTokenRepository() {
        if (accessTokenRepository == null) {
            accessTokenRepository = getRestAdapter().createRepository(AccessTokenRepository.class);
        }
        return accessTokenRepository;
    }

    /**
     * @param className
     *            The (remote) name of the model class.
     */
    public PersistedUserRepository(String className, Class<U> userClass) {
        this(className, null, userClass);
    }

    /**
     * @param className
     *            The (remote) name of the model class.
     * @param nameForRestUrl
     *            The URL portion to use for the REST endpoints of the model.
     */
    public PersistedUserRepository(String className, String nameForRestUrl, Class<U> userClass) {
        super(className, nameForRestUrl, userClass);
    }

    public Object getCurrentUserId() {
        loadCurrentUserIdIfNotLoaded();
        return currentUserId;
    }

    /**
     * Changing the id drops the cached user and writes the new id to preferences at once.
     */
    protected void setCurrentUserId(Object currentUserId) {
        this.currentUserId = currentUserId;
        this.cachedCurrentUser = null;

        saveCurrentUserId();
    }

    public void findCurrentUser(final ObjectCallback<U> callback) {
        // With no logged-in user, succeeds with null and sends no request.
        if (getCurrentUserId() == null) {
            callback.onSuccess(null);
        } else
            findById(getCurrentUserId(), new ObjectCallback<U>() {

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }

                @Override
                public void onSuccess(U object) {
                    cachedCurrentUser = object;
                    callback.onSuccess(object);
                }

            });

    }

    /**
     * 
     * @return a User object with the current logged in user, taken from the local cache.
     */
    public U getCachedCurrentUser() {

        if (cachedCurrentUser != null) {
            // cache still available
            return cachedCurrentUser;
        }

        // fetchCache needs a bound DB. Returns null when the user is not cached.
        if (getCurrentUserId() != null) {
            // user logged in: fetch from cache
            cachedCurrentUser = fetchCache(String.valueOf(getCurrentUserId()));
        }

        return cachedCurrentUser;
    }

    public U createUser(String username, String password) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        // The username is sent as "email".
        attributes.put("email", username);
        attributes.put("password", password);
        return createObject(attributes);
    }

    @Override
    public RestContract createContract() {
        final RestContract contract = super.createContract();
        String repoName = getClassName();

        // /MyUsers/login
        contract.addItem(new RestContractItem(
                "/" + getNameForRestUrl() + "/login?include=user", "POST"), repoName + ".login");

        // /MyUsers/logout
        contract.addItem(new RestContractItem("/" + getNameForRestUrl() + "/logout", "POST"),
                repoName + ".logout");
        return contract;
    }

    /**
     * Create a new user instance with extra properties in addition to email and password.
     * 
     * @param email
     * @param password
     * @param userDetails Extra properties to set on the new object
     */
    public U createUser(String email, String password, Map<String,? extends Object> userDetails) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        // Copied first so the explicit email and password override keys with the same name. A null
        // map throws NullPointerException.
        attributes.putAll(userDetails);
        attributes.put("email", email);
        attributes.put("password", password);
        return createObject(attributes);
    }

    public void loginUser(String email, String password, final UserRepository.LoginCallback<U> callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);
        params.put("password", password);
        invokeStaticMethod("login", params, new Adapter.JsonObjectCallback() {
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }

            @Override
            public void onSuccess(JSONObject response) {
                AccessTokenRepository atRepo = getAccessTokenRepository();
                // The login response itself is the access token, and its id becomes the adapter's
                // token.
                AccessToken at = atRepo.createObject(JsonUtil
                        .fromJson(response));
                getRestAdapter().setAccessToken(at.getId().toString());
                JSONObject userJson = response.optJSONObject("user");
                U user = null;
                if (userJson != null) {
                    // Going through createObject caches the user locally if it has an id, which
                    // requires a bound DB.
                    user = createObject(JsonUtil.fromJson(userJson));
                }
                setCurrentUserId(at.getUserId());
                // Must come after setCurrentUserId, which clears cachedCurrentUser.
                cachedCurrentUser = user;
                callback.onSuccess(at, user);
            }
        });
    }

    public void logout(final VoidCallback callback) {
        invokeStaticMethod("logout", null, new Adapter.Callback() {
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }

            @Override
            public void onSuccess(String response) {
                // Runs only on server success. On error the token and the current user id remain.
                getRestAdapter().clearAccessToken();
                setCurrentUserId(null);
                callback.onSuccess();
            }
        });
    }

    /**
     * Store the current user ID to shared preferences.
     */
    private void saveCurrentUserId() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // Wrapping the id in an array keeps its JSON type, e.g. 42 is stored as "[42]" and "abc"
        // as "[\"abc\"]".
        editor.putString(PROPERTY_CURRENT_USER_ID, new JSONArray().put(getCurrentUserId()).toString());
        editor.commit();
    }

    /**
     * Load the current user ID from shared preferences if the current user id has not been
     * loaded yet.
     */
    private void loadCurrentUserIdIfNotLoaded() {
        if (isCurrentUserIdLoaded) {
            return;
        }
        // Set before loading because setCurrentUserId calls getCurrentUserId again through
        // saveCurrentUserId, and this stops it from loading a second time.
        isCurrentUserIdLoaded = true;
        String json = getSharedPreferences().getString(PROPERTY_CURRENT_USER_ID, null);
        if (json == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(json);
            // Also writes the same value back to preferences. A logout stores "[null]", whose
            // JSON null is no id.
            setCurrentUserId(array.isNull(0) ? null : array.get(0));
        } catch (JSONException e) {
            // A malformed stored value leaves the id null.
            Log.e("LoopBack", "Cannot parse current user id '" + json + "'", e);
            return;
        }

    }

    private SharedPreferences getSharedPreferences() {
        return getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

}
