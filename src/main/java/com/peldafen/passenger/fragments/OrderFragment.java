/*
 * Runs the passenger's ride-ordering screen as a step machine: pickup, then either a pre-book time
 * or an immediate order, then destination and vehicle, plus edit steps that return to the step
 * they interrupted. Locations arrive from the autocomplete dropdown, the filter list or an
 * OrderAddressEvent, and each lands in the pickup or destination field chosen by mCurrentStep.
 * nextStep copies them into mRide, saves it and animates the search bar against the matching row;
 * backPressed walks the steps in reverse. The map, toolbar and navigation are driven by EventBus
 * posts, and bus events arrive only between onResume and onPause.
 */
package com.peldafen.passenger.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.GetNearbyPlaces;
import com.peldafen.passenger.data.GetPlace;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.AutoCompleteAdapter;
import com.peldafen.passenger.data.adapters.FilterResultAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.Eta;
import com.peldafen.passenger.data.models.FilterPlace;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.VehicleType;
import com.peldafen.passenger.events.AddMarkerEvent;
import com.peldafen.passenger.events.BoundsEvent;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.EmptyViewEvent;
import com.peldafen.passenger.events.EventGetEta;
import com.peldafen.passenger.events.EventMapTaxiSettings;
import com.peldafen.passenger.events.MapCameraEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.OrderAddressEvent;
import com.peldafen.passenger.events.OrderBackEvent;
import com.peldafen.passenger.events.RemoveMarkerEvent;
import com.peldafen.passenger.events.SearchClearFocusEvent;
import com.peldafen.passenger.events.SetMarkerImgEvent;
import com.peldafen.passenger.events.SetMyLocationEvent;
import com.peldafen.passenger.events.ToolbarEvent;
import com.peldafen.passenger.views.CustomAutoComplete;
import com.peldafen.passenger.views.MenuToolbar;
import com.peldafen.passenger.views.PickTimeDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.json.JSONException;

/**
 * Implements the fused-location LocationListener so the nearby filter can hand this fragment
 * position updates through onLocationChanged. Most fields are package-private and shared by the
 * listeners and callbacks set up in onCreate, onCreateView and initRide, and nearly all of them
 * read mCurrentStep to decide what a user action means.
 */
public class OrderFragment extends BaseFragment implements LocationListener {

    private static final String TAG = "OrderFragment";
    /**
     * Step that nextStep, backPressed and the selection handlers switch on. It starts as
     * PICKUPLOCATION in onCreate and is overwritten from the saved bundle in onActivityCreated. It
     * changes mostly inside animation end listeners, so while an animation runs it still holds the
     * step being left.
     */
    Step mCurrentStep;
    /**
     * Client taken from the hosting MainActivity; it backs the autocomplete adapter and the
     * location update requests made by the nearby filter.
     */
    private GoogleApiClient mGoogleApiClient;
    //UI elements
    private ViewGroup mRootView;
    MenuToolbar mMenuToolbar;
    TextView mDestinationText, mPickupText;
    private TextView mTimeText;
    TextView mSearchedTitle;
    //Autocomplete view
    CustomAutoComplete mSearchText;
    TextView mPreBook;
    ImageButton mEditTime, mEditDestination, mEditPickup;
    /**
     * Ride being built, null until the order manager's newRide callback delivers one. Each
     * confirmed step writes a departure, destination or requested date into it and saves it.
     */
    Ride mRide;
    /**
     * A location can be held as a Place or as an Address. Where both are set, nextStep writes the
     * Address into the ride, and it converts the Place into a new Address only when no Address is
     * present.
     */
    Place mPickupPlace;
    Address mPickupAddress;
    /**
     * Snapshot taken when a pickup or destination edit begins; cancelling the edit through
     * backPressed copies it back into the field being edited. One pair serves both edits, which
     * works because the edit buttons refuse to start a second edit while one is active.
     */
    Place mPreviousPlace;
    Address mPreviousAddress;
    Place mDestinationPlace;
    Address mDestinationAddress;
    /**
     * Chooses the branch after pickup: true leads to the time picker and the vehicle list, false
     * to an immediate order summary. The pre-book button sets it and the ASAP listener clears it.
     */
    boolean mIsPrebooking;
    /**
     * True from the start of a ride save in the time, destination and edit steps until that save's
     * callback clears it. The VEHICLE step refuses to move on while it is set, because the step
     * can advance before the save returns.
     */
    boolean mUpdatingRide;
    /**
     * Earliest time the PickTimeDialog may offer. showDialog fills it with now when it is empty
     * and replaces it with the server's minimal request date when one arrives, and the OK button
     * of a 409 dialog stores the server's next possible time here.
     */
    DateTime mMinimalDate;
    ViewGroup mDestination, mPickup, mSearch;
    private ViewGroup mTime;
    /**
     * Step an edit returns to. It is copied from mCurrentStep when an edit begins and read again
     * when the edit is confirmed or cancelled.
     */
    Step mPreviousStep;
    TextView mAsapButton;
    /**
     * Date string produced by the PickTimeDialog; the TIMESELECTION and EDITTIME branches of
     * nextStep copy it into the ride before saving.
     */
    private String mRequestedDate;
    private ViewGroup mOrderDetails;
    private ViewGroup mArrivalContainer;
    private ViewGroup mPreBookContainer, mAsapButtonContainer;
    /**
     * Resting y positions of the search bar and the two address rows, measured on the first pickup
     * confirmation. Zero means not yet measured, so each value is read only while it is still
     * zero. The animations use them as start and end points; for example confirming the pickup
     * slides the row from mSearchY to mPickupY.
     */
    private float mSearchY, mDestinationY, mPickupY;
    private TextView mArrivalText;
    private InputMethodManager mInputMethodManager;
    private AutoCompleteAdapter mAdapter;
    private View.OnClickListener mAsapClickListener;
    private ImageButton mClearText;
    private ImageView mClock, mClockPointer;
    private ImageButton mMyLocation;
    private PickTimeDialog mDialog;
    private View mTimeDivider;
    private View mDestinationDivider;
    /**
     * Map centre from the last BoundsEvent, handed to the filter adapter when it is first created.
     */
    private LatLng mLoc;
    private ListView mFilterList;
    private TextView mFilterName;
    private FilterResultAdapter mFilterAdapter;
    private ViewGroup mAutocompleteFilters;
    private ViewGroup mFilter1, mFilter2, mFilter3, mFilter4;
    /**
     * Filter tab currently highlighted, or null when no filter list is open. Child 0 of the tab is
     * treated as its icon, whose color filter is cleared on deselect, and child 1 as the element
     * hidden on deselect. The four filter click handlers and backPressed test it to decide whether
     * to open, switch or close.
     */
    private ViewGroup mSelectedFilter;
    /**
     * Recently used locations, newest first, mixing POI and Address objects; recentAdd writes them
     * to preferences as JSON and the recent filter hands them to the adapter.
     */
    private ArrayList<Object> mRecentItems;
    /**
     * Points of interest loaded from the cache in onCreate. The list object is refilled in place,
     * and that same instance is given to FilterResultAdapter and searched by onFilterItemClick, so
     * items that arrive after the adapter is built land in the list it already holds.
     */
    ArrayList<POI> mPoiList;

