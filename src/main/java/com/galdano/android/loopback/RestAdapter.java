package com.galdano.android.loopback;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * REST adapter of the loopback models: creates repositories bound to it and keeps the access
 * token, sent as the Authorization header and stored in SharedPreferences across restarts.
 */
public class RestAdapter extends com.galdano.android.remoting.adapters.RestAdapter {

    private static final String SHARED_PREFERENCES_NAME = RestAdapter.class.getCanonicalName();
    private static final String PROPERTY_ACCESS_TOKEN = "accessToken";

    public RestAdapter(Context context, String url) {
        super(context, url);
        // A token stored by an earlier run goes through setAccessToken again, so subclasses see it
        // as well.
        String accessToken = getSharedPreferences().getString(PROPERTY_ACCESS_TOKEN, null);
        if (accessToken != null) {
            setAccessToken(accessToken);
        }
    }

    public void setAccessToken(String accessToken) {
        getSharedPreferences().edit().putString(PROPERTY_ACCESS_TOKEN, accessToken).commit();
        addHeader("Authorization", accessToken);
    }

    public void clearAccessToken() {
        getSharedPreferences().edit().remove(PROPERTY_ACCESS_TOKEN).commit();
        addHeader("Authorization", null);
    }

    public <R extends ModelRepository<?>> R createRepository(Class<R> repositoryClass) {
        R repository;
        try {
            repository = repositoryClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create " + repositoryClass.getName(), e);
        }
        repository.setAdapter(this);
        return repository;
    }

    /**
     * A repository of plain models for the given class name.
     */
    public ModelRepository<Model> createRepository(String name) {
        ModelRepository<Model> repository = new ModelRepository<Model>(name);
        repository.setAdapter(this);
        return repository;
    }

    private SharedPreferences getSharedPreferences() {
        return getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
