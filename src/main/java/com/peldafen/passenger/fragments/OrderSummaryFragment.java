/*
 * Shows the summary of a ride before it is booked and then carries the booking through saving the
 * ride, creating or updating its payment, authorising or processing that payment, and processing
 * the order. onCreate loads the ride and links it to an order. onCreateView binds the widgets, and
 * onActivityCreated fills them and wires the confirm, coupon and payment-method controls. A
 * confirm click saves the ride and calls onPerformPayment, which hands off to processPayment,
 * startIdeal or authorisePayment; the first and last of these finish in processOrder or
 * processOrderRequest. The callbacks share fields such as mRide, mPayment, mSelectedMethodId,
 * mSelectedPaymentData, mNettoPrice and mFee, and EventBus events for coupons, payment selection
 * and payment results change them along the way.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Order;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.data.models.Payment;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.CouponEvent;
import com.peldafen.passenger.events.EventPaymentSuccessful;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.PaymentDataSelectedEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;

/**
 * Needs its arguments bundle set before onCreate, because onCreate reads getArguments() without
 * checking it. It reads the fixed-price, vehicle, supplier, booking-mode and price keys, and
 * onActivityCreated later reads the vehicle min and max keys.
 */
public class OrderSummaryFragment extends BaseFragment {

    private static final String TAG = "OderSummaryFragment";
    private Button mConfirm;
    private ViewGroup mRootView, mTimeContainer, mPeopleContainer, mPickupContainer, mDestinationContainer;
    private ViewGroup mPaymentMethodeContainer, mAddCoupon, mFlightNumberContainer;
    private ImageView mPaymentDataIcon;
    private TextView mDestination, mPickupLoc, mTime, mPrice, mPriceHeader, mPaymentDataNumber, mPaymentDataLabel;
    private TextView mCouponText;
    private Spinner mPeopleCount;
    private AppCompatEditText mFlightNumber, mDriverNote;
    private MenuToolbar mMenuToolbar;
    private String mDate;
    private String mSelectedMethodId, mVehicleType;
    /**
     * mProcessingPayment is true while an authorize or process request is in flight, and
     * authorisePayment and processPayment return at once while it is set. mProcessingOrder is true
     * from the start of processOrder or processOrderRequest until its callback runs, and the
     * payment success paths check it.
     */
    boolean mProcessingPayment, mProcessingOrder;
    /**
     * mEventHandled is set when a PaymentDataSelectedEvent arrives. While it is set,
     * setSelectedPaymentData does nothing, so the stored default cannot overwrite what the user
     * just picked; onPause clears it.
     */
    private boolean mIsFixedAmount, mCouponActive, mIsDepPoiAirport, mIsDestPoiAirport, mIsInstantOrder, mEventHandled;
    /**
     * Both values are in the currency's smallest unit, because setPriceText divides by 100 for
     * display. mFee is recomputed by setPriceText for the selected method, and the confirm click
     * adds it to mNettoPrice for fixed-price rides.
     */
    private long mNettoPrice, mFee;
    /**
     * Holds the saved payment details (card, label, brand) when one is chosen. It stays null when
     * only a plain payment method such as cash in the cab is chosen, and then only
     * mSelectedMethodId is set.
     */
    private PaymentData mSelectedPaymentData;
    private List<PaymentMethod> mPaymentMethods;
    /**
     * mRide is loaded asynchronously in onCreate and is null until that finishes. mPayment is
     * created or fetched in onPerformPayment and replaced by the server copy after authorize or
     * process.
     */
    Ride mRide;
    Payment mPayment;
    String mAlternativeSupplier;
    /**
     * Decides the payment trigger on confirm. It also decides whether the order ends in
     * processOrderRequest (ASAP) or processOrder (scheduled).
     */
    boolean mIsAsapBooking;

