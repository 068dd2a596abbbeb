/*
 * Shows vehicle types in a list and turns a tap on one into navigation to the order summary,
 * carrying the choice in the fragment's arguments Bundle. The list comes from setData or, in
 * onActivityCreated, from a "vehicles" parcelable list in the arguments, unless an adapter with
 * items already exists. An available type navigates at once. A type marked "unavailable_time" that
 * has an ETP first loads the ride, moves its requested date to that ETP, marks it not on demand
 * and saves it. Navigation happens only after that save succeeds.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.VehicleAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.VehicleType;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VehicleFragment extends BaseFragment {
    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;
    /**
     * Not cleared in onDestroyView, so it outlives the list view and is reattached when the view
     * is rebuilt.
     */
    private VehicleAdapter mAdapter;
    private ListView mVehicleItems;
    private boolean mIsAsapBooking;

    public static VehicleFragment getInstance() {
        return new VehicleFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Uses mVehicleItems, so it must run after onCreateView has set it. Each call replaces the
     * adapter.
     */
    public void setData(List<VehicleType> vehicleArray) {
        mAdapter = new VehicleAdapter(getActivity(), vehicleArray);
        mVehicleItems.setAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_vehicle, container, false);
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mVehicleItems = (ListView) mRootView.findViewById(R.id.vehicle_list);

        mVehicleItems.setOnItemClickListener((parent, view, position, id) -> {
            // Taps on disabled rows are ignored.
            if (!view.isEnabled()) {
                return;
            }
            // args is the fragment's own arguments Bundle, so every value put here also remains in
            // getArguments.
            Bundle args = getArguments();
            args.putString(getString(R.string.bundle_orderid), getArguments().getString(getString(R.string.bundle_orderid)));
            args.putString(getString(R.string.bundle_rideid), getArguments().getString(getString(R.string.bundle_rideid)));
            final VehicleType item = (VehicleType) mAdapter.getItem(position);
            // Availability is compared case-insensitively. Any value other than the two handled
            // here makes the tap do nothing.
            if ("available".equalsIgnoreCase(item.getAvailability())) {
                if (item.isAlternative()) {
                    // An alternative type passes the company id of its first supplier.
                    args.putString(getString(R.string.bundle_alternative_supplier_id), item.getSupplier().get(0).getCompanyId());
                }

                args.putString(getString(R.string.bundle_vehicle_type), item.getTag());
                // A null amount is sent as a price of 0.
                if (!Utils.isNull(item.getAmount())) {
                    args.putLong(getString(R.string.bundle_price), item.getAmount());
                } else {
                    args.putLong(getString(R.string.bundle_price), 0);
                }
                // The instant-order flag is forwarded only when the arguments already hold it.
                if (getArguments().containsKey(getString(R.string.isinstant_order))) {
                    args.putBoolean(getString(R.string.isinstant_order), getArguments().getBoolean(getString(R.string.isinstant_order)));
                }

                args.putInt(getString(R.string.vehicle_max), Integer.valueOf(item.getMaxPeople()));
                args.putInt(getString(R.string.vehicle_min), item.getMinPeople());
                args.putBoolean(getString(R.string.bundle_fixed_price), item.isFixedAmount());
                args.putString(getString(R.string.vehicle_type_id), item.getIcon());

                args.putBoolean(getString(R.string.bundle_is_asap_booking), mIsAsapBooking);
                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, animlist, true, args));
            } else if ("unavailable_time".equalsIgnoreCase(item.getAvailability())) {
                // Without an ETP, a time-unavailable type does nothing on tap.
                if (item.getEtp() != null) {
                    // The "loading" loader is hidden again in each of the three outcomes: the ride
                    // lookup fails, the save fails, or the save succeeds.
                    showLoader("loading");
                    Backend.getDefault().getOrderManager().getRideRepository().findById(getArguments().getString(getString(R.string.bundle_rideid)), new ObjectCallback<Ride>() {
                        @Override
                        public void onSuccess(Ride object) {
                            // The ETP's string form becomes the requested date, turning the ride
                            // into a scheduled one.
                            object.setRequestedDate(item.getEtp().toString());
                            object.setOnDemand(false);
                            object.save(new VoidCallback() {
                                @Override
                                public void onSuccess() {
                                    hideLoader("loading");
                                    // This path sets the same vehicle values as the available
                                    // branch. It does not add the alternative supplier, the
                                    // instant-order flag or the asap flag.
                                    args.putString(getString(R.string.bundle_vehicle_type), item.getTag());
                                    if (!Utils.isNull(item.getAmount())) {
                                        args.putLong(getString(R.string.bundle_price), item.getAmount());
                                    } else {
                                        args.putLong(getString(R.string.bundle_price), 0);
                                    }

                                    args.putInt(getString(R.string.vehicle_max), Integer.valueOf(item.getMaxPeople()));
                                    args.putInt(getString(R.string.vehicle_min), item.getMinPeople());
                                    args.putBoolean(getString(R.string.bundle_fixed_price), item.isFixedAmount());
                                    args.putString(getString(R.string.vehicle_type_id), item.getIcon());
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, animlist, true, args));
                                }

                                @Override
                                public void onError(Throwable t) {
                                    // A failed save only hides the loader, with no message and no
                                    // navigation.
                                    hideLoader("loading");
                                }
                            });
                        }

                        @Override
                        public void onError(Throwable t) {
                            hideLoader("loading");
                        }
                    });
                }
            }
        });

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRootView = null;
        mMenuToolbar = null;
        mVehicleItems = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        mMenuToolbar.setMode(ToolbarMode.BACK);
        mMenuToolbar.setLogo(R.drawable.back_arrow);
        mMenuToolbar.setTitle(getString("title_pick_vehicle"));

        // Defaults to false when the key is absent. It is forwarded only by the available branch.
        mIsAsapBooking = getArguments().getBoolean(getString(R.string.bundle_is_asap_booking), false);

        // Reusing an adapter that has items keeps a list built earlier instead of reading the
        // arguments again.
        if (mAdapter != null && !mAdapter.isEmpty()) {
            mVehicleItems.setAdapter(mAdapter);
        } else {
            // A missing "vehicles" entry leaves the list without an adapter.
            List<VehicleType> vehicles = getArguments().getParcelableArrayList("vehicles");
            if (vehicles != null)
                setData(getArguments().getParcelableArrayList("vehicles"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
