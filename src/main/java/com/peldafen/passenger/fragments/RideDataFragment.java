/*
 * Shows one ride's pickup, destination, payment, driver, vehicle and status, along with the
 * actions allowed for that status: cancel, contact, rate, share, and a close button for failed
 * requests. The ride, driver and vehicle come from the fragment arguments in onCreate and are
 * replaced by each RideDataEvent received through EventBus; every update reruns setRideData, which
 * calls setStatus to pick the title, buttons and arrival text. onActivityCreated requests the
 * ride's rating before filling the view. For a completed ride, a delayed check and the rating
 * callback both call openRateIfUnrated, and whichever runs last may open the rate screen. For
 * active and started rides, setStatus asks the backend for an ETA and uses getDistance to choose
 * between a minute count and an arrived label.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.Driver;
import com.peldafen.passenger.data.models.Eta;
import com.peldafen.passenger.data.models.Rating;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.Vehicle;
import com.peldafen.passenger.events.CancelPollerEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.RideDataEvent;

import java.text.DecimalFormat;
import java.util.concurrent.TimeoutException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Screen state lives in the fields below; the view references are filled in onCreateView, and the
 * ride data is refreshed by setRideData whenever arguments or events supply new values.
 */
public class RideDataFragment extends BaseFragment {

    /**
     * Container views whose visibility setStatus switches per ride status; they are assigned in
     * onCreateView and must exist before setStatus runs.
     */
    private ViewGroup mRootView, mDriverInfo, mRate, mCancel, mContact, mShare, mDestinationContainer, mArrivalContainer, mFailedRequestOk;
    /**
     * Text views written by setStatus and setRideData; the title view mRideStatus also has its
     * gravity switched between centered and start-aligned.
     */
    private TextView mDestination, mDeparture, mPaymentMethod, mAmount, mDriverName, mDriverVehicle, mRideStatus, mRateText, mRideNumber, mArrivalText;
    private ImageView mRated;
    /**
     * Driver and vehicle come from the arguments and are then overwritten only by events that
     * carry a non-null value, so an event without them keeps the last known driver and vehicle.
     */
    private Driver mDriver;
    private Vehicle mVehicle;
    /**
     * Filled by getRating's success callback; while it is null, the rate click opens a new rating
     * instead of passing score, note and id for an update.
     */
    private Rating mRating;
    /**
     * Replaced by every RideDataEvent; almost every method here dereferences it, so it must be set
     * before the view is filled.
     */
    private Ride mRide;

    // for phone call from this view
    private String mPhoneUri;

    // rating icons, one per score
    private int[] drawableIds = {
            R.drawable.rating_1,
            R.drawable.rating_2,
            R.drawable.rating_3,
            R.drawable.rating_4,
            R.drawable.rating_5
    };

    /**
     * Set after the rate screen has been opened automatically once, so repeated completed-status
     * updates do not open it again for this instance.
     */
    private boolean didOpenRate;

    // Set once getRating has answered, with or without a rating, and once the completed branch's
    // check has run.
    private boolean mRatingAnswered, didCheckRate;