    /**
     * Returns an instance with no arguments, so the caller must attach the bundle before the
     * fragment is added.
     */
    public static OrderSummaryFragment getInstance() {
        return new OrderSummaryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        mIsFixedAmount = getArguments().getBoolean(getString(R.string.bundle_fixed_price));
        mIsInstantOrder = getArguments().getBoolean(getString(R.string.isinstant_order), false);
        mVehicleType = getArguments().getString(getString(R.string.bundle_vehicle_type));
        // The stored preference can hold either a payment-data id or a payment-method id, because
        // processOrder and processOrderRequest write whichever one is selected. Only a
        // payment-data id finds an entry in getPaymentData here.
        String paymentDataId = Application.getPrefString(R.string.shared_pref_default_paymentmethod, "");
        // The stored default is used only if it resolves to payment data and
        // Application.checkPaymentData accepts its method id. Otherwise nothing is preselected
        // here.
        if (Application.getPaymentData(paymentDataId) != null && Application.checkPaymentData(Application.getPaymentData(paymentDataId).getPaymentMethodId())) {
            // An entry labelled "on_account" is used only when its data map has status "accepted".
            // Any other label is used as is. An "on_account" entry with another status leaves
            // mSelectedPaymentData null, so the user has to pick a method.
            if ("on_account".equals(Application.getPaymentData(paymentDataId).getLabel()) && "accepted".equals(Application.getPaymentData(paymentDataId).getData().get("status"))) {
                mSelectedPaymentData = Application.getPaymentData(paymentDataId);
            } else if (!"on_account".equals(Application.getPaymentData(paymentDataId).getLabel())) {
                mSelectedPaymentData = Application.getPaymentData(paymentDataId);
            }
        } else {
            mSelectedPaymentData = null;
        }

        // A non-null supplier id marks an alternative-supplier booking. It narrows the payment
        // methods fetched, hides "simple-payment" data in setSelectedPaymentData, and sets the
        // company id once the payment succeeds.
        if (getArguments().getString(getString(R.string.bundle_alternative_supplier_id)) != null)
            mAlternativeSupplier = getArguments().getString(getString(R.string.bundle_alternative_supplier_id));
        else
            mAlternativeSupplier = null;
        mIsAsapBooking = getArguments().getBoolean(getString(R.string.bundle_is_asap_booking), false);
        // The ride and its price are loaded only when a ride id is passed. Without one, mRide
        // stays null and initViews is never called.
        if (extras.getString(getString(R.string.bundle_rideid)) != null) {
            mNettoPrice = getArguments().getLong(getString(R.string.bundle_price),0);
            // The key "loading_ride" pairs this loader with the hideLoader call in the success
            // callback below.
            showLoader("loading_ride");
            Backend.getDefault().getOrderManager().getRideRepository().findById(extras.getString(getString(R.string.bundle_rideid)), new ObjectCallback<Ride>() {
                @Override
                public void onSuccess(Ride object) {
                    mRide = object;
                    // The price argument becomes the ride's calculated amount as a string; for
                    // example, 2450 becomes "2450". The coupon screen and coupon removal later
                    // read it back as a number.
                    mRide.setCalculatedAmount(String.valueOf(getArguments().getLong(getString(R.string.bundle_price),0)));
                    // The vehicle type is set to an empty string rather than left unset when no
                    // type was passed.
                    if (mVehicleType != null)
                        mRide.setVehicleType(mVehicleType);
                    else
                        mRide.setVehicleType("");

                    // The views are filled here only while the activity is alive.
                    // onActivityCreated also calls initViews when mRide is already set, so a ride
                    // that arrives before the views exist is still shown.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        initViews();
                        hideLoader("loading_ride");
                    }
                    // There are three cases for linking the ride to an order. If the order manager
                    // has a current order and the ride's order differs, the ride takes the current
                    // one. If neither has an id, a new order is created. If only the ride has an
                    // id, the ride keeps it.
                    String orderId = Backend.getDefault().getOrderManager().getCurrentOrderId();
                    if (!Utils.isNull(orderId) && (Utils.isNull(mRide.getOrderId()) || !mRide.getOrderId().equals(orderId)))
                        mRide.setOrderId(orderId);
                    else if (Utils.isNull(orderId) && Utils.isNull(mRide.getOrderId())) {
                        // The new order starts from an empty map and the current user's id. Only
                        // after the server saves it and returns an id does it become the current
                        // order and get written onto the ride.
                        final Order newOrder = Backend.getDefault().getOrderManager().getOrderRepository().createObject(new HashMap<>());
                        newOrder.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());

                        newOrder.save(new VoidCallback() {
                            @Override
                            public void onSuccess() {
                                if (newOrder != null && newOrder.getId() != null) {
                                    Backend.getDefault().getOrderManager().setCurrentOrderId(newOrder.getId());
                                    mRide.setOrderId(newOrder.getId());
                                    // A second save of the ride, run once the new order id exists,
                                    // so the ride that was already saved without an order id is
                                    // stored again with it.
                                    mRide.save(new VoidCallback() {
                                        @Override
                                        public void onSuccess() {
                                            Log.e(TAG, "onSuccess: ride saved" );
                                        }

                                        @Override
                                        public void onError(Throwable t) {
                                            showError(t);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(Throwable t) {
                                showError(t);
                            }
                        });
                    }
                    // This save runs in every case. In the new-order case it runs before the order
                    // save returns, so the ride is first stored without the new order id.
                    mRide.save(new VoidCallback() {
                        @Override
                        public void onSuccess() {
                            Log.e(TAG, "onSuccess: ride saved" );
                        }

                        @Override
                        public void onError(Throwable t) {
                            showError(t);
                        }
                    });
                }

                @Override
                public void onError(Throwable t) {
                    showError(t);
                }
            });
        }

        // Registers as soon as the fragment is created so that sticky events are delivered.
        // onResume registers again after a pause. The isRegistered check matters because EventBus
        // rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * Fills the destination, pickup and time rows from mRide and looks up POI names. It needs the
     * views bound in onCreateView and a non-null mRide.
     */
    private void initViews() {
        // The destination is shown only for non-instant orders. The street, house number and city
        // are used when present; otherwise the international alias is used. If neither is there,
        // the whole destination row is hidden.
        if (!mIsInstantOrder && mRide.getDestination() != null && mRide.getDestination().getStreetName() != null && mRide.getDestination().getCity() != null) {
            String housenumber = "";
            // A house number of "0" counts as missing. For example, street "Main", number "0" and
            // city "Ede" give "Main , Ede", with the house number slot left empty.
            if (mRide.getDestination().getHouseNumber() != null && !"0".equals(mRide.getDestination().getHouseNumber()))
                housenumber = mRide.getDestination().getHouseNumber();
            mDestination.setText(String.format("%s %s, %s",
                    mRide.getDestination().getStreetName(),
                    housenumber,
                    mRide.getDestination().getCity()));
        } else if (!mIsInstantOrder && mRide.getDestination() != null && mRide.getDestination().getInternationalAlias() != null) {
            mDestination.setText(mRide.getDestination().getInternationalAlias());
        } else {
            mDestinationContainer.setVisibility(View.GONE);
        }

        // The pickup row uses the same address rules as the destination, but it is never hidden;
        // with no address it keeps its layout text.
        if (mRide.getDeparture() != null && mRide.getDeparture().getStreetName() != null && mRide.getDeparture().getCity() != null) {
            String housenumber = "";
            if (mRide.getDeparture().getHouseNumber() != null && !"0".equals(mRide.getDeparture().getHouseNumber()))
                housenumber = mRide.getDeparture().getHouseNumber();
            mPickupLoc.setText(String.format("%s %s, %s",
                    mRide.getDeparture().getStreetName(),
                    housenumber,
                    mRide.getDeparture().getCity()));
        } else if (mRide.getDeparture() != null && mRide.getDeparture().getInternationalAlias() != null) {
            mPickupLoc.setText(mRide.getDeparture().getInternationalAlias());
        }

        // The time is shown only for rides that are not on demand and have a requested date. The
        // date is parsed with the shared read formatter and printed in 24-hour or 12-hour form,
        // following the device's clock setting.
        if (!Utils.isNull(mRide.getRequestedDate()) && !mRide.getOnDemand()) {
            DateTime date = sReadFormatSecondary.parseDateTime(mRide.getRequestedDate());
            if (date != null) {
                if (DateFormat.is24HourFormat(getActivity())) {
                    mDate = date.toString(sDateFormatSecondary);
                } else {
                    mDate = date.toString(sDateFormat12Hour);
                }
                if (mDate != null && !mDate.isEmpty()) {
                    mTime.setText(mDate);
                }
            }
        }
        else if (mRide.getOnDemand()) {
        }

        // POI names are looked up only when one end of the ride has a non-empty POI code. The
        // cached POI list is fetched and each matching entry replaces the address text with the
        // POI name.
        if ((mRide.getDeparture() != null && mRide.getDeparture().getPoiCode() != null && !mRide.getDeparture().getPoiCode().isEmpty())
                || (mRide.getDestination() != null && mRide.getDestination().getPoiCode() != null && !mRide.getDestination().getPoiCode().isEmpty())) {
            Backend.getDefault().getCompanyManager().getPOIRepository().fetchCacheAll(new ListCallback<POI>() {
                @Override
                public void onSuccess(List<POI> objects) {
                    for (POI poi : objects) {
                        // The departure match is checked first, and the destination is checked
                        // only in the else branch. So when both ends have the same code, only the
                        // pickup text is replaced and only the departure airport flag is set.
                        if (poi.getCode().equals(mRide.getDeparture().getPoiCode())) {
                            mPickupLoc.setText(poi.getName());
                            if ("airport".equalsIgnoreCase(poi.getType())) {
                                // An airport at either end reveals the flight number field. These
                                // flags are also read by onActivityCreated, which makes the field
                                // visible if the POI lookup finished earlier.
                                mIsDepPoiAirport = true;
                                if (mFlightNumberContainer.getVisibility() == View.GONE) {
                                    mFlightNumberContainer.setVisibility(View.VISIBLE);
                                }
                            }
                        } else if (mRide.getDestination() != null && poi.getCode().equals(mRide.getDestination().getPoiCode())) {
                            mDestination.setText(poi.getName());
                            if ("airport".equalsIgnoreCase(poi.getType())) {
                                mIsDestPoiAirport = true;
                                if (mFlightNumberContainer.getVisibility() == View.GONE) {
                                    mFlightNumberContainer.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onError(Throwable t) {

                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every widget and sets the localized texts through getString(String) keys. The data
        // is filled in later by initViews and onActivityCreated.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_order_summary, container,false);

        mDestinationContainer = (ViewGroup) mRootView.findViewById(R.id.summary_destination_container);
        mTimeContainer = (ViewGroup) mRootView.findViewById(R.id.summary_time_container);
        mPickupContainer = (ViewGroup) mRootView.findViewById(R.id.summary_pickup_container);
        mPeopleContainer = (ViewGroup) mRootView.findViewById(R.id.summary_people_container);
        mPaymentMethodeContainer = (ViewGroup) mRootView.findViewById(R.id.summary_payment_methode_container);
        mFlightNumberContainer = (ViewGroup) mRootView.findViewById(R.id.flight_number_container);
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mPriceHeader = (TextView) mRootView.findViewById(R.id.price_header);
        // This header text is only a default. onActivityCreated sets the final fixed or estimated
        // header.
        mPriceHeader.setText(getString("on_meter_fixed"));

        mAddCoupon = (ViewGroup) mRootView.findViewById(R.id.coupon_container);

        mDestination = (TextView) mRootView.findViewById(R.id.summary_destination);
        mPickupLoc = (TextView) mRootView.findViewById(R.id.summary_pickup);
        mTime = (TextView) mRootView.findViewById(R.id.summary_time);
        mPrice = (TextView) mRootView.findViewById(R.id.summary_price);
        mPeopleCount = (Spinner) mRootView.findViewById(R.id.summary_people_count);
        mFlightNumber = (AppCompatEditText) mRootView.findViewById(R.id.summary_flight_number);
        mFlightNumber.setHint(getString("flightnumber"));
        mDriverNote = (AppCompatEditText) mRootView.findViewById(R.id.summary_driver_note);
        mDriverNote.setHint(getString("driver_note"));
        mConfirm = (Button) mRootView.findViewById(R.id.confirm_button);
        mConfirm.setText(getString("button_complete_order"));
        mCouponText = (TextView) mRootView.findViewById(R.id.coupon_text);
        mCouponText.setText(getString("coupon_add"));

        mPaymentDataIcon = (ImageView) mRootView.findViewById(R.id.payment_methode_icon);
        mPaymentDataLabel = (TextView) mRootView.findViewById(R.id.card_number_title);
        mPaymentDataNumber = (TextView) mRootView.findViewById(R.id.creditcard_card_number);

        // The coupon row starts out visible. onActivityCreated hides it again for rides without a
        // fixed price.
        mAddCoupon.setVisibility(View.VISIBLE);

        ((TextView) mRootView.findViewById(R.id.summary_pickup_title)).setText(getString("pickup_location"));
        ((TextView) mRootView.findViewById(R.id.summary_time_title)).setText(getString("pickup_time"));
        ((TextView) mRootView.findViewById(R.id.summary_destination_title)).setText(getString("destination"));

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stops before touching views or arguments when the activity is gone or the view was never
        // created.
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) return;

        final Bundle extras = getArguments();
        // Covers the case where the ride loaded before the views existed. Otherwise the ride
        // callback in onCreate fills the views.
        if (mRide != null) {
            initViews();
        }
        // Whether this is an alternative-supplier booking is passed to getPaymentMethods together
        // with mIsFixedAmount, which decide which methods are returned.
        boolean isAlternative = mAlternativeSupplier != null;
        // The methods are fetched only once per instance. When the view is rebuilt, for example
        // after returning from the payment settings screen, the cached list is reused.
        // setSelectedPaymentData runs before setPriceText because the fee depends on the
        // mSelectedMethodId it sets.
        if (mPaymentMethods == null)
            Application.getPaymentMethods(new ListCallback<PaymentMethod>() {
                @Override
                public void onSuccess(List<PaymentMethod> object) {
                    mPaymentMethods = object;
                    setSelectedPaymentData();
                    setPriceText();
                }

                @Override
                public void onError(Throwable t) {
                }
            }, mIsFixedAmount, isAlternative);
        else {
            setSelectedPaymentData();
            setPriceText();
        }

        // The confirm click copies the form into mRide, sets the amount and payment trigger, saves
        // the ride, and then calls onPerformPayment.
        mConfirm.setOnClickListener(v -> {
            showLoader("loading");
            String flightNumber = mFlightNumber.getText().toString().trim();
            // Spinner positions start at 0, so position 0 means one passenger.
            mRide.setPassengerCount(mPeopleCount.getSelectedItemPosition() + 1);
            // A fixed-price ride is charged the net price plus the method fee; for example, 2000
            // plus a fee of 125 gives "2125". Other rides get amount "0" and calculated amount
            // "0", because their price comes from the meter.
            if (mIsFixedAmount) {
                mRide.setAmount(String.valueOf(mNettoPrice + mFee));
            } else {
                mRide.setAmount("0");
                mRide.setCalculatedAmount("0");
            }
            // The flight number and the driver note are written only when not blank, so a value
            // stored on the ride earlier is kept if the field is left empty.
            if (!mFlightNumber.getText().toString().trim().isEmpty()) {
                mRide.setFlightNumber(mFlightNumber.getText().toString().trim());
            }
            if (!mDriverNote.getText().toString().trim().isEmpty())
                mRide.setNote(mDriverNote.getText().toString().trim());

            if (Utils.isNull(mRide.getAmount()) && !mCouponActive)
                mRide.setAmount(mRide.getCalculatedAmount());

            // ASAP bookings settle on "completed" and scheduled bookings on "pickupTime". An empty
            // trigger is set by mode. A scheduled ride with any other value is forced to
            // "pickupTime". An ASAP ride with "pickupTime" is switched to "completed". An ASAP
            // ride with any other existing value keeps it.
            if (Utils.isNull(mRide.getPaymentTrigger())) {
                if (!mIsAsapBooking)
                    mRide.setPaymentTrigger("pickupTime");
                else
                    mRide.setPaymentTrigger("completed");

            } else if ((!mIsAsapBooking && !mRide.getPaymentTrigger().equalsIgnoreCase("pickupTime"))) {
                mRide.setPaymentTrigger("pickupTime");

            } else if ((mIsAsapBooking && mRide.getPaymentTrigger().equalsIgnoreCase("pickupTime"))) {
                mRide.setPaymentTrigger("completed");
            }

            if (!"pickupTime".equalsIgnoreCase("completed") || mIsFixedAmount || mSelectedPaymentData == null ||
                    !mSelectedPaymentData.getPaymentMethodId().equalsIgnoreCase("580f3fb00aa1af09650cdd01")) {
                // The loader is hidden before onPerformPayment, which shows its own loader once it
                // passes the payment-method check.
                mRide.save(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        hideLoader("loading");
                        onPerformPayment();
                    }

                    @Override
                    public void onError(Throwable t) {
                        hideLoader("loading");
                        showError(t);
                    }
                });
            } else {
                // This dialog asks for confirmation before saving. OK saves and continues just
                // like the other branch, and Cancel only hides the loader, leaving the ride
                // unsaved and no payment started.
                android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
                        .setTitle(getString("attention"))
                        .setMessage(getString("creditcard_book_message"))
                        .setPositiveButton(getString("ok"), (dialog1, which) -> {
                            mRide.save(new VoidCallback() {
                                @Override
                                public void onSuccess() {
                                    hideLoader("loading");
                                    onPerformPayment();
                                }

                                @Override
                                public void onError(Throwable t) {
                                    hideLoader("loading");
                                    showError(t);
                                }
                            });
                        })
                        .setNegativeButton(getString("cancel"), (dialog1, which) -> {
                            hideLoader("loading");
                        });
                dialog.show();
            }
        });

        // Builds one entry per seat, from 1 up to vehicle_max. For example, a max of 3 gives "1
        // person", "2 persons", "3 persons". A missing vehicle_max reads as 0 and leaves the list
        // empty.
        List<String> spinnerList = new ArrayList<>();
        for (int i = 1; i <= extras.getInt(getString(R.string.vehicle_max)); i++) {
            if (i == 1) {
                spinnerList.add(i + " " + getString("person"));
            } else {
                spinnerList.add(i + " " + getString("persons"));
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item, spinnerList);
        mPeopleCount.setAdapter(adapter);
        // Preselects the minimum passenger count, shifted to a zero-based position; with no
        // vehicle_min it falls back to 1, which is position 0.
        mPeopleCount.setSelection(getArguments().getInt(getString(R.string.vehicle_min), 1) - 1);

        if (mIsDepPoiAirport || mIsDestPoiAirport) {
            mFlightNumberContainer.setVisibility(View.VISIBLE);
        }
        // Coupons are offered only for fixed-price rides. Estimated rides hide the coupon row and
        // show the estimated-price header instead.
        if (mIsFixedAmount) {
            mPriceHeader.setText(getString("on_meter_fixed"));
            mAddCoupon.setOnClickListener(v -> {
                if (mRide != null) {
                    // With no coupon active, the click opens CouponFragment with the calculated
                    // amount, and its result comes back as a CouponEvent. With a coupon active,
                    // the click removes it instead.
                    if (!mCouponActive) {
                        CouponFragment couponFragment = new CouponFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString(getString(R.string.bundle_price), mRide.getCalculatedAmount());
                        couponFragment.setArguments(bundle);

                        // The coupon screen is added on top rather than replacing this fragment.
                        // This fragment therefore stays resumed and registered, which is what lets
                        // the non-sticky CouponEvent reach it.
                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit, R.anim.dialog_enter, R.anim.dialog_exit)
                                .add(R.id.container, couponFragment)
                                .addToBackStack(null)
                                .commit();
                    } else {
                        // Removing the coupon clears the amount so that the next confirm
                        // recomputes it. It also restores the net price from the calculated
                        // amount, for example "2450" back to 2450, and shows the payment row that
                        // a free coupon may have hidden.
                        mRide.setAmount(null);
                        mRide.setCouponId(null);
                        mNettoPrice = Long.valueOf(mRide.getCalculatedAmount());
                        mCouponText.setText(getString("coupon_add"));
                        mPriceHeader.setText(getString("on_meter_fixed"));
                        mPaymentMethodeContainer.setVisibility(View.VISIBLE);
                        mCouponActive = false;
                        setPriceText();
                    }
                }

            });
        } else {
            mPriceHeader.setText(getString("on_meter_estimated"));
            mAddCoupon.setVisibility(View.GONE);
        }

        // Opens the payment settings with the ordering flags. The user's choice comes back as a
        // sticky PaymentDataSelectedEvent.
        mPaymentMethodeContainer.setOnClickListener(v -> {
            PaymentSettingsFragment fragment = PaymentSettingsFragment.getInstance();
            Bundle args = new Bundle();
            args.putBoolean(getString(R.string.bundle_isordering), true);
            args.putBoolean(getString(R.string.bundle_isondemand), mRide.getOnDemand());
            args.putBoolean(getString(R.string.bundle_fixed_price), mIsFixedAmount);
            fragment.setArguments(args);

            // This uses replace, so this fragment's view is torn down. On return, onCreateView and
            // onActivityCreated run again and reapply the stored default, and the sticky event
            // delivered when onResume registers then overrides it with the user's pick.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                    .addToBackStack("paymentSettings")
                    .replace(R.id.container, fragment, "paymentSettings")
                    .commit();

        });

        mMenuToolbar.setLogo(R.drawable.back_arrow);
        mMenuToolbar.setMode(ToolbarMode.BACK);
        mMenuToolbar.setTitle(getString("title_order_summary"));
    }

    /**
     * Needs a saved mRide with an order id. The price sent depends on the fixed-price flag, and
     * the outcome is handed to processPayment, startIdeal or authorisePayment once the payment is
     * saved on the server.
     */
    final void onPerformPayment() {
        // A payment method is required unless a coupon is active and the ride amount is exactly
        // "0". For example, a coupon that leaves "500" still needs a method, while a fully
        // discounted ride skips the check.
        if ((!mCouponActive || (mCouponActive && !"0".equals(mRide.getAmount()))) && (Utils.isNull(mSelectedMethodId) || mSelectedMethodId.equals(""))) {
            new android.support.v7.app.AlertDialog.Builder(getActivity()).setTitle(getString("error_title")).setMessage(getString("error_no_payment_method")).setNeutralButton(getString("ok"), null).show();
            return;
        }

        showLoader("loading");

        // Only fixed-price rides send a real amount. Every other case sends "0", which later
        // routes the payment to processPayment instead of an authorization.
        String pricePayment = "0";
        if (mIsFixedAmount) {
            pricePayment = String.valueOf(mRide.getAmount());
        } else if ("pickupTime".equalsIgnoreCase("completed")) {
            pricePayment = "0";
        } else {
            pricePayment = "0";
        }

        // There are three ways to get a payment. If a local payment exists and the current order
        // has no payments, it is updated and saved. Otherwise the order's payment is fetched and
        // updated. If the fetch fails, a new payment is built and posted.
        if (mPayment != null && Utils.isNull(Backend.getDefault().getOrderManager().getCurrentOrder().getPayments())) {
            if (mCouponActive && "0".equals(mRide.getAmount())) {
                // A fully discounted coupon ride is paid with the coupon payment method and no
                // payment data. Any other ride uses mSelectedMethodId and, when present, the
                // selected payment data id.
                mPayment.setPaymentMethodId(Application.getSharedInstance().getCouponPaymentMethod().getId());
            } else {
                mPayment.setPaymentMethodId(mSelectedMethodId);
                if (mSelectedPaymentData != null) {
                    mPayment.setPaymentDataId(mSelectedPaymentData.getId());
                }
            }
            mPayment.setOrderId(mRide.getOrderId());
            mPayment.setAmount(pricePayment);
            final String price = pricePayment;

            mPayment.save(new VoidCallback() {
                public void onSuccess() {
                    // A "0" price goes to processPayment. One specific method id goes to
                    // startIdeal. Every other priced payment goes to authorisePayment.
                    if ("0".equals(price)) {
                        processPayment();
                    } else if ("59cd1209cfba2b28a8b21639".equals(mSelectedMethodId)) {
                        startIdeal();
                    } else {
                        authorisePayment();
                    }
                }

                @Override
                public void onError(Throwable t) {
                    hideLoader("loading");
                    // The server code DEMO_PAYMENT shows a dedicated dialog instead of the generic
                    // error, and ends the attempt.
                    if (t instanceof APIError) {
                        if ("DEMO_PAYMENT".equals(((APIError) t).getCode())) {
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                                    .setMessage(getString("demo_payment_selected"))
                                    .setPositiveButton(getString("ok"), null);
                            builder.show();
                            return;
                        } else {
                            showError(t);
                            return;
                        }
                    }
                    showError(t);
                }
            });
        } else {
            // Copied into a final local so the nested callbacks can read the price.
            final String price = pricePayment;
            Backend.getDefault().getOrderManager().getOrderRepository().getPayment(mRide.getOrderId(), new ObjectCallback<Payment>() {
                @Override
                public void onSuccess(Payment payment) {
                    mPayment = payment;
                    if (mCouponActive && "0".equals(mRide.getAmount())) {
                        mPayment.setPaymentMethodId(Application.getSharedInstance().getCouponPaymentMethod().getId());
                    } else {
                        mPayment.setPaymentMethodId(mSelectedMethodId);
                        if (mSelectedPaymentData != null) {
                            mPayment.setPaymentDataId(mSelectedPaymentData.getId());
                        }
                    }
                    mPayment.setOrderId(mRide.getOrderId());
                    mPayment.setAmount(price);
                    mPayment.save(new VoidCallback() {
                        @Override
                        public void onSuccess() {
                            if ("0".equals(price)) {
                                processPayment();
                            } else if ("59cd1209cfba2b28a8b21639".equals(mSelectedMethodId)) {
                                startIdeal();
                            } else {
                                authorisePayment();
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            hideLoader("loading");
                            showError(t);
                        }
                    });
                }

                @Override
                public void onError(Throwable t) {
                    // The fetch failing is taken as no payment existing yet. A new payment is
                    // built locally with the same method rules as above.
                    if (mCouponActive && "0".equals(mRide.getAmount())) {
                        mPayment = Backend.getDefault().getPaymentManager().newPayment(Application.getSharedInstance().getCouponPaymentMethod().getId(), null, mRide.getOrderId(), price);
                    } else if (mSelectedPaymentData != null)
                        mPayment = Backend.getDefault().getPaymentManager().newPayment(mSelectedMethodId, mSelectedPaymentData.getId(), mRide.getOrderId(), price);
                    else
                        mPayment = Backend.getDefault().getPaymentManager().newPayment(mSelectedMethodId, null, mRide.getOrderId(), price);

                    // The new payment is posted only while the current order has no payments
                    // attached.
                    if (Utils.isNull(Backend.getDefault().getOrderManager().getCurrentOrder().getPayments())) {
                        Backend.getDefault().getOrderManager().getOrderRepository().postPayment(mRide.getOrderId(), mPayment, new ObjectCallback<Payment>() {
                            @Override
                            public void onSuccess(Payment object) {
                                mPayment = object;
                                if ("0".equals(price)) {
                                    processPayment();
                                } else if ("59cd1209cfba2b28a8b21639".equals(mSelectedMethodId)) {
                                    startIdeal();
                                } else {
                                    authorisePayment();
                                }
                            }

                            @Override
                            public void onError(Throwable t) {
                                hideLoader("loading");
                                if (t instanceof APIError) {
                                    if ("DEMO_PAYMENT".equals(((APIError) t).getCode())) {
                                        // Clearing mPayment makes the next confirm go through the
                                        // fetch-or-create path again instead of re-saving this
                                        // rejected payment.
                                        mPayment = null;
                                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                                                .setMessage(getString("demo_payment_selected"))
                                                .setPositiveButton(getString("ok"), null);
                                        builder.show();
                                        return;
                                    }
                                    // A failure whose message starts with "HasOne relation" is
                                    // handled by fetching the payment already linked to the order.
                                    // That payment is updated with the same method, order and
                                    // amount rules and saved before continuing.
                                    if (t != null && t.getMessage().startsWith("HasOne relation")) {
                                        showLoader("loading");
                                        Backend.getDefault().getOrderManager().getOrderRepository().getPayment(mRide.getOrderId(), new ObjectCallback<Payment>() {
                                            @Override
                                            public void onSuccess(Payment payment) {
                                                mPayment = payment;
                                                if (mCouponActive && "0".equals(mRide.getAmount())) {
                                                    mPayment.setPaymentMethodId(Application.getSharedInstance().getCouponPaymentMethod().getId());
                                                } else {
                                                    mPayment.setPaymentMethodId(mSelectedMethodId);
                                                    if (mSelectedPaymentData != null) {
                                                        mPayment.setPaymentDataId(mSelectedPaymentData.getId());
                                                    }
                                                }
                                                mPayment.setOrderId(mRide.getOrderId());
                                                mPayment.setAmount(price);
                                                mPayment.save(new VoidCallback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        hideLoader("loading");
                                                        if ("0".equals(price)) {
                                                            processPayment();
                                                        } else if ("59cd1209cfba2b28a8b21639".equals(mSelectedMethodId)) {
                                                            startIdeal();
                                                        } else {
                                                            authorisePayment();
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Throwable t) {
                                                        hideLoader("loading");
                                                        showError(t);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(Throwable t) {
                                                hideLoader("loading");
                                                // If that second fetch also fails, a fresh local
                                                // payment is prepared for the next confirm before
                                                // the error is shown.
                                                if (mCouponActive && "0".equals(mRide.getAmount())) {
                                                    mPayment = Backend.getDefault().getPaymentManager().newPayment(Application.getSharedInstance().getCouponPaymentMethod().getId(), null, mRide.getOrderId(), price);
                                                } else if (mSelectedPaymentData != null)
                                                    mPayment = Backend.getDefault().getPaymentManager().newPayment(mSelectedMethodId, mSelectedPaymentData.getId(), mRide.getOrderId(), price);
                                                else
                                                    mPayment = Backend.getDefault().getPaymentManager().newPayment(mSelectedMethodId, null, mRide.getOrderId(), price);
                                                showError(t);
                                            }
                                        });
                                    } else
                                        showError(t);

                                } else
                                    showError(t);
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * Opens the bank selection screen with the order id and the saved payment amount. It needs
     * mPayment, which every caller sets before reaching this point.
     */
    private void startIdeal() {
        IdealBankSelectFragment fragment = IdealBankSelectFragment.getInstance();
        Bundle args = new Bundle();
        args.putBoolean(getString(R.string.bundle_booking_ride), true);
        args.putString(getString(R.string.bundle_orderid), mRide.getOrderId());
        args.putString(getString(R.string.bundle_payment_amount), mPayment.getAmount());
        fragment.setArguments(args);

        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit, R.anim.dialog_enter, R.anim.dialog_exit)
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }
    /**
     * Asks the server to authorize mPayment and continues to the order step on status
     * "authorised". The flag check drops a second call while one is still running.
     */
    public void authorisePayment() {
        if(mProcessingPayment) return;

        mProcessingPayment = true;
        mPayment.authorize(mPayment.getId(), new ObjectCallback<Payment>() {
            @Override
            public void onSuccess(Payment object) {
                mProcessingPayment = false;
                mPayment = object;
                // When authorised and no order is in progress, the path depends on the booking. An
                // ASAP booking with an alternative supplier gets that company on the ride and
                // saves it first, then calls processOrderRequest. Other ASAP bookings call
                // processOrderRequest directly. Scheduled bookings call processOrder.
                if ("authorised".equals(mPayment.getStatus()) && !mProcessingOrder) {
                    if (mIsAsapBooking && mAlternativeSupplier != null) {
                        mRide.setCompanyId(mAlternativeSupplier);
                        mRide.save(new VoidCallback() {
                            @Override
                            public void onSuccess() {
                                processOrderRequest();
                            }

                            @Override
                            public void onError(Throwable t) {
                                hideLoader("loading");
                                showError(t);
                            }
                        });
                    } else if (mIsAsapBooking && mAlternativeSupplier == null) {
                        processOrderRequest();
                    } else {
                        processOrder();
                    }
                } else if (!"authorised".equals(mPayment.getStatus())) {
                    hideLoader("loading");
                    showMessage(getString("payment_failed"));
                } else if (mIsAsapBooking && mAlternativeSupplier == null) {
                    processOrderRequest();
                } else {
                    processOrder();
                }
            }

            @Override
            public void onError(Throwable t) {
                mProcessingPayment = false;
                hideLoader("loading");
                // Known server error codes each map to their own dialog. PAYMENT_DATA_NOT_FOUND
                // also offers a jump to the payment settings screen through a NavigationEvent.
                // Unknown codes fall back to showError.
                if (t instanceof APIError) {
                    APIError apiError = (APIError) t;
                    Log.e(TAG, "onError: " + apiError.getStatusCode() + "\n" + t.getMessage() + "\n" + apiError.getStatus());

                    if ("PAYMENT_DATA_NOT_FOUND".equals(apiError.getCode())) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                                .setTitle(getString("no_sign2pay"))
                                .setMessage(getString("setup_sign2pay"))
                                .setPositiveButton(getString("ok"), (dialog, which) -> {
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_paymentsettings_fragment, R.id.container, animlist, true));
                                    dialog.dismiss();
                                })
                                .setNegativeButton(getString("cancel"), null);

                        builder.show();
                    } else if ("S2P_ACCOUNT_NOT_VERIFIED".equals(apiError.getCode())) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                                .setTitle(getString("s2p_not_verified_title"))
                                .setMessage(getString("s2p_not_verified_msg")).setPositiveButton(getString("ok"), null);
                        builder.show();
                    } else if ("S2P_CONSUMER_FLAGGED_ACCOUNT".equals(apiError.getCode())) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                                .setTitle(getString("s2p_flagged_title"))
                                .setMessage(getString("s2p_flagged_msg")).setPositiveButton(getString("ok"), null);
                        builder.show();
                    } else if ("S2P_CONSUMER_BANNED".equals(apiError.getCode())) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                                .setTitle(getString("s2p_banned_title"))
                                .setMessage(getString("s2p_banned_msg")).setPositiveButton(getString("ok"), null);
                        builder.show();
                    } else if ("S2P_INVALID_ACCOUNT".equals(apiError.getCode())) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                                .setTitle(getString("s2p_invalid_account"))
                                .setMessage(getString("s2p_invalid_account_msg")).setPositiveButton(getString("ok"), null);
                        builder.show();
                    } else if ("ADYEN_VALIDATION".equals(apiError.getCode())) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                                .setTitle(getString("adyen_validation_error"))
                                .setMessage(getString("adyen_validation_message")).setPositiveButton(getString("ok"), null);
                        builder.show();
                    } else {
                        showError(t);
                    }

                } else if (t instanceof TimeoutException) {
                    showMessage(getString("cancel_timeout"));
                    return;
                } else {
                    showError(t);
                }
            }
        });
    }

    /**
     * Handles zero-amount payments. Instead of authorizing, it asks the server to process the
     * payment and treats "captured" or "completed" as paid.
     */
    public void processPayment() {
        if (mProcessingPayment) return;
        mProcessingPayment = true;
        mPayment.process(mPayment.getId(), new ObjectCallback<Payment>() {
            @Override
            public void onSuccess(Payment object) {
                mProcessingPayment = false;
                mPayment = object;
                // On success, an ASAP booking with an alternative supplier sets the company on the
                // current order, not on the ride, and saves it before processOrderRequest. The
                // other cases follow the same split as authorisePayment.
                if (("captured".equals(mPayment.getStatus()) || "completed".equals(mPayment.getStatus())) && !mProcessingOrder) {
                    if (mIsAsapBooking && mAlternativeSupplier != null) {
                        Order currentOrder = Backend.getDefault().getOrderManager().getCurrentOrder();
                        currentOrder.setCompanyId(mAlternativeSupplier);
                        currentOrder.save(new VoidCallback() {
                            @Override
                            public void onSuccess() {
                                processOrderRequest();
                            }

                            @Override
                            public void onError(Throwable t) {
                                hideLoader("loading");
                                showError(t);
                            }
                        });
                    } else if (mIsAsapBooking && mAlternativeSupplier == null) {
                        processOrderRequest();
                    } else {
                        processOrder();
                    }
                } else if (!"captured".equals(mPayment.getStatus()) && !"completed".equals(mPayment.getStatus())) {
                    hideLoader("loading");
                    showMessage(getString("payment_failed"));
                }
            }

            @Override
            public void onError(Throwable t) {
                mProcessingPayment = false;
                hideLoader("loading");
                if (t instanceof APIError) {
                    APIError apiError = (APIError) t;

                    // The same error-code dialogs as authorisePayment, except that there is no
                    // separate dialog for the validation code; that one goes to showError.
                    if ("PAYMENT_DATA_NOT_FOUND".equals(apiError.getCode())) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                                .setTitle(getString("no_sign2pay"))
                                .setMessage(getString("setup_sign2pay"))
                                .setPositiveButton(getString("ok"), (dialog, which) -> {
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_paymentsettings_fragment, R.id.container, animlist, true));
                                    dialog.dismiss();
                                })
                                .setNegativeButton(getString("cancel"), null);

                        builder.show();
                    } else if ("S2P_ACCOUNT_NOT_VERIFIED".equals(apiError.getCode())) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                                .setTitle(getString("s2p_not_verified_title"))
                                .setMessage(getString("s2p_not_verified_msg")).setPositiveButton(getString("ok"), null);
                        builder.show();
                    } else if ("S2P_CONSUMER_FLAGGED_ACCOUNT".equals(apiError.getCode())) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                                .setTitle(getString("s2p_flagged_title"))
                                .setMessage(getString("s2p_flagged_msg")).setPositiveButton(getString("ok"), null);
                        builder.show();
                    } else if ("S2P_CONSUMER_BANNED".equals(apiError.getCode())) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                                .setTitle(getString("s2p_banned_title"))
                                .setMessage(getString("s2p_banned_msg")).setPositiveButton(getString("ok"), null);
                        builder.show();
                    } else if ("S2P_INVALID_ACCOUNT".equals(apiError.getCode())) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity())
                                .setTitle(getString("s2p_invalid_account"))
                                .setMessage(getString("s2p_invalid_account_msg")).setPositiveButton(getString("ok"), null);
                        builder.show();
                    } else
                        showError(t);
                } else if (t instanceof TimeoutException) {
                    showMessage(getString("cancel_timeout"));
                    return;
                } else {
                    showError(t);
                }
            }
        });
    }

    /**
     * Processes the current order for scheduled bookings and then moves to the active ride screen.
     * The flag stays set until the callback, so the payment handlers do not start a second order
     * run.
     */
    final void processOrder() {
        mProcessingOrder = true;
        final Order order = Backend.getDefault().getOrderManager().getCurrentOrder();

        order.process(order.getId(), new ObjectCallback<Order>() {
            @Override
            public void onSuccess(Order final_order) {
                // Stores a default payment only when none is stored yet. Payment data wins over a
                // bare method id, and onCreate and setSelectedPaymentData read the same key back
                // next time.
                if ("".equals(Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""))) {
                    if (mSelectedPaymentData != null)
                        Application.setPrefString(R.string.shared_pref_default_paymentmethod, mSelectedPaymentData.getId());
                    else if (mSelectedMethodId != null)
                        Application.setPrefString(R.string.shared_pref_default_paymentmethod, mSelectedMethodId);
                }
                mProcessingOrder = false;
                // Clears the current order and ride in the order manager. The next summary then
                // finds no current order id, and onCreate creates a fresh order.
                Backend.getDefault().getOrderManager().setCurrentOrderId(null);
                Backend.getDefault().getOrderManager().setCurrentOrder(null);
                Backend.getDefault().getOrderManager().setCurrentRideId(null);
                Backend.getDefault().getOrderManager().setCurrentRide(null);
                // Expects the processed order to contain at least one ride and a payment with a
                // method. Their foreign id, method tag and the order are copied onto mRide before
                // it is passed as a serializable to the active ride screen.
                mRide.setForeignId(final_order.getRides().get(0).getForeignId());
                mRide.setPaymentMethod(final_order.getPayments().getPaymentMethod().getTag());
                mRide.setOrder(final_order);
                Bundle args = new Bundle();
                args.putSerializable(getString(R.string.bundle_ride), mRide);
                EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU, R.string.nav_active_ride_fragment, R.id.container, animlist, false, args));
                hideLoader("loading");
            }

            @Override
            public void onError(Throwable t) {
                hideLoader("loading");
                mProcessingOrder = false;
                showError(t);
            }
        });
    }

    /**
     * Same flow as processOrder, but it calls processRequest on the order. It is used for ASAP
     * bookings.
     */
    public void processOrderRequest() {
        mProcessingOrder = true;
        final Order order = Backend.getDefault().getOrderManager().getCurrentOrder();

        order.processRequest(order.getId(), new ObjectCallback<Order>() {
            @Override
            public void onSuccess(Order object) {
                if ("".equals(Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""))) {
                    if (mSelectedPaymentData != null)
                        Application.setPrefString(R.string.shared_pref_default_paymentmethod, mSelectedPaymentData.getId());
                    else if (mSelectedMethodId != null)
                        Application.setPrefString(R.string.shared_pref_default_paymentmethod, mSelectedMethodId);
                }
                mProcessingOrder = false;
                Backend.getDefault().getOrderManager().setCurrentOrderId(null);
                Backend.getDefault().getOrderManager().setCurrentOrder(null);
                Backend.getDefault().getOrderManager().setCurrentRideId(null);
                Backend.getDefault().getOrderManager().setCurrentRide(null);
                mRide.setForeignId(object.getRides().get(0).getForeignId());
                mRide.setPaymentMethod(object.getPayments().getPaymentMethod().getTag());
                mRide.setOrder(object);
                Bundle args = new Bundle();
                args.putSerializable(getString(R.string.bundle_ride), mRide);
                EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU, R.string.nav_active_ride_fragment, R.id.container, animlist, false, args));
                hideLoader("loading");
            }

            @Override
            public void onError(Throwable t) {
                hideLoader("loading");
                mProcessingOrder = false;
                showError(t);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Shows the chosen payment in the payment row and sets mSelectedMethodId. It does nothing
     * while a selection event is being handled, so the user's pick is not overwritten.
     */
    private void setSelectedPaymentData() {
        if (mEventHandled) {
            return;
        }
        // The first branch handles saved payment data. It finds the method whose id matches the
        // data's method id, and only that match updates the row.
        if (mSelectedPaymentData != null && mPaymentMethods != null) {
            boolean foundMethod = false;
            for (PaymentMethod paymentMethod : mPaymentMethods) {
                if (mSelectedPaymentData.getPaymentMethodId().equals(paymentMethod.getId())) {
                    // For alternative-supplier bookings, data that belongs to a "simple-payment"
                    // method is dropped, and the user is asked to select payment data instead.
                    if (paymentMethod.getLibrary().equals("simple-payment") && mAlternativeSupplier != null) {
                        mPaymentDataNumber.setText(getString("select_paymentdata"));
                        mPaymentDataLabel.setVisibility(View.GONE);
                        mPaymentDataIcon.setVisibility(View.GONE);
                        mSelectedPaymentData = null;
                        break;
                    }
                    // Without a card number, the number view is hidden. The label falls back to
                    // the holder name when empty.
                    if (!Utils.isNull(mSelectedPaymentData.getCardNumber())) {
                        mPaymentDataNumber.setText(mSelectedPaymentData.getCardNumber());
                        mPaymentDataNumber.setVisibility(View.VISIBLE);
                    } else {
                        Log.e("TEST", "setSelectedPaymentData: geen cardnumber");
                        mPaymentDataNumber.setVisibility(View.GONE);
                    }
                    if (!Utils.isNull(mSelectedPaymentData.getLabel()) && !mSelectedPaymentData.getLabel().isEmpty())
                        mPaymentDataLabel.setText(mSelectedPaymentData.getLabel());
                    else
                        mPaymentDataLabel.setText(mSelectedPaymentData.getHolderName());
                    mPaymentDataLabel.setVisibility(View.VISIBLE);
                    mPaymentDataIcon.setVisibility(View.VISIBLE);

                    // Builds the icon resource name. Type "card" with a brand gives "ady_card_"
                    // followed by the brand; for example, brand "abc" gives "ady_card_abc". One
                    // named type uses its own icon name, and anything else uses the brand alone.
                    String type = "";
                    if (mSelectedPaymentData.getBrand() != null && mSelectedPaymentData.getType().equalsIgnoreCase("card"))
                        type = String.format("ady_card_%s", mSelectedPaymentData.getBrand());
                    else if ("paypal".equals(mSelectedPaymentData.getType()))
                        type = "paypal";
                    else
                        type = mSelectedPaymentData.getBrand();
                    // Looks the name up among mipmap resources. It falls back to the generic card
                    // drawable when Utils.isNull rejects the resulting id.
                    int drawableId = Application.getSharedInstance().getResId(type, "mipmap");
                    if (!Utils.isNull(drawableId))
                        mPaymentDataIcon.setImageResource(drawableId);
                    else
                        mPaymentDataIcon.setImageResource(R.drawable.creditcard);

                    mSelectedMethodId = mSelectedPaymentData.getPaymentMethodId();
                    foundMethod = true;
                    break;
                }
            }
            // No matching method, or an empty number text, resets the row to the select prompt and
            // hides the label and icon.
            if (!foundMethod || mPaymentDataNumber.getText().toString().trim().isEmpty()) {
                mPaymentDataNumber.setText(getString("select_paymentdata"));
                mPaymentDataLabel.setVisibility(View.GONE);
                mPaymentDataIcon.setVisibility(View.GONE);
            }
        } else {
            // The second branch uses the stored preference as a method id. This needs the method
            // list and applies only when there is no alternative supplier; otherwise the row shows
            // the select prompt.
            if (!"".equals(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "")) && !Utils.isNull(mPaymentMethods) && mAlternativeSupplier == null) {
                mSelectedMethodId = Application.getPrefString(R.string.shared_pref_default_paymentmethod, "");
                Log.e("TEST", "setSelectedPaymentData: que " + mSelectedMethodId);
                boolean foundMethod = false;
                for (PaymentMethod paymentMethod : mPaymentMethods) {
                    if (paymentMethod.getId().equals(mSelectedMethodId)) {
                        // The method's tag is used as a string key, so the row shows the localized
                        // name of the method.
                        mPaymentDataNumber.setText(getString(paymentMethod.getTag()));
                        if ("creditcard_in_cab".equals(paymentMethod.getTag())) {
                            mPaymentDataIcon.setImageResource(R.drawable.creditcard);
                        } else if ("cash_in_cab".equals(paymentMethod.getTag())) {
                            mPaymentDataIcon.setImageResource(R.drawable.cash);
                        } else if ("debitcard_in_cab".equals(paymentMethod.getTag())) {
                            mPaymentDataIcon.setImageResource(R.drawable.pin);
                        } else if ("adyen_ideal_direct".equals(paymentMethod.getTag())) {
                            mPaymentDataIcon.setImageResource(R.drawable.icon_ideal);
                        } else {
                            // Only four tags keep their id. For any other tag, the name is still
                            // shown but mSelectedMethodId is cleared, so a confirm ends in the
                            // no-payment-method dialog.
                            mSelectedMethodId = null;
                        }
                        foundMethod = true;
                        break;
                    }
                }
                // A stored id that matches no loaded method is also cleared.
                if (!foundMethod) mSelectedMethodId = null;
                if (mPaymentDataNumber.getText().toString().trim().isEmpty()) {
                    mPaymentDataNumber.setText(getString("select_paymentdata"));
                    mPaymentDataLabel.setVisibility(View.GONE);
                    mPaymentDataIcon.setVisibility(View.GONE);
                } else {
                    mPaymentDataLabel.setVisibility(View.GONE);
                    mPaymentDataNumber.setVisibility(View.VISIBLE);
                    mPaymentDataIcon.setVisibility(View.VISIBLE);
                }
            } else {
                mPaymentDataNumber.setText(getString("select_paymentdata"));
                mPaymentDataLabel.setVisibility(View.GONE);
                mPaymentDataIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registering again after a pause delivers any sticky PaymentDataSelectedEvent or
     * EventPaymentSuccessful that was posted while this fragment was away.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * Unregistering stops events while another screen is in front. Resetting mEventHandled lets
     * setSelectedPaymentData run again the next time the view is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        mEventHandled = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * Computes the fee for the selected method, stores it in mFee, and writes the price text. It
     * does nothing until the payment methods are loaded.
     */
    private void setPriceText() {
        if (getActivity() == null || getActivity().isFinishing()) return;
        if (mPaymentMethods != null) {
            long fee = 0;
            for (PaymentMethod paymentMethod : mPaymentMethods) {
                if (paymentMethod.getId().equals(mSelectedMethodId)) {
                    // The percentage is a whole percent and the fixed cost is in minor units. For
                    // example, net 2000, 5% and a cost of 25 give (20.00 × 0.05 + 0.25) × 100 =
                    // 125. Percentage alone gives 100, and cost alone gives 25. The cast to long
                    // truncates any fraction.
                    if (paymentMethod.getTransactionPercentage().longValue() != 0 && paymentMethod.getTransactionCosts().longValue() != 0) {
                        fee = (long) ((((mNettoPrice / 100.0f) * (paymentMethod.getTransactionPercentage().longValue() / 100.0f)) + (paymentMethod.getTransactionCosts().longValue() / 100.0f)) * 100.0f);
                    } else if (paymentMethod.getTransactionPercentage().longValue() != 0) {
                        fee = (long) (((mNettoPrice / 100.0f) * (paymentMethod.getTransactionPercentage().longValue() / 100.0f)) * 100.0f);
                    } else if (paymentMethod.getTransactionCosts().longValue() != 0) {
                        fee = paymentMethod.getTransactionCosts().longValue();
                    }
                    // The fee stays 0 when no method matches mSelectedMethodId.
                    break;
                }
            }

            DecimalFormat priceFormat = new DecimalFormat(getString(R.string.currency_format));

            mFee = fee;
            // A fixed price shows the exact total with at least two decimals; for example, 2125
            // shows 21.25, formatted by the currency_format pattern.
            if (mIsFixedAmount) {
                priceFormat.setMinimumFractionDigits(2);
                String price = priceFormat.format((float) (mNettoPrice + fee) / 100.0f);
                mPrice.setText(String.format("%s %s", getString("currency"), price));
            }
            else {
                // An estimate shows a range from the total rounded down to 110% of the total
                // rounded up. For example, 2125 gives floor(21.25) = 21 and ceil(23.375) = 24. A
                // total of 0 shows the on-meter text and hides the header.
                String lowEnd = priceFormat.format(Math.floor((float) (mNettoPrice + fee) * 1.0f / 100.0f));
                String highEnd = priceFormat.format(Math.ceil((float) (mNettoPrice + fee) * 1.1f / 100.0f));
                if (mNettoPrice + fee > 0)
                    mPrice.setText(String.format("%s%s - %s", getString("currency"), lowEnd, highEnd));
                else {
                    mPrice.setText(String.format("%s", getString("on_meter")));
                    mPriceHeader.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Applies a coupon result: the discounted price becomes the new net price and the ride amount,
     * and it is stored together with the coupon id. Only the coupon row opens the coupon screen,
     * and it does so only when mRide is set.
     */
    @Subscribe
    public void onEvent(CouponEvent event) {
        mNettoPrice = (long) event.getDiscountedPrice();
        mRide.setCouponId(event.getCouponId());
        mRide.setAmount(String.valueOf(mNettoPrice));
        // A free ride hides the payment row. onPerformPayment then skips the method check and pays
        // with the coupon method instead.
        if (mNettoPrice == 0)
            mPaymentMethodeContainer.setVisibility(View.GONE);
        mCouponText.setText(getString("coupon_remove"));
        mPriceHeader.setText(getString("discounted_price"));
        mCouponActive = true;
        setPriceText();
    }

    /**
     * The sticky subscription delivers the user's choice even though the payment settings screen
     * posted it while this fragment was unregistered. Removing the event at the end stops it from
     * being applied again on the next registration.
     */
    @Subscribe(sticky = true)
    public void onEvent(PaymentDataSelectedEvent event) {
        mEventHandled = true;
        // A choice with no payment data is a plain method. mPaymentMethods must already be loaded
        // for the lookup, and the matching method's tag is written onto the ride and picks the
        // icon.
        if (event.getPaymentData() == null) {
            mSelectedPaymentData = null;
            mSelectedMethodId = event.getPaymentmethodId();
            for (PaymentMethod paymentMethod : mPaymentMethods) {
                if (paymentMethod.getId().equals(mSelectedMethodId)) {
                    mPaymentDataNumber.setText(getString(paymentMethod.getTag()));
                    if ("creditcard_in_cab".equals(paymentMethod.getTag())) {
                        mPaymentDataIcon.setImageResource(R.drawable.creditcard);
                    } else if ("cash_in_cab".equals(paymentMethod.getTag())) {
                        mPaymentDataIcon.setImageResource(R.drawable.cash);
                    } else if ("debitcard_in_cab".equals(paymentMethod.getTag())) {
                        mPaymentDataIcon.setImageResource(R.drawable.pin);
                    } else if ("adyen_ideal_direct".equals(paymentMethod.getTag())) {
                        mPaymentDataIcon.setImageResource(R.drawable.adyen_ideal);
                    }
                    mRide.setPaymentMethod(paymentMethod.getTag());
                    break;
                }
            }
            mPaymentDataLabel.setVisibility(View.GONE);
            mPaymentDataNumber.setVisibility(View.VISIBLE);
            mPaymentDataIcon.setVisibility(View.VISIBLE);
        } else {
            // A choice with payment data shows the card number, the label or holder name, and a
            // brand icon.
            mSelectedPaymentData = event.getPaymentData();
            mSelectedMethodId = event.getPaymentmethodId();

            if (!Utils.isNull(mSelectedPaymentData.getCardNumber())) {
                mPaymentDataNumber.setText(mSelectedPaymentData.getCardNumber());
                mPaymentDataNumber.setVisibility(View.VISIBLE);
            } else
                mPaymentDataNumber.setVisibility(View.GONE);

            if (!Utils.isNull(mSelectedPaymentData.getLabel()))
                mPaymentDataLabel.setText(mSelectedPaymentData.getLabel());
            else
                mPaymentDataLabel.setText(mSelectedPaymentData.getHolderName());
            mPaymentDataLabel.setVisibility(View.VISIBLE);
            mPaymentDataIcon.setVisibility(View.VISIBLE);

            // Every type except one uses the "ady_card_" brand icon with the generic card
            // fallback. The one exception has its own drawable.
            if (!mSelectedPaymentData.getType().equals("paypal")) {
                String type = String.format("ady_card_%s", mSelectedPaymentData.getBrand());
                int drawableId = Application.getSharedInstance().getResId(type, "mipmap");
                if (!Utils.isNull(drawableId))
                    mPaymentDataIcon.setImageResource(drawableId);
                else
                    mPaymentDataIcon.setImageResource(R.drawable.creditcard);
            } else {
                mPaymentDataIcon.setImageResource(R.drawable.paypal);
            }


        }
        // The fee depends on the method, so the price is recomputed after every selection.
        setPriceText();
        EventBus.getDefault().removeStickyEvent(event);

    }

    /**
     * Receives the result of an external payment step on the main thread. The event is sticky, so
     * a result posted while this fragment was away is delivered when it registers again. It needs
     * mPayment, which onPerformPayment sets before startIdeal.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED, sticky = true)
    public void onEvent(final EventPaymentSuccessful event) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            showLoader("loading");
            // A repository is attached when the payment has none, which lets the save below go
            // through the payment manager.
            if (mPayment.getRepository() == null)
                mPayment.setRepository(Backend.getDefault().getPaymentManager().getPaymentRepository());
            // A paid result marks the payment "captured", saves it, and then calls processOrder.
            // An unpaid result marks it "canceled", saves it, and shows the payment-failed
            // message.
            if (event.isPaid()) {
                mPayment.setStatus("captured");
                mPayment.save(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        processOrder();
                        // The sticky event is removed in every callback, so it is handled once. If
                        // the activity was finishing, it is left in place and delivered again on
                        // the next registration.
                        EventBus.getDefault().removeStickyEvent(event);
                    }

                    @Override
                    public void onError(Throwable t) {
                        hideLoader("loading");
                        showError(t);
                        EventBus.getDefault().removeStickyEvent(event);
                    }
                });
            } else {
                mPayment.setStatus("canceled");
                mPayment.save(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        hideLoader("loading");
                        showMessage(getString("payment_failed"));
                        EventBus.getDefault().removeStickyEvent(event);
                    }

                    @Override
                    public void onError(Throwable t) {
                        hideLoader("loading");
                        showError(t);
                        EventBus.getDefault().removeStickyEvent(event);
                    }
                });
            }
        }

    }

}
