/*
 * Keeps the passenger's in-progress quote, order and ride, and exposes REST repositories for them
 * and for addresses and ratings. The manager holds the current models in memory and mirrors their
 * ids into stored preferences through Application, so a later newRide or getCurrentOrder can
 * resume from a saved id. newRide is the main entry point: it resolves or creates an order first,
 * then resolves or creates a draft ride bound to that order, calling itself again after each
 * asynchronous step. The nested repositories add named server routes to their REST contracts and
 * wrap invokeStaticMethod calls, turning JSON responses into models handed to callbacks.
 */
package com.peldafen.passenger.data.managers;

import android.util.Log;

import com.galdano.android.loopback.ModelRepository;
import com.galdano.android.loopback.PersistedModelRepository;
import com.galdano.android.loopback.callbacks.JsonArrayParser;
import com.galdano.android.loopback.callbacks.JsonObjectParser;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.Order;
import com.peldafen.passenger.data.models.Payment;
import com.peldafen.passenger.data.models.Quote;
import com.peldafen.passenger.data.models.Rating;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All asynchronous callbacks below write the same instance fields that the public methods read, so
 * their results depend on which responses arrive first.
 */
public class OrderManager {

    private static final String TAG = "OrderManager";

    /**
     * All five repositories come from the one REST adapter of the Backend passed to the
     * constructor.
     */
    private final OrderRepository mOrderRepository;
    private final QuoteRepository mQuoteRepository;
    private final RideRepository mRideRepository;
    private final AddressRepository mAddressRepository;
    private final RatingRepository mRatingRepository;

    /**
     * In-memory current models; each stays null until newQuote, newRide or a setter fills it.
     */
    private Quote mCurrentQuote;
    private Order mCurrentOrder;
    private Ride mCurrentRide;
    private User mUser;

    /**
     * Cached copies of ids that the setters also persist as preferences; getCurrentOrder and
     * newRide reload currentOrderId from preferences when it is null.
     */
    private String currentQuoteId;
    private String currentRideId;
    private String currentOrderId;


    /**
     * Package-private, so only code in this package, such as Backend, builds the manager;
     * createRepository is called once per repository class.
     */
    OrderManager(Backend backend) {
        mOrderRepository = backend.getRestAdapter().createRepository(OrderRepository.class);
        mQuoteRepository = backend.getRestAdapter().createRepository(QuoteRepository.class);
        mRideRepository = backend.getRestAdapter().createRepository(RideRepository.class);
        mAddressRepository = backend.getRestAdapter().createRepository(AddressRepository.class);
        mRatingRepository = backend.getRestAdapter().createRepository(RatingRepository.class);
    }

    public AddressRepository getAddressRepository() {
        return mAddressRepository;
    }

    public OrderRepository getOrderRepository() {
        return mOrderRepository;
    }

    public QuoteRepository getQuoteRepository() {
        return mQuoteRepository;
    }

    public RatingRepository getmRatingRepository() {
        return mRatingRepository;
    }

    public RideRepository getRideRepository() {
        return mRideRepository;
    }

    /**
     * Returns only the in-memory id and never reads the stored preference; a value that
     * Utils.isNull flags is overwritten with null first, so callers get either a usable id or
     * null.
     */
    String getCurrentQuoteId() {
        if (Utils.isNull(currentQuoteId)) {
            currentQuoteId = null;
        } else {
            return this.currentQuoteId;
        }
        return currentQuoteId;
    }

    /**
     * Updates the field and keeps the stored preference in step: a value that Utils.isNull flags
     * removes the preference, and anything else is stored as a string. The field keeps the raw
     * argument, and getCurrentQuoteId normalizes it on read.
     */
    public void setCurrentQuoteId(String currentQuoteId) {
        this.currentQuoteId = currentQuoteId;
        if (Utils.isNull(currentQuoteId)) {
            Application.removePref(R.string.shared_pref_current_quote_id);
        } else {
            Application.setPrefString(R.string.shared_pref_current_quote_id, currentQuoteId);
        }
    }

    /**
     * Same normalization as getCurrentQuoteId: it reads the field only, never the stored ride id.
     */
    public String getCurrentRideId() {
        if (Utils.isNull(currentRideId)) {
            this.currentRideId = null;
        } else {
            return this.currentRideId;
        }
        return currentRideId;
    }

