package com.galdano.android.loopback;

import com.galdano.android.remoting.Repository;

import java.util.Map;

/**
 * A model that a PersistedModelRepository keeps in its local store.
 */
public class PersistedModel extends Model {

    public PersistedModel(Repository repository, Map<String, ? extends Object> creationParameters) {
        super(repository, creationParameters);
    }
}
