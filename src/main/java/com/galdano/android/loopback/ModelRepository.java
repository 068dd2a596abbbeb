/*
 * Maps one model class onto REST routes and turns server answers back into model objects.
 * createContract registers five routes under the URL name, and Repository builds that contract
 * lazily on the first call. Model's save, destroy and invokeMethod reach the prototype routes.
 * findById and findAll reach the static ones and hand the JSON to parsers, which call createObject
 * for each object.
 */
package com.galdano.android.loopback;

import android.content.Context;

import com.galdano.android.loopback.callbacks.JsonArrayParser;
import com.galdano.android.loopback.callbacks.JsonObjectParser;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.Repository;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The repository of one model class, with the create, save, remove, findById and all routes
 * under "/&lt;nameForRestUrl&gt;". Created with RestAdapter.createRepository.
 */
public class ModelRepository<T extends Model> extends Repository {

    private final String nameForRestUrl;
    private final Class<T> modelClass;

    @SuppressWarnings("unchecked")
    public ModelRepository(String className) {
        // The unchecked cast lets a repository without its own model class build plain Model
        // objects.
        this(className, null, (Class<T>) Model.class);
    }

    public ModelRepository(String className, Class<T> modelClass) {
        this(className, null, modelClass);
    }

    /**
     * @param nameForRestUrl the URL part of the routes; null means the plural of the class name
     */
    public ModelRepository(String className, String nameForRestUrl, Class<T> modelClass) {
        super(className);
        // Kept as given, possibly null; getNameForRestUrl falls back to the plural on each call.
        this.nameForRestUrl = nameForRestUrl;
        this.modelClass = modelClass;
    }

    public String getNameForRestUrl() {
        if (nameForRestUrl != null) {
            return nameForRestUrl;
        }
        // English plural: "ride" -> "rides", "address" -> "addresses", "company" -> "companies".
        String name = getClassName();
        if (name.endsWith("s")) {
            return name + "es";
        }
        if (name.endsWith("y")) {
            return name.substring(0, name.length() - 1) + "ies";
        }
        return name + "s";
    }

    public RestAdapter getRestAdapter() {
        // Needs the adapter set through setAdapter to be this loopback RestAdapter, as
        // RestAdapter.createRepository does. A plain remoting adapter makes the cast throw
        // ClassCastException.
        return (RestAdapter) getAdapter();
    }

    public Context getApplicationContext() {
        return getAdapter().getApplicationContext();
    }

    @Override
    public RestContract createContract() {
        // Starting from the base contract keeps any routes a superclass adds. Example: class name
        // "car" maps "car.prototype.save" to PUT /cars/:id, and the adapter fills ":id" from the
        // "id" parameter.
        RestContract contract = super.createContract();
        String className = getClassName();
        String path = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(path, "POST"), className + ".prototype.create");
        contract.addItem(new RestContractItem(path + "/:id", "PUT"), className + ".prototype.save");
        contract.addItem(new RestContractItem(path + "/:id", "DELETE"), className + ".prototype.remove");
        contract.addItem(new RestContractItem(path + "/:id", "GET"), className + ".findById");
        contract.addItem(new RestContractItem(path, "GET"), className + ".all");
        return contract;
    }

    /**
     * Builds a model of this repository from the map; values no setter takes go to its overflow.
     */
    public T createObject(Map<String, ? extends Object> parameters) {
        T object;
        try {
            // The model class needs an accessible no-argument constructor. Otherwise the
            // reflective failure is rethrown unchecked.
            object = modelClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create " + modelClass.getName(), e);
        }
        object.setRepository(this);
        // The full map is kept before the setters run, so getCreationParameters still shows
        // entries that a setter also took.
        object.setCreationParameters(parameters);
        // Inherited setters count, so "id" reaches setId. For example, {id: 7, color: "red"} on a
        // plain Model sets id 7 and leaves {color: "red"} in the overflow, which toMap sends back
        // on save.
        object.overflow = BeanUtil.setProperties(object, parameters, true);
        return object;
    }

    public void findById(Object id, ObjectCallback<T> callback) {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("id", id);
        // The id fills the ":id" of GET /<name>/:id. A "null" body reaches the callback as null.
        invokeStaticMethod("findById", parameters, new JsonObjectParser<T>(this, callback));
    }

    public void findAll(ListCallback<T> callback) {
        // With no parameters, GET /<name> is sent without a query string.
        invokeStaticMethod("all", null, new JsonArrayParser<T>(this, callback));
    }
}