    /**
     * Returns a fresh fragment with no arguments; all of its state starts from the defaults set in
     * onCreate.
     */
    public static OrderFragment getInstance() {
        return new OrderFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host activity to be MainActivity.
        mGoogleApiClient = ((MainActivity) getActivity()).getGoogleApiClient();

        // Built here so it outlives view recreation. On a first create the search field does not
        // exist yet, which is why initRide attaches the adapter once a ride is ready.
        mAdapter = new AutoCompleteAdapter(getActivity(), mGoogleApiClient, new AutocompleteFilter.Builder().setTypeFilter(0).build(), true);
        if (mSearchText != null && mSearchText.getAdapter() == null) {
            mSearchText.setAdapter(mAdapter);

        }

        // INIT POIS
        mPoiList = new ArrayList<>();
        // The fetch runs on a background thread and its callback clears and refills mPoiList. If
        // it fails the list stays empty and POI lookups find nothing.
        BackgroundExecutor.executeOnBackground(() -> {
            Backend.getDefault().getCompanyManager().getPOIRepository().fetchCacheAll(
                    new ListCallback<POI>() {
                        @Override
                        public void onSuccess(List<POI> objects) {
                            mPoiList.clear();
                            mPoiList.addAll(objects);
                            Log.d("autocomplete", "onSuccess: poi fetchCache all");
                        }

                        @Override
                        public void onError(Throwable t) {
                            Log.d("autocomplete", "onError: poi fetchall " + t);
                        }
                    });
        });

        // Every new instance starts at the pickup step; a saved step replaces it later in
        // onActivityCreated.
        mCurrentStep = Step.PICKUPLOCATION;

        //This click listener sets the ride to on-demand with the current time and moves to the next step
        mAsapClickListener = view -> {
            // Attached to mAsapButtonContainer only in onResume, when the step is VEHICLE and the
            // ride is on demand. It drops any destination, marks the ride on demand, stamps the
            // requested date with the current time in sReadFormat and then advances through
            // nextStep.
            mIsPrebooking = false;
            mPreBookContainer.setVisibility(View.GONE);
            if (mRide.getDestination() != null) {
                mDestinationAddress = null;
                mRide.setDestination(mDestinationAddress);
            }
            if (!mRide.getOnDemand()) {
                mRide.setOnDemand(true);
            }
            mRide.setRequestedDate(DateTime.now().toString(sReadFormat));
            nextStep();
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned root to the container
        // itself.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_order, container, false);
        mDestination = (ViewGroup) mRootView.findViewById(R.id.group_loc_dest);
        mTime = (ViewGroup) mRootView.findViewById(R.id.group_loc_time);
        mPickup = (ViewGroup) mRootView.findViewById(R.id.group_loc_pickup);
        mSearch = (ViewGroup) mRootView.findViewById(R.id.group_search);
        mOrderDetails = (ViewGroup) mRootView.findViewById(R.id.group_order_details);
        mEditPickup = (ImageButton) mRootView.findViewById(R.id.loc_pickup_button);
        mArrivalContainer = (ViewGroup) mRootView.findViewById(R.id.arrival_container);
        mArrivalText = (TextView) mRootView.findViewById(R.id.arrival_time);

        mDestinationText = (TextView) mRootView.findViewById(R.id.loc_dest_content);
        mTimeText = (TextView) mRootView.findViewById(R.id.loc_time_content);
        mPickupText = (TextView) mRootView.findViewById(R.id.loc_pickup_content);
        mSearchedTitle = (TextView) mRootView.findViewById(R.id.searched_loc_title);
        mSearchedTitle.setText(getString("pickup_location"));
        mSearchText = (CustomAutoComplete) mRootView.findViewById(R.id.search_location);
        mSearchText.setHint(getString("search_hint"));

        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mEditTime = (ImageButton) mRootView.findViewById(R.id.loc_time_button);
        mEditDestination = (ImageButton) mRootView.findViewById(R.id.loc_dest_button);

        //Button for prebooking or selecting a vehicle based on on-demand or not
        mPreBook = (TextView) mRootView.findViewById(R.id.prebook_button);
        mPreBook.setText(getString("prebook_button"));
        mAsapButton = (TextView) mRootView.findViewById(R.id.asap_button);
        mAsapButton.setText(getString("button_confirm_location"));
        mClearText = (ImageButton) mRootView.findViewById(R.id.clearinput_button);

        mTimeDivider = mRootView.findViewById(R.id.time_divider);
        mDestinationDivider = mRootView.findViewById(R.id.destination_divider);
        mMyLocation = (ImageButton) mRootView.findViewById(R.id.my_location_button);

        mClock = (ImageView) mRootView.findViewById(R.id.arrival_clock);
        mClockPointer = (ImageView) mRootView.findViewById(R.id.arrival_clock_pointer);
        mPreBookContainer = (ViewGroup) mRootView.findViewById(R.id.prebook_button_container);
        mAsapButtonContainer = (ViewGroup) mRootView.findViewById(R.id.asap_button_container);

        TextView txt = (TextView) mRootView.findViewById(R.id.emptyview_text);
        txt.setText(getString("empty_list"));

        TextView destinationTitle = (TextView) mRootView.findViewById(R.id.loc_dest_title);
        destinationTitle.setText(getString("destination"));
        TextView timeTitle = (TextView) mRootView.findViewById(R.id.loc_time_title);
        timeTitle.setText(getString("pickup_time"));
        TextView pickupTitle = (TextView) mRootView.findViewById(R.id.loc_pickup_title);
        pickupTitle.setText(getString("pickup_location"));

        // A pickup edit is refused with a toast while any edit step is active, because
        // mPreviousStep and the snapshot fields hold only one edit at a time. Otherwise the pickup
        // row and the search bar are animated toward each other, and the step changes to
        // EDITPICKUP only when that animation ends.
        mEditPickup.setOnClickListener(view -> {
            if (mCurrentStep.equals(Step.EDITPICKUP)
                    || mCurrentStep.equals(Step.EDITDESTINATION)
                    || mCurrentStep.equals(Step.EDITTIME)) {
                Toast.makeText(getActivity(), getString("error_finish_current_edit"), Toast.LENGTH_SHORT).show();
            } else {
                EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_pickup));
                mTimeDivider.setVisibility(View.GONE);
                editAnimation(mPickup, mPickup.getY(), mSearch.getY(),
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The current pickup is kept in mPreviousAddress and
                                // mPreviousPlace so backPressed can restore it if the edit is
                                // cancelled; a null field leaves the earlier snapshot in place.
                                mPreviousStep = mCurrentStep;
                                mCurrentStep = Step.EDITPICKUP;
                                if (mPickupAddress != null)
                                    mPreviousAddress = mPickupAddress;
                                if (mPickupPlace != null)
                                    mPreviousPlace = mPickupPlace;

                                mOrderDetails.setVisibility(View.VISIBLE);
                                mArrivalText.setText(getString("no_available_cars"));
                                mArrivalContainer.setVisibility(View.VISIBLE);
                                mArrivalContainer.setAlpha(1.0f);
                                mMenuToolbar.setMode(ToolbarMode.BACK);
                                mMenuToolbar.setLogo(R.drawable.back_arrow);
                                mMenuToolbar.setTitle(getString("title_edit_pickup"));
                                mMenuToolbar.setCallVisablility(false);
                                // The search field is prefilled with the most complete form
                                // available, tried in order: city, street and house number; city
                                // and street; city; international alias; Place name; and last the
                                // text already shown in the pickup row. For example a pickup with
                                // city and street but an empty house number falls to the second
                                // form and shows "city, street".
                                if (mPickupAddress != null && mPickupAddress.getHouseNumber() != null && !mPickupAddress.getHouseNumber().isEmpty()) {
                                    mSearchText.setText(String.format("%s, %s %s", mPickupAddress.getCity(), mPickupAddress.getStreetName(), mPickupAddress.getHouseNumber()));
                                } else if (mPickupAddress != null && mPickupAddress.getCity() != null && mPickupAddress.getStreetName() != null) {
                                    mSearchText.setText(String.format("%s, %s", mPickupAddress.getCity(), mPickupAddress.getStreetName()));
                                } else if (mPickupAddress != null && mPickupAddress.getCity() != null) {
                                    mSearchText.setText(String.format("%s", mPickupAddress.getCity()));
                                } else if (mPickupAddress != null) {
                                    mSearchText.setText(mPickupAddress.getInternationalAlias());
                                } else if (mPickupPlace != null) {
                                    mSearchText.setText(mPickupPlace.getName().toString());
                                } else {
                                    mSearchText.setText(mPickupText.getText().toString().trim());
                                }

                                mSearch.setVisibility(View.VISIBLE);
                                mSearchedTitle.setText(getString("pickup_location"));
                                // A red title marks the field as the pickup; the destination edit
                                // uses green.
                                mSearchedTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.red));
                                mPickup.setVisibility(View.INVISIBLE);
                                mEditTime.setVisibility(View.GONE);
                                mEditDestination.setVisibility(View.GONE);
                                // Only the visible confirmation button is relabelled: the pre-book
                                // button when pre-booking, otherwise the ASAP button with start
                                // alignment.
                                if (mIsPrebooking) {
                                    mPreBook.setText(getString("prebook_button"));
                                } else {
                                    mAsapButton.setText(getString("button_confirm_location"));
                                    mAsapButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                }
                                // Removes the pickup marker while the pickup is chosen again;
                                // pickup markers are added with the same true flag.
                                EventBus.getDefault().post(new RemoveMarkerEvent(true));

                            }
                        });
            }
        });

        // Time can be edited only in a pre-booking, and the same one-edit-at-a-time guard applies.
        // The step becomes EDITTIME, showDialog opens the picker, and the picker's dismiss
        // listener brings the flow back through nextStep.
        mEditTime.setOnClickListener(view -> {
            if (mIsPrebooking) {
                if (mCurrentStep.equals(Step.EDITTIME)
                        || mCurrentStep.equals(Step.EDITDESTINATION)
                        || mCurrentStep.equals(Step.EDITPICKUP)) {
                    Toast.makeText(getActivity(), getString("error_finish_current_edit"), Toast.LENGTH_SHORT).show();
                } else {
                    mPreviousStep = mCurrentStep;
                    mCurrentStep = Step.EDITTIME;
                    mTimeDivider.setVisibility(View.GONE);
                    mDestinationDivider.setVisibility(View.GONE);

                    showDialog();
                    mTime.setVisibility(View.GONE);
                }
            }
        });

        // Mirrors the pickup edit for the destination: guarded by the same toast, animated from
        // the destination row to the search bar, with the step switched to EDITDESTINATION when
        // the animation ends.
        mEditDestination.setOnClickListener(view -> {

            if (mCurrentStep.equals(Step.EDITDESTINATION)
                    || mCurrentStep.equals(Step.EDITPICKUP)
                    || mCurrentStep.equals(Step.EDITTIME)) {
                Toast.makeText(getActivity(), getString("error_finish_current_edit"), Toast.LENGTH_SHORT).show();
            } else {
                EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                mDestinationDivider.setVisibility(View.GONE);
                editAnimation(mDestination, mDestination.getY(), mSearch.getY(), new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mPreviousStep = mCurrentStep;
                        mCurrentStep = Step.EDITDESTINATION;
                        if (mDestinationAddress != null)
                            mPreviousAddress = mDestinationAddress;
                        if (mDestinationPlace != null)
                            mPreviousPlace = mDestinationPlace;
                        mDestination.setVisibility(View.INVISIBLE);
                        mEditPickup.setVisibility(View.GONE);
                        mEditTime.setVisibility(View.GONE);
                        mMenuToolbar.setTitle(getString("title_edit_destination"));
                        mMenuToolbar.setLogo(R.drawable.back_arrow);
                        mMenuToolbar.setMode(ToolbarMode.BACK);
                        mMenuToolbar.setCallVisablility(false);
                        // The arrival estimate belongs to the pickup, so it is hidden while the
                        // destination is edited.
                        mArrivalContainer.setVisibility(View.GONE);
                        mPreBook.setText(getString("button_confirm_destination"));
                        if (!mIsPrebooking)
                            mAsapButton.setText(getString("button_confirm_destination"));
                        mSearchedTitle.setText(getString("destination"));
                        mSearchedTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.green));
                        if (mDestinationAddress != null && mDestinationAddress.getHouseNumber() != null && !mDestinationAddress.getHouseNumber().isEmpty()) {
                            mSearchText.setText(String.format("%s, %s %s", mDestinationAddress.getCity(), mDestinationAddress.getStreetName(), mDestinationAddress.getHouseNumber()));
                        } else if (mDestinationAddress != null && mDestinationAddress.getCity() != null && mDestinationAddress.getStreetName() != null) {
                            mSearchText.setText(String.format("%s, %s", mDestinationAddress.getCity(), mDestinationAddress.getStreetName()));
                        } else if (mDestinationAddress != null && mDestinationAddress.getCity() != null) {
                            mSearchText.setText(String.format("%s", mDestinationAddress.getCity()));
                        } else if (mDestinationAddress != null) {
                            mSearchText.setText(mDestinationAddress.getInternationalAlias());
                        } else if (mDestinationPlace != null) {
                            mSearchText.setText(mDestinationPlace.getName().toString());
                        } else {
                            mSearchText.setText(mDestinationText.getText().toString().trim());
                        }

                        mSearch.setVisibility(View.VISIBLE);
                        // The false flag targets the destination marker, matching the flag
                        // destination markers are added with.
                        EventBus.getDefault().post(new RemoveMarkerEvent(false));

                    }
                });
            }
        });

        // Placeholder title; onActivityCreated replaces it according to the step.
        mMenuToolbar.setTitle(getString(R.string.app_name));
        if (mCurrentStep.equals(Step.PICKUPLOCATION)) {
            mMenuToolbar.setCallVisablility(true);
        }

        // Marks the order as a pre-booking and clears the on-demand flag when a ride already
        // exists. If mRide is still null, nextStep creates a ride first and then runs again.
        mPreBook.setOnClickListener(v -> {
            mIsPrebooking = true;
            if (mRide != null) {
                if (mRide.getOnDemand()) {
                    mRide.setOnDemand(false);
                }
            }
            nextStep();
        });

        // Both start dimmed; onResume raises the ASAP button to full opacity once the flow is in
        // VEHICLE with an on-demand ride.
        mArrivalContainer.setAlpha(0.3f);
        mAsapButton.setAlpha(0.3f);
        //Clears input text field
        mClearText.setOnClickListener(view -> mSearchText.setText(""));

        // Closes any open filter list, clears the highlighted tab's icon tint and hides its child
        // 1, hides the overlay, and then asks the map to centre on the user.
        mMyLocation.setOnClickListener(view -> {
            if (mFilterName != null) {
                mFilterName.setVisibility(View.GONE);
            }
            if (mFilterList != null) {
                mFilterList.setVisibility(View.GONE);
                if (mFilterList.getEmptyView() != null) {
                    mFilterList.getEmptyView().setVisibility(View.GONE);
                }
            }
            if (mSelectedFilter != null) {
                ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
                mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            }
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);

            EventBus.getDefault().post(new SetMyLocationEvent());
        });

        //freeze the texts for they don't get restored to a previous value if
        //their id gets a different content description
        mPickupText.setFreezesText(true);
        mTimeText.setFreezesText(true);
        mDestinationText.setFreezesText(true);

        // set the buttons containers visible/invisible depending on the current step
        mAsapButtonContainer.setVisibility(View.GONE);
        // With the ASAP container hidden just above, the pre-book container stays visible while
        // pre-booking or at the pickup step, and is hidden for any later step of an on-demand
        // order, for example after recreation in DESTINATION with mIsPrebooking false.
        mPreBookContainer.setVisibility(View.VISIBLE);
        if (mIsPrebooking) {
            mAsapButtonContainer.setVisibility(View.GONE);
        } else if (mCurrentStep != Step.PICKUPLOCATION) {
            mPreBookContainer.setVisibility(View.GONE);
        }

        //Sets the z position on compatible OS versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Higher z draws on top, so the pickup row covers the time row, which covers the
            // destination row, and all of them cover the search bar while they slide past it.
            // Elevation exists only from Lollipop on.
            mPickup.setZ(3);
            mTime.setZ(2);
            mDestination.setZ(1);
            mSearch.setZ(0);
            // The dropdown anchor is raised above every row, but only when mFilterList has been
            // set.
            if (mFilterList != null) {
                mRootView.findViewById(R.id.dropdownanchor).setZ(4);
            }
        }

        return mRootView;
    }

    /**
     * Handles a pick from the filter list. A POI moves the camera, requests an ETA and fills the
     * pickup or destination for the current step; a FilterPlace is handed to a background GetPlace
     * task whose result is not applied here; an Address moves the camera and fills the field for
     * the step. The search text shows the pick, and the filter list, overlay and tab highlight are
     * then closed.
     */
    private void onFilterItemClick(AdapterView adapterView, View view, int position, long id) {
        // set searchText according to the adapter's filter and chosen selection
        if (mFilterAdapter.getItem(position) instanceof POI) {
            POI p = (POI) mFilterAdapter.getItem(position);
            LatLng pLatLng = new LatLng(p.getGps().getLatitude(), p.getGps().getLongitude());
            getEta(pLatLng);
            EventBus.getDefault().post(new MapCameraEvent(pLatLng));
            // Pickup steps write the pickup and DESTINATION or EDITDESTINATION write the
            // destination. In TIMESELECTION, VEHICLE and EDITTIME the POI only moves the camera,
            // requests the ETA and sets the text.
            if (!mCurrentStep.equals(Step.PICKUPLOCATION) && !mCurrentStep.equals(Step.EDITPICKUP)) {
                if (mCurrentStep.equals(Step.DESTINATION) || mCurrentStep.equals(Step.EDITDESTINATION)) {
                    mDestinationAddress = p.getAddress();
                    // The POI's code and GPS coordinates are written onto the address object the
                    // POI returns, so the ride carries both the POI reference and exact
                    // coordinates; the coordinates are stored as strings built by concatenation.
                    mDestinationAddress.setPoiCode(p.getCode());
                    mDestinationAddress.setLatitude("" + p.getGps().getLatitude());
                    mDestinationAddress.setLongitude("" + p.getGps().getLongitude());
                }
            } else {
                mPickupAddress = p.getAddress();
                mPickupAddress.setPoiCode(p.getCode());
                mPickupAddress.setLatitude("" + p.getGps().getLatitude());
                mPickupAddress.setLongitude("" + p.getGps().getLongitude());

            }
            mSearchText.setText(p.getName());

        } else if (mFilterAdapter.getItem(position) instanceof FilterPlace) {
            FilterPlace p = (FilterPlace) mFilterAdapter.getItem(position);
            BackgroundExecutor.executeOnBackground(new GetPlace(p.getPlaceId(), p.getName(), p.getTypes()));
            mSearchText.setText(p.getName());
        } else if (mFilterAdapter.getItem(position) instanceof Address) {
            Address a = ((Address) mFilterAdapter.getItem(position));
            LatLng aLatLng = new LatLng(a.getLatitude(), a.getLongitude());
            EventBus.getDefault().post(new MapCameraEvent(aLatLng));
            if (a.getPoiCode() != null && !a.getPoiCode().isEmpty()) {
                // An address that names a POI is shown by that POI's name, taken from the first
                // POI with an equal code; with no match the search text keeps its previous value.
                for (POI p : mPoiList) {
                    if (p.getCode().equals(a.getPoiCode())) {
                        mSearchText.setText(p.getName());
                        break;
                    }
                }
            } else if (a.getCity() != null && a.getStreetName() != null && a.getHouseNumber() != null) {
                // Without a POI code this form needs city, street and house number all non-null;
                // otherwise the international alias is used when present, and with neither the
                // text is left unchanged.
                mSearchText.setText(String.format("%s, %s %s", a.getCity(), a.getStreetName(), a.getHouseNumber()));
            } else if (a.getInternationalAlias() != null) {
                mSearchText.setText(a.getInternationalAlias());
            }

            if (mCurrentStep == Step.PICKUPLOCATION || mCurrentStep == Step.EDITPICKUP) {
                mPickupAddress = a;
            } else if (mCurrentStep == Step.DESTINATION || mCurrentStep == Step.EDITDESTINATION) {
                mDestinationAddress = a;
            }
        }
        // Closing here relies on a filter being selected, since item clicks come from a list that
        // a filter tab opened.
        mFilterAdapter.clear();
        mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
        mFilterName.setVisibility(View.GONE);
        mFilterList.setVisibility(View.GONE);
        if (mFilterList.getEmptyView() != null) {
            mFilterList.getEmptyView().setVisibility(View.GONE);
        }
        mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
        ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
        mSelectedFilter = null;
    }

    /**
     * Toggle for the nearby tab with three cases. With no tab selected it starts location updates,
     * builds the shared adapter if needed and opens the list; with another tab selected it
     * switches the same adapter to the nearby mode; tapping the selected tab again closes the list
     * and detaches the adapter. Results reach the adapter through onLocationChanged.
     */
    private void onNearbyFilterClick(View view) {

        mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.VISIBLE);
        ViewGroup emptyView = (ViewGroup) mRootView.findViewById(R.id.emptyview);
        mFilterList.setEmptyView(emptyView);

        // Check the location permissions
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (mSelectedFilter == null) {
            LocationRequest locationRequest = new LocationRequest();
            // Updates go to onLocationChanged of this fragment, which passes each position to
            // mFilterAdapter and starts a nearby-places search. A default LocationRequest is used.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this, null);
            if (mFilterAdapter == null) {
                // One FilterResultAdapter serves all four tabs; the first tab opened creates it
                // and later tabs only change its filter mode.
                mFilterAdapter = new FilterResultAdapter(getActivity(), mPoiList, FilterResultAdapter.Filter.Nearby, mLoc);
            }
            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }
            mFilterList.setVisibility(View.VISIBLE);

            view.findViewById(R.id.underline_1).setVisibility(View.VISIBLE);

            ImageView iv = (ImageView) view.findViewById(R.id.filter_img_1);
            iv.setColorFilter(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);

            mFilterName.setText(getString("filter_name_1"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter != view) {

            // Another tab is selected, so one of the open paths has already created
            // mFilterAdapter; this branch changes its mode without a null check.
            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }
            mFilterList.setVisibility(View.VISIBLE);
            LocationRequest locationRequest = new LocationRequest();
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this, null);

            mFilterAdapter.setFilter(FilterResultAdapter.Filter.Nearby);

            mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);

            view.findViewById(R.id.underline_1).setVisibility(View.VISIBLE);

            ImageView iv = (ImageView) view.findViewById(R.id.filter_img_1);
            iv.setColorFilter(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);

            mFilterName.setText(getString("filter_name_1"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter == view) {
            // Detaching the adapter lets the next open attach it again through the getAdapter() ==
            // null test.
            mSelectedFilter = null;
            mFilterList.setVisibility(View.GONE);
            mFilterList.setAdapter(null);
            mFilterList.getEmptyView().setVisibility(View.GONE);
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);

            mFilterName.setVisibility(View.GONE);

            view.findViewById(R.id.underline_1).setVisibility(View.INVISIBLE);

            ImageView iv = (ImageView) view.findViewById(R.id.filter_img_1);
            iv.setColorFilter(null);
        }
    }

    /**
     * Same open, switch and close toggle as the nearby tab, using the recent mode and feeding the
     * adapter mRecentItems when they exist. No location updates are started for this tab.
     */
    private void onRecentFilterClick(View view) {
        mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.VISIBLE);
        mFilterList.setEmptyView(mRootView.findViewById(R.id.emptyview));
        if (mSelectedFilter == null) {

            if (mFilterAdapter == null) {
                mFilterAdapter = new FilterResultAdapter(getActivity(), mPoiList, FilterResultAdapter.Filter.Recent, mLoc);

            } else {
                mFilterAdapter.setFilter(FilterResultAdapter.Filter.Recent);
            }

            if (mRecentItems != null) {
                mFilterAdapter.setmRecent(mRecentItems);
            }

            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }
            mFilterList.setVisibility(View.VISIBLE);

            view.findViewById(R.id.underline_2).setVisibility(View.VISIBLE);

            ImageView iv = (ImageView) view.findViewById(R.id.filter_img_2);
            iv.setColorFilter(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);

            mFilterName.setText(getString("filter_name_2"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter != view) {
            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }
            mFilterList.setVisibility(View.VISIBLE);

            if (mRecentItems != null) {
                mFilterAdapter.setmRecent(mRecentItems);
            }

            mFilterAdapter.setFilter(FilterResultAdapter.Filter.Recent);

            mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);

            view.findViewById(R.id.underline_2).setVisibility(View.VISIBLE);

            ImageView iv = (ImageView) view.findViewById(R.id.filter_img_2);
            iv.setColorFilter(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);

            mFilterName.setText(getString("filter_name_2"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter == view) {
            mSelectedFilter = null;
            mFilterList.setVisibility(View.GONE);
            mFilterList.setAdapter(null);
            mFilterList.getEmptyView().setVisibility(View.GONE);
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);

            mFilterName.setVisibility(View.GONE);

            view.findViewById(R.id.underline_2).setVisibility(View.INVISIBLE);

            ImageView iv = (ImageView) view.findViewById(R.id.filter_img_2);
            iv.setColorFilter(null);
        }

        // Runs 1500 ms later on the main thread in every branch, including after a close. If the
        // adapter then has no rows, the empty view is detached from the list. It reads
        // mFilterAdapter, which exists because this or an earlier tab click created it.
        BackgroundExecutor.executeOnMainThread(() -> {
            if (mFilterAdapter.getCount() <= 0) {
                mFilterList.setEmptyView(null);
            }
        }, 1500);

    }

    /**
     * Same toggle for the third tab. On the first attach notifyDataSetChanged is called so the
     * list draws rows for the mode just set.
     */
    private void onFilter3Click(View view) {
        mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.VISIBLE);
        mFilterList.setEmptyView(mRootView.findViewById(R.id.emptyview));
        if (mSelectedFilter == null) {
            if (mFilterAdapter == null) {
                mFilterAdapter = new FilterResultAdapter(getActivity(), mPoiList, FilterResultAdapter.Filter.Filter3, mLoc);
            } else {
                mFilterAdapter.setFilter(FilterResultAdapter.Filter.Filter3);
            }

            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
                mFilterAdapter.notifyDataSetChanged();
            }
            mFilterList.setVisibility(View.VISIBLE);

            view.findViewById(R.id.underline_3).setVisibility(View.VISIBLE);

            ImageView iv = (ImageView) view.findViewById(R.id.filter_img_3);
            iv.setColorFilter(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);

            mFilterName.setText(getString("filter_name_3"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter != view) {
            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }
            mFilterList.setVisibility(View.VISIBLE);
            mFilterAdapter.setFilter(FilterResultAdapter.Filter.Filter3);

            mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);

            view.findViewById(R.id.underline_3).setVisibility(View.VISIBLE);

            ImageView iv = (ImageView) view.findViewById(R.id.filter_img_3);
            iv.setColorFilter(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);

            mFilterName.setText(getString("filter_name_3"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter == view) {
            mSelectedFilter = null;
            mFilterList.setVisibility(View.GONE);
            mFilterList.setAdapter(null);
            mFilterList.getEmptyView().setVisibility(View.GONE);
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);

            mFilterName.setVisibility(View.GONE);

            view.findViewById(R.id.underline_3).setVisibility(View.INVISIBLE);

            ImageView iv = (ImageView) view.findViewById(R.id.filter_img_3);
            iv.setColorFilter(null);
        }

    }

    /**
     * Same toggle for the fourth tab, which also hands the adapter the bounds visible on the map.
     * The map is found as the fragment tagged "map" in the parent fragment's child manager, so
     * this fragment must be nested in a parent that hosts it.
     */
    private void onFilter4Click(View view) {
        mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.VISIBLE);
        mFilterList.setEmptyView(mRootView.findViewById(R.id.emptyview));
        if (mSelectedFilter == null) {
            if (mFilterAdapter == null) {
                mFilterAdapter = new FilterResultAdapter(getActivity(), mPoiList, FilterResultAdapter.Filter.Filter4, mLoc);
            } else {
                mFilterAdapter.setFilter(FilterResultAdapter.Filter.Filter4);
            }

            MapFragment map = (MapFragment) getParentFragment().getChildFragmentManager().findFragmentByTag("map");

            // The bounds are read at the moment of the tap; later map moves do not change the
            // list.
            LatLngBounds mapBounds = map.getBounds();
            mFilterAdapter.setBounds(mapBounds);

            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }
            mFilterList.setVisibility(View.VISIBLE);

            view.findViewById(R.id.underline_4).setVisibility(View.VISIBLE);

            ImageView iv = (ImageView) view.findViewById(R.id.filter_img_4);
            iv.setColorFilter(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);

            mFilterName.setText(getString("filter_name_4"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter != view) {
            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }
            mFilterList.setVisibility(View.VISIBLE);

            MapFragment map = (MapFragment) getParentFragment().getChildFragmentManager().findFragmentByTag("map");

            LatLngBounds mapBounds = map.getBounds();
            mFilterAdapter.setBounds(mapBounds);
            mFilterAdapter.setFilter(FilterResultAdapter.Filter.Filter4);
            mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);

            view.findViewById(R.id.underline_4).setVisibility(View.VISIBLE);

            ImageView iv = (ImageView) view.findViewById(R.id.filter_img_4);
            iv.setColorFilter(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);

            mFilterName.setText(getString("filter_name_4"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter == view) {
            mSelectedFilter = null;
            mFilterList.setVisibility(View.GONE);
            mFilterList.setAdapter(null);
            mFilterList.getEmptyView().setVisibility(View.GONE);
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);

            mFilterName.setVisibility(View.GONE);

            view.findViewById(R.id.underline_4).setVisibility(View.INVISIBLE);

            ImageView iv = (ImageView) view.findViewById(R.id.filter_img_4);
            iv.setColorFilter(null);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Nothing is set up when there is no activity or it is already finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Posted sticky so a subscriber that registers after this call still receives it.
        EventBus.getDefault().postSticky(new EventMapTaxiSettings(false));

        // A loader still showing under this key is closed before a fresh one is shown for the ride
        // request below.
        if (isLoaderShowing("loading")) {
            hideLoader("loading");
        }

        // After a restore, all three rows are shown with their saved, trimmed texts, whatever the
        // restored step is, and the button with its saved text.
        if (savedInstanceState != null) {
            mCurrentStep = (Step) savedInstanceState.getSerializable(getString(R.string.bundle_order_state));
            mPickupText.setText(savedInstanceState.getString(getString(R.string.bundle_pickup)));
            mPickup.setVisibility(View.VISIBLE);
            mTimeText.setText(savedInstanceState.getString(getString(R.string.bundle_time)));
            mTime.setVisibility(View.VISIBLE);
            mDestinationText.setText(savedInstanceState.getString(getString(R.string.bundle_destination)));
            mDestination.setVisibility(View.VISIBLE);
            mPreBook.setText(savedInstanceState.getString(getString(R.string.bundle_button_text)));
        }
        // Kept for the focus, item click and editor listeners, which open and close the soft
        // keyboard.
        if (mInputMethodManager == null) {
            mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        }

        //Logo and title is changed depending on the currentstep
        mMenuToolbar.setTitle(getString("title_pickup"));

        // Any step past pickup gets a back arrow and the summary title; the pickup step keeps the
        // menu icon and the pickup title set just above.
        if (mCurrentStep != Step.PICKUPLOCATION) {
            mMenuToolbar.setMode(ToolbarMode.BACK);
            mMenuToolbar.setLogo(R.drawable.back_arrow);
            mMenuToolbar.setTitle(getString("title_order_summary"));
        } else {
            mMenuToolbar.setLogo(R.drawable.ic_action_menu);
        }

        if (!isLoaderShowing("loading")) {
            showLoader("loading");
        }
        // A ride must exist before any step can save. The first request passes false; if it fails
        // it is retried once with true, and only a second failure reaches showError. Either
        // success stores the ride, hides the loader and wires the search field through initRide.
        Backend.getDefault().getOrderManager().newRide(new ObjectCallback<Ride>() {
            @Override
            public void onSuccess(Ride object) {
                mRide = object;
                hideLoader("loading");
                initRide();
            }

            @Override
            public void onError(Throwable t) {
                t.printStackTrace();
                Backend.getDefault().getOrderManager().newRide(new ObjectCallback<Ride>() {
                    @Override
                    public void onSuccess(Ride object) {
                        mRide = object;
                        hideLoader("loading");
                        initRide();
                    }

                    @Override
                    public void onError(Throwable t) {
                        t.printStackTrace();
                        hideLoader("loading");
                        showError(t);
                    }
                }, true);
            }
        }, false);
    }

    /**
     * Wires the search field once a ride exists. The guard covers the ride callback arriving after
     * the fragment lost its activity or view.
     */
    private void initRide() {
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }
        if (mAdapter != null) {
            mSearchText.setAdapter(mAdapter);
        }
        // A dropdown pick is handled by type. POI and Address picks move the camera and fill the
        // pickup field in pickup steps or the destination field in destination steps; unlike the
        // filter list, a POI chosen here does not request an ETA.
        mSearchText.setOnItemClickListener((parent, view, position, id) -> {
            //If we pick a POI or address, move the camera there and store it for the current step
            if (mAdapter.getItem(position) instanceof POI) {
                POI p = (POI) mAdapter.getItem(position);
                LatLng pLatLng = new LatLng(p.getGps().getLatitude(), p.getGps().getLongitude());
                EventBus.getDefault().post(new MapCameraEvent(pLatLng));
                if (!mCurrentStep.equals(Step.PICKUPLOCATION) && !mCurrentStep.equals(Step.EDITPICKUP)) {
                    if (mCurrentStep.equals(Step.DESTINATION)
                            || mCurrentStep.equals(Step.EDITDESTINATION)) {
                        mDestinationAddress = p.getAddress();
                        mDestinationAddress.setPoiCode(p.getCode());
                        mDestinationAddress.setLatitude("" + p.getGps().getLatitude());
                        mDestinationAddress.setLongitude("" + p.getGps().getLongitude());
                    }
                } else {
                    mPickupAddress = p.getAddress();
                    mPickupAddress.setPoiCode(p.getCode());
                    mPickupAddress.setLatitude("" + p.getGps().getLatitude());
                    mPickupAddress.setLongitude("" + p.getGps().getLongitude());
                }

            } else if (mAdapter.getItem(position) instanceof Address) {
                Address a = ((Address) mAdapter.getItem(position));
                LatLng aLatLng = new LatLng(a.getLatitude(), a.getLongitude());
                EventBus.getDefault().post(new MapCameraEvent(aLatLng));
                if (!mCurrentStep.equals(Step.PICKUPLOCATION) && !mCurrentStep.equals(Step.EDITPICKUP)) {
                    if (mCurrentStep.equals(Step.DESTINATION)
                            || mCurrentStep.equals(Step.EDITDESTINATION)) {
                        mDestinationAddress = a;
                    }
                } else {
                    mPickupAddress = a;
                }
            } else {
                // Any item that is neither a POI nor an Address is treated as an
                // AutocompletePrediction, and its place id is looked up by a background GetPlace
                // task.
                final AutocompletePrediction item = (AutocompletePrediction) mAdapter.getItem(position);
                final String placeId = item.getPlaceId();

                BackgroundExecutor.executeOnBackground(new GetPlace(placeId));
            }

            // Clearing focus runs the focus listener's unfocused branch, which removes the overlay
            // and restores the title and location button.
            mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
            mSearchText.clearFocus();
        });

        //Clearing focus from the autocompletetextview if we touch the overlay,
        //otherwise going back
        mRootView.findViewById(R.id.filter_overlay_bg).setOnClickListener(view -> {
            // While the field has focus, a tap on the overlay only dismisses the keyboard and
            // focus; once the field is unfocused, a tap counts as back, which closes an open
            // filter list first.
            if (mSearchText.hasFocus()) {
                mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                mSearchText.clearFocus();
            } else {
                backPressed();
            }
        });

        //This onfocuschangelistener handles UI transitions on the focus/nofocus state of the
        //autocompletetextview
        mSearchText.setOnFocusChangeListener((view, hasFocus) -> {
            // Focus gained: overlay shown, title and location button hidden, clear button shown,
            // keyboard forced open, any filter selection reset and the filter bar hidden, then the
            // dropdown opened. Focus lost reverses the visibility changes and shows the filter bar
            // again. The activity check skips all of this during teardown.
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (hasFocus) {
                    mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(
                            View.VISIBLE);
                    mSearchedTitle.setVisibility(View.GONE);
                    mMyLocation.setVisibility(View.GONE);
                    mClearText.setVisibility(View.VISIBLE);
                    mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                    if (mAutocompleteFilters != null) {
                        if (mFilterList.getEmptyView() != null) {
                            mFilterList.getEmptyView().setVisibility(View.GONE);
                        }
                        if (mFilterAdapter != null) {
                            mFilterAdapter.clear();
                        }
                        if (mSelectedFilter != null) {
                            mSelectedFilter.getChildAt(1).setVisibility(View.GONE);
                            ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
                        }
                        mFilterName.setText("");
                        mSelectedFilter = null;
                        mAutocompleteFilters.setVisibility(View.GONE);
                    }
                    mSearchText.showDropDown();
                } else {

                    mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(
                            View.GONE);
                    mSearchedTitle.setVisibility(View.VISIBLE);
                    mMyLocation.setVisibility(View.VISIBLE);
                    if (mFilterList != null && mFilterList.getEmptyView() != null) {
                        mFilterList.getEmptyView().setVisibility(View.GONE);
                    }
                    mClearText.setVisibility(View.INVISIBLE);
                    if (mAutocompleteFilters != null) {
                        mAutocompleteFilters.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // The Done key sends the trimmed text as a MapCameraEvent and closes the keyboard.
        // Returning false lets the default handling of the action run as well.
        mSearchText.setOnEditorActionListener((textView, actionId, event) -> {
            if ((EditorInfo.IME_ACTION_DONE == actionId)) {
                EventBus.getDefault().post(new MapCameraEvent(mSearchText.getText().toString().trim()));
                mSearchText.clearFocus();
                mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
            }
            return false;
        });

        // Restores the layout of a recreated screen: VEHICLE shows all three rows with the search
        // bar gone and a back arrow, TIMESELECTION shows the pickup row above a hidden search bar.
        // Other steps keep the layout from onCreateView.
        if (mCurrentStep == Step.VEHICLE) {
            mTime.setVisibility(View.VISIBLE);
            mPickup.setVisibility(View.VISIBLE);
            mDestination.setVisibility(View.VISIBLE);
            mSearch.setVisibility(View.GONE);
            EventBus.getDefault().post(new ToolbarEvent(R.drawable.back_arrow, ToolbarMode.BACK));
        } else if (mCurrentStep == Step.TIMESELECTION) {
            mPickup.setVisibility(View.VISIBLE);
            mSearch.setVisibility(View.INVISIBLE);
            EventBus.getDefault().post(new SetMarkerImgEvent(true));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run many times, so registration is checked first; onPause unregisters, so
        // bus events are handled only while the fragment is resumed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // At pickup the old pickup marker is removed and the map is centred on the user again.
        if (mCurrentStep == Step.PICKUPLOCATION) {
            EventBus.getDefault().post(new RemoveMarkerEvent(true));
            EventBus.getDefault().post(new SetMyLocationEvent());
        }

        //Sets the properties of the arrivaltime container correctly
        if (mArrivalContainer.getVisibility() == View.VISIBLE) {
            // Acts only when the arrival container is showing, and hides it first. VEHICLE with an
            // on-demand ride then attaches the ASAP listener and raises the ASAP button to full
            // opacity; pickup steps show the container again with the no-cars text until an ETA
            // replaces it; other steps keep it hidden. Each branch also sets the ASAP text
            // alignment.
            mArrivalContainer.setVisibility(View.GONE);

            if (mCurrentStep.equals(Step.VEHICLE)) {

                if (mRide != null) {//shows the actual button or not
                    if (mRide.getOnDemand()) {
                        mAsapButtonContainer.setOnClickListener(mAsapClickListener);
                        mAsapButton.setAlpha(1.0f);
                        mArrivalContainer.setAlpha(1.0f);
                        mArrivalContainer.setVisibility(View.GONE);
                    }
                }
                mAsapButton.setGravity(Gravity.CENTER);
            } else if (mCurrentStep.equals(Step.PICKUPLOCATION)
                    || mCurrentStep.equals(Step.EDITPICKUP)) {
                mAsapButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                mArrivalText.setText(getString("no_available_cars"));
                mArrivalContainer.setVisibility(View.VISIBLE);
            } else {
                mAsapButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            }

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The search adapter made in onCreate registered itself on the bus.
        EventBus.getDefault().unregister(mAdapter);
        mRootView = null;
        mDestination = null;
        mTime = null;
        mPickup = null;
        mSearch = null;
        mDestinationText = null;
        mTimeText = null;
        mPickupText = null;
        mSearchedTitle = null;
        mSearchText = null;
        mMenuToolbar = null;
        mPreBook = null;
        mClearText = null;
    }

    /**
     * Moves the user further in the flow of pickup/time/destination/vehicle
     */
    public void nextStep() {
        // A ride without a repository cannot save, so the order manager's ride repository is
        // attached first. With no ride at all, one is created and nextStep runs again from its
        // callback, so the switch below runs only with a non-null ride.
        if (mRide != null && mRide.getRepository() == null) {
            mRide.setRepository(Backend.getDefault().getOrderManager().getRideRepository());
        } else if (mRide == null) {

            Backend.getDefault().getOrderManager().newRide(new ObjectCallback<Ride>() {
                @Override
                public void onSuccess(Ride object) {
                    mRide = object;
                    hideLoader("loading");
                    nextStep();
                }

                @Override
                public void onError(Throwable t) {
                    t.printStackTrace();
                    hideLoader("loading");
                    showError(t);
                }
            }, true);
            return;
        }

        // Each case confirms the input of the current step. Forward steps save the ride and
        // animate toward the next step; edit steps save and return to mPreviousStep.
        switch (mCurrentStep) {
            case PICKUPLOCATION:

                // A pickup must have been chosen as a Place or an Address; otherwise a toast asks
                // for a valid place and the step does not change.
                if (mPickupPlace == null && mPickupAddress == null) {
                    Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The row shows the text of the search field, not a newly formatted address.
                mPickupText.setText(mSearchText.getText().toString().trim());

                // Measured here while the search bar is still at rest and before either row has
                // moved.
                if (mSearchY == 0) {
                    mSearchY = mSearch.getY();
                }
                if (mDestinationY == 0) {
                    mDestinationY = mDestination.getY();
                }
                if (mPickupY == 0) {
                    mPickupY = mPickup.getY();
                }

                // A Place is turned into an Address from its coordinates, id and formatted
                // address; a chosen Address is used as it is.
                if (mPickupAddress == null && mPickupPlace != null) {
                    double lat = mPickupPlace.getLatLng().latitude;
                    double lng = mPickupPlace.getLatLng().longitude;
                    String placeId = mPickupPlace.getId();
                    String formattedAddress = mPickupPlace.getAddress().toString();

                    Address departure = new Address(lat, lng, placeId, formattedAddress);

                    mRide.setDeparture(departure);
                } else if (mPickupAddress != null) {
                    mRide.setDeparture(mPickupAddress);
                }

                showLoader("loading");

                // On success the pickup row slides from the search bar's position to its own, and
                // the rest happens when that ends: pickup marker added, toolbar set to back,
                // search text cleared. Pre-booking moves to TIMESELECTION and opens the time
                // picker; an on-demand order goes straight to the order summary with the order and
                // ride ids, the passenger limit from resources and both instant-order flags.
                mRide.save(new VoidCallback() {
                    @Override
                    public void onSuccess() {

                        mMenuToolbar.setTitle(getString("pickup_time"));
                        mPickup.setVisibility(View.VISIBLE);

                        mPickup.invalidate();
                        nextStepAnimation(mPickup, mSearchY, mPickupY,
                                new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(
                                            Animator animation) {
                                        super.onAnimationEnd(animation);
                                        EventBus.getDefault().post(new SetMarkerImgEvent(true));
                                        mArrivalContainer.setVisibility(View.GONE);
                                        mMenuToolbar.setLogo(R.drawable.back_arrow);
                                        mMenuToolbar.setCallVisablility(false);
                                        mMenuToolbar.setMode(ToolbarMode.BACK);
                                        mSearchText.setText("");
                                        if (mPickupAddress != null) {
                                            LatLng pickUp = new LatLng(mPickupAddress.getLatitude(), mPickupAddress.getLongitude());
                                            EventBus.getDefault().post(new AddMarkerEvent(pickUp, true));
                                        } else if (mPickupPlace != null) {
                                            EventBus.getDefault().post(new AddMarkerEvent(mPickupPlace.getLatLng(), true));
                                        }
                                        if (mIsPrebooking) {
                                            mCurrentStep = Step.TIMESELECTION;
                                            showDialog();
                                        } else {

                                            Bundle b = new Bundle();
                                            b.putString(getString(R.string.bundle_orderid), mRide.getOrderId());
                                            b.putString(getString(R.string.bundle_rideid), mRide.getId());
                                            b.putInt(getString(R.string.vehicle_max), getResources().getInteger(R.integer.max_people));

                                            b.putBoolean(getString(R.string.bundle_is_asap_booking), true);
                                            b.putBoolean(getString(R.string.isinstant_order), true);

                                            EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT,
                                                    R.string.nav_ordersummary_fragment, R.id.container, animlist, true, b));
                                        }

                                    }
                                });

                    }

                    @Override
                    public void onError(Throwable t) {
                        Log.e(TAG, "onError: " + t);
                        hideLoader("loading");

                        // A 409 carries the next possible time. It is parsed with sReadFormat,
                        // written back in sDateFormat as the ride's requested date, and nextStep
                        // runs again; since the step is still PICKUPLOCATION, the save repeats
                        // with that date. Other API errors are shown, and errors that are not
                        // APIError are only logged.
                        if (t instanceof APIError) {
                            switch (((APIError) t).getStatusCode()) {
                                case 409: {

                                    //set min available date globally
                                    DateTime minDate = DateTime.parse(((APIError) t).getNextPossibility(), sReadFormat);
                                    mRide.setRequestedDate(minDate.toString(sDateFormat));
                                    nextStep();
                                    break;
                                }

                                default: {
                                    showError(t);
                                    break;
                                }
                            }

                        }
                    }
                });
                break;

            case TIMESELECTION:

                // mfinishOrder is a Boolean set by the picker. Only false lets the flow continue
                // here; null, true or a missing dialog reopen the picker.
                if (mDialog == null || mDialog.mfinishOrder == null || mDialog.mfinishOrder) {
                    showDialog();
                    return;
                }
                mTime.setVisibility(View.VISIBLE);
                mTimeDivider.setVisibility(View.VISIBLE);
                mMenuToolbar.setTitle(getString("title_destination"));

                // The step switches to DESTINATION before the save below finishes. mUpdatingRide
                // stays true until a callback other than a 409 runs, which is what the VEHICLE case waits on.
                mCurrentStep = Step.DESTINATION;
                mPreBook.setText(getString("button_confirm_destination"));

                mSearchedTitle.setText(getString("destination"));
                mSearchedTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.green));
                // The search field is refilled with any destination already shown, which is empty
                // on a first pass.
                mSearchText.setText(mDestinationText.getText().toString().trim());
                mSearch.setVisibility(View.VISIBLE);

                // The first post with false and the second with the destination drawable prepare
                // the centre marker for choosing the destination.
                EventBus.getDefault().post(new SetMarkerImgEvent(false));
                EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));

                showLoader("loading");

                if (mRide != null) {
                    // The date chosen in the picker becomes the ride's requested date.
                    mRide.setRequestedDate(mRequestedDate);
                    mUpdatingRide = true;
                    mRide.save(new VoidCallback() {
                        @Override
                        public void onSuccess() {
                            Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
                            mUpdatingRide = false;
                            if (isLoaderShowing("loading")) {
                                hideLoader("loading");
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            Log.e(TAG, "onError: " + t);
                            t.printStackTrace();
                            hideLoader("loading");
                            // A 409 opens the next-possibility dialog and returns early; any other
                            // error shows a plain dialog with the error message and clears
                            // mUpdatingRide.
                            if (showNextPossibility(t)) return;

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            AlertDialog ad = builder.setMessage(t.getMessage())
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create();
                            ad.show();

                            mUpdatingRide = false;
                        }
                    });
                }
                break;

            case DESTINATION:

                // Same rule as for the pickup: a destination must have been chosen, otherwise a
                // toast and no change.
                if (mDestinationAddress == null && mDestinationPlace == null) {
                    Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
                    return;
                }


                mDestinationText.setText(mSearchText.getText().toString().trim());
                mDestination.setVisibility(View.VISIBLE);

                // The save and the slide animation below start together; the step becomes VEHICLE
                // when the animation ends, possibly before the save returns, which is why the
                // VEHICLE case checks mUpdatingRide.
                if (mRide != null) {

                    if (mDestinationAddress == null && mDestinationPlace != null) {
                        mRide.setDestination(new Address(mDestinationPlace.getLatLng().latitude, mDestinationPlace.getLatLng().longitude,
                                mDestinationPlace.getId(), mDestinationPlace.getAddress().toString()));
                    } else if (mDestinationAddress != null) {
                        mRide.setDestination(mDestinationAddress);
                    }
                    showLoader("loading");
                    mUpdatingRide = true;
                    mRide.save(new VoidCallback() {
                        @Override
                        public void onSuccess() {
                            mUpdatingRide = false;
                            Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
                            if (isLoaderShowing("loading")) {
                                hideLoader("loading");
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            Log.e(TAG, "onError: " + t);
                            if (isLoaderShowing("loading")) {
                                hideLoader("loading");
                            }
                            showError(t);
                            mUpdatingRide = false;
                        }

                    });
                } else {
                    if (mDestinationAddress != null && Utils.isNull(mDestinationAddress.getHouseNumber())) {

                        showMessage(getString("house_number_required"));
                    } else {
                        throw new NullPointerException("je ride is leeg");
                    }
                }

                // The destination row slides from the search bar's position down to its own. Its
                // end listener switches to VEHICLE, relabels the visible button, clears the search
                // text and places the destination marker.
                nextStepAnimation(mDestination, mSearchY, mDestinationY,
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                mDestinationDivider.setVisibility(View.VISIBLE);
                                mCurrentStep = Step.VEHICLE;

                                if (mIsPrebooking) {
                                    mPreBook.setText(getString("button_select_vehicle"));
                                } else {
                                    mAsapButton.setText(getString("button_complete_order"));
                                }

                                mMenuToolbar.setTitle(getString("title_order_summary"));
                                mSearchText.setText("");

                                if (mDestinationAddress != null) {
                                    LatLng destination = new LatLng(mDestinationAddress.getLatitude(), mDestinationAddress.getLongitude());
                                    EventBus.getDefault().post(new AddMarkerEvent(destination, false));
                                } else if (mDestinationPlace != null) {
                                    EventBus.getDefault().post(new AddMarkerEvent(mDestinationPlace.getLatLng(), false));
                                }


                            }

                        });
                break;

            case VEHICLE:

                // While a save is pending the updating loader is shown and nothing else happens;
                // the step stays VEHICLE, so nextStep has to be called again once the save is
                // done.
                if (mUpdatingRide) {
                    showLoader("updateorder", getString("dialog_updating_ride"));
                    return;
                }
                // Both paths pass the order and ride ids to the next fragment.
                final Bundle args = new Bundle();
                args.putString(getString(R.string.bundle_orderid), mRide.getOrderId());
                args.putString(getString(R.string.bundle_rideid), mRide.getId());

                showLoader("loading");

                // An on-demand order skips the vehicle list and opens the order summary with the
                // passenger limit from resources and both instant-order flags.
                if (!mIsPrebooking) {
                    args.putInt(getString(R.string.vehicle_max), getResources().getInteger(R.integer.max_people));
                    args.putBoolean(getString(R.string.isinstant_order), true);
                    args.putBoolean(getString(R.string.bundle_is_asap_booking), true);
                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT,
                            R.string.nav_ordersummary_fragment, R.id.container, animlist, true, args));
                } else {
                    // The ride's vehicle types decide the next screen. Exactly one type goes to
                    // the order summary only when its availability is "available", ignoring case;
                    // UNAVAILABLE and UNAVAILABLE_AREA show their own dialog and any other value
                    // shows nothing. An empty list shows the no-vehicles dialog, and the loader is
                    // hidden after any of these.
                    mRide.getVehicleTypes(new ListCallback<VehicleType>() {
                        @Override
                        public void onSuccess(List<VehicleType> objects) {
                            if (!mIsPrebooking) {
                                args.putBoolean(getString(R.string.bundle_is_asap_booking), true);
                            }
                            // With more than one type the whole list goes to the vehicle picker;
                            // the cast requires the callback's list to be an ArrayList of
                            // Parcelable items so it can travel in the bundle.
                            if (objects.size() > 1) {
                                //Avti vrnjeni
                                args.putParcelableArrayList("vehicles", (ArrayList<? extends Parcelable>) objects);
                                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT,
                                        R.string.nav_vehicle_fragment, R.id.container, animlist, true, args));
                            } else if (!objects.isEmpty()) {
                                //Avto vrnen
                                VehicleType vt = objects.get(0);
                                String availability = vt.getAvailability();
                                if ("available".equalsIgnoreCase(availability)) {
                                    // The single available type supplies price, passenger limit,
                                    // fixed-price flag, icon and tag to the summary.
                                    args.putLong(getString(R.string.bundle_price), objects.get(0).getAmount());
                                    args.putInt(getString(R.string.vehicle_max), Integer.valueOf(objects.get(0).getMaxPeople()));
                                    args.putBoolean(getString(R.string.bundle_fixed_price), objects.get(0).isFixedAmount());
                                    args.putString(getString(R.string.vehicle_type_id), objects.get(0).getIcon());
                                    args.putString(getString(R.string.bundle_vehicle_type), objects.get(0).getTag());
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT,
                                            R.string.nav_ordersummary_fragment, R.id.container, animlist, true, args));
                                } else if ("UNAVAILABLE".equalsIgnoreCase(availability)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(getString("unavailable_vehicle_message"))
                                            .setPositiveButton(getString("ok"), null)
                                            .show();
                                } else if ("UNAVAILABLE_AREA".equalsIgnoreCase(availability)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(getString("unavailable_area_message"))
                                            .setPositiveButton(getString("ok"), null)
                                            .show();
                                }
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getString("no_vehicles"))
                                        .show();
                            }
                            hideLoader("loading");
                        }

                        @Override
                        public void onError(Throwable t) {
                            // Any failure ends in the no-vehicles dialog, shown only while the
                            // activity is alive.
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                hideLoader("loading");
                                if (t instanceof NullPointerException) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(getString("no_vehicles"))
                                            .show();
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setMessage(getString("no_vehicles"))
                                            .show();
                                }
                            }
                            t.printStackTrace();
                        }
                    });
                }
                break;

            //Case for when we are editing the pickup location
            case EDITPICKUP:
                // The confirmed pickup must exist as a Place or Address; otherwise a toast is
                // shown and the edit stays open.
                if (mPickupPlace == null && mPickupAddress == null) {
                    if (mPickupAddress != null && Utils.isNull(mPickupAddress.getHouseNumber())) {
                        showMessage(getString("house_number_required"));
                    } else {
                        Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // The edit is accepted: the row shows the new text and the other two edit buttons
                // come back.
                mPickupText.setText(mSearchText.getText().toString().trim());
                mPickup.setVisibility(View.VISIBLE);
                mEditDestination.setVisibility(View.VISIBLE);
                mEditTime.setVisibility(View.VISIBLE);

                // The new pickup is saved while the row slides back from the search bar;
                // mUpdatingRide keeps VEHICLE from advancing before the save returns.
                if (mRide != null) {
                    if (mPickupAddress == null && mPickupPlace != null) {
                        mRide.setDeparture(new Address(mPickupPlace.getLatLng().latitude, mPickupPlace.getLatLng().longitude,
                                mPickupPlace.getId(), mPickupPlace.getAddress().toString()));
                    } else if (mPickupAddress != null) {
                        mRide.setDeparture(mPickupAddress);
                    }

                    mUpdatingRide = true;

                    showLoader("loading");
                    mRide.save(new VoidCallback() {

                        @Override
                        public void onSuccess() {
                            Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
                            mUpdatingRide = false;
                            if (isLoaderShowing("loading")) {
                                hideLoader("loading");
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            Log.e(TAG, "onError: " + t);
                            hideLoader("loading");
                            showError(t);
                            mUpdatingRide = false;
                        }

                    });
                }

                // When the slide ends the flow returns to mPreviousStep and the screen is
                // relabelled for it: TIMESELECTION gets the confirm-time button, DESTINATION the
                // destination search, VEHICLE the summary title and vehicle button. Unlike
                // cancelling in backPressed, the snapshot is not restored, so the new pickup
                // stays.
                nextStepAnimation(mPickup, mSearchY, mPickupY, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mCurrentStep = mPreviousStep;
                        mArrivalContainer.setVisibility(View.GONE);
                        mPreBook.setGravity(Gravity.CENTER);
                        if (mPickupAddress != null) {
                            LatLng pickUp = new LatLng(mPickupAddress.getLatitude(), mPickupAddress.getLongitude());
                            EventBus.getDefault().post(new AddMarkerEvent(pickUp, true));
                        } else if (mPickupPlace != null) {
                            EventBus.getDefault().post(new AddMarkerEvent(mPickupPlace.getLatLng(), true));
                        }

                        if (mPreviousStep.equals(Step.TIMESELECTION)) {
                            EventBus.getDefault().post(new SetMarkerImgEvent(true));
                            mPreBook.setText(getString("button_confirm_time"));
                        } else if (mPreviousStep.equals(Step.DESTINATION)) {
                            EventBus.getDefault().post(new SetMarkerImgEvent(false));
                            EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                            mTimeDivider.setVisibility(View.VISIBLE);
                            mMenuToolbar.setTitle(getString("title_destination"));
                            mPreBook.setText(getString("button_confirm_destination"));
                            mSearchedTitle.setText(getString("destination"));
                            mSearchedTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.green));
                            mSearchText.setText("");
                            mSearch.setVisibility(View.VISIBLE);
                        } else if (mPreviousStep.equals(Step.VEHICLE)) {
                            mTimeDivider.setVisibility(View.VISIBLE);
                            mMenuToolbar.setTitle(getString("title_order_summary"));
                            mPreBook.setText(getString("button_select_vehicle"));
                        }
                    }
                });
                break;
            // A time edit has no animation; the step returns to mPreviousStep at once and the
            // requested date from the picker is saved. This case is reached from the picker's
            // dismiss listener after the user confirmed a time.
            case EDITTIME:
                mTime.setVisibility(View.VISIBLE);

                mCurrentStep = mPreviousStep;
                mTimeDivider.setVisibility(View.VISIBLE);
                // Only DESTINATION and VEHICLE have layouts to restore here.
                if (mPreviousStep.equals(Step.DESTINATION)) {
                    EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                    mPreBook.setText(getString("button_confirm_destination"));

                    mSearchText.setText("");
                } else if (mPreviousStep.equals(Step.VEHICLE)) {
                    mDestinationDivider.setVisibility(View.VISIBLE);
                    mPreBook.setText(getString("button_select_vehicle"));
                    mMenuToolbar.setTitle(getString("title_order_summary"));
                    mSearch.setVisibility(View.GONE);
                }

                if (mRide != null) {
                    mRide.setRequestedDate(mRequestedDate);
                    mUpdatingRide = true;
                    showLoader("loading");
                    mRide.save(new VoidCallback() {

                        @Override
                        public void onSuccess() {
                            Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
                            mUpdatingRide = false;
                            if (isLoaderShowing("loading")) {
                                hideLoader("loading");
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            Log.e(TAG, "onError: " + t);
                            hideLoader("loading");
                            // A 409 is handled by the next-possibility dialog, whose OK stores the
                            // suggested time and runs backPressed.
                            if (showNextPossibility(t)) return;
                            showError(t);
                            mUpdatingRide = false;
                        }
                    });
                }
                break;

            //Case for when we are editing the destination location
            case EDITDESTINATION:
                // Same validation as the pickup edit, applied to the destination.
                if (mDestinationAddress == null && mDestinationPlace == null) {
                    if (mDestinationAddress != null && Utils.isNull(mDestinationAddress.getHouseNumber())) {
                        showMessage(getString("house_number_required"));
                    } else {
                        Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                mDestinationText.setText(mSearchText.getText().toString().trim());
                mDestination.setVisibility(View.VISIBLE);
                mEditPickup.setVisibility(View.VISIBLE);
                mEditTime.setVisibility(View.VISIBLE);

                // Saves the new destination under the same pending-save flag while the row slides
                // back from the search bar.
                if (mRide != null) {
                    if (mDestinationAddress == null && mDestinationPlace != null) {
                        mRide.setDestination(new Address(mDestinationPlace.getLatLng().latitude,
                                mDestinationPlace.getLatLng().longitude, mDestinationPlace.getId(),
                                mDestinationPlace.getAddress().toString()));
                    } else if (mDestinationAddress != null) {
                        mRide.setDestination(mDestinationAddress);
                    }


                    mUpdatingRide = true;

                    showLoader("loading");
                    mRide.save(new VoidCallback() {

                        @Override
                        public void onSuccess() {
                            Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
                            mUpdatingRide = false;
                            if (isLoaderShowing("loading")) {
                                hideLoader("loading");
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            Log.e(TAG, "onError: " + t);
                            hideLoader("loading");
                            showError(t);
                            mUpdatingRide = false;
                        }

                    });
                }
                // When the slide ends the flow returns to mPreviousStep and the destination marker
                // is placed again; only a return to VEHICLE relabels the toolbar and button.
                nextStepAnimation(
                        mDestination,
                        mSearchY,
                        mDestinationY,
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                mCurrentStep = mPreviousStep;

                                if (mDestinationAddress != null) {
                                    LatLng destination = new LatLng(mDestinationAddress.getLatitude(), mDestinationAddress.getLongitude());
                                    EventBus.getDefault().post(new AddMarkerEvent(destination, false));
                                } else if (mDestinationPlace != null) {
                                    EventBus.getDefault().post(new AddMarkerEvent(mDestinationPlace.getLatLng(), false));
                                }

                                if (mPreviousStep.equals(Step.VEHICLE)) {
                                    mDestinationDivider.setVisibility(View.VISIBLE);
                                    mMenuToolbar.setTitle(getString("title_order_summary"));
                                    mPreBook.setText(getString("button_select_vehicle"));
                                }
                            }
                        });
                break;
            default:
                break;
        }
    }

    /**
     * Back first closes an open filter list. Otherwise it undoes the current step: pickup closes
     * the app, forward steps slide the last row back into the search bar and restore the earlier
     * step's labels, and edit steps return to mPreviousStep, with pickup and destination edits
     * restoring their snapshot.
     */
    public void backPressed() {
        if (mSelectedFilter != null) {
            mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
            mFilterList.setVisibility(View.GONE);
            mFilterList.getEmptyView().setVisibility(View.GONE);
            mSelectedFilter = null;

            mFilterName.setVisibility(View.GONE);

            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(
                    View.GONE);
        } else {
            switch (mCurrentStep) {
                case PICKUPLOCATION:
                    // Leaving the first step posts a toolbar event and then asks the app to close.
                    EventBus.getDefault().post(new ToolbarEvent(true));
                    EventBus.getDefault().post(new CloseAppEvent());
                    break;
                case TIMESELECTION:
                    // While the picker is open, back is passed to it. Otherwise the pickup row
                    // slides back into the search bar and, when that ends, the step returns to
                    // PICKUPLOCATION with the pickup text in the search field, the red pickup
                    // title, the menu toolbar and the pickup marker removed.
                    if (!mDialog.isShowing()) {
                        EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_pickup));
                        mPickup.setVisibility(View.VISIBLE);
                        mTimeDivider.setVisibility(View.GONE);

                        nextStepAnimation(mPickup, mPickupY, mSearchY, new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                EventBus.getDefault().post(new SetMarkerImgEvent(false));
                                super.onAnimationEnd(animation);
                                mMenuToolbar.setTitle(getString("title_pickup"));
                                mCurrentStep = Step.PICKUPLOCATION;
                                mPreBook.setText(getString("prebook_button"));

                                mSearchedTitle.setText(getString("pickup_location"));
                                mSearchedTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.red));
                                mSearchText.setText(mPickupText.getText());
                                mSearch.setVisibility(View.VISIBLE);
                                mPickup.setVisibility(View.INVISIBLE);

                                mMenuToolbar.setLogo(R.drawable.ic_action_menu);
                                mMenuToolbar.setMode(ToolbarMode.HAMBURGER);
                                mMenuToolbar.setCallVisablility(true);
                                EventBus.getDefault().post(new RemoveMarkerEvent(true));

                            }
                        });
                    } else {
                        mDialog.onBackPressed();
                    }

                    break;
                // Leaving the destination step clears the shown time. A pre-booking goes back to
                // TIMESELECTION and reopens the picker; an on-demand order returns to the pickup
                // step with the same slide as above and also shows the pre-book button again.
                case DESTINATION:

                    mMenuToolbar.setTitle(getString("pickup_time"));
                    mTimeDivider.setVisibility(View.GONE);
                    mTime.setVisibility(View.GONE);
                    mTimeText.setText("");
                    mSearch.setVisibility(View.GONE);
                    EventBus.getDefault().post(new SetMarkerImgEvent(true));

                    if (mIsPrebooking) {
                        mCurrentStep = Step.TIMESELECTION;
                        showDialog();
                    } else {
                        EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_pickup));
                        mPickup.setVisibility(View.VISIBLE);
                        mTimeDivider.setVisibility(View.GONE);

                        nextStepAnimation(mPickup, mPickupY, mSearchY, new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                EventBus.getDefault().post(new SetMarkerImgEvent(false));
                                super.onAnimationEnd(animation);
                                mPreBookContainer.setVisibility(View.VISIBLE);
                                mMenuToolbar.setTitle(getString("title_pickup"));
                                mCurrentStep = Step.PICKUPLOCATION;
                                mPreBook.setText(getString("prebook_button"));

                                mSearchedTitle.setText(getString("pickup_location"));
                                mSearchedTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.red));
                                mSearchText.setText(mPickupText.getText());
                                mSearch.setVisibility(View.VISIBLE);
                                mPickup.setVisibility(View.INVISIBLE);

                                mMenuToolbar.setLogo(R.drawable.ic_action_menu);
                                mMenuToolbar.setMode(ToolbarMode.HAMBURGER);
                                mMenuToolbar.setCallVisablility(true);
                                EventBus.getDefault().post(new RemoveMarkerEvent(true));

                            }

                        });
                    }
                    break;

                // The destination row slides into the search bar, which is refilled with the
                // destination text, and the destination marker is removed. With a pre-booking the
                // step goes back to DESTINATION and the pre-book button is relabelled.
                case VEHICLE:
                    mDestinationDivider.setVisibility(View.GONE);
                    EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                    nextStepAnimation(mDestination, mDestinationY, mSearchY, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mMenuToolbar.setTitle(getString("title_destination"));

                            mDestination.setVisibility(View.GONE);
                            if (mIsPrebooking) {
                                mCurrentStep = Step.DESTINATION;
                                mPreBook.setText(getString("button_confirm_destination"));
                            }

                            mSearchedTitle.setText(getString("destination"));
                            mSearchedTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.green));
                            mSearchText.setText(mDestinationText.getText());
                            mSearch.setVisibility(View.VISIBLE);
                            EventBus.getDefault().post(new RemoveMarkerEvent(false));
                        }

                    });
                    break;
                // Cancelling a pickup edit puts the row back and, when the slide ends, restores
                // mPreviousStep with its labels and the pickup snapshot taken when the edit began,
                // then places the pickup marker for the restored location.
                case EDITPICKUP:
                    mPickup.setVisibility(View.VISIBLE);
                    mEditDestination.setVisibility(View.VISIBLE);
                    mEditTime.setVisibility(View.VISIBLE);
                    mArrivalContainer.setVisibility(View.GONE);
                    mPreBook.setGravity(Gravity.CENTER);

                    nextStepAnimation(mPickup, mSearchY, mPickupY, new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            super.onAnimationEnd(animation);

                            mCurrentStep = mPreviousStep;
                            mPickupPlace = mPreviousPlace;
                            mPickupAddress = mPreviousAddress;
                            if (mPreviousStep.equals(Step.TIMESELECTION)) {
                                EventBus.getDefault().post(new SetMarkerImgEvent(true));
                                mPreBook.setText(getString("button_confirm_time"));
                            } else if (mPreviousStep.equals(Step.DESTINATION)) {
                                EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                                mTimeDivider.setVisibility(View.VISIBLE);
                                mMenuToolbar.setTitle(getString("title_destination"));
                                mPreBook.setText(getString("button_confirm_destination"));
                                mSearchedTitle.setText(getString("destination"));
                                mSearchedTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.green));
                                mSearchText.setText("");
                                mSearch.setVisibility(View.VISIBLE);
                            } else if (mPreviousStep.equals(Step.VEHICLE)) {
                                mDestinationDivider.setVisibility(View.VISIBLE);
                                mMenuToolbar.setTitle(getString("title_order_summary"));
                                mPreBook.setText(getString("button_select_vehicle"));
                            }

                            if (mPickupAddress != null) {
                                LatLng pickUp = new LatLng(mPickupAddress.getLatitude(), mPickupAddress.getLongitude());
                                EventBus.getDefault().post(new AddMarkerEvent(pickUp, true));
                            } else if (mPickupPlace != null) {
                                EventBus.getDefault().post(new AddMarkerEvent(mPickupPlace.getLatLng(), true));
                            }
                        }

                    });
                    break;
                // Cancelling a time edit returns to mPreviousStep at once and dismisses the picker
                // if it is still showing; the ride is not saved.
                case EDITTIME:
                    mCurrentStep = mPreviousStep;
                    mTime.setVisibility(View.VISIBLE);
                    if (mPreviousStep.equals(Step.DESTINATION)) {
                        EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                        mTimeDivider.setVisibility(View.VISIBLE);
                        mMenuToolbar.setTitle(getString("title_destination"));
                        mPreBook.setText(getString("button_confirm_destination"));
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }

                    } else if (mPreviousStep.equals(Step.VEHICLE)) {
                        mTimeDivider.setVisibility(View.VISIBLE);
                        mDestinationDivider.setVisibility(View.VISIBLE);
                        mPreBook.setText(getString("button_select_vehicle"));
                        mMenuToolbar.setTitle(getString("title_order_summary"));
                        mSearch.setVisibility(View.INVISIBLE);
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    }

                    break;
                // Cancelling a destination edit mirrors the pickup case: mPreviousStep and the
                // snapshot come back when the slide ends, and the destination marker is placed
                // again.
                case EDITDESTINATION:
                    mDestination.setVisibility(View.VISIBLE);
                    mEditTime.setVisibility(View.VISIBLE);
                    mEditPickup.setVisibility(View.VISIBLE);

                    nextStepAnimation(mDestination, mSearchY, mDestinationY, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mCurrentStep = mPreviousStep;
                            mDestinationPlace = mPreviousPlace;
                            mDestinationAddress = mPreviousAddress;
                            if (mPreviousStep.equals(Step.VEHICLE)) {
                                mDestinationDivider.setVisibility(View.VISIBLE);
                                mMenuToolbar.setTitle(getString("title_order_summary"));
                                mPreBook.setText(getString("button_select_vehicle"));
                            }
                            if (mDestinationAddress != null) {
                                LatLng destination = new LatLng(mDestinationAddress.getLatitude(), mDestinationAddress.getLongitude());
                                EventBus.getDefault().post(new AddMarkerEvent(destination, false));
                            } else if (mDestinationPlace != null) {
                                EventBus.getDefault().post(new AddMarkerEvent(mDestinationPlace.getLatLng(), false));
                            }
                        }

                    });
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * A 409 from a ride save carries the next possible time. It is shown in a dialog that can't be
     * cancelled; OK stores it as mMinimalDate and goes back. mUpdatingRide is left unchanged.
     * Returns whether t was such a 409.
     */
    private boolean showNextPossibility(Throwable t) {
        if (!(t instanceof APIError) || ((APIError) t).getStatusCode() != 409)
            return false;
        // The server's time is parsed with sReadFormat and shown in sDateFormat. The dialog cannot
        // be cancelled, so OK is the only way out, and it stores the time before going back.
        DateTime time = DateTime.parse(((APIError) t).getNextPossibility(), sReadFormat);
        new AlertDialog.Builder(getActivity())
                .setMessage(getString("error_next_possibility") + " " + time.toString(sDateFormat))
                .setPositiveButton(getString("ok"), (dialogInterface, i) -> {
                    mMinimalDate = time;
                    backPressed();
                    dialogInterface.dismiss();
                }).setCancelable(false).show();
        return true;
    }

    /**
     * Sets the dialog to show for the pre-book order
     */
    private void showDialog() {
        // A new picker is built on each call and replaces any earlier one in mDialog. It is shown
        // only after the minimal request date has been fetched below.
        mDialog = new PickTimeDialog(getActivity(), R.style.PickTimeDialogStyle);
        // Cancelling the picker undoes the step only while a time is being edited; in
        // TIMESELECTION a cancelled picker leaves the step unchanged.
        mDialog.setOnCancelListener(dialog -> {
            if (mCurrentStep.equals(Step.EDITTIME)) {
                backPressed();
            }
        });
        mDialog.setOnShowListener(dialog -> {
        });

        mDialog.setOnDismissListener(dialog -> {
            PickTimeDialog dialogPickTime = ((PickTimeDialog) dialog);

            // mfinishOrder decides the outcome. false means a time was picked: the time row shows
            // it and nextStep continues. true finishes the order from the picker: the ride is
            // saved with the picked date and no destination, then the vehicle types decide the
            // next screen. null does nothing further.
            if (dialogPickTime.mfinishOrder == null || dialogPickTime.mfinishOrder) {
                if (dialogPickTime.mfinishOrder != null) {
                    // A time edit that finishes the order resets both step fields to
                    // TIMESELECTION.
                    if (mCurrentStep == Step.EDITTIME) {
                        mPreviousStep = Step.TIMESELECTION;
                        mCurrentStep = Step.TIMESELECTION;
                    }
                    final Bundle args = new Bundle();
                    if (mRide != null) {

                        mRequestedDate = dialogPickTime.requestedDate;
                        mRide.setRequestedDate(mRequestedDate);
                        // Any destination is cleared from the ride and from mDestinationAddress
                        // before the save.
                        if (mRide.getDestination() != null) {
                            mDestinationAddress = null;
                            mRide.setDestination(mDestinationAddress);
                        }

                        showLoader("loading");
                        mRide.save(new VoidCallback() {

                            @Override
                            public void onSuccess() {
                                hideLoader("loading");
                                // Vehicle types come from VehicleType.list here rather than from
                                // the ride, with the same rules as the VEHICLE step: several types
                                // go to the picker, one available type goes to the order summary
                                // with its type id, price, limits and the instant-order flag, an
                                // unavailable type shows a message, and none shows the no-vehicles
                                // dialog.
                                VehicleType.list(new ListCallback<VehicleType>() {
                                    @Override
                                    public void onSuccess(List<VehicleType> objects) {
                                        args.putString(getString(R.string.bundle_orderid), mRide.getOrderId());
                                        args.putString(getString(R.string.bundle_rideid), mRide.getId());
                                        if (objects.size() > 1) {
                                            //Avti vrnjeni
                                            args.putParcelableArrayList("vehicles", (ArrayList<? extends Parcelable>) objects);
                                            EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT,
                                                    R.string.nav_vehicle_fragment, R.id.container, animlist, true, args));
                                        } else if (!objects.isEmpty()) {
                                            //Avto vrnen
                                            VehicleType vt = objects.get(0);
                                            String availability = vt.getAvailability();
                                            if ("available".equalsIgnoreCase(availability)) {
                                                args.putInt(getString(R.string.bundle_vehicle), objects.get(0).getTypeId());
                                                args.putLong(getString(R.string.bundle_price), objects.get(0).getAmount());
                                                args.putInt(getString(R.string.vehicle_max), Integer.valueOf(objects.get(0).getMaxPeople()));
                                                args.putBoolean(getString(R.string.bundle_fixed_price), objects.get(0).isFixedAmount());
                                                args.putString(getString(R.string.vehicle_type_id), objects.get(0).getIcon());
                                                args.putBoolean(getString(R.string.isinstant_order), true);
                                                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT,
                                                        R.string.nav_ordersummary_fragment, R.id.container, animlist, true, args));
                                            } else if ("UNAVAILABLE".equalsIgnoreCase(availability)) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setMessage(getString("unavailable_vehicle_message"))
                                                        .setPositiveButton(getString("ok"), null)
                                                        .show();
                                            } else if ("UNAVAILABLE_AREA".equalsIgnoreCase(availability)) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setMessage(getString("unavailable_area_message"))
                                                        .setPositiveButton(getString("ok"), null)
                                                        .show();
                                            }
                                        } else {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            builder.setMessage(getString("no_vehicles"))
                                                    .show();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable t) {
                                        // A failed list shows a connection message with an OK
                                        // button.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setMessage(getString("internet_error"))
                                                .setNeutralButton(getString("ok"), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                        t.printStackTrace();
                                    }
                                });

                            }

                            @Override
                            public void onError(Throwable t) {
                                Log.e(TAG, "onError: " + t);
                                hideLoader("loading");
                                // A 409 goes to the next-possibility dialog; other errors are
                                // shown and clear mUpdatingRide.
                                if (showNextPossibility(t)) return;
                                showError(t);
                                mUpdatingRide = false;
                            }

                        });
                    }
                }
            } else {
                mTimeText.setText(dialogPickTime.selectedDate);
                mRequestedDate = dialogPickTime.requestedDate;
                nextStep();
            }
        });
        // Default lower bound used until the server supplies one.
        if (mMinimalDate == null) {
            mMinimalDate = DateTime.now();
        }

        showLoader("loading");
        // The current order's minimal request date replaces mMinimalDate when the server returns
        // one; either way the picker receives the bound and is shown.
        Backend.getDefault().getOrderManager().getCurrentOrder().getMinimalRequestDate(new ObjectCallback<DateTime>() {
            @Override
            public void onSuccess(DateTime object) {
                hideLoader("loading");
                if (object != null) {
                    mMinimalDate = object;
                }
                mDialog.setmMinimalDate(mMinimalDate);
                mDialog.show();
            }

            @Override
            public void onError(Throwable t) {
                hideLoader("loading");
                if (t instanceof APIError) {
                    // An APIError with exactly this message, compared ignoring case, makes the
                    // fragment create a new ride with the flag false and repeat the minimal-date
                    // request before showing the picker. Any other failure is shown and the picker
                    // stays closed.
                    if ("must specify an id or data".equalsIgnoreCase(t.getMessage())) {
                        Backend.getDefault().getOrderManager().newRide(new ObjectCallback<Ride>() {
                            @Override
                            public void onSuccess(Ride object) {
                                showLoader("loading");
                                Backend.getDefault().getOrderManager().getCurrentOrder().getMinimalRequestDate(new ObjectCallback<DateTime>() {
                                    @Override
                                    public void onSuccess(DateTime object) {
                                        hideLoader("loading");
                                        if (object != null) {
                                            mMinimalDate = object;
                                        }
                                        mDialog.setmMinimalDate(mMinimalDate);
                                        mDialog.show();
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
                        }, false);
                    } else {
                        showError(t);
                    }
                } else {
                    showError(t);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The step is saved in every case; the texts only when the text views have been set.
        // onActivityCreated reads all of them back.
        outState.putSerializable(getString(R.string.bundle_order_state), mCurrentStep);
        if (mPickupText != null) {
            outState.putString(getString(R.string.bundle_pickup),
                    mPickupText.getText().toString().trim());
            outState.putString(getString(R.string.bundle_time),
                    mTimeText.getText().toString().trim());
            outState.putString(getString(R.string.bundle_destination),
                    mDestinationText.getText().toString().trim());
            outState.putString(getString(R.string.bundle_button_text),
                    mPreBook.getText().toString().trim());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Requires mFilterAdapter, which the nearby tab creates before it asks for updates. The
        // position is stored in the adapter and a GetNearbyPlaces task is started in the
        // background with the coordinates as strings.
        mFilterAdapter.setLatitude(location.getLatitude());
        mFilterAdapter.setLongitude(location.getLongitude());
        BackgroundExecutor.executeOnBackground(new GetNearbyPlaces(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude())));
    }

    /**
     * Handles going back in the order flow
     *
     * @param event OrderBackEvent
     */
    @org.greenrobot.eventbus.Subscribe
    @SuppressWarnings("unused")
    public void onEvent(OrderBackEvent event) {
        // An open picker takes priority and is dismissed, which runs its dismiss listener.
        // Otherwise backPressed runs unless the event's mDidBack flag is set.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        } else if (!event.mDidBack) {
            backPressed();
        }
    }

    /**
     * The google place or address for the pickup/destination is set to view when it's edited
     *
     * @param event OrderAddressEvent
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    @SuppressWarnings("unused")
    public void onEvent(OrderAddressEvent event) {
        // Two kinds of location arrive: an android.location.Address from the platform, turned into
        // a new app Address, or an app Address model used as it is. The current step decides
        // whether it becomes the pickup or the destination, and the search text is rebuilt from
        // it.
        if (event.mAddress != null) {

            if (mCurrentStep.equals(Step.PICKUPLOCATION)
                    || mCurrentStep.equals(Step.EDITPICKUP)) {
                // Pickup locations spin the clock pointer a full turn in 500 ms and request a new
                // ETA for the point.
                mClockPointer.animate().rotationBy(360).setDuration(500).start();
                getEta(new LatLng(event.mAddress.getLatitude(), event.mAddress.getLongitude()));
                if (event.mAddress != null) {
                    android.location.Address a = event.mAddress;
                    mPickupAddress = new Address();
                    // City comes from the locality, falling back to the sub-locality; other fields
                    // are copied only when present, and the first address line becomes the
                    // international alias.
                    if (a.getLocality() != null) {
                        mPickupAddress.setCity(a.getLocality());
                    } else if (a.getSubLocality() != null) {
                        mPickupAddress.setCity(a.getSubLocality());
                    }
                    if (!Utils.isNull(a.getThoroughfare())) mPickupAddress.setStreetName(a.getThoroughfare());
                    if (!Utils.isNull(a.getPostalCode()))
                        mPickupAddress.setPostalCode(a.getPostalCode());
                    if (!Utils.isNull(a.getSubThoroughfare()))
                        mPickupAddress.setHouseNumber(a.getSubThoroughfare());
                    if (!Utils.isNull(a.getCountryCode()))
                        mPickupAddress.setCountryCode(a.getCountryCode());
                    if (!Utils.isNull(a.getLatitude())) mPickupAddress.setLatitude(a.getLatitude());
                    if (!Utils.isNull(a.getLongitude()))
                        mPickupAddress.setLongitude(a.getLongitude());
                    if (!Utils.isNull(event.mAddress.getAddressLine(0))) {
                        mPickupAddress.setInternationalAlias(event.mAddress.getAddressLine(0));
                    }
                }

            } else if (mCurrentStep.equals(Step.DESTINATION)
                    || mCurrentStep.equals(Step.EDITDESTINATION)) {
                if (event.mAddress != null) {
                    android.location.Address a = event.mAddress;
                    mDestinationAddress = new Address();
                    if (a.getLocality() != null) {
                        mDestinationAddress.setCity(a.getLocality());
                    } else if (a.getSubLocality() != null) {
                        mDestinationAddress.setCity(a.getSubLocality());
                    }
                    if (!Utils.isNull(a.getThoroughfare())) mDestinationAddress.setStreetName(a.getThoroughfare());
                    if (!Utils.isNull(a.getPostalCode()))
                        mDestinationAddress.setPostalCode(a.getPostalCode());
                    if (!Utils.isNull(a.getSubThoroughfare()))
                        mDestinationAddress.setHouseNumber(a.getSubThoroughfare());
                    if (!Utils.isNull(a.getCountryCode()))
                        mDestinationAddress.setCountryCode(a.getCountryCode());
                    if (!Utils.isNull(a.getLatitude()))
                        mDestinationAddress.setLatitude(a.getLatitude());
                    if (!Utils.isNull(a.getLongitude()))
                        mDestinationAddress.setLongitude(a.getLongitude());
                }
                if (!Utils.isNull(event.mAddress.getAddressLine(0))) {
                    mDestinationAddress.setInternationalAlias(event.mAddress.getAddressLine(0));
                }
            }

            // The text uses the platform address fields: "locality, street number" when both
            // street and number exist, "locality, street" with only the street, and the locality
            // alone otherwise. For example street "Oak Road", number "12" and locality "Lakeside"
            // give "Lakeside, Oak Road 12".
            String searchText = "";

            if (!Utils.isNull(event.mAddress.getThoroughfare()) && !Utils.isNull(event.mAddress.getSubThoroughfare())) {
                searchText = String.format("%s, %s %s", event.mAddress.getLocality(),
                        event.mAddress.getThoroughfare(), event.mAddress.getSubThoroughfare());
            } else if (!Utils.isNull(event.mAddress.getThoroughfare())) {
                searchText = String.format("%s, %s", event.mAddress.getLocality(),
                        event.mAddress.getThoroughfare());
            } else {
                searchText = String.format("%s", event.mAddress.getLocality());
            }

            mSearchText.setText(searchText);
        } else if (event.mAddressModel != null) {
            // An address model is stored for the current step, with an ETA requested only in
            // pickup steps, and the camera moves to it in every step. The search text is set only
            // when a city is present.
            if (mCurrentStep.equals(Step.PICKUPLOCATION)
                    || mCurrentStep.equals(Step.EDITPICKUP)) {

                getEta(new LatLng(event.mAddressModel.getLatitude(), event.mAddressModel.getLongitude()));
                mPickupAddress = event.mAddressModel;
            } else if (mCurrentStep.equals(Step.DESTINATION)
                    || mCurrentStep.equals(Step.EDITDESTINATION)) {
                mDestinationAddress = event.mAddressModel;
            }

            EventBus.getDefault().post(new MapCameraEvent(new LatLng(event.mAddressModel.getLatitude(), event.mAddressModel.getLongitude())));

            if (!Utils.isNull(event.mAddressModel.getCity()) && !Utils.isNull(event.mAddressModel.getStreetName()) && !Utils.isNull(event.mAddressModel.getHouseNumber())) {
                mSearchText.setText(String.format("%s, %s %s", event.mAddressModel.getInternationalAlias(),
                        event.mAddressModel.getStreetName(), event.mAddressModel.getHouseNumber()));
            } else if (!Utils.isNull(event.mAddressModel.getCity()) && !Utils.isNull(event.mAddressModel.getStreetName())) {
                mSearchText.setText(String.format("%s, %s", event.mAddressModel.getCity(),
                        event.mAddressModel.getStreetName()));
            } else if (!Utils.isNull(event.mAddressModel.getCity())) {
                mSearchText.setText(String.format("%s", event.mAddressModel.getCity()));
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe
    @SuppressWarnings("unused")
    public void onEvent(EventGetEta eta) {
        // Lets other components ask for an ETA at a point; getEta applies the result only in
        // pickup steps.
        getEta(new LatLng(eta.getLatitude(), eta.getLongitude()));
    }

    @org.greenrobot.eventbus.Subscribe
    @SuppressWarnings("unused")
    public void onEvent(BoundsEvent event) {
        // Only the centre is kept; filter adapters created later receive it.
        mLoc = event.center;
    }

    @org.greenrobot.eventbus.Subscribe
    @SuppressWarnings("unused")
    public void onEvent(EmptyViewEvent event) {
        // Switches the empty view between its loader and its message.
        if (event.isShowLoader()) {
            mRootView.findViewById(R.id.emptyview_text).setVisibility(View.GONE);
            mRootView.findViewById(R.id.emptyview_loader).setVisibility(View.VISIBLE);
        } else {
            mRootView.findViewById(R.id.emptyview_text).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.emptyview_loader).setVisibility(View.GONE);
        }
    }

    /**
     * Requests the arrival estimate for a point. The result is shown only in pickup steps, because
     * the arrival container belongs to the pickup; the duration value is divided by 60 and printed
     * without decimals between the arrival and minutes labels. If the container was hidden it is
     * made visible and the pre-book button text is centred.
     */
    public void getEta(LatLng point) {
        Backend.getDefault().getEtaManager().getmETARepository().getEta(point, null, new ObjectCallback<Eta>() {
            @Override
            public void onSuccess(Eta object) {
                if (mCurrentStep.equals(Step.EDITPICKUP)
                        || mCurrentStep.equals(Step.PICKUPLOCATION)) {

                    if (object != null && object.getDuration() != null &&
                            object.getDuration().getValue() != null) {
                        mArrivalText.setText(String.format("%s %.0f %s", getString("arrival"), Math.ceil(object.getDuration().getValue() / 60L), getString("time_min")));
                        if (mArrivalContainer.getVisibility() != View.VISIBLE && (mCurrentStep.equals(Step.PICKUPLOCATION)
                                || mCurrentStep.equals(Step.EDITPICKUP))) {
                            mArrivalContainer.setVisibility(View.VISIBLE);
                            mPreBook.setGravity(Gravity.CENTER);
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
                if (t instanceof APIError) {
                    String code = ((APIError) t).getCode();
                    // A NO_CARS_ONLINE code shows no error, only the arrival text in place of an
                    // earlier ETA. Other API errors are shown, and failures that are not APIError
                    // are ignored.
                    if ("NO_CARS_ONLINE".equals(code)) {
                        // no cars online is not shown as an error
                        mArrivalText.setText(getString("no_available_cars"));
                    } else {
                        showError(t);
                    }
                }
            }
        });
    }

    /**
     * Puts the item first, trims the list once it grows past 20 entries and writes it to
     * preferences as JSON; a serialization failure is only logged.
     */
    private void recentAdd(Object obj) {
        mRecentItems.add(0, obj);
        if (mRecentItems.size() > 20) {
            for (int i = 19; i < mRecentItems.size(); i++) {
                mRecentItems.remove(i);
            }
        }
        try {
            Application.setPrefString(R.string.recent, JsonUtil.toJson(mRecentItems).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two POIs match on equal GPS latitude and longitude, and the method returns without
     * reordering. Two Addresses match on equal latitude and longitude; a stored address missing
     * coordinates first takes them from its creation parameters, and on a match the stored entry
     * is replaced by obj at the front. The loop returns right after changing the list, so
     * iteration does not continue over it. Items of different types never match.
     */
    private boolean recentContains(Object obj) {
        for (Object o : mRecentItems) {
            if (o instanceof POI && obj instanceof POI) {
                if (((POI) o).getGps().getLatitude() == ((POI) obj).getGps().getLatitude() &&
                        ((POI) o).getGps().getLongitude() == ((POI) obj).getGps().getLongitude()) {
                    return true;
                }
            } else if (o instanceof Address && obj instanceof Address) {
                if (((Address) o).getLatitude() == null && ((Address) o).getCreationParameters().get("latitude") != null) {
                    ((Address) o).setLatitude(((Address) o).getCreationParameters().get("latitude") + "");
                }
                if (((Address) o).getLongitude() == null && ((Address) o).getCreationParameters().get("longitude") != null) {
                    ((Address) o).setLongitude(((Address) o).getCreationParameters().get("longitude") + "");
                }
                if (((Address) o).getLatitude().equals(((Address) obj).getLatitude()) &&
                        ((Address) o).getLongitude().equals(((Address) obj).getLongitude())) {
                    mRecentItems.remove(o);
                    mRecentItems.add(0, obj);
                    return true;
                }
            }
        }
        return false;
    }

    @org.greenrobot.eventbus.Subscribe
    @SuppressWarnings("unused")
    public void onEvent(SearchClearFocusEvent event) {
        // Drops focus, which runs the focus listener's unfocused branch, and closes the keyboard.
        mSearchText.clearFocus();
        mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
    }

    /**
     * The animation when the marker is taken from the mapview and setup the state to the next edit layout
     *
     * @param imageObj   the view that is moved along with the search bar
     * @param viewStart  y position you want to start the animation at
     * @param viewEnd    end position for the animation
     * @param whenFinish A listener to tell us when the animation has ended
     */
    @SuppressWarnings("unchecked")
    private void nextStepAnimation(Object imageObj, float viewStart, float viewEnd, Animator.AnimatorListener whenFinish) {
        ObjectAnimator animation;
        // The search bar moves from viewStart to viewEnd while fading out; when the fade ends it
        // is hidden, put back at mSearchY and made opaque so a later step can show it in place.
        // The row moves over the same range and time, and only its animation carries whenFinish,
        // so callers continue when the row arrives. Confirming the pickup, for example, moves both
        // from mSearchY to mPickupY, and going back reverses the range.
        animation = ObjectAnimator.ofFloat(mSearch, "Y", viewStart,
                (viewEnd));
        animation.setDuration(
                getResources().getInteger(R.integer.animation_normal)).start();

        ObjectAnimator animation2 = ObjectAnimator.ofFloat(mSearch, "alpha",
                1f, 0f);
        animation2.setDuration(
                getResources().getInteger(R.integer.animation_normal))
                .addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mSearch.setVisibility(View.INVISIBLE);
                        mSearch.setY(mSearchY);
                        mSearch.setAlpha(1f);

                    }
                });
        animation2.start();

        animation = ObjectAnimator.ofFloat(imageObj, "Y", viewStart,
                (viewEnd));
        animation.setDuration(
                getResources().getInteger(R.integer.animation_normal))
                .addListener(whenFinish);
        animation.start();

    }

    /**
     * Opposite of nextStepAnimation, used to start an edit: the search bar fades in while sliding
     * from the row's current y to the search position and ends visible at mSearchY, and the row
     * slides with it carrying whenFinish. Callers pass the row's getY() and mSearch.getY() as the
     * range.
     */
    private void editAnimation(Object imageObj, float viewStart, float viewEnd, Animator.AnimatorListener whenFinish) {

        ObjectAnimator animation = ObjectAnimator.ofFloat(mSearch, "Y", viewStart,
                (viewEnd));
        animation.setDuration(
                getResources().getInteger(R.integer.animation_normal)).start();

        ObjectAnimator animation2 = ObjectAnimator.ofFloat(mSearch, "alpha",
                0f, 1f);
        animation2.setDuration(
                getResources().getInteger(R.integer.animation_normal))
                .addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mSearch.setY(mSearchY);
                        mSearch.setVisibility(View.VISIBLE);
                    }
                });
        animation2.start();

        animation = ObjectAnimator.ofFloat(imageObj, "Y", viewStart,
                (viewEnd));
        animation.setDuration(
                getResources().getInteger(R.integer.animation_normal))
                .addListener(whenFinish);
        animation.start();
    }

    /**
     * The first four values form the forward flow; the three EDIT values return to mPreviousStep
     * when confirmed or cancelled. The current value is stored as a Serializable in the saved
     * instance state.
     */
    enum Step {
        PICKUPLOCATION, TIMESELECTION, DESTINATION, VEHICLE, EDITPICKUP, EDITTIME, EDITDESTINATION
    }


}