    /**
     * Passing null removes the stored ride id, which makes the next newRide create a fresh draft
     * ride instead of reusing one.
     */
    public void setCurrentRideId(String currentRideId) {
        this.currentRideId = currentRideId;
        if (Utils.isNull(currentRideId)) {
            Application.removePref(R.string.shared_pref_current_ride_id);
        } else {
            Application.setPrefString(R.string.shared_pref_current_ride_id, currentRideId);
        }
    }

    /**
     * Reads the field only; newRide and getCurrentOrder are the callers that fall back to the
     * stored preference.
     */
    public String getCurrentOrderId() {
        if (Utils.isNull(currentOrderId)) {
            currentOrderId = null;
        } else
            return currentOrderId;
        return currentOrderId;
    }

    /**
     * Passing null removes the stored order id, so later lookups find no order to resume.
     */
    public void setCurrentOrderId(String currentOrderId) {
        this.currentOrderId = currentOrderId;
        if (Utils.isNull(currentOrderId)) {
            Application.removePref(R.string.shared_pref_current_order_id);
        } else
            Application.setPrefString(R.string.shared_pref_current_order_id, currentOrderId);
    }

    /**
     * Replaces only the in-memory ride; the stored ride id is untouched, so newRide may still load
     * the ride stored earlier.
     */
    public void setCurrentRide(Ride ride) {
        this.mCurrentRide = ride;
    }

    /**
     * Replaces only the in-memory order; newRide later copies its id into currentOrderId and the
     * stored preference when they differ.
     */
    public void setCurrentOrder(Order order) {
        this.mCurrentOrder = order;
    }

    /**
     * Returns the cached quote without any request; null until newQuote has run.
     */
    public Quote currentQuote() {
        return this.mCurrentQuote;
    }

    /**
     * Discards any current quote, then creates and saves a fresh empty one and returns it at once,
     * before the save finishes, so its id may still be null for the caller.
     */
    public Quote newQuote() {
        if (null != this.mCurrentQuote) {
            // The stored id is cleared before the old quote's destroy request, and destroy results
            // are ignored, so the old quote is dropped locally whether or not the server delete
            // succeeds.
            setCurrentQuoteId(null);
            this.mCurrentQuote.destroy(new VoidCallback() {
                @Override
                public void onError(final Throwable t) {
                }

                @Override
                public void onSuccess() {
                }
            });
        }
        this.mCurrentQuote = getQuoteRepository().createObject(new HashMap<>());
        // The id is stored only after the save succeeds; the callback reads the field, so it
        // records whichever quote is current at that moment. A failed save leaves no stored id.
        this.mCurrentQuote.save(new VoidCallback() {
            @Override
            public void onSuccess() {
                if (mCurrentQuote != null && mCurrentQuote.getId() != null) {
                    setCurrentQuoteId(mCurrentQuote.getId());
                }
            }

            @Override
            public void onError(final Throwable t) {
            }
        });
        return this.mCurrentQuote;
    }

    /**
     * Prefers the in-memory order; otherwise loads the order id from preferences when the field is
     * null and looks the order up with fetchCache. Returns null when neither exists, and does not
     * set mCurrentOrder from the result.
     */
    public Order getCurrentOrder() {
        if (mCurrentOrder != null) {
            return mCurrentOrder;
        } else {
            if (currentOrderId == null) {
                currentOrderId = Application.getPrefString(R.string.shared_pref_current_order_id, null);
            }
            if (currentOrderId != null) {
                return getOrderRepository().fetchCache(currentOrderId);
            }
        }
        return null;
    }

