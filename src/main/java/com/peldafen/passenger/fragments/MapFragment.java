/*
 * Shows a Google map with pickup, destination and taxi markers, a route, and a fixed centre pin
 * whose position is the place being chosen. The map arrives asynchronously in onActivityCreated,
 * so marker, route and camera work can only happen after that callback has set mMap. Moving the
 * camera drives two loops on the main thread: MapChangeChecker lifts and lowers the pin, and
 * onCameraChange reverse-geocodes the centre after a 250 ms pause and posts an OrderAddressEvent.
 * EventBus events add or remove markers, routes and camera moves, but only between onResume and
 * onPause. setCurrentLocation keeps retrying until the API client connects and permission is
 * granted, then takes a single location fix.
 */
package com.peldafen.passenger.fragments;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.GetDirection;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.events.AddMarkerEvent;
import com.peldafen.passenger.events.AddPolyLineEvent;
import com.peldafen.passenger.events.BoundsEvent;
import com.peldafen.passenger.events.EventMapTaxiSettings;
import com.peldafen.passenger.events.MapCameraEvent;
import com.peldafen.passenger.events.OrderAddressEvent;
import com.peldafen.passenger.events.RemoveMarkerEvent;
import com.peldafen.passenger.events.SearchClearFocusEvent;
import com.peldafen.passenger.events.SetMarkerImgEvent;
import com.peldafen.passenger.events.SetMyLocationEvent;
import com.peldafen.passenger.views.InterceptingRelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * One onLocationChanged(Location) method serves both the fused-provider LocationListener and
 * LocationSource.OnLocationChangedListener, because the two interfaces declare the same signature.
 */
