/*
 * Base class for the app's persisted models. It keeps the id as a String next to the
 * PersistedModel base and drops null entries when the model is turned into a map. Subclasses
 * inherit a fixed company id value unless they override getCompanyId.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.loopback.PersistedModel;
import com.galdano.android.remoting.Repository;
import com.galdano.android.remoting.Transient;
import com.peldafen.passenger.data.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Model extends PersistedModel implements Serializable {

    private String id;

    public Model(Repository repository, Map<String, ? extends Object> initialProperties) {
        super(repository, initialProperties);
    }

    /**
     * Creates a model with no repository and no initial properties; subclasses' no-argument
     * constructors reach it implicitly.
     */
    public Model() {
        this(null, null);
    }

    @Override
    public String getId() {
        // On the first call, copies the superclass id in its String form and caches it for later
        // calls; e.g. a numeric 42 becomes "42".
        if(id == null) {
            Object superId = super.getId();
            if(superId != null) {
                id = String.valueOf(superId);
            }
        }
        return id;
    }

    @Override
    public void setId(Object id) {
        super.setId(id);
        // id must be a String or null; the cast runs after the superclass has already stored the
        // value.
        this.id = (String) id;
    }

    @Override
    public Map<String, ? extends Object> toMap() {
        Map<String, ? extends Object> map = super.toMap();
        //remove all null values
        Map<String, Object> validMap = new HashMap<String, Object>();

        // The "id" key is dropped when no id is known, and then only non-null values are copied,
        // so the returned map never holds null values.
        if(Utils.isNull(getId())) {
            map.remove("id");
        }

        for(String key : map.keySet()) {
            if(map.get(key) != null) {
                validMap.put(key, map.get(key));
            }
        }

        return validMap;
    }

    @Transient
    public String getCompanyId() {
        return "IoFz8UXcv0rhmo1wDXNr4gHnR0VXxPv7hEMKMhTN*7I=";
    }

}
