/*
 * Holds one ride as a remote model: its addresses, linked order and quote, driver, vehicle,
 * payment and passenger details. Several setters also accept raw maps and turn them into typed
 * objects through BeanUtil. The order and quote ids come from the linked objects first and from
 * the stored id strings second. toMap builds the map for the ride, nesting the addresses and
 * stripping driver, vehicle and gps, and in doing so also removes those keys from the inherited
 * overflow and creationParameters maps. getVehicleTypes asks the backend for the vehicle types of
 * this ride by its id and hands back a list through a callback.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.Transient;
import com.galdano.android.remoting.adapters.Adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ride extends Model {
    private String paymentTrigger;

    @Override
    public String getCompanyId() {
        // Falls back to the inherited company id while none has been set here, so a value stored
        // on this ride takes precedence over the base model's.
        if (companyId == null)
            return super.getCompanyId();
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getPayout() {
        return payout;
    }

    public void setPayout(String payout) {
        this.payout = payout;
    }

    private String payout;

    public Address getDeparture() {
        return departure;
    }

    public void setDeparture(Map<String, Object> departure) {
        // Map form of the setter, for nested JSON: the map's entries are converted into a new
        // Address by BeanUtil.
        this.departure = BeanUtil.objectFromMap(departure, Address.class);
    }

    public void setDeparture(Address departure) {
        this.departure = departure;
    }

    private Address departure;

    public Address getDestination() {
        return destination;
    }

    public void setDestination(Map<String, Object> destination) {
        this.destination = BeanUtil.objectFromMap(destination, Address.class);
    }

    public void setDestination(Address destination) {
        this.destination = destination;
    }

    private Address destination;
    private String name;
    private String amount;
    private Quote quote;
    private Order order;
    private String orderId;
    private String quoteId;
    private String requestedDate;
    private String status;
    private String userId;
    private String companyId;
    private String foreignId;
    private String pickupDate;
    private Integer passengerCount;
    private String note;
    private String flightNumber;
    private String paymentMethod;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public Quote getQuote() {
        return quote;
    }

    public void setQuote(Quote quote) {
        this.quote = quote;
    }

    @Transient
    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;

        // Copies the order's id, so getOrderId still returns it after the order is later set to
        // null; passing null leaves the stored orderId untouched.
        if (order != null)
            this.orderId = order.getId();
    }

    public void setOrder(Map<String, Object> order) {
        // Unlike the Order overload, this does not copy the id into orderId; getOrderId still
        // finds it through the converted order while that object is set.
        this.order = BeanUtil.objectFromMap(order, Order.class);
    }

    public String getOrderId() {
        // The linked order wins over the stored id: after setOrderId with a and setOrder with an
        // order whose id is b, this returns b. With neither set it returns null.
        if (order != null)
            return order.getId();
        else if (orderId != null)
            return orderId;
        else
            return null;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getQuoteId() {
        // Same precedence as getOrderId: the quote's own id, then quoteId, then null. setQuote
        // copies no id, so a null quote falls back to whatever setQuoteId stored.
        if (quote != null)
            return quote.getId();
        else if (quoteId != null)
            return quoteId;
        else
            return null;
    }

    public void setQuoteId(String quoteId) {
        this.quoteId = quoteId;
    }

    public String getRequestedDate() {
        return requestedDate;
    }

    public void setRequestedDate(String requestedDate) {
        this.requestedDate = requestedDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getForeignId() {
        return foreignId;
    }

    public void setForeignId(String foreignId) {
        this.foreignId = foreignId;
    }

    public String getPickupDate() {
        return pickupDate;
    }

    public void setPickupDate(String pickupDate) {
        this.pickupDate = pickupDate;
    }

    public Integer getPassengerCount() {
        return passengerCount;
    }

    public void setPassengerCount(Integer passengerCount) {
        this.passengerCount = passengerCount;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    @Transient
    public String getPaymentMethod() {
        return paymentMethod;
    }

    @Transient
    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getPaymentTrigger() {
        return paymentTrigger;
    }

    public void setPaymentTrigger(String paymentTrigger) {
        this.paymentTrigger = paymentTrigger;
    }

    @Override
    public Map<String, ? extends Object> toMap() {
        // Send the addresses as nested maps in the ride's map
        Map<String, Object> map = (Map<String, Object>) super.toMap();

        // Replaces whatever super.toMap put under these keys with the addresses' own maps, so they
        // go out as nested objects.
        if (getDeparture() != null)
            map.put("departure", getDeparture().toMap());

        // A missing destination is sent as an explicit null entry, while a missing departure
        // leaves that key as super.toMap produced it.
        if (getDestination() != null)
            map.put("destination", getDestination().toMap());
        else
            map.put("destination", null); // Clear the destination when there is none

        // Keeps gps, driver and vehicle out of the returned map.
        if (map.containsKey("gps"))
            map.remove("gps");

        if (map.containsKey("driver"))
            map.remove("driver");

        if (map.containsKey("vehicle"))
            map.remove("vehicle");

        // Also strip these keys from the overflow and the creation parameters
        try  {
            // These removals change the model's own state, so every toMap call also drops the keys
            // from overflow for later use. Any exception, such as from a null map, is printed and
            // skipped so the map is still returned.
            this.overflow.remove("gps");
            this.overflow.remove("driver");
            this.overflow.remove("vehicle");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Kept in its own try so a failure on overflow does not stop the removal from
            // creationParameters.
            this.creationParameters.remove("gps");
            this.creationParameters.remove("driver");
            this.creationParameters.remove("vehicle");
        } catch(Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    @Transient
    public void getVehicleTypes(final ListCallback<VehicleType> callback) {
        HashMap<String, Object> parameters = new HashMap<>();
        // The ride's id is the only parameter sent with the vehicleTypes call.
        parameters.put("id", this.getId());

        this.invokeMethod("vehicleTypes", parameters, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // optJSONArray gives null when the key is missing or not an array, which ends in
                // onError below; an empty array yields onSuccess with an empty list.
                JSONArray jsonArray = response.optJSONArray("vehicleTypes");
                if (jsonArray != null) {
                    ArrayList<VehicleType> list = new ArrayList<VehicleType>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject vehicleTypeJson = null;
                        try {
                            // An element that is not a JSON object aborts the whole call: onError
                            // is invoked and no partial list is delivered.
                            vehicleTypeJson = jsonArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(e);
                            return;
                        }

                        VehicleType vehicleType = new VehicleType();

                        Map<String, Object> map = JsonUtil.fromJson(vehicleTypeJson);
                        // The raw map is kept as the type's creation parameters and then applied
                        // to its properties through BeanUtil.setProperties.
                        vehicleType.setCreationParameters(map);

                        BeanUtil.setProperties(vehicleType, map, true);

                        list.add(vehicleType);
                    }

                    callback.onSuccess(list);
                } else {
                    callback.onError(new NullPointerException("Array is leeg"));
                }
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    @Override
    public void setId(Object id) {
        super.setId(id);
    }

    private Driver driver;

    @Transient
    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public void setDriver(HashMap<String, Object> driver) {
        // Map form for nested driver JSON, converted to a Driver by BeanUtil; the Vehicle overload
        // below works the same way.
        this.driver = BeanUtil.objectFromMap(driver, Driver.class);
    }

    private Vehicle vehicle;

    @Transient
    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public void setVehicle(HashMap<String, Object> vehicle) {
        this.vehicle = BeanUtil.objectFromMap(vehicle, Vehicle.class);
    }

    private String vehicleType;

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    private String calculatedAmount;

    public String getCalculatedAmount() {
        return calculatedAmount;
    }

    public void setCalculatedAmount(String calculatedAmount) {
        this.calculatedAmount = calculatedAmount;
    }

    private String couponId;

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    private boolean onDemand;

    public void setOnDemand(boolean onDemand) {
        this.onDemand = onDemand;
    }

    public boolean isOnDemand() {
        return onDemand;
    }

    /**
     * Returns the same flag as isOnDemand.
     */
    public boolean getOnDemand() {
        return onDemand;
    }
}