public class MapFragment extends BaseFragment implements LocationListener, GoogleMap.OnCameraChangeListener,
        LocationSource.OnLocationChangedListener {

    /**
     * Request code that onRequestPermissionsResult matches to know the result belongs to the
     * location request.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 11;

    /**
     * Resting state of the shadow is 45% scale at full opacity; when the pin is lifted, the shadow
     * grows to full scale and fades to SHADOW_ALPHA.
     */
    private static final float SHADOW_SCALE = 0.45f;
    private static final float SHADOW_ALPHA = 0.45f;

    private GoogleMap mMap;
    private MapView mMapView;
    /**
     * A marker field is null when that marker is not on the map; addMarker and addMarkerTaxi only
     * create a marker while its field is null.
     */
    private Marker mDestinationMarker;
    private Marker mPickupMarker;
    private Marker mTaxiMarker;

    private ViewGroup mRootView;
    /**
     * Centre pin overlaid on the map. It is made invisible once a pickup or destination marker
     * exists, and shown again by removeMarker or SetMarkerImgEvent.
     */
    private ImageView mImgMarker;
    private ImageView mImgMarkerShadow;

    /**
     * Taxi markers keyed by a string; the remove-taxis branch of the EventMapTaxiSettings handler
     * takes them off the map and out of this map.
     */
    private HashMap<String, Marker> mTaxis;

    /**
     * Non-null only while the fragment is resumed; the checker reschedules itself only while this
     * field is set, so onPause clearing it ends the polling.
     */
    private MapChangeChecker mMapChangeChecker;
    private Handler mHandler;
    /**
     * Pending reverse-geocode lookup; it is kept so a newer camera change, or onPause, can cancel
     * it before it runs.
     */
    private Runnable mCamerachangeRunnable;

    private Runnable mTaxiRunnable;

    /**
     * Current lift state of the pin. It lets animateMarkerUp and animateMarkerDown act only on a
     * real change, and it may be touched from whichever thread calls them.
     */
    volatile boolean currentlyUp = false;

    /**
     * Last zoom seen by onCameraChange; a change that alters zoom only updates this field and
     * skips the address lookup.
     */
    private float mZoomLevel;
    /**
     * Last map point looked up or centred on; written by onCameraChange, both getAddress
     * overloads, MapCameraEvent and the first location fix.
     */
    private LatLng currentLatLng;

    private DisplayMetrics metrics;
    private Geocoder mGeocoder;

    private List<Polyline> mPolyLineList;
    /**
     * True while a GetDirection request is in flight, so addRoute does not start a second one;
     * removeRoute and the AddPolyLineEvent handler clear it.
     */
    private boolean isGettingDirections;
    private boolean mIsLooping;
    private int mEtaUpdate;
    private boolean mFunctionalMap;
    private boolean mDontDrawTaxis;
    /**
     * Set when the camera is moved for a search, so the next onCameraChange skips its
     * reverse-geocode and does not replace the searched address.
     */
    private Boolean mDidJustSearch = false;

    /**
     * Last runnable scheduled by setCurrentLocation; onDestroy cancels it and a permission grant
     * reruns it at once.
     */
    private Runnable retry;

    // The client the location request was made with; onDestroy removes the request from it.
    private GoogleApiClient mLocationClient;

    /**
     * Fine and coarse location are requested together; onRequestPermissionsResult reads only the
     * first result, which is for fine location.
     */
    private String[] mPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

    public static MapFragment getInstance() {
        return new MapFragment();
    }

    /**
     * Zoom starts at 15, the same zoom MapCameraEvent moves to, so the first camera change at that
     * zoom is not mistaken for a zoom change.
     */
    public MapFragment() {
        mZoomLevel = 15f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The geocoder uses a locale built from the language alone, so addresses come back in the
        // device language without a country variant.
        mGeocoder = new Geocoder(getActivity(), new Locale(Locale.getDefault().getLanguage()));
        mEtaUpdate = 0;
        mPolyLineList = new ArrayList<>();

        // The map is functional when there are no arguments or the flag is true. A bundle that
        // lacks the key gives a non-functional map, because getBoolean defaults to false.
        if (getArguments() == null || getArguments().getBoolean("functionalMap")) {
            mFunctionalMap = true;
        } else {
            mFunctionalMap = getArguments().getBoolean("functionalMap");
            Log.d("map", "arguments: functionalmap " + mFunctionalMap);
        }

        // Only a functional map starts the location lookup; a display-only map never asks for
        // permission.
        if (mFunctionalMap) {
            setCurrentLocation();
        }

        mTaxis = new HashMap<>();
        mDontDrawTaxis = false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        mRootView = (ViewGroup) inflater.inflate(R.layout.mapfragment_layout, container, false);

        mMapView = (MapView) mRootView.findViewById(R.id.map_container);
        // MapView needs the fragment lifecycle forwarded to it, starting with onCreate and the
        // saved state; onResume, onPause, onLowMemory and onDestroy continue the forwarding.
        mMapView.onCreate(savedInstanceState);

        mImgMarker = (ImageView) mRootView.findViewById(R.id.location_marker);
        if (mFunctionalMap && getParentFragment() instanceof MainFragment) {
            mImgMarker.setImageResource(R.drawable.marker_pickup);
        }

        // The shadow starts at the same scale and alpha that animateMarkerDown sets, so the first
        // lift animates from a consistent resting state.
        mImgMarkerShadow = (ImageView) mRootView.findViewById(R.id.location_marker_shadow);
        mImgMarkerShadow.setScaleX(SHADOW_SCALE);
        mImgMarkerShadow.setScaleY(SHADOW_SCALE);
        mImgMarkerShadow.setAlpha(1f);

        // A non-functional map only displays markers, so the selection pin and its shadow are
        // removed from layout.
        if (!mFunctionalMap) {
            mImgMarker.setVisibility(View.GONE);
            mImgMarkerShadow.setVisibility(View.GONE);
        }

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }

        // Display metrics are cached once; fitZoomMap and getBounds size the camera from the full
        // display, not from this view.
        if (metrics == null) {
            metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        final MapFragment fragment = this;
        // Runs once the map is ready; anything that calls mMap must be placed in this callback or
        // run after it.
        mMapView.getMapAsync((GoogleMap googleMap) -> {
            if (googleMap != null && fragment.getActivity() != null) {
                mMap = googleMap;
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                if (mFunctionalMap) {
                    float offsetTop = getResources().getDimension(R.dimen.min_height_button);
                    float max_top = getResources().getDimension(R.dimen.default_margin);
                    float offsetZoomButtons = getResources().getDimension(R.dimen.medium_margin);

                    // Top padding is default_margin plus min_height_button, and bottom padding is
                    // medium_margin plus min_height_button. For example, with 16, 8 and 48 px, top
                    // = 64 and bottom = 56, which keeps map content and controls clear of the
                    // overlaid buttons.
                    mMap.setPadding(0, (int)(max_top + offsetTop), 0, (int)(offsetZoomButtons + offsetTop));
                }

                mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                mMap.getUiSettings().setMapToolbarEnabled(false);
                mMap.getUiSettings().setTiltGesturesEnabled(false);
                mMap.getUiSettings().setRotateGesturesEnabled(false);

                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.setOnCameraChangeListener(fragment);


                // A tap on empty map posts SearchClearFocusEvent so the search field can drop
                // focus.
                mMap.setOnMapClickListener((latLng) -> EventBus.getDefault().post(new SearchClearFocusEvent()));

                // Returning true consumes marker taps, so the map neither centres on the marker
                // nor opens an info window.
                mMap.setOnMarkerClickListener(marker -> true);
            }

            // A marker left over from an earlier map is recreated on this map at its old position;
            // the field is cleared first because addMarker only adds while it is null.
            if (mPickupMarker != null) {
                LatLng latLng = mPickupMarker.getPosition();
                mPickupMarker = null;
                addMarker(latLng, true);
            }

            if (mDestinationMarker != null) {
                LatLng latLng = mDestinationMarker.getPosition();
                mDestinationMarker = null;
                addMarker(latLng, false);
            }

            // The argument list must hold at least two entries: index 0 becomes the pickup and
            // index 1 the destination.
            if (getArguments() != null && getArguments().getSerializable(getString(R.string.bundle_marker_list)) != null) {
                ArrayList<LatLng> markerList = (ArrayList<LatLng>) getArguments().getSerializable(getString(R.string.bundle_marker_list));
                addMarker(markerList.get(0), true);
                addMarker(markerList.get(1), false);
            }

            // Saved list layout: 0 pickup, 1 destination, 2 taxi; each entry may be null. A state
            // saved without the list (onSaveInstanceState puts none) restores no markers.
            if (savedInstanceState != null && fragment.getActivity() != null
                    && savedInstanceState.getSerializable(getString(R.string.bundle_marker_list)) != null) {
                ArrayList<LatLng> markerList = (ArrayList<LatLng>) savedInstanceState.getSerializable(getString(R.string.bundle_marker_list));
                if (markerList.get(0) != null) {
                    addMarker(markerList.get(0), true);
                }
                if (markerList.get(1) != null) {
                    addMarker(markerList.get(1), false);
                }
                if (markerList.get(2) != null) {
                    addMarkerTaxi(new LatLng(markerList.get(2).latitude, markerList.get(2).longitude));
                }
            }

            // Redraws stored polylines, or requests directions once both markers exist.
            fragment.addRoute();



        });

        ((InterceptingRelativeLayout) mRootView).setDraggingListener(dragging -> {
            // Lifts the pin when a drag starts and lowers it on release; MapChangeChecker also
            // drives the pin for camera moves that are not drags.
            if (dragging) {
                animateMarkerUp();
            } else if (!dragging) {
                animateMarkerDown();
            }
        });
    }

    /**
     * Lifts the pin by medium_padding over 150 ms while the shadow grows to full scale and fades.
     * The animation is posted to the main thread when called elsewhere; currentlyUp is set before
     * posting so repeated calls return early.
     */
    private void animateMarkerUp() {
        if (currentlyUp) return;
        currentlyUp = true;

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            mImgMarker.animate().translationY(-getResources().getDimension(R.dimen.medium_padding)).setDuration(150).start();
            mImgMarkerShadow.animate().scaleX(1f).scaleY(1f).alpha(SHADOW_ALPHA).setDuration(150).start();
        } else {
            BackgroundExecutor.executeOnMainThread(() -> {
                mImgMarker.animate().translationY(-getResources().getDimension(R.dimen.medium_padding)).setDuration(150).start();
                mImgMarkerShadow.animate().scaleX(1f).scaleY(1f).alpha(SHADOW_ALPHA).setDuration(150).start();
            });
        }
    }

    /**
     * Reverses animateMarkerUp: over 150 ms the pin returns to its resting place and the shadow
     * shrinks back to SHADOW_SCALE at full opacity.
     */
    private void animateMarkerDown() {
        if (!currentlyUp) return;
        currentlyUp = false;

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            mImgMarker.animate().translationY(0).setDuration(150).start();
            mImgMarkerShadow.animate().scaleX(SHADOW_SCALE).scaleY(SHADOW_SCALE).alpha(1f).setDuration(150).start();
        } else {
            BackgroundExecutor.executeOnMainThread(() -> {
                mImgMarker.animate().translationY(0).setDuration(150).start();
                mImgMarkerShadow.animate().scaleX(SHADOW_SCALE).scaleY(SHADOW_SCALE).alpha(1f).setDuration(150).start();
            });
        }
    }

    /**
     * Keeps rescheduling itself every 1000 ms until the API client is connected or onDestroy
     * cancels it. retry is stored so that a permission grant can rerun it at once.
     */
    private void setCurrentLocation() {
        retry = () -> setCurrentLocation();
        // While there is no activity or connected client, a connect is attempted and this method
        // is scheduled again one second later.
        if (getActivity() == null || getActivity().isFinishing() || ((MainActivity) getActivity()).getGoogleApiClient() == null || !((MainActivity) getActivity()).getGoogleApiClient().isConnected()) {
            if(!Utils.isNull(getActivity())) ((MainActivity) getActivity()).getGoogleApiClient().connect();
            BackgroundExecutor.executeOnMainThread(retry, 1000);
        } else {
            // With neither permission granted, a request is made only on API 23 and up, where
            // runtime permissions exist; the method then stops, and onRequestPermissionsResult
            // reruns retry after a grant.
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(mPermissions, REQUEST_LOCATION_PERMISSION);
                }
                return;
            } else {
                // The map's own my-location layer stays off; the fix is handled by
                // onLocationChanged instead.
                if (mMap != null)
                    mMap.setMyLocationEnabled(false);
                FusedLocationProviderApi locationProvider = LocationServices.FusedLocationApi;
                LocationRequest locationRequest = new LocationRequest();
                // One-shot request: onLocationChanged unsubscribes after the first usable fix, or
                // onDestroy if none came.
                mLocationClient = ((MainActivity) getActivity()).getGoogleApiClient();
                locationProvider.requestLocationUpdates(mLocationClient, locationRequest, this, null);
            }

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && !getActivity().isFinishing()) {
            // A new checker starts 10 ms after each resume; onPause clears the field, which stops
            // the previous checker from rescheduling.
            mMapChangeChecker = new MapChangeChecker();
            BackgroundExecutor.executeOnMainThread(mMapChangeChecker, 10);
        }
        // Registration is guarded because onResume runs on every return to the foreground and
        // EventBus rejects a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (mMapView != null) {
            mMapView.onResume();
            // After 125 ms, when only a pickup exists, the camera centres on it at zoom 13.
            BackgroundExecutor.executeOnMainThread(() -> {
                if (mPickupMarker != null && mDestinationMarker == null)
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPickupMarker.getPosition(), 13));
            }, 125L);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here means marker, route and camera events posted while paused are not
        // delivered; only the sticky taxi settings event reaches the fragment on the next
        // register.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (mMapView != null) {
            mMapView.onPause();
        }

        // Cancels a pending reverse-geocode so it does not run against a paused fragment.
        if (mHandler != null) {
            mHandler.removeCallbacks(mCamerachangeRunnable);
        }

        // Polylines are taken off the map on pause, and the in-flight flag is reset so a later
        // addRoute can request directions again.
        removeRoute();
        mMapChangeChecker = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRootView = null;
        mImgMarker = null;
        if (mTaxiRunnable != null) BackgroundExecutor.cancel(mTaxiRunnable);
        // Stops setCurrentLocation from rescheduling itself after the fragment is gone.
        if (retry != null) BackgroundExecutor.cancel(retry);
        // A disconnected client has dropped its requests already.
        if (mLocationClient != null && mLocationClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
        }

        if (mMapView != null) {
            mMapView.onDestroy();
        }

    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // A zoom-only change records the new zoom and returns without a lookup. For example,
        // pinching from 15 to 16 stores 16, and the next pan at 16 goes on to the address lookup;
        // mDidJustSearch stays set on this path.
        if (mZoomLevel != position.zoom) {
            mZoomLevel = position.zoom;
            return;
        }

        // No lookup after a search-driven move, or while the pin is hidden because markers were
        // placed.
        if (mDidJustSearch || mImgMarker.getVisibility() != View.VISIBLE) {

        } else {
            if (mHandler == null) mHandler = new Handler();

            final Point p = new Point();
            // The centre of the root view is converted to map coordinates; that is the point the
            // pin marks.
            p.set(mRootView.getWidth() / 2, mRootView.getHeight() / 2);

            currentLatLng = mMap.getProjection().fromScreenLocation(p);

            // Debounce: every camera change cancels the pending lookup and schedules a new one 250
            // ms later, so geocoding runs once the camera has rested that long.
            mHandler.removeCallbacks(mCamerachangeRunnable);

            final MapFragment fragment = this;

            mCamerachangeRunnable = () -> {
                // Skipped while the user is still dragging, or after the view was destroyed.
                if (fragment.mRootView == null || ((InterceptingRelativeLayout) fragment.mRootView).isDragging) return;
                // Geocoding blocks on I/O, so it runs in the background. A found address is posted
                // as OrderAddressEvent; otherwise "no_address_found" is shown on the main thread.
                BackgroundExecutor.executeOnBackground(() -> {
                    Address address = fragment.getAddress(fragment.currentLatLng);
                    if (address != null) {
                        EventBus.getDefault().post(new OrderAddressEvent(address));
                    } else {
                        BackgroundExecutor.executeOnMainThread(() -> fragment.showMessage(fragment.getString("no_address_found")));
                    }
                    // Do in background
                });
            };
            mHandler.postDelayed(mCamerachangeRunnable, 250);

        }
        // Cleared on every pass that reaches here, so a search suppresses only the single camera
        // change that follows it.
        mDidJustSearch = false;
    }

    /**
     * MAIN_ORDERED delivers on the main thread and queues the call even when the event is posted
     * from the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(final MapCameraEvent event) {
        LatLng latLng = null;
        // An event carries either a LatLng, used directly, or a location string that must be
        // geocoded in the background first.
        if (event.mLatLng != null) {
            latLng = event.mLatLng;
        } else {
            final MapFragment fragment = this;
            BackgroundExecutor.executeOnBackground(() -> {
                Address address = fragment.getAddress(event.mLocation);
                if (address != null) {
                    final LatLng addressLatLng = new LatLng(address.getLatitude(), address.getLongitude());
                    // Set before the camera moves so the resulting onCameraChange does not
                    // reverse-geocode and replace the searched address.
                    mDidJustSearch = true;
                    BackgroundExecutor.executeOnMainThread(() -> {
                        CameraUpdate mapCameraUpdate = CameraUpdateFactory.newLatLngZoom(addressLatLng, 15);
                        animateMarkerUp();
                        mMap.animateCamera(mapCameraUpdate, fragment.getResources().getInteger(R.integer.camera_anim_time), new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    });

                    // Posts the forward-geocoded address itself, since the camera change that
                    // follows will skip its own lookup.
                    EventBus.getDefault().post(new OrderAddressEvent(address));
                }
            });

        }

        // Moves to zoom 15 with the pin lifted, and lowers it when the animation finishes or is
        // cancelled, so the pin does not stay up after an interrupted move.
        if (latLng != null) {
            mDidJustSearch = true;
            currentLatLng = latLng;
            CameraUpdate mapCameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15);
            animateMarkerUp();
            mMap.animateCamera(mapCameraUpdate, getResources().getInteger(R.integer.camera_anim_time), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    animateMarkerDown();
                }

                @Override
                public void onCancel() {
                    animateMarkerDown();
                }
            });
        }
    }

    @Subscribe
    public void onEvent(AddMarkerEvent event) {
        addMarker(event.latLng, event.mIsPickupLocation);
    }

    /**
     * Each kind of marker is added only once; a call for a kind already on the map does not move
     * it. Requires mMap. Once any marker exists, the pin and the my-location button are hidden, a
     * functional map adds its route, and the camera fits both markers when both are present.
     */
    public void addMarker(LatLng googleLatLng, boolean isPickupLocation) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.draggable(false).position(googleLatLng);

        if ((isPickupLocation) && (mPickupMarker == null)) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_pickup));
            mPickupMarker = mMap.addMarker(markerOptions);
        } else if (!isPickupLocation && mDestinationMarker == null) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_destination));
            mDestinationMarker = mMap.addMarker(markerOptions);
        }

        if ((mPickupMarker != null) || (mDestinationMarker != null)) {
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mImgMarker.setVisibility(View.INVISIBLE);
            mImgMarkerShadow.setVisibility(View.INVISIBLE);
            if (mFunctionalMap) {
                addRoute();
            }

            if ((mPickupMarker != null) && (mDestinationMarker != null)) {
                fitZoomMap();
            }

        }

    }

    /**
     * The first call creates the taxi marker, which needs mMap; later calls slide the existing
     * marker over 1000 ms. If there is neither a map nor a marker, nothing is drawn, because
     * animateMarker returns on a null marker. The camera is refitted whenever the taxi and at
     * least one other marker are shown.
     */
    public void addMarkerTaxi(LatLng taxiLatLng) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.draggable(false).position(taxiLatLng);

        if (mTaxiMarker == null && mMap != null) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi));
            mTaxiMarker = mMap.addMarker(markerOptions);
        } else {
            animateMarker(mTaxiMarker, taxiLatLng);
        }

        if ((mTaxiMarker != null) && ((mPickupMarker != null) || (mDestinationMarker != null))) {
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mImgMarker.setVisibility(View.INVISIBLE);
            mImgMarkerShadow.setVisibility(View.INVISIBLE);

            fitZoomMap();
        }
    }

    private void animateMarker(final Marker marker, LatLng finalPosition) {
        TypeEvaluator<LatLng> typeEvaluator = ((fraction, startValue, endValue) -> interpolate(fraction, startValue, endValue));

        if (typeEvaluator == null || marker == null) return;

        // Property.of binds to Marker.getPosition and setPosition, so the animator moves the
        // marker by calling setPosition on every frame.
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
        ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, finalPosition);
        animator.setDuration(1000);
        animator.start();
    }

    /**
     * Returns null if either end is missing; otherwise it interpolates latitude and longitude
     * linearly by fraction.
     */
    private LatLng interpolate(float fraction, LatLng startValue, LatLng endValue) {
        if (startValue == null || endValue == null) return null;
        double lat = (endValue.latitude - startValue.latitude)
                * fraction + startValue.latitude;
        double lngDelta = endValue.longitude - startValue.longitude;

        // take the shorter way across the antimeridian
        if (Math.abs(lngDelta) > 180) {
            // Example: from longitude 170 to -170 the delta is -340, which becomes 20, so at
            // fraction 0.5 the longitude is 180; LatLng normalises that to -180, keeping the move
            // short.
            lngDelta -= Math.signum(lngDelta) * 360;
        }
        double lng = lngDelta * fraction + startValue.longitude;
        return new LatLng(lat, lng);
    }

    /**
     * Only acts while the activity is alive; clearing the field lets the next addMarkerTaxi create
     * a fresh marker.
     */
    public void removeMarkerTaxi() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (mTaxiMarker != null) {
                mTaxiMarker.remove();
                mTaxiMarker = null;
            }
        }
    }

    /**
     * In a functional map, the camera first moves over 250 ms to zoom 13 on the marker being
     * removed. Once either marker is missing, the pin and the my-location button return, and the
     * route is always removed.
     */
    public void removeMarker(boolean isPickupLocation) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (isPickupLocation) {
                if (mFunctionalMap && mPickupMarker != null) {
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mPickupMarker.getPosition(), 13);
                    mMap.animateCamera(update, 250, null);
                }
                if (mPickupMarker != null) {
                    mPickupMarker.remove();
                }
                mPickupMarker = null;
            } else {
                if (mFunctionalMap && mDestinationMarker != null) {
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mDestinationMarker.getPosition(), 13);
                    mMap.animateCamera(update, 250, null);
                }
                if (mDestinationMarker != null) {
                    mDestinationMarker.remove();
                }
                mDestinationMarker = null;
            }

            if ((mDestinationMarker == null || mPickupMarker == null) && mImgMarker.getVisibility() != View.VISIBLE && (mFunctionalMap)) {
                mImgMarker.setVisibility(View.VISIBLE);
                mImgMarkerShadow.setVisibility(View.VISIBLE);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
            }

            removeRoute();
        }
    }

    public void addRoute() {
        // Stored polylines are redrawn from their first two points with the route width and
        // colour. Each stored line must hold at least two points.
        if (mPolyLineList != null && (mPolyLineList == null || mPolyLineList.size() > 0)) {
            for (Polyline polyline : mPolyLineList) {
                PolylineOptions polylineOptions = new PolylineOptions()
                        .add(polyline.getPoints().get(0), polyline.getPoints().get(1))
                        .width(getActivity().getResources().getInteger(R.integer.route_line_width))
                        .color(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.route_color))
                        .geodesic(true);
                mMap.addPolyline(polylineOptions);
            }
        } else if ((mPickupMarker != null) && (mDestinationMarker != null) && !isGettingDirections) {
            isGettingDirections = true;
            new GetDirection(getActivity(), mPickupMarker.getPosition(), mDestinationMarker.getPosition()).execute();
        }
    }

    /**
     * Polylines are removed from the map and the list from the end backwards, so index removal
     * does not skip entries; resetting the flag allows a new directions request.
     */
    public void removeRoute() {
        if (mPolyLineList != null) {

            for (int i = mPolyLineList.size() - 1; i >= 0; i--) {
                mPolyLineList.get(i).remove();
                mPolyLineList.remove(i);
            }
            isGettingDirections = false;
        }
    }

    @Subscribe
    public void onEvent(RemoveMarkerEvent event) {
        removeMarker(event.mPickupLocation);
    }

    @Subscribe
    public void onEvent(AddPolyLineEvent event) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            isGettingDirections = false;
        }
        mPolyLineList = new ArrayList<>();
        for (PolylineOptions polylineOptions : event.mLineList) {
            if (mMap != null) {
                Polyline polyline = mMap.addPolyline(polylineOptions);
                mPolyLineList.add(polyline);
            }
        }
    }

    /**
     * Forward-geocodes to at most one result and, as a side effect, moves currentLatLng to it.
     * Returns null when there is no result, on I/O failure, or on a null pointer. It blocks, so
     * callers run it off the main thread.
     */
    public Address getAddress(String location) {
        try {
            List<Address> addressList = mGeocoder.getFromLocationName(location, 1);
            if (addressList.size() > 0) {
                Address address = addressList.get(0);
                currentLatLng = new LatLng(address.getLatitude(), address.getLongitude());
                return address;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reverse-geocodes to at most one result and accepts it only with coordinates and a non-empty
     * locality or sub-locality. A null locality throws, is caught, and yields null. An
     * unacceptable result shows "wrong_place" and also returns null.
     */
    public Address getAddress(LatLng latLng) {
        currentLatLng = latLng;
        try {
            List<Address> addressList = mGeocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addressList.size() > 0) {
                Address address = addressList.get(0);

                if (address.hasLatitude() && address.hasLongitude() && (!address.getLocality().isEmpty() || !address.getSubLocality().isEmpty())) {
                    return address;
                } else {
                    Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void fitZoomMap() {
        // LatLngBounds.Builder.build throws when nothing was included; callers only call this with
        // at least one marker present.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng mirrorPoint = null;

        LatLng startPosition;
        // The taxi stands in as the start only when there is no pickup but a destination exists,
        // and as the end only when there is a pickup but no destination.
        if (mPickupMarker != null) {
            startPosition = mPickupMarker.getPosition();
        } else if (mTaxiMarker != null && mDestinationMarker != null) {
            startPosition = mTaxiMarker.getPosition();
        } else {
            startPosition = null;
        }

        LatLng endPosition;
        if (mDestinationMarker != null) {
            endPosition = mDestinationMarker.getPosition();
        } else if (mTaxiMarker != null && mPickupMarker != null) {
            endPosition = mTaxiMarker.getPosition();
        } else {
            endPosition = null;
        }

        // extra point below the lower position, so the route sits in the upper part of the view
        if (endPosition != null && startPosition != null) {
            double lat;
            // Example: pickup latitude 10 and destination 12 give dLat 2 and an extra point at
            // latitude 8, on the larger of the two longitudes; the bounds then reach a full span
            // below the lower marker.
            if (startPosition.latitude < endPosition.latitude) {
                double dLat = endPosition.latitude - startPosition.latitude;
                lat = startPosition.latitude - dLat;
            } else {
                double dLat = startPosition.latitude - endPosition.latitude;
                lat = endPosition.latitude - dLat;
            }
            double lng = startPosition.longitude < endPosition.longitude ? endPosition.longitude : startPosition.longitude;
            mirrorPoint = new LatLng(lat, lng);
        }

        if (mPickupMarker != null) {
            builder.include(mPickupMarker.getPosition());
        }
        if (mDestinationMarker != null) {
            builder.include(mDestinationMarker.getPosition());
        }
        if (mTaxiMarker != null) {
            builder.include(mTaxiMarker.getPosition());
        }
        if (mirrorPoint != null) {
            builder.include(mirrorPoint);
        }

        LatLngBounds bounds = builder.build();
        // The bounds are fitted into 80% of the display width and 85% of its height on a
        // functional map, or 35% of the height otherwise, with no extra padding.
        if (mFunctionalMap) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) (metrics.widthPixels * 0.8),
                    (int) (metrics.heightPixels * 0.85), 0));
        } else {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) (metrics.widthPixels * 0.8),
                    (int) (metrics.heightPixels * 0.35), 0));
        }
    }

    /**
     * Polls the camera every 100 ms on the main thread while the pin is visible, and lifts the pin
     * when the camera starts moving and lowers it when the camera stops. This catches moves that
     * are not drags, such as flings and animations.
     */
    private class MapChangeChecker implements Runnable {

        protected long interval = 100;

        private CameraPosition oldPos;
        private boolean wasStatic;

        @Override
        public void run() {
            if (mMap != null && mImgMarker != null && mImgMarker.getVisibility() == View.VISIBLE) {
                CameraPosition pos = null;
                try {
                    // A failed read leaves pos null, which counts as static; the first poll, with
                    // no previous position, also counts as static.
                    pos = mMap.getCameraPosition();
                } catch (Exception e) {
                }

                boolean isStatic = true;
                if (pos != null && oldPos != null && pos.target != null && oldPos.target != null) {
                    float dZoom = Math.abs(pos.zoom - oldPos.zoom);
                    double dLong = Math.abs(pos.target.longitude - oldPos.target.longitude);
                    double dLat = Math.abs(pos.target.latitude - oldPos.target.latitude);

                    // Movement means a zoom change above 0.01 or a centre shift above 0.0001
                    // degrees between polls; for example, a latitude change of 0.0002 marks the
                    // camera as moving and lifts the pin.
                    if (dZoom > 0.01f)
                        isStatic = false;
                    if (dLong > 0.0001)
                        isStatic = false;
                    if (dLat > 0.0001)
                        isStatic = false;
                }
                // The pin is animated only on a transition between moving and static, not on every
                // poll.
                if (wasStatic != isStatic) {
                    if (isStatic) {
                        MapFragment.this.animateMarkerDown();
                    } else {
                        MapFragment.this.animateMarkerUp();
                    }
                }
                oldPos = pos;
                wasStatic = isStatic;
            }

            if (mMapChangeChecker != null) {
                BackgroundExecutor.executeOnMainThread(mMapChangeChecker, interval);
            }
        }
    }

    /**
     * Returns the GoogleMap, or null until getMapAsync has delivered it.
     */
    public Object getMap() {
        return mMap;
    }

    @Subscribe
    public void onEvent(SetMarkerImgEvent event) {
        // A resource id takes precedence and only swaps the image, leaving visibility unchanged;
        // without one, hideMarker sets the visibility of both pin and shadow.
        if (event.resId != null) {
            mImgMarker.setImageResource(event.resId);
        } else if (event.hideMarker) {
            mImgMarker.setVisibility(View.INVISIBLE);
            mImgMarkerShadow.setVisibility(View.INVISIBLE);
        } else if (!event.hideMarker) {
            mImgMarker.setVisibility(View.VISIBLE);
            mImgMarkerShadow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION:
                // Only the first result, fine location, decides. On a grant, the pending
                // one-second retry is cancelled and the lookup runs immediately; on a denial, the
                // shared_pref_location preference is set to false.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BackgroundExecutor.cancel(retry);
                    BackgroundExecutor.executeOnMainThread(retry);
                } else {
                    Application.setPrefBoolean(R.string.shared_pref_location, false);
                }
                break;
        }
    }

    @Subscribe
    public void onEvent(SetMyLocationEvent event) {
        setCurrentLocation();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Ignored once the activity is gone or finishing; a null location with a map present does
        // nothing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // On the first fix the camera goes to zoom 13 over 500 ms, the bounds are sent, the address
        // is looked up off the main thread and sent, and updates stop. currentLatLng is set only if
        // nothing set it before. Without a map the request is retried after 250 ms.
        if (location != null && mMap != null) {
            EventBus.getDefault().post(new BoundsEvent(new LatLng(location.getLatitude(), location.getLongitude())));

            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 13);
            mMap.animateCamera(update, 500, null);

            final LatLng fix = new LatLng(location.getLatitude(), location.getLongitude());
            BackgroundExecutor.executeOnBackground(() -> EventBus.getDefault().post(new OrderAddressEvent(getAddress(fix))));
            LocationServices.FusedLocationApi.removeLocationUpdates(((MainActivity) getActivity()).getGoogleApiClient(), this);

            if (currentLatLng == null)
                currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        } else if (mMap == null) {
            BackgroundExecutor.executeOnMainThread(retry, 250);
        }

    }

    /**
     * The corners of the display are mapped to coordinates: the bottom-left pixel gives the
     * south-west corner and the top-right pixel the north-east. Returns null until both the map
     * and the metrics exist.
     */
    public LatLngBounds getBounds() {
        LatLngBounds latLngBounds = null;
        if (mMap != null && metrics != null) {
            LatLng southwest = mMap.getProjection().fromScreenLocation(new Point(0, metrics.heightPixels));
            LatLng northeast = mMap.getProjection().fromScreenLocation(new Point(metrics.widthPixels, 0));
            latLngBounds = new LatLngBounds(southwest, northeast);
        }
        return latLngBounds;
    }

    private void resetTaxisOnMap() {
        setTaxisOnMap(false);
    }

    public void setTaxisOnMap(boolean isInstant) {
    }

    /**
     * Sticky, so a settings event posted while the fragment was unregistered is delivered on the
     * next register; removing it at the end means it is handled only once.
     */
    @Subscribe(sticky = true)
    public void onEvent(EventMapTaxiSettings event) {
        if (event.dontDraw()) {
            mDontDrawTaxis = true;
        } else if (event.removetaxis()) {
            mDontDrawTaxis = true;
            mIsLooping = false;
            // Keys are copied into an array first so that removing entries does not disturb
            // iteration over the map.
            String[] keys = new String[mTaxis.size()];
            mTaxis.keySet().toArray(keys);
            for (int i = mTaxis.size() - 1; i >= 0; i--) {
                mTaxis.get(keys[i]).remove();
                mTaxis.remove(keys[i]);
            }
        } else {
            // If taxis were suppressed or the loop is already running, taxis are redrawn
            // instantly; otherwise the loop is marked running and started with a non-instant draw.
            if (mDontDrawTaxis || mIsLooping) {
                mDontDrawTaxis = false;
                setTaxisOnMap(true);
            } else {
                mDontDrawTaxis = false;
                mIsLooping = true;
                setTaxisOnMap(false);
            }

        }
        EventBus.getDefault().removeStickyEvent(event);
    }
}
