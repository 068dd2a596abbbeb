/*
 * Shows one ride in progress: a child map fragment, a child ride-data fragment, and a toolbar
 * title and overlay that follow the ride's status. onCreate reads the ride from the arguments,
 * adds the two children and posts a sticky setting that tells the map not to draw taxis.
 * onActivityCreated draws the current state and starts a poller. The poller fetches the ride's
 * active data, stores the driver, vehicle and status, calls setStatus and reschedules itself.
 * setStatus turns each status into a title, an overlay state and map markers. Polling is cancelled
 * on pause, on destroy, on a CancelPollerEvent and on terminal statuses, and restarted on resume.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Driver;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.Vehicle;
import com.peldafen.passenger.events.CancelPollerEvent;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.EventMapTaxiSettings;
import com.peldafen.passenger.events.RideDataEvent;
import com.peldafen.passenger.views.MenuToolbar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ActiveRideFragment extends BaseFragment {

    private ViewGroup mRootView;

    /**
     * Driver and vehicle are only filled in by a poll or by upDateData, so they are null until the
     * first response arrives.
     */
    private Ride mRide;
    private Driver mDriver;
    private Vehicle mVehicle;

    private RideDataFragment mDataFragment;
    private MapFragment mMapFragment;
    private MenuToolbar mMenuToolbar;

    /**
     * Built in onActivityCreated; onResume restarts it only once it exists.
     */
    private Runnable mPoller;
    /**
     * The ring spin loop; it keeps reposting itself every 1500 ms until mStopAnimating becomes
     * true.
     */
    private Runnable animationRunnable;
    private boolean mStopAnimating;

    // controls for request status
    private ViewGroup mRequestOverlay;
    private ImageView mRequestIconRing;
    private TextView mRequestedText;

    public static ActiveRideFragment getInstance() {
        return new ActiveRideFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so this fragment must be created with
        // arguments. The ride is taken from them only while no ride is held yet.
        if(mRide == null && getArguments().getSerializable(getString(R.string.bundle_ride)) != null){
            mRide = (Ride) getArguments().getSerializable(getString(R.string.bundle_ride));
        }
        mDataFragment = RideDataFragment.getInstance();
        // The data fragment receives the ride, plus the driver and vehicle only when they are
        // already known.
        Bundle bundle = new Bundle();
        if(mRide != null) {
            bundle.putSerializable(getString(R.string.bundle_ride), mRide);
        }
        if(mDriver != null) {
            bundle.putSerializable(getString(R.string.bundle_driver), mDriver);
        }
        if(mVehicle != null) {
            bundle.putSerializable(getString(R.string.bundle_vehicle), mVehicle);
        }
        mDataFragment.setArguments(bundle);
        mMapFragment = MapFragment.getInstance();
        Bundle mapBundle = new Bundle();
        mapBundle.putBoolean("functionalMap", false);
        mMapFragment.setArguments(mapBundle);
        // Both children are placed in a single transaction, into map_container and data_container.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.map_container, mMapFragment)
                .replace(R.id.data_container, mDataFragment)
                .commit();

        // The fragment also registers here, not only in onResume, which checks isRegistered so it
        // never registers twice. Because the event is posted sticky, subscribers that register
        // later still receive the no-draw setting.
        EventBus.getDefault().register(this);
        EventMapTaxiSettings event = new EventMapTaxiSettings();
        event.setDontDraw(true);
        EventBus.getDefault().postSticky(event);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_active_ride, container, false);

        mRequestOverlay = (ViewGroup) mRootView.findViewById(R.id.requested_overlay);
        mRequestIconRing = (ImageView) mRootView.findViewById(R.id.requested_icon_ring);
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);

        mRequestedText = (TextView) mRootView.findViewById(R.id.requested_text);

        mRequestedText.setText(getString("taxi_requested_info"));

        return mRootView;
    }

    /**
     * Expects mRide to be non-null, since its status is read without a check. It first posts a
     * RideDataEvent with the current ride, driver and vehicle. Two separate if-chains follow: the
     * first handles the request overlay, the second sets the title and markers. A "requested" ride
     * matches nothing in the second chain, so its title stays title_requested.
     */
    private void setStatus() {

        if(getActivity() == null || getActivity().isFinishing() || mMapFragment == null)
            return;

        EventBus.getDefault().post(new RideDataEvent(mRide, mDriver, mVehicle));

        if ("requested".equalsIgnoreCase(mRide.getStatus())) {
            mMenuToolbar.setTitle(getString("title_requested"));
            mRequestOverlay.setVisibility(View.VISIBLE);

            // The loop is created only once. Each run spins the ring 360° over 750 ms and queues
            // the next run 1500 ms later, unless mStopAnimating is set.
            if(animationRunnable == null) {
                final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
                final ActiveRideFragment fragment = this;
                animationRunnable = () ->
                {
                    fragment.mRequestIconRing.animate().rotationBy(360f).setDuration(750).setInterpolator(interpolator).start();
                    if (!mStopAnimating) {
                        BackgroundExecutor.executeOnMainThread(fragment.animationRunnable, 1500);
                    }
                };
                BackgroundExecutor.executeOnMainThread(animationRunnable);
            }

        }
        else if ("failed".equalsIgnoreCase(mRide.getStatus())) {
            mMenuToolbar.setTitle(getString("title_request_failed"));
            mRequestOverlay.setVisibility(View.VISIBLE);
            mRequestOverlay.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.refused_bg));
            ((TextView)mRequestOverlay.findViewById(R.id.requested_text)).setText(getString("text_request_failed"));
            // The loop ends at its next run, which still spins once and then does not repost. The
            // overlay stays visible, showing the failure text.
            mStopAnimating = true;
        }
        else if (mRequestOverlay.getVisibility() == View.VISIBLE){
            mRequestOverlay.setVisibility(View.GONE);
            BackgroundExecutor.cancel(animationRunnable);
        }

        // Processing, matching and accepted rides get their title and then the departure marker,
        // the destination marker and the route.
        if("processing".equalsIgnoreCase(mRide.getStatus()) || "matching".equalsIgnoreCase(mRide.getStatus())) {
            mMenuToolbar.setTitle(getString("title_pending"));
            addMarkers();
        }
        else if("accepted".equalsIgnoreCase(mRide.getStatus())){
            mMenuToolbar.setTitle(getString("title_reservation"));
            addMarkers();
        }
        else if("active".equalsIgnoreCase(mRide.getStatus())){
            mMenuToolbar.setTitle(getString("title_underway"));
            if(mVehicle != null && mMapFragment.getMap() != null){
                mMapFragment.removeMarker(false);
                mMapFragment.removeMarker(true);
                mMapFragment.removeRoute();
                mMapFragment.addMarker(new LatLng(mRide.getDeparture().getLatitude(), mRide.getDeparture().getLongitude()), true);
                if(mVehicle.getGps() != null) {
                    mMapFragment.addMarkerTaxi(mVehicle.getGps());
                }
            }
        }
        else if("started".equalsIgnoreCase(mRide.getStatus())){
            mMenuToolbar.setTitle(getString("title_to_destination"));
            if(mVehicle != null && mMapFragment.getMap() != null){
                mMapFragment.removeMarker(true);
                mMapFragment.removeMarker(false);
                mMapFragment.removeRoute();
                if(mRide.getDestination() != null && mRide.getDestination().getLongitude() != null && mRide.getDestination().getLatitude() != null) {
                    mMapFragment.addMarker(new LatLng(mRide.getDestination().getLatitude(), mRide.getDestination().getLongitude()), false);
                }
                if(mVehicle.getGps() != null) {
                    mMapFragment.addMarkerTaxi(mVehicle.getGps());
                }
            }
        }
        else if("canceled".equalsIgnoreCase(mRide.getStatus()) || "canceled_passenger".equals(mRide.getStatus()) || "canceled_driver".equals(mRide.getStatus())){
            mMenuToolbar.setTitle(getString("title_canceled"));
            mMapFragment.removeMarkerTaxi();
            BackgroundExecutor.cancel(mPoller);
            addMarkers();
        }
        else if("completed".equalsIgnoreCase(mRide.getStatus())){
            mMenuToolbar.setTitle(getString("title_history"));
            mMapFragment.removeMarkerTaxi();
            BackgroundExecutor.cancel(mPoller);
            // Some ride data lacks the destination, so the full ride is fetched by id. The markers
            // are drawn now with what is known, and drawn again after the lookup succeeds. Errors
            // are ignored, which leaves the first drawing in place.
            if(mRide.getDestination() == null)
            {
                // destination is missing, fetch the full ride to fill it in
                Backend.getDefault().getOrderManager().getRideRepository().findById(mRide.getId(), new ObjectCallback<Ride>() {
                    @Override
                    public void onSuccess(Ride ride) {
                        if(ride.getDestination() != null)
                            mRide.setDestination(ride.getDestination());

                        EventBus.getDefault().post(new RideDataEvent(mRide, mDriver, mVehicle));
                        addMarkers();

                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                });
            }
            addMarkers();
        }
    }

    /**
     * Draws nothing until the activity is live, a ride exists and the fragment's view has been
     * created.
     */
    private void setRideData() {

        if(getActivity() == null || getActivity().isFinishing())
            return;

        if(mRide == null || getView() == null)
            return;

        setStatus();
    }


    /**
     * Adds departure and destination markers when their coordinates are present, then the route.
     * While the map is not ready, it retries on the main thread every 500 ms with no limit. If the
     * map is ready but mRide is null, it does nothing.
     */
    private void addMarkers(){
        if(mMapFragment.getMap() != null && mRide != null) {
            if(mRide.getDeparture() != null && mRide.getDeparture().getLatitude() != null && mRide.getDeparture().getLongitude() != null) {
                LatLng depature = new LatLng(mRide.getDeparture().getLatitude(), mRide.getDeparture().getLongitude());
                mMapFragment.addMarker(depature, true);
            }
            if(mRide.getDestination() != null && mRide.getDestination().getLatitude() != null && mRide.getDestination().getLongitude() != null) {
                LatLng destination = new LatLng(mRide.getDestination().getLatitude(), mRide.getDestination().getLongitude());
                mMapFragment.addMarker(destination, false);
            }
            mMapFragment.addRoute();
        }
        else {
            if(mMapFragment.getMap() == null){
                // map not ready yet, retry shortly
                BackgroundExecutor.executeOnMainThread(() -> {
                    addMarkers();
                }, 500);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // onPause unregisters the fragment, so it registers again here.
        if(!EventBus.getDefault().isRegistered(this))EventBus.getDefault().register(this);

        // Cancelling first drops any pending run, so the resumed poll replaces it instead of
        // adding a second scheduled run.
        if(mPoller != null)
        {
            BackgroundExecutor.cancel(mPoller);
            BackgroundExecutor.executeOnBackground(mPoller);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused there is no polling and no bus subscription, so a CancelPollerEvent posted
        // meanwhile is not received.
        BackgroundExecutor.cancel(mPoller);
        if(EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BackgroundExecutor.cancel(mPoller);
        if(EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        // The ring loop reposts itself, so it is cancelled here as well as the poller.
        BackgroundExecutor.cancel(animationRunnable);
        mRootView = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getActivity() == null || getActivity().isFinishing())
            return;

        setRideData();

        // run counts successful polls. interval starts at 30 s and is reset to 30 s after every
        // success. Each error doubles it, capped at 120 s: 30 s, then 60 s, 120 s, 120 s.
        mPoller = new Runnable() {
            int run = 0;
            int interval = 30000;
            int mininterval = 30000;
            int maxinterval = 120000;
            @Override
            public void run() {

                    Backend.getDefault().getOrderManager().getRideRepository().activeData(mRide.getId(), new ObjectCallback<Ride>() {
                        @Override
                        public void onSuccess(Ride ride) {
                            interval = mininterval;
                            run++;
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                // run is not reset by errors. On every seventh success since the
                                // last reset, the activity (cast to MainActivity) is asked to
                                // update its active count, and the counter starts again.
                                if(run > 6) {
                                    ((MainActivity) getActivity()).updateActiveCount();
                                    run = 0;
                                }

                                mDriver = ride.getDriver();
                                mVehicle = ride.getVehicle();
                                mRide.setStatus(ride.getStatus());
                                setStatus();
                                // This reschedule comes after setStatus, so it still happens when
                                // setStatus has just cancelled mPoller. Only the exact statuses
                                // canceled and completed end the chain. If the activity is gone,
                                // nothing is rescheduled.
                                if(!"canceled".equals(mRide.getStatus()) && !"completed".equals(mRide.getStatus())) {
                                    BackgroundExecutor.executeOnBackground(mPoller, interval);
                                }
                            }

                            // The loader shown before the first poll is hidden by that poll's
                            // first answer, whether it succeeds or fails.
                            if(isLoaderShowing("loading")){
                                hideLoader("loading");
                            }

                        }


                        @Override
                        public void onError(Throwable t) {
                            if(isLoaderShowing("loading")){
                                hideLoader("loading");
                            }
                            showError(t);
                            // Once the activity is gone, errors stop the chain instead of
                            // retrying.
                            if(getActivity() == null || getActivity().isFinishing())
                                return;
                            // back off on errors, up to the maximum interval
                            interval *= 2;
                            if(interval > maxinterval) interval = maxinterval;
                            BackgroundExecutor.executeOnBackground(mPoller, interval);
                        }
                    });
            }
        };

        showLoader("loading");
        BackgroundExecutor.executeOnBackground(mPoller);


        // The depth of the activity's back stack picks the toolbar: a back arrow when there is an
        // entry to pop, otherwise the hamburger menu. backPressed uses the same test.
        if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            mMenuToolbar.setLogo(R.drawable.back_arrow);
            mMenuToolbar.setMode(ToolbarMode.BACK);
        }
        else{
            mMenuToolbar.setLogo(R.drawable.ic_action_menu);
            mMenuToolbar.setMode(ToolbarMode.HAMBURGER);
        }

    }


    /**
     * A one-off refresh that handles a success like a poll does, but without rescheduling,
     * counting or backoff.
     */
    public void upDateData(){
        Backend.getDefault().getOrderManager().getRideRepository().activeData(mRide.getId(), new ObjectCallback<Ride>() {
            @Override
            public void onSuccess(Ride ride) {

                if (getActivity() != null && !getActivity().isFinishing()) {
                    mDriver = ride.getDriver();
                    mVehicle = ride.getVehicle();
                    mRide.setStatus(ride.getStatus());
                    setStatus();
                }
                if(isLoaderShowing("loading")){
                    hideLoader("loading");
                }
            }

            @Override
            public void onError(Throwable t) {
                if(isLoaderShowing("loading")){
                    hideLoader("loading");
                }
                showError(t);
            }
        });
    }

    /**
     * Only a poll that is still waiting to run is cancelled. A request that is already in flight
     * reschedules the poller when it answers.
     */
    @Subscribe
    public void onEvent(CancelPollerEvent event){
        BackgroundExecutor.cancel(mPoller);
    }


    /**
     * Back handling works in three steps. A RateFragment in the data container is popped from the
     * child stack first; otherwise the activity's back stack is popped; when that is empty, a
     * CloseAppEvent is posted.
     */
    public void backPressed() {
        FragmentManager fragmentManager = getChildFragmentManager();
        if(fragmentManager.findFragmentById(R.id.data_container) instanceof RateFragment){
            fragmentManager.popBackStack();
        } else if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            EventBus.getDefault().post(new CloseAppEvent());
        }
    }

}