    /**
     * Resolves the ride to edit and hands it to callback in two phases: first make sure an order
     * exists by loading the stored one or creating one, then make sure a ride exists for it by
     * loading the stored one or creating a draft. Each asynchronous step calls newRide again
     * instead of continuing inline, so one request can pass through here several times. With force
     * true, all stored and cached order and ride state is dropped first. callback must be
     * non-null, because most paths call it without a check.
     */
    public void newRide(final ObjectCallback<Ride> callback, boolean force) {
        if (force) {
            Application.removePref(R.string.shared_pref_current_order_id);
            Application.removePref(R.string.shared_pref_current_ride_id);
            mCurrentOrder = null;
            mCurrentRide = null;
            currentOrderId = null;
            currentRideId = null;
        }
        // Read after the forced clearing, so a forced call never tries to reuse the previously
        // stored ride.
        final String preCurrentRideId = Application.getPrefString(R.string.shared_pref_current_ride_id, null);

        if (null == this.mCurrentOrder) { //if no current order
            // Falls back to the stored order id when the field holds nothing usable.
            if (Utils.isNull(getCurrentOrderId())) {
                currentOrderId = Application.getPrefString(R.string.shared_pref_current_order_id, null);
            }
            if (!Utils.isNull(getCurrentOrderId())) {
                // A stored order is fetched from the server; on success it becomes current and
                // newRide runs again with force false, this time taking the ride phase below.
                getOrderRepository().findById(getCurrentOrderId(), new ObjectCallback<Order>() {
                    @Override
                    public void onSuccess(Order order) {
                        mCurrentOrder = order;
                        setCurrentOrderId(mCurrentOrder.getId());
                        newRide(callback, false);
                    }

                    @Override
                    public void onError(Throwable t) {
                        // A failed lookup clears the stored id and runs again with force true,
                        // which finds no id and so creates a new order.
                        setCurrentOrderId(null);
                        newRide(callback, true);
                    }
                });
            } else {
                // No id anywhere: a new empty order for the current user is created and saved.
                // Only a save that returns an id moves on to the ride phase; a save without an id
                // reports a RuntimeException.
                this.mCurrentOrder = getOrderRepository().createObject(new HashMap<>());
                mCurrentOrder.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());
                this.mCurrentOrder.save(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        if (mCurrentOrder != null && mCurrentOrder.getId() != null) {
                            setCurrentOrderId(mCurrentOrder.getId());
                            newRide(callback, false);
                        } else {
                            callback.onError(new RuntimeException("Het is niet gelukt... maak hier maar even een mooiere error van"));
                        }
                    }

                    @Override
                    public void onError(final Throwable t) {
                        if (callback != null) {
                            callback.onError(t);
                        }
                    }
                });
            }

        } else {
            // Keeps the field and stored preference in step with the in-memory order, for example
            // after setCurrentOrder switched to order 'B' while 'A' was stored. The field is set
            // first and then passed to the setter so the value is also persisted.
            if (getCurrentOrderId() == null || !mCurrentOrder.getId().equals(getCurrentOrderId())) {
                currentOrderId = mCurrentOrder.getId();
                setCurrentOrderId(getCurrentOrderId());
            }

            if (preCurrentRideId != null) {
                // A stored ride is reused. If it already belongs to the current order it is
                // returned as is; if it points to another order, for example orderId 'A' while the
                // current order is 'B', it is moved to 'B' and saved before being returned. A null
                // ride is reported as an error.
                getRideRepository().findById(preCurrentRideId, new ObjectCallback<Ride>() {
                    @Override
                    public void onSuccess(Ride oldRide) {
                        mCurrentRide = oldRide;
                        if (mCurrentRide != null && mCurrentRide.getOrderId().equals(getCurrentOrderId())) {
                            callback.onSuccess(mCurrentRide);
                        } else if (mCurrentRide != null && !mCurrentRide.getOrderId().equals(getCurrentOrderId())) {
                            mCurrentRide.setOrderId(getCurrentOrderId());
                            mCurrentRide.save(new VoidCallback() {
                                @Override
                                public void onSuccess() {
                                    callback.onSuccess(mCurrentRide);
                                }

                                @Override
                                public void onError(Throwable t) {
                                    callback.onError(t);
                                }
                            });
                        } else callback.onError(new RuntimeException("wat hier dan"));
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Any ride lookup failure restarts with force true, which also drops the
                        // current order, so the caller ends up with a new order and a new draft
                        // ride.
                        newRide(callback, true);
                    }
                });
            } else {


                // No stored ride: a draft ride is created for the current order with status
                // 'draft', payment trigger 'pickupTime' and empty departure and destination
                // addresses for the caller to fill in.
                this.mCurrentRide = getRideRepository().createObject(new HashMap<>());
                this.mCurrentRide.setOrderId(getCurrentOrderId());
                this.mCurrentRide.setStatus("draft");
                this.mCurrentRide.setPaymentTrigger("pickupTime");
                this.mCurrentRide.setDeparture(new Address());
                this.mCurrentRide.setDestination(new Address());
                this.mCurrentRide.save(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        // The ride id is persisted only when the save returns one, so the next
                        // newRide call reuses this ride; a save without an id is reported as an
                        // error.
                        if (mCurrentRide != null && mCurrentRide.getId() != null) {
                            setCurrentRideId(mCurrentRide.getId());
                            callback.onSuccess(mCurrentRide);
                        } else callback.onError(new RuntimeException("iets anders"));
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                    }
                });

            }
        }

    }

    /**
     * Ride repository named 'ride', which adds routes for cancelling, active data, ratings and
     * filtered ride lists to the standard persisted-model routes.
     */
    public static class RideRepository extends PersistedModelRepository<Ride> {
        public RideRepository() {
            super("ride", null, Ride.class);
        }

        @Override
        public RestContract createContract() {
            RestContract contract = super.createContract();

            // Each added item maps a URL and HTTP method to the class name plus a method name;
            // invokeStaticMethod below refers to that method name, and ':name' segments are filled
            // from the params entries with the same key.
            String className = getClassName();

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:id/cancel", "POST"),
                    className + ".cancel");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:id/vehicleTypes", "GET"),
                    className + ".prototype.vehicleTypes");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:id/activeData", "GET"),
                    className + ".activeData");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:id/rating", "GET"),
                    className + ".getRating");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:rideId/rating", "POST"),
                    className + ".postRating");

            // Fetches one ride with its order, the order's payments and each payment's method
            // included.
            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:id?filter={\"include\":{\"order\":{\"payments\":\"paymentMethod\"}}}", "GET"),
                    className + ".getpushride");

            // Lists the user's rides whose status is matching, accepted, processing, started or
            // active, with the oldest requested date first; ':userId' inside the filter comes from
            // the params.
            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/?filter={\"order\":\"requestedDate ASC\",\"include\":{\"order\":{\"payments\":\"paymentMethod\"}},\"where\":{\"status\":{\"inq\":[\"matching\",\"accepted\",\"processing\",\"started\",\"active\"]},\"userId\":\":userId\"}}", "GET"),
                    className + ".getrides");


            // Pages through completed or cancelled rides, newest first, five per page; skip comes
            // from skipAmount, so skipAmount 10 returns the third page, rides 11 to 15.
            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/?filter={\"skip\":\":skipAmount\",\"limit\":\"5\",\"order\":\"requestedDate DESC\",\"include\":{\"order\":{\"payments\":\"paymentMethod\"}},\"where\":{\"status\":{\"inq\":[\"completed\",\"canceled\",\"canceled_passenger\",\"canceled_driver\"]},\"userId\":\":userId\"}}", "GET"),
                    className + ".getpastrides");

            return contract;
        }


        /**
         * Posts to the cancel route; the response body is ignored, and callback only learns
         * whether the request succeeded or failed.
         */
        public void cancelRide(String id, final VoidCallback callback) {
            HashMap params = new HashMap();
            params.put("id", id);
            invokeStaticMethod("cancel", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    callback.onSuccess();
                }

                @Override
                public void onError(final Throwable t) {
                    callback.onError(t);
                }
            });
        }

        public void getPushRide(String id, final ObjectCallback<Ride> callback) {
            HashMap params = new HashMap<>();
            params.put("id", id);
            // The JsonObjectParser turns the response into a Ride through this repository before
            // calling callback.
            invokeStaticMethod("getpushride", params, new JsonObjectParser<Ride>(this, callback));
        }

        /**
         * Returns all active rides for userId in one list, through the getrides filter.
         */
        public void getActiveRides(String userId, final ListCallback<Ride> rideListCallback) {
            HashMap params = new HashMap();
            params.put("userId", userId);
            invokeStaticMethod("getrides", params, new JsonArrayParser<Ride>(this, rideListCallback));
        }

        /**
         * skipAmount is put into params as a string because it fills the ':skipAmount' placeholder
         * inside the filter text.
         */
        public void getPastRides(String userId, int skipAmount, final ListCallback<Ride> rideListCallback) {
            HashMap params = new HashMap();
            params.put("userId", userId);
            params.put("skipAmount", String.valueOf(skipAmount));
            invokeStaticMethod("getpastrides", params, new JsonArrayParser<Ride>(this, rideListCallback));
        }

        /**
         * Builds the Ride directly from the response map with BeanUtil instead of the repository
         * parser used by getPushRide, and logs the whole response at error level under TAG.
         */
        public void activeData(String id, final ObjectCallback<Ride> callback) {
            HashMap params = new HashMap();
            params.put("id", id);
            invokeStaticMethod("activeData", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Map<String, Object> json = JsonUtil.fromJson(response);
                    Log.e(TAG, "ACTIVE: \n" + json.toString());
                    callback.onSuccess(BeanUtil.objectFromMap(json, Ride.class));
                }

                @Override
                public void onError(final Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Maps the rating response into a Rating bean for callback.
         */
        public void getRating(String id, final ObjectCallback<Rating> callback) {
            HashMap params = new HashMap();
            params.put("id", id);
            invokeStaticMethod("getRating", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Map<String, Object> json = JsonUtil.fromJson(response);
                    callback.onSuccess(BeanUtil.objectFromMap(json, Rating.class));
                }

                @Override
                public void onError(final Throwable t) {
                    callback.onError(t);
                }
            });
        }

        public void postRating(final Rating rating, String rideId, final VoidCallback callback) {
            HashMap params = new HashMap();

            try {
                JSONObject jsonObject = (JSONObject) JsonUtil.toJson(rating.toMap());
                jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only score, comment and rideId are sent; rideId fills the ':rideId' segment of the
            // postRating route, and the response body is ignored.
            params.put("score", rating.getScore());
            params.put("comment", rating.getComment());
            params.put("rideId", rideId);

            invokeStaticMethod("postRating", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    callback.onSuccess();
                }

                @Override
                public void onError(final Throwable t) {
                    callback.onError(t);
                }
            });
        }


    }

    /**
     * Order repository named 'order', which adds routes for processing an order and for reading,
     * creating and patching its payments.
     */
    public static class OrderRepository extends PersistedModelRepository<Order> {
        public OrderRepository() {
            super("order", null, Order.class);
        }

        @Override
        public RestContract createContract() {
            RestContract contract = super.createContract();

            String className = getClassName();

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:id/minimalRequestDate", "GET"),
                    className + ".prototype.minimalRequestDate");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:id/process", "POST"),
                    className + ".process");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:id/processRequest", "POST"),
                    className + ".processrequest");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:orderId/payments", "POST"),
                    className + ".postpayment");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:orderId/payments", "GET"),
                    className + ".getpayment");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:orderId/payments", "PATCH"),
                    className + ".putpayment");


            return contract;
        }


        /**
         * Posts to the process route and returns the server's order as a new Order bean; the
         * caller's existing Order object is not updated.
         */
        public void process(String id, final ObjectCallback<Order> callback) {

            HashMap params = new HashMap();
            params.put("id", id);
            invokeStaticMethod("process", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Map<String, Object> json = JsonUtil.fromJson(response);
                    callback.onSuccess(BeanUtil.objectFromMap(json, Order.class));
                }

                @Override
                public void onError(final Throwable t) {
                    callback.onError(t);
                }
            });
        }


        /**
         * Same shape as process, but on the processRequest route.
         */
        public void processRequest(String id, final ObjectCallback<Order> callback) {

            HashMap params = new HashMap();
            params.put("id", id);
            invokeStaticMethod("processrequest", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Map<String, Object> json = JsonUtil.fromJson(response);
                    callback.onSuccess(BeanUtil.objectFromMap(json, Order.class));
                }

                @Override
                public void onError(final Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * id is sent as 'orderId' to fill the payments route. The Payment is rebuilt from the
         * response; if its id arrived only in the creation parameters it is copied over, and the
         * payment repository from the PaymentManager is attached to the returned object.
         */
        public void getPayment(String id, final ObjectCallback<Payment> orderPaymentObjectCallback) {

            HashMap params = new HashMap();
            params.put("orderId", id);
            invokeStaticMethod("getpayment", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Map<String, Object> json = JsonUtil.fromJson(response);
                    Payment payment = BeanUtil.objectFromMap(json, Payment.class);
                    if (payment.getCreationParameters().containsKey("id") && null == payment.getId()) {
                        payment.setId(payment.getCreationParameters().get("id"));
                    }
                    payment.setRepository(Backend.getDefault().getPaymentManager().getPaymentRepository());
                    orderPaymentObjectCallback.onSuccess(payment);
                }

                @Override
                public void onError(final Throwable t) {
                    orderPaymentObjectCallback.onError(t);
                }
            });
        }

        public void postPayment(String id, Payment payment, final ObjectCallback<Payment> orderPaymentObjectCallback) {
            HashMap params = new HashMap();

            // The request parameters come only from payment.toMap(); the response is turned into a
            // Payment the same way as in getPayment.
            params.putAll(payment.toMap());
            invokeStaticMethod("postpayment", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Map<String, Object> json = JsonUtil.fromJson(response);
                    Payment payment = BeanUtil.objectFromMap(json, Payment.class);
                    if (payment.getCreationParameters().containsKey("id") && null == payment.getId()) {
                        payment.setId(payment.getCreationParameters().get("id"));
                    }
                    payment.setRepository(Backend.getDefault().getPaymentManager().getPaymentRepository());
                    orderPaymentObjectCallback.onSuccess(payment);
                }

                @Override
                public void onError(final Throwable t) {
                    orderPaymentObjectCallback.onError(t);
                }
            });
        }


        /**
         * Patches the order's payment with the fields from payment.toMap(). Unlike getPayment and
         * postPayment, the returned Payment gets no repository attached.
         */
        public void putPayment(String id, Payment payment, final ObjectCallback<Payment> orderPaymentObjectCallback) {
            HashMap params = new HashMap();

            params.putAll(payment.toMap());
            invokeStaticMethod("putpayment", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Map<String, Object> json = JsonUtil.fromJson(response);
                    Payment payment = BeanUtil.objectFromMap(json, Payment.class);
                    if (payment.getCreationParameters().containsKey("id") && null == payment.getId()) {
                        payment.setId(payment.getCreationParameters().get("id"));
                    }
                    orderPaymentObjectCallback.onSuccess(payment);
                }

                @Override
                public void onError(final Throwable t) {
                    orderPaymentObjectCallback.onError(t);
                }
            });
        }
    }

    /**
     * Quote repository named 'quote' with only the standard model routes; newQuote uses it to
     * create quotes.
     */
    public static class QuoteRepository extends ModelRepository<Quote> {

        /**
         * Constructor.
         */
        public QuoteRepository() {
            super("quote", null, Quote.class);
        }

    }

    /**
     * Address repository named 'address', also with only the standard routes.
     */
    public static class AddressRepository extends ModelRepository<Address> {

        /**
         * Constructor.
         */
        public AddressRepository() {
            super("address", null, Address.class);
        }

    }

    /**
     * Rating repository named 'rating', which adds one PATCH route keyed by ':ratingId'.
     */
    public static class RatingRepository extends ModelRepository<Rating> {
        @Override
        public RestContract createContract() {
            RestContract contract = super.createContract();

            String className = getClassName();

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:ratingId", "PATCH"),
                    className + ".patchRating");
            return contract;
        }

        public RatingRepository() {
            super("rating", null, Rating.class);
        }

        public void patchRating(final Rating rating, final VoidCallback callback) {
            HashMap params = new HashMap();

            try {
                JSONObject jsonObject = (JSONObject) JsonUtil.toJson(rating.toMap());
                jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only score, comment and the rating's own id are sent, and the id fills ':ratingId',
            // so the rating must already have an id; the response body is ignored.
            params.put("score", rating.getScore());
            params.put("comment", rating.getComment());
            params.put("ratingId", rating.getId());

            invokeStaticMethod("patchRating", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    callback.onSuccess();
                }

                @Override
                public void onError(final Throwable t) {
                    callback.onError(t);
                }
            });
        }
    }
}
