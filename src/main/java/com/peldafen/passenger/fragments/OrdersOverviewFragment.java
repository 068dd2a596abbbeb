/*
 * Shows the current user's rides in an expandable list. Active rides load first, and past rides
 * load in pages as the user scrolls to the bottom. onActivityCreated creates the adapter, shows
 * the "loading" loader and calls getActiveRides. On success, getActiveRides hands the rides to the
 * adapter and then calls getPastRides. getPastRides fetches past rides starting at the adapter's
 * past count, attaches the adapter if needed, expands its groups and hides the loader. The canLoad
 * flag, shared by the scroll listener and the past-rides callbacks, gates loads started by
 * scrolling.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.adapters.RidesAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class OrdersOverviewFragment extends BaseFragment {

    private ViewGroup mRootView;
    private ExpandableListView mList;
    private MenuToolbar mMenuToolbar;
    private RidesAdapter mAdapter;
    private CardView mEmptyView;
    /**
     * Starts false, so scrolling loads nothing until a past-rides request either returns at least
     * one ride or fails.
     */
    private boolean canLoad;


    public OrdersOverviewFragment(){ }

    public static OrdersOverviewFragment getInstance(){
        return new OrdersOverviewFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_orders_overview, container, false);

        mList = (ExpandableListView)mRootView.findViewById(R.id.orders_overview_list);
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mMenuToolbar.setTitle(getString("title_orders_overview"));

        ((TextView)mRootView.findViewById(R.id.emptytext)).setText(getString("no_history"));
        ((TextView)mRootView.findViewById(R.id.button)).setText(getString("book_first_ride"));
        mEmptyView = (CardView)mRootView.findViewById(R.id.emptyview);
        // Tapping the empty card posts a menu navigation to the main fragment in R.id.container.
        mEmptyView.setOnClickListener((View v) -> {
                EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU, R.string.nav_main_fragment, R.id.container, animlist, false));
        });


        // Puts the tapped ride into a bundle as a Serializable under the bundle_ride key and
        // replaces the container with the active-ride fragment. Returning true marks the click as
        // handled.
        mList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            Bundle intentbundle = new Bundle();
            Ride ride = mAdapter.getChild(groupPosition, childPosition);
            intentbundle.putSerializable(getString(R.string.bundle_ride), ride);
            EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_active_ride_fragment, R.id.container, animlist, true, intentbundle));
            return true;
        });

        // Returning false leaves the list's default expand and collapse on a group tap.
        mList.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            return false;
        });

        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is visible: for example, first 10 plus visible 5 equals
                // total 15. While an error is showing, scrolling starts no new request.
                if( (firstVisibleItem + visibleItemCount == totalItemCount) && canLoad && !isErrorShowing()) {
                    // Cleared before the request, because scroll callbacks keep arriving and would
                    // otherwise start duplicate requests for the same offset.
                    canLoad = false;
                    //get more results from server
                    getPastRides();
                }
            }
        });

        return mRootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // getPastRides checks mList for null before attaching the adapter, since its callback can
        // arrive after these views are dropped.
        mRootView = null;
        mList = null;
        mMenuToolbar = null;
    }



    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Nothing is loaded when the activity is missing or finishing.
        if(getActivity() == null || getActivity().isFinishing()) return;

        mMenuToolbar.setLogo(R.drawable.ic_action_menu);

        showLoader("loading");
        mAdapter = new RidesAdapter(getActivity());

        getActiveRides();

        // Attaches the adapter and expands each of its groups only if the list has no adapter yet.
        // getPastRides makes the same check, so only one of the two attaches it.
        if(mAdapter != null &&  mList.getAdapter() == null){
            mList.setAdapter(mAdapter);

            for(int i=0; i < mAdapter.getGroupCount(); i++){
                mList.expandGroup(i);
            }
        }

        // The list shows the empty card whenever the adapter has no items.
        mList.setEmptyView(mEmptyView);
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
    public void onDestroy(){
        super.onDestroy();
    }


    public void getActiveRides(){
        Backend.getDefault().getOrderManager().getRideRepository().getActiveRides(Backend.getDefault().getUserManager().getCurrentUserId(), new ListCallback<Ride>() {
            @Override
            public void onSuccess(List<Ride> activerides) {
                //set payment method
                for(Ride ride:activerides){
                    // Copies the payment method's tag onto the ride only when the order, its
                    // payments and the method are all non-null. Otherwise the ride is left
                    // unchanged.
                    if((ride.getOrder() != null) &&
                            (ride.getOrder().getPayments() != null) &&
                            (ride.getOrder().getPayments().getPaymentMethod() != null)){
                        ride.setPaymentMethod(ride.getOrder().getPayments().getPaymentMethod().getTag());
                    }
                }


                mAdapter.setActiveRidesData(activerides);
                // Past rides are requested only after active rides arrive, so the loader stays up
                // across both requests and getPastRides hides it.
                getPastRides();
            }

            @Override
            public void onError(Throwable t) {
                // On failure the chain stops here: past rides are not requested and canLoad is not
                // changed.
                hideLoader("loading");
                showError(t);
            }
        });
    }

    public void getPastRides(){
        if(mAdapter == null){
            hideLoader("loading");
            return;
        }
        // The offset is the number of past rides already held. For example, with 20 held, the next
        // request skips 20.
        final int skip = mAdapter.getPastCount();

        Backend.getDefault().getOrderManager().getRideRepository().getPastRides(Backend.getDefault().getUserManager().getCurrentUserId(), skip, new ListCallback<Ride>() {
            @Override
            public void onSuccess(List<Ride> rides) {
                //set payment method
                for(Ride ride:rides){
                    if((ride.getOrder() != null) &&
                            (ride.getOrder().getPayments() != null) &&
                            (ride.getOrder().getPayments().getPaymentMethod() != null)){
                        ride.setPaymentMethod(ride.getOrder().getPayments().getPaymentMethod().getTag());
                    }
                }

                mAdapter.setPastRidesData(rides);

                if(mAdapter != null &&  mList != null && mList.getAdapter() == null){
                    mList.setAdapter(mAdapter);

                    for(int i = 0; i < mAdapter.getGroupCount(); i++){
                        mList.expandGroup(i);
                    }
                }

                // An empty page leaves canLoad false, which ends paging on scroll.
                if(rides.size() > 0){
                    canLoad = true;
                }

                hideLoader("loading");
            }

            @Override
            public void onError(Throwable t) {
                // Reset on error so that scrolling can retry once the error is no longer showing.
                canLoad = true;
                hideLoader("loading");
                showError(t);
            }
        });
    }
}
