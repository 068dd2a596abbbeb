/*
 * Represents an order of rides tied to a company, a user and a payment, and wraps the order's
 * remote operations. Cancelling rides and asking for the earliest request time go through
 * invokeMethod and hand the outcome to the caller's callback. process and processRequest delegate
 * to the OrderManager.OrderRepository the order is attached to, so the order must carry that
 * repository first. setRides and setPayments(HashMap) turn plain maps into Ride and Payment
 * objects via BeanUtil.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.Transient;
import com.galdano.android.remoting.adapters.Adapter;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.managers.OrderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public class Order extends Model {

    /**
     * Starts as an empty list and is replaced as a whole by setRides.
     */
    ArrayList<Ride> rides;
    private String companyId;
    private Payment payments;
    private String userId;

    public void setCompanyId(String id) {
        this.companyId = id;
    }

    public Order() {
        this.rides = new ArrayList<Ride>();
    }

    public ArrayList<Ride> getRides() {
        return rides;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setRides(ArrayList<Map<String, Object>> list) {
        ArrayList<Ride> newList = new ArrayList<Ride>();

        for (Map<String, Object> map : list) {
            Ride ride = BeanUtil.objectFromMap(map, Ride.class);
            newList.add(ride);
        }
        this.rides = newList;
    }

    /**
     * Returns the companyId field instead of Model's fixed value, so it is null until setCompanyId
     * runs.
     */
    @Override
    public String getCompanyId() {
        return this.companyId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Transient
    public void cancelRides(long[] rides, final VoidCallback callback) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("rides", rides);

        this.invokeMethod("cancel", body, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    @Transient
    public void cancelRides(ArrayList<Ride> rides, final VoidCallback callback) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        ArrayList<String> rideIds = new ArrayList<String>();
        for (Ride ride : rides) {
            rideIds.add(ride.getId());
        }
        body.put("rides", rideIds);

        this.invokeMethod("cancel", body, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    @Transient
    public void process(String id, ObjectCallback<Order> callback) {
        // Fails fast with IllegalStateException when the order has no repository, or one of
        // another type, before any request is made.
        if (getRepository() == null || !(getRepository() instanceof OrderManager.OrderRepository)) {
            throw new IllegalStateException("getRepository() is null or not an instance of PaymentManager.PaymentRepository");
        }
        ((OrderManager.OrderRepository) getRepository()).process(id, callback);
    }

    @Transient
    public void processRequest(String id, ObjectCallback<Order> callback) {
        if (getRepository() == null || !(getRepository() instanceof OrderManager.OrderRepository)) {
            throw new IllegalStateException("getRepository() is null or not an instance of PaymentManager.PaymentRepository");
        }
        ((OrderManager.OrderRepository) getRepository()).processRequest(id, callback);
    }

    @Transient
    public void getMinimalRequestDate(final ObjectCallback<DateTime> callback) {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("id", getId());

        this.invokeMethod("minimalRequestDate", body, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                Map<String, Object> map = JsonUtil.fromJson(object);
                DateTimeZone.getAvailableIDs();
                // The "time" value is parsed with BaseFragment.sReadFormat and shifted to the
                // Europe/Zurich zone.
                DateTime date = DateTime.parse((String) map.get("time"), BaseFragment.sReadFormat).withZone(DateTimeZone.forID("Europe/Zurich"));
                // A time already in the past is raised to now, then three minutes are added. With
                // a server time of 10:00 and now 10:05 the caller gets 10:08; a server time of
                // 10:20 gives 10:23.
                if (date.isBefore(DateTime.now().withZone(DateTimeZone.forID("Europe/Zurich")))) {
                    date = DateTime.now().withZone(DateTimeZone.forID("Europe/Zurich"));
                }
                date = date.plusMinutes(3);
                callback.onSuccess(date);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    public Payment getPayments() {
        return payments;
    }

    public void setPayments(Payment payments) {
        this.payments = payments;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setPayments(HashMap<String, Object> objectHashMap) {
        payments = BeanUtil.objectFromMap(objectHashMap, Payment.class);
    }
}