    /**
     * Returns a fresh instance with no arguments; onCreate reads getArguments() without a null
     * check, so the caller must attach a bundle with at least the ride entry before the fragment
     * is created.
     */
    public static RideDataFragment getInstance() {
        return new RideDataFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An already set ride is kept; the argument ride is read only while none is set.
        if (mRide == null) {
            if (getArguments().getSerializable(getString(R.string.bundle_ride)) != null) {
                mRide = (Ride) getArguments().getSerializable(getString(R.string.bundle_ride));
            }
        }

        // Driver and vehicle arguments are optional, and a missing entry leaves the field null,
        // which the screen shows as "-".
        if (getArguments().getSerializable(getString(R.string.bundle_driver)) != null) {
            mDriver = (Driver)getArguments().getSerializable(getString(R.string.bundle_driver));
        }

        if (getArguments().getSerializable(getString(R.string.bundle_vehicle)) != null) {
            mVehicle = (Vehicle)getArguments().getSerializable(getString(R.string.bundle_vehicle));
        }

        // Registering here rather than in onResume lets events arrive while the view is still
        // being built; onPause unregisters and onResume registers again, with isRegistered checks
        // so registering twice never happens.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching because the fragment manager attaches the
        // returned root itself.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_ride_data, container, false);

        mDriverInfo = (ViewGroup)mRootView.findViewById(R.id.active_ride_driver_group);
        // Driver details start hidden; only the active and started branches of setStatus make them
        // visible.
        mDriverInfo.setVisibility(View.GONE);
        mContact = (ViewGroup)mRootView.findViewById(R.id.active_ride_contact);
        mCancel = (ViewGroup)mRootView.findViewById(R.id.active_ride_cancel);
        mRate = (ViewGroup)mRootView.findViewById(R.id.active_ride_rate);
        mShare = (ViewGroup)mRootView.findViewById(R.id.active_ride_share);
        mDestination = (TextView)mRootView.findViewById(R.id.active_ride_destination);
        mDeparture = (TextView)mRootView.findViewById(R.id.active_ride_pickup_location);
        mPaymentMethod = (TextView)mRootView.findViewById(R.id.active_ride_payment_method);
        mAmount = (TextView)mRootView.findViewById(R.id.active_ride_payment_amount);
        mDriverName = (TextView)mRootView.findViewById(R.id.active_ride_driver_name);
        mDriverVehicle = (TextView)mRootView.findViewById(R.id.active_ride_vehicle_type);
        mRideStatus = (TextView)mRootView.findViewById(R.id.active_ride_title);
        mRateText = (TextView)mRootView.findViewById(R.id.active_ride_rate_text);
        // Labels are looked up by key name through the string-key getString of the base fragment,
        // not through resource ids.
        mRateText.setText(getString("rate"));
        mRated = (ImageView)mRootView.findViewById(R.id.active_ride_rated);
        mRideNumber = (TextView)mRootView.findViewById(R.id.active_ride_foreign_id);
        mDestinationContainer = (ViewGroup)mRootView.findViewById(R.id.destination_container);
        mArrivalText = (TextView)mRootView.findViewById(R.id.arrival_time);
        mArrivalContainer = (ViewGroup)mRootView.findViewById(R.id.arrival_container);
        mFailedRequestOk = (ViewGroup)mRootView.findViewById(R.id.active_ride_close);

        // set labels
        ((TextView)mRootView.findViewById(R.id.pickup_title)).setText(getString("pickup_location"));
        ((TextView)mRootView.findViewById(R.id.destination_title)).setText(getString("destination"));
        ((TextView)mRootView.findViewById(R.id.active_ride_driver)).setText(getString("driver"));
        ((TextView)mRootView.findViewById(R.id.active_ride_vehicle)).setText(getString("vehicle"));
        ((TextView)mRootView.findViewById(R.id.foreign_id)).setText(getString("foreign_id"));
        ((TextView)mRootView.findViewById(R.id.share_text)).setText(getString("share"));
        ((TextView)mRootView.findViewById(R.id.contact_text)).setText(getString("contact"));
        ((TextView)mRootView.findViewById(R.id.cancel_text)).setText(getString("cancel_order"));
        ((TextView)mRootView.findViewById(R.id.close_ok)).setText(getString("ok"));

        // Cancel asks for confirmation first; only the positive button shows the loader and sends
        // cancelRide with the current ride id, and the negative button just dismisses the dialog.
        mCancel.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(getString("cancel_ride")).setPositiveButton(getString("yes"), (dialog, id) -> {
                showLoader("loading");

                Backend.getDefault().getOrderManager().getRideRepository()
                        .cancelRide(mRide.getId(), new VoidCallback() {

                            @Override
                            public void onSuccess() {
                                hideLoader("loading");
                                // The poller is stopped on success and also on every error, so
                                // after a cancel attempt the screen receives no further polled
                                // ride updates whatever the outcome.
                                EventBus.getDefault().post(new CancelPollerEvent());
                            }

                            @Override
                            public void onError(Throwable e) {
                                hideLoader("loading");
                                EventBus.getDefault().post(new CancelPollerEvent());

                                // Errors are mapped in order: an APIError with code
                                // PAYMENT_ALREADY_PROCESSED gets its own message, any other
                                // APIError goes to showError, a TimeoutException gets the timeout
                                // message, and everything else goes to showError.
                                if (e instanceof APIError) {
                                    // check the error before showing messages to the user
                                    // payment already processed
                                    if ("PAYMENT_ALREADY_PROCESSED".equals(((APIError) e).getCode())) {
                                        showMessage(getString("cancelation_failed_payment"));
                                    }
                                    else {
                                        showError(e);
                                    }
                                }
                                // take care of timeouts
                                else if (e instanceof TimeoutException) {
                                    showMessage(getString("cancel_timeout"));
                                }
                                else {
                                    showError(e);
                                }
                            }
                        });
            }).setNegativeButton(getString("no"), null).show();
        });

        // The driver's phone is dialed only when the status is exactly "active" (case-sensitive,
        // unlike setStatus) and a driver is known; in every other case the company number stored
        // in preferences is used, and with no stored company nothing happens.
        mContact.setOnClickListener(v -> {
            // if driver was assigned, get driver's telephone, otherwise get company's or dispatcher's telephone
            // on drivers number
            if ("active".equals(mRide.getStatus()) && mDriver != null) {
                // Dialing through ACTION_DIAL only opens the dialer with the number filled in; the
                // user still has to place the call.
                mPhoneUri = "tel:" + mDriver.getPhoneNumber();
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(mPhoneUri));
                // The intent is started from the application context rather than the activity,
                // which requires the new-task flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Application.getSharedInstance().startActivity(intent);
            }
            // on dispatcher (company) telephone
            else {
                //get company settings
                String company = Application.getPrefString(R.string.shared_pref_company, "");

                // take care about contact if ride is not active
                if (!TextUtils.isEmpty(company)) {
                    try {
                        // The stored preference is parsed as JSON; if it is not an object, or the
                        // conversion fails, the exception is caught below, printed, and no dialer
                        // opens.
                        JSONObject companyObject = (JSONObject) new JSONTokener(company).nextValue();
                        // The JSON object is turned into a map and then into a Company bean, and
                        // only its phone number is used.
                        mPhoneUri = "tel:" + BeanUtil.objectFromMap(JsonUtil.fromJson(companyObject), Company.class).getPhoneNumber();
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(mPhoneUri));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Application.getSharedInstance().startActivity(intent);
                    }
                    catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
        });

        // Also triggered programmatically by openRateIfUnrated. The bundle carries the reformatted
        // requested date, the ride, the driver when known, and, when a rating already exists, its
        // score, comment, id and an update flag so the rate screen edits that rating instead of
        // creating one.
        mRate.setOnClickListener(v -> {
            Bundle data = new Bundle();

            if (!Utils.isNull(mRide.getRequestedDate())) {
                // The requested date is parsed with the base fragment's read format and
                // re-rendered with its display format, the same pair setStatus uses for the title.
                DateTime requestedDate = sReadFormatSecondary.parseDateTime(mRide.getRequestedDate());
                data.putString(getString(R.string.bundle_ride_date), requestedDate.toString(sDateFormatSecondary));
            }

            data.putSerializable(getString(R.string.bundle_ride), mRide);
            // do we have any driver?
            if (mDriver != null) {
                data.putSerializable(getString(R.string.bundle_driver), mDriver);
            }

            if (mRating != null) {
                // The score is a boxed number and is narrowed with intValue, so a fractional score
                // is truncated.
                data.putInt(getString(R.string.rating_amount), mRating.getScore().intValue());
                data.putString(getString(R.string.rating_note), mRating.getComment());
                data.putBoolean(getString(R.string.rating_update), true);
                data.putString(getString(R.string.rating_id), mRating.getId());
            }

            RateFragment rateFragment = RateFragment.getInstance();
            rateFragment.setArguments(data);
            // The rate screen replaces the content of data_container and is added to the back
            // stack, so pressing back returns to this screen; the four animlist entries are the
            // enter, exit, pop-enter and pop-exit animations.
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                    .replace(R.id.data_container, rateFragment)
                    .addToBackStack(null)
                    .commit();
        });

        // Shares a plain-text message followed by a link built from the ride id, through a chooser
        // so the user picks the receiving app.
        mShare.setOnClickListener(v -> {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");

            String url = "https://rides.example/v3/%s/";
            // The ride id is substituted for the single %s in the URL template.
            String shareUrl = String.format(url, mRide.getId());

            String message = getString("share_msg");

            share.putExtra(Intent.EXTRA_SUBJECT, getString("share_ride_title"));
            share.putExtra(Intent.EXTRA_TEXT, String.format("%s %s", message, shareUrl));
            startActivity(Intent.createChooser(share, getString("share_ride_title")));
        });

        // ok button pressed on failed request
        mFailedRequestOk.setOnClickListener(v -> EventBus.getDefault().post(
                new NavigationEvent(
                        NavigationType.MENU,
                        R.string.nav_main_fragment,
                        R.id.container,
                        animlist,
                        false
                )
        ));

        // Click handlers are wired before any data is present; the texts and visibilities are
        // filled later by setRideData.
        return mRootView;
    }


    /**
     * Picks title text, gravity and button visibility from the ride status. Summary: requested
     * shows contact and cancel; failed hides all and shows close; processing or matching shows
     * contact and cancel; accepted shows cancel; active shows contact, cancel and driver; started
     * shows share, rate and driver; completed shows rate and the price; canceled hides all.
     */
    private void setStatus() {
        // Also reached from event and network callbacks, so it returns early when the activity is
        // gone or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        DateTime requestedDate = null;
        // With no requested date this stays null, and the branches that title the ride by date
        // leave the previous title unchanged.
        if (!Utils.isNull(mRide.getRequestedDate())) {
            requestedDate = sReadFormatSecondary.parseDateTime(mRide.getRequestedDate());
        }

        if ("requested".equalsIgnoreCase(mRide.getStatus())) {
            mRideStatus.setText(getString("eta_asap"));
            mRideStatus.setGravity(Gravity.CENTER);
            mContact.setVisibility(View.VISIBLE);
            mCancel.setVisibility(View.VISIBLE);
            mShare.setVisibility(View.GONE);
            mRate.setVisibility(View.GONE);
        }
        else if ("failed".equalsIgnoreCase(mRide.getStatus())) {
            mRideStatus.setText(getString("title_request_failed"));
            mRideStatus.setGravity(Gravity.CENTER);
            mContact.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
            mShare.setVisibility(View.GONE);
            mRate.setVisibility(View.GONE);
            mFailedRequestOk.setVisibility(View.VISIBLE);
        }

        // Starts a second if-chain, so requested and failed statuses also pass through it but
        // match none of its branches; a status therefore matches at most one branch across both
        // chains.
        if ("processing".equalsIgnoreCase(mRide.getStatus()) || "matching".equalsIgnoreCase(mRide.getStatus())) {
            if (requestedDate != null) {
                mRideStatus.setText(requestedDate.toString(sDateFormatSecondary));
            }
            mRideStatus.setGravity(Gravity.CENTER);
            mContact.setVisibility(View.VISIBLE);
            mCancel.setVisibility(View.VISIBLE);
            mShare.setVisibility(View.GONE);
            mRate.setVisibility(View.GONE);
        }
        else if ("accepted".equalsIgnoreCase(mRide.getStatus())) {
            mContact.setVisibility(View.GONE);
            mCancel.setVisibility(View.VISIBLE);
            mShare.setVisibility(View.GONE);
            mRate.setVisibility(View.GONE);
            mRideStatus.setGravity(Gravity.CENTER);

            if (requestedDate != null) {
                mRideStatus.setText(requestedDate.toString(sDateFormatSecondary));
            }
        }

        // driver on the way. Take care about showing driver's data and vehicle data
        // if there are any. If not, show placeholder -
        else if ("active".equalsIgnoreCase(mRide.getStatus())) {
            mRideStatus.setText(getString("ride_active"));

            // The ETA is requested only with a destination and a vehicle, because the callback
            // needs the vehicle GPS for the distance check; otherwise the arrival row is hidden.
            if (mRide.getDestination() != null && mVehicle != null) {
                Backend.getDefault().getEtaManager().getmETARepository().getRideEta(
                        mRide.getId(),
                        new ObjectCallback<Eta>() {
                            @Override
                            public void onSuccess(Eta object) {
                                // Defaults to 0 so a missing duration falls through to the
                                // arrived-at-pickup text rather than a minute count.
                                double minutes = 0;

                                if (object != null && object.getDuration() != null && object.getDuration().getValue() != null) {
                                    // The duration value is divided by 60 and rounded up with
                                    // Math.ceil to get whole minutes.
                                    minutes = Math.ceil(object.getDuration().getValue() / 60);
                                }

                                mRideStatus.setGravity(Gravity.START);
                                mArrivalContainer.setVisibility(View.VISIBLE);

                                // A minute count is shown only when more than 1 minute remains and
                                // the vehicle is over 0.05 km (50 m) from the pickup; for example
                                // 4 minutes at 0.8 km shows the arrival minutes, while 4 minutes
                                // at 30 m shows arrived at pickup.
                                if (minutes > 1
                                        && getDistance(
                                                mRide.getDeparture().getLatitude(),
                                                mRide.getDeparture().getLongitude(),
                                                mVehicle.getGps().latitude,
                                                mVehicle.getGps().longitude, "K"
                                        ) > 0.05) {
                                    // %.0f prints the minutes with no decimals, so 4.0 appears as
                                    // 4.
                                    mArrivalText.setText(String.format("%s %.0f %s", getString("arrival"), minutes, getString("time_min")));
                                }
                                else {
                                    mArrivalText.setText(getString("arrived_pickup"));
                                }
                            }

                            @Override
                            public void onError(Throwable t) {
                                showError(t);
                            }
                        }
                );
            }
            else {
                // Without an ETA the title is centered, matching the other statuses that have no
                // arrival row.
                mArrivalContainer.setVisibility(View.GONE);
                mRideStatus.setGravity(Gravity.CENTER);
            }

            mContact.setVisibility(View.VISIBLE);
            mCancel.setVisibility(View.VISIBLE);
            mShare.setVisibility(View.GONE);
            mRate.setVisibility(View.GONE);
            // Driver details appear only in this branch and the started branch; both fill name and
            // vehicle with the same fallbacks.
            mDriverInfo.setVisibility(View.VISIBLE);

            // prepare driver's full name and vehicle plate number
            // for possible null values

            // driver's name
            if (mDriver != null) {
                // Name fallback: both names give "First Last", a single present name is shown
                // alone, and none at all gives the "-" placeholder.
                if (!Utils.isNull(mDriver.getFname()) && !Utils.isNull(mDriver.getLname())) {
                    mDriverName.setText(String.format("%s %s", mDriver.getFname(), mDriver.getLname()));
                }
                else if (!Utils.isNull(mDriver.getFname())) {
                    mDriverName.setText(mDriver.getFname());
                }
                else if (!Utils.isNull(mDriver.getLname())) {
                    mDriverName.setText(mDriver.getLname());
                }
                else {
                    mDriverName.setText("-");
                }
            }
            else {
                mDriverName.setText("-");
            }

            // vehicle info
            if (mVehicle != null) {
                // brand, model and plate number
                if (!Utils.isNull(mVehicle.getLicensePlate()) &&
                    !Utils.isNull(mVehicle.getBrand()) &&
                    !Utils.isNull(mVehicle.getModel()))
                {
                    // Fallback order: all three parts, then brand and model, brand and plate,
                    // model and plate, then any single part (plate, model, brand), else "-"; a
                    // vehicle with only a model and plate shows "Model Plate", always with the
                    // plate last.
                    mDriverVehicle.setText(String.format("%s %s %s", mVehicle.getBrand(), mVehicle.getModel(), mVehicle.getLicensePlate()));
                }
                // brand and model
                else if (!Utils.isNull(mVehicle.getBrand()) && !Utils.isNull(mVehicle.getModel())) {
                    mDriverVehicle.setText(String.format("%s %s", mVehicle.getBrand(), mVehicle.getModel()));
                }
                // license plate and brand
                else if (!Utils.isNull(mVehicle.getLicensePlate()) && !Utils.isNull(mVehicle.getBrand())) {
                    mDriverVehicle.setText(String.format("%s %s", mVehicle.getBrand(), mVehicle.getLicensePlate()));
                }
                // license plate and model
                else if (!Utils.isNull(mVehicle.getLicensePlate()) && !Utils.isNull(mVehicle.getModel())) {
                    mDriverVehicle.setText(String.format("%s %s", mVehicle.getModel(), mVehicle.getLicensePlate()));
                }
                else if (!Utils.isNull(mVehicle.getLicensePlate())) {
                    mDriverVehicle.setText(mVehicle.getLicensePlate());
                }
                else if (!Utils.isNull(mVehicle.getModel())) {
                    mDriverVehicle.setText(mVehicle.getModel());
                }
                else if (!Utils.isNull(mVehicle.getBrand())) {
                    mDriverVehicle.setText(mVehicle.getBrand());
                }
                // show placeholder if all the fields for vehicle info are missing
                else {
                    mDriverVehicle.setText("-");
                }
            }
            else {
                mDriverVehicle.setText("-");
            }
        }

        // ride started
        else if ("started".equalsIgnoreCase(mRide.getStatus())) {
            // Same layout as the active branch, but the ETA is measured to the destination instead
            // of the pickup, and share and rate replace contact and cancel.
            mRideStatus.setText(getString("ride_started"));

            if (mRide.getDestination() != null && mVehicle != null) {
                Backend.getDefault().getEtaManager().getmETARepository().getRideEta(
                        mRide.getId(),
                        new ObjectCallback<Eta>() {
                            @Override
                            public void onSuccess(Eta object) {
                                // Defaults to -1 so a missing duration can be told apart from a
                                // zero duration and reach the cannot-calculate text.
                                double minutes = -1;

                                if (object != null && object.getDuration() != null && object.getDuration().getValue() != null) {
                                    minutes = Math.ceil(object.getDuration().getValue() / 60);
                                }

                                mRideStatus.setGravity(Gravity.START);
                                mArrivalContainer.setVisibility(View.VISIBLE);

                                // check distance
                                if (minutes > 1
                                        && getDistance(
                                        mRide.getDestination().getLatitude(),
                                        mRide.getDestination().getLongitude(),
                                        mVehicle.getGps().latitude,
                                        mVehicle.getGps().longitude, "K"
                                ) > 0.05) {
                                    // More than 1 minute left and more than 50 m from the
                                    // destination shows the remaining minutes, as in the active
                                    // branch.
                                    mArrivalText.setText(String.format("%s %.0f %s", getString("arrival"), minutes, getString("time_min")));
                                }
                                else if (minutes == 0 || getDistance(
                                        mRide.getDestination().getLatitude(),
                                        mRide.getDestination().getLongitude(),
                                        mVehicle.getGps().latitude,
                                        mVehicle.getGps().longitude, "K"
                                        ) < 0.05) {
                                    // Reached when the duration rounds to 0 minutes or the vehicle
                                    // is under 50 m from the destination. When minutes is 1 and
                                    // the vehicle is farther than 50 m, none of the three branches
                                    // runs and the previous arrival text stays.
                                    mArrivalText.setText(getString("arrived_destination"));
                                }
                                else if (minutes < 0) {
                                    // Only reached with the -1 default, so a missing duration with
                                    // the vehicle still far away shows the cannot-calculate text.
                                    mArrivalText.setText(getString("cant_calc_eta"));
                                }
                            }

                            @Override
                            public void onError(Throwable t) {
                                showError(t);
                            }
                        }
                );
            }
            else {
                mArrivalContainer.setVisibility(View.GONE);
                mRideStatus.setGravity(Gravity.CENTER);
            }

            // Once the ride has started it can no longer be cancelled from this screen and contact
            // is hidden; share and rate become available.
            mContact.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
            mShare.setVisibility(View.VISIBLE);
            mRate.setVisibility(View.VISIBLE);
            mDriverInfo.setVisibility(View.VISIBLE);

            // prepare driver's full name and vehicle plate number
            // for possible null values

            // driver's name
            if (mDriver != null) {
                if (!Utils.isNull(mDriver.getFname()) && !Utils.isNull(mDriver.getLname())) {
                    mDriverName.setText(String.format("%s %s", mDriver.getFname(), mDriver.getLname()));
                }
                else if (!Utils.isNull(mDriver.getFname())) {
                    mDriverName.setText(mDriver.getFname());
                }
                else if (!Utils.isNull(mDriver.getLname())) {
                    mDriverName.setText(mDriver.getLname());
                }
                else {
                    mDriverName.setText("-");
                }
            }
            else {
                mDriverName.setText("-");
            }

            // vehicle info
            if (mVehicle != null) {
                // brand, model and plate number
                if (!Utils.isNull(mVehicle.getLicensePlate()) &&
                        !Utils.isNull(mVehicle.getBrand()) &&
                        !Utils.isNull(mVehicle.getModel()))
                {
                    mDriverVehicle.setText(String.format("%s %s %s", mVehicle.getBrand(), mVehicle.getModel(), mVehicle.getLicensePlate()));
                }
                // brand and model
                else if (!Utils.isNull(mVehicle.getBrand()) && !Utils.isNull(mVehicle.getModel())) {
                    mDriverVehicle.setText(String.format("%s %s", mVehicle.getBrand(), mVehicle.getModel()));
                }
                // license plate and brand
                else if (!Utils.isNull(mVehicle.getLicensePlate()) && !Utils.isNull(mVehicle.getBrand())) {
                    mDriverVehicle.setText(String.format("%s %s", mVehicle.getBrand(), mVehicle.getLicensePlate()));
                }
                // license plate and model
                else if (!Utils.isNull(mVehicle.getLicensePlate()) && !Utils.isNull(mVehicle.getModel())) {
                    mDriverVehicle.setText(String.format("%s %s", mVehicle.getModel(), mVehicle.getLicensePlate()));
                }
                else if (!Utils.isNull(mVehicle.getLicensePlate())) {
                    mDriverVehicle.setText(mVehicle.getLicensePlate());
                }
                else if (!Utils.isNull(mVehicle.getModel())) {
                    mDriverVehicle.setText(mVehicle.getModel());
                }
                else if (!Utils.isNull(mVehicle.getBrand())) {
                    mDriverVehicle.setText(mVehicle.getBrand());
                }
                // show placeholder if all the fields for vehicle info are missing
                else {
                    mDriverVehicle.setText("-");
                }
            }
            else {
                mDriverVehicle.setText("-");
            }
        }

        // show price
        else if ("completed".equalsIgnoreCase(mRide.getStatus())) {
            // A completed ride is titled by its requested date when one exists.
            if (requestedDate != null) {
                mRideStatus.setText(requestedDate.toString(sDateFormatSecondary));
            }

            // prepare amount with currency
            DecimalFormat df = new DecimalFormat(getString(R.string.currency_format));
            // The amount, or while it is null the calculated amount, is divided by 100 before the
            // currency_format pattern is applied; 1250 becomes 12.5 before formatting. With neither
            // there is no amount, and the on-meter label below is shown.
            String cents = Utils.isNull(mRide.getAmount()) ? mRide.getCalculatedAmount() : mRide.getAmount();
            String amount = Utils.isNull(cents) ? "" : df.format(Float.valueOf(cents) / 100);

            // show amount if BE returned it, otherwise show on_meter label
            if (Utils.isNull(mRide.getCalculatedAmount())
                    && (Utils.isNull(mRide.getAmount()) || !Utils.isNull(mRide.getCalculatedAmount()))) {
                // The condition reduces to both the calculated amount and the amount being null.
                // In every other case the formatted amount is shown, the calculated one when only
                // it is set.
                mAmount.setText(getString("on_meter"));
            } else {
                mAmount.setText(String.format("%s %s", getString("currency"), amount));
            }

            // Only the rate action stays visible; the driver details shown during active and
            // started are hidden again.
            mRideStatus.setGravity(Gravity.CENTER);
            mContact.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
            mShare.setVisibility(View.GONE);
            mRate.setVisibility(View.VISIBLE);
            mDriverInfo.setVisibility(View.GONE);

            // check if ride is rated, if no, open modal for rating
            BackgroundExecutor.executeOnMainThread(() -> {
                // Runs 500 ms later on the main thread, giving getRating that long to fill
                // mRating. If getRating has not answered by then, its answer opens the rate
                // screen instead. Nothing opens unless this screen is still resumed.
                // didOpenRate limits this to once per fragment instance, even though every
                // RideDataEvent reruns this branch.
                didCheckRate = true;
                openRateIfUnrated();
            }, 500);
        }

        // ride canceled by customer, driver etc.
        else if ("canceled".equalsIgnoreCase(mRide.getStatus())
                || "canceled_passenger".equals(mRide.getStatus())
                || "canceled_driver".equals(mRide.getStatus())) {
            // The canceled_passenger and canceled_driver checks are case-sensitive, while plain
            // canceled is matched in any case.
            if (requestedDate != null) {
                mRideStatus.setText(requestedDate.toString(sDateFormatSecondary));
            }

            mRideStatus.setGravity(Gravity.CENTER);
            mContact.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
            mShare.setVisibility(View.GONE);
            mRate.setVisibility(View.GONE);
            mDriverInfo.setVisibility(View.GONE);
        }
    }


    // great-circle distance between two points; "K" gives kilometres, "M" nautical miles, otherwise miles
    private double getDistance(double lat1, double lon1, double lat2, double lon2, String unit) {
        // Spherical law of cosines: the cosine of the central angle between the two points is
        // computed from the latitudes and the longitude difference theta.
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // Math.acos returns NaN for an argument just above 1, which rounding can give for
        // coincident points, and every comparison with NaN is false.
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        // One degree of arc is 60 nautical miles and 1.1515 converts those to statute miles; two
        // points one degree of latitude apart give 60 * 1.1515 = 69.09 miles, or about 111.19 km
        // after the factor below.
        dist = dist * 60 * 1.1515;

        // convert units
        if (unit.equalsIgnoreCase("K")) {
            dist = dist * 1.609344;
        }
        else if (unit.equalsIgnoreCase("M")) {
            dist = dist * 0.8684;
        }

        return dist;
    }


    /**
     * Set ride's data - origin, destination, price, ride status...
     * Check addresses for null or empty values and show them to user depending on data he/she provided
     */
    private void setRideData() {
        // Event and network callbacks can call this after the activity is gone, so it returns
        // early then.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // getView is null before onCreateView and after the view is destroyed; an event arriving
        // then is dropped instead of writing to detached views.
        if (mRide == null || getView() == null) {
            return;
        }

        // Status goes first so visibilities and the title are set before the address and price
        // texts.
        setStatus();

        // The departure is dereferenced without a null check, so every ride passed here must have
        // one; the destination may be null and is checked below.
        Address departure = mRide.getDeparture();
        Address destination = mRide.getDestination();

        // departure
        if (!Utils.isNull(departure.getHouseNumber())
            && !"0".equals(departure.getHouseNumber())
            && !Utils.isNull(departure.getStreetName())
            && !Utils.isNull(departure.getCity())) {
                // A house number of "0" counts as missing; street "Main", number "12" and city
                // "Town" give "Main 12, Town", while number "0" gives "Main, Town".
                mDeparture.setText(String.format("%s %s, %s", departure.getStreetName(), departure.getHouseNumber(), departure.getCity()));
        }
        else if (!Utils.isNull(departure.getStreetName()) && !Utils.isNull(departure.getCity())) {
                mDeparture.setText(String.format("%s, %s", departure.getStreetName(), departure.getCity()));
        }
        else {
            // Without street and city, the departure falls back to its international alias, even
            // if that alias is empty.
            mDeparture.setText(departure.getInternationalAlias());
        }

        // destination
        if (!Utils.isNull(destination)
                && !Utils.isNull(destination.getHouseNumber())
                && !"0".equals(destination.getHouseNumber())
                && !Utils.isNull(destination.getStreetName())
                && !Utils.isNull(destination.getCity())) {
            mDestination.setText(String.format("%s %s, %s", destination.getStreetName(), destination.getHouseNumber(), destination.getCity()));
        }
        else if (!Utils.isNull(destination)
                && !Utils.isNull(destination.getCity())
                && !Utils.isNull(destination.getStreetName())) {
            mDestination.setText(String.format("%s, %s", destination.getStreetName(), destination.getCity()));
        }
        else if (!Utils.isNull(destination) && !Utils.isNull(destination.getInternationalAlias())) {
            mDestination.setText(destination.getInternationalAlias());
        }
        else {
            // With no usable destination the whole destination row is hidden instead of showing an
            // empty value.
            mDestinationContainer.setVisibility(View.GONE);
        }

        // price
        DecimalFormat df = new DecimalFormat(getString(R.string.currency_format));
        // Same price rule as the completed branch: the final amount wins, the calculated amount is
        // used only while it is null, and the value is divided by 100 before formatting.
        String cents = Utils.isNull(mRide.getAmount()) ? mRide.getCalculatedAmount() : mRide.getAmount();
        String amount = Utils.isNull(cents) ? "" : df.format(Float.valueOf(cents) / 100);

        // payment method can be empty, so we have to check for possible null values
        if (mRide.getPaymentMethod() != null && !mRide.getPaymentMethod().isEmpty()) {
            // The payment method value is used as a string key, so it must match a key known to
            // getString.
            mPaymentMethod.setText(getString(mRide.getPaymentMethod()));

            // Reduces to both amounts being null, in which case the on-meter label is shown;
            // otherwise the formatted amount is shown with the currency prefix.
            if (Utils.isNull(mRide.getCalculatedAmount())
                    && (Utils.isNull(mRide.getAmount()) || !Utils.isNull(mRide.getCalculatedAmount()))) {
                mAmount.setText(getString("on_meter"));
            } else {
                mAmount.setText(String.format("%s %s", getString("currency"), amount));
            }
        }
        else {
            // With no payment method on the ride, the order's payment method tag is used as the
            // label key, and the amount is written without the on-meter check, so with no amounts
            // it shows just the currency prefix.
            if (mRide.getOrder() != null && mRide.getOrder().getPayments() != null
                    && mRide.getOrder().getPayments().getPaymentMethod() != null) {
                mPaymentMethod.setText(getString(mRide.getOrder().getPayments().getPaymentMethod().getTag()));
                mAmount.setText(String.format("%s %s", getString("currency"), amount));
            }
        }


        // The foreign id is shown as is; a null id leaves the text view empty.
        mRideNumber.setText(mRide.getForeignId());
    }


    /**
     * Opens the rate screen once the completed branch's check has run and getRating has answered
     * without a rating, whichever comes last, while this screen is resumed.
     */
    private void openRateIfUnrated() {
        if ((mRating == null) && mRatingAnswered && didCheckRate && isResumed()
            && !didOpenRate) {
            // Clicking the rate button reuses its listener, so the rate screen gets the same
            // bundle it would get from a manual tap; the flag is set afterwards so later calls do
            // nothing.
            mRate.callOnClick();
            didOpenRate = true;
        }
    }

    /**
     * Requests the rating for the current ride, so mRide must already be set when this runs from
     * onActivityCreated.
     */
    private void getRating() {
        Backend.getDefault().getOrderManager().getRideRepository().getRating(mRide.getId(), new ObjectCallback<Rating>() {
            @Override
            public void onSuccess(Rating object) {
                // The loader is hidden only if one is showing, since this request can run without
                // one.
                if (isLoaderShowing("loading")) {
                    hideLoader("loading");
                }

                mRating = object;
                // The answered flag and rating are stored before the view guard so
                // openRateIfUnrated still sees them if the view is gone.
                mRatingAnswered = true;
                if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                    return;
                }
                mRateText.setVisibility(View.GONE);
                // The score picks the icon by index score - 1, so it must be 1 to 5; a score of 3
                // selects rating_3 at index 2.
                mRated.setImageResource(drawableIds[mRating.getScore().intValue() - 1]);
                // The chosen icon is tinted with the primary colour using SRC_ATOP, which keeps
                // the icon's shape and replaces its colours.
                mRated.getDrawable().setColorFilter(getResources().getColor(R.color.app_primary_color),
                        PorterDuff.Mode.SRC_ATOP);
                mRated.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Throwable t) {
                if (isLoaderShowing("loading")) {
                    hideLoader("loading");
                }

                // An answer that comes after the completed branch's 500 ms check opens the rate
                // screen here.
                mRatingAnswered = true;
                openRateIfUnrated();

                if (t instanceof APIError) {
                    APIError error = (APIError)t;

                    // a missing rating is not shown as an error
                    if (!("MODEL_NOT_FOUND".equals(error.getCode()) || error.getStatusCode() == 404)) {
                        showError(t);
                    }
                }
                else {
                    showError(t);
                }
            }
        });
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The rating request is sent before setRideData, so it is already in flight when a
        // completed status schedules its 500 ms check.
        super.onActivityCreated(savedInstanceState);

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // check if ride is already rated
        getRating();
        setRideData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers again after onPause, so events posted while the screen was paused are not
        // received and the next one brings it up to date.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops event delivery while paused so no updates touch a screen that is not in front.
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Also unregisters here for a fragment that is destroyed while still registered, for
        // example one that never reached onPause after onCreate.
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void onEvent(RideDataEvent event) {
        // With no thread mode given, EventBus calls this on the posting thread, and setRideData
        // updates views, so events must be posted from the main thread; the ride is always
        // replaced while driver and vehicle keep their old values when the event carries none.
        mRide = event.mRide;

        if (event.mDriver != null) {
            mDriver = event.mDriver;
        }

        if (event.mVehicle != null) {
            mVehicle = event.mVehicle;
        }

        // Every event rebuilds the whole screen, including a new ETA request and, for a completed
        // ride, a new delayed rate check.
        setRideData();
    }

    // converts decimal degrees to radians
    private double deg2rad(double deg) {
        // Multiplies by pi over 180; 90 degrees gives about 1.5708 radians.
        return (deg * Math.PI / 180.0);
    }

    // converts radians to decimal degrees
    private double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }
}
