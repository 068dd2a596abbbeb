/*
 * Shows a list of banks and, when one is tapped, opens IdealSetupFragment with that bank's
 * issuer_id. The arguments read in onCreate decide which of two paths a tap takes. Outside a ride
 * booking, a new PaymentData for the current user is saved first, and its id is passed on only
 * after the save succeeds. During a booking, nothing is saved; the order id and amount are
 * forwarded instead. The adapter is built in onCreate, the views are bound in onCreateView, and
 * the two are joined in onActivityCreated.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.adapters.BankAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

import java.util.HashMap;

public class IdealBankSelectFragment extends BaseFragment {


    private ViewGroup mRootView;
    private MenuToolbar mToolbar;
    private ListView mList;
    private BankAdapter mAdapter;
    /**
     * True when the fragment was opened from a ride booking, and read on each tap to choose the
     * path. It is false when the argument is absent.
     */
    private boolean mBookRide;
    /**
     * The order id and amount are only forwarded, unchanged, on the booking path, and are null
     * when not supplied.
     */
    private String mOrderId;
    private String mPaymentMethodId;
    private String mPaymentAmount;


    public static IdealBankSelectFragment getInstance(){

        return new IdealBankSelectFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, every field keeps its default (null or false), so a tap takes the
        // non-booking path.
        if (getArguments() != null) {

            mPaymentMethodId = getArguments().getString(getString(R.string.bundle_paymentmethod_id));
            mBookRide = getArguments().getBoolean(getString(R.string.bundle_booking_ride), false);
            mOrderId = getArguments().getString(getString(R.string.bundle_orderid), null);
            mPaymentAmount = getArguments().getString(getString(R.string.bundle_payment_amount), null);
        }


        // Built once per fragment instance, before any view exists, and attached to the list later
        // in onActivityCreated.
        mAdapter = new BankAdapter(getActivity(), Application.getBanks(false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_ideal_banks, container, false);
        mToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);

        mList = (ListView) mRootView.findViewById(R.id.ideal_banks_list);


        mToolbar.setLogo(R.drawable.back_arrow);
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setTitle(getString("title_ideal"));

        return mRootView;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mList was assigned in onCreateView, which runs before this callback, so it is already
        // bound here.
        mList.setAdapter(mAdapter);

        mList.setOnItemClickListener(((parent, view, position, id) -> {
            // Each row is a string map, and only its "issuer_id" entry is read.
            final HashMap<String,String> item = mAdapter.getItem(position);


            if(!mBookRide){

                // Starts from an empty map and is filled with the method id and the current user's
                // id before being saved.
                final PaymentData paymentData = Backend.getDefault().getPaymentManager().getPaymentDataRepository().createObject(new HashMap<String, Object>());
                paymentData.setPaymentMethodId(mPaymentMethodId);
                paymentData.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());
                // Navigation happens only inside onSuccess, so a failed save leaves the user on
                // the list.
                paymentData.save(new VoidCallback() {
                    @Override
                    public void onSuccess() {

                        IdealSetupFragment fragment = IdealSetupFragment.getInstance();
                        Bundle args = new Bundle();
                        args.putString(getString(R.string.bundle_issuer_id), item.get("issuer_id"));
                        // getId is read after the save has succeeded, so the setup screen receives
                        // the record's id as it stands after saving.
                        args.putString(getString(R.string.bundle_paymentdata_id), paymentData.getId());
                        fragment.setArguments(args);
                        // Animated replace of the container, added to the back stack
                        getActivity()
                                .getSupportFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                                .addToBackStack(null)
                                .replace(R.id.container, fragment)
                                .commit();

                    }

                    // On failure, no fragment is opened and the error is shown on this screen.
                    @Override
                    public void onError(Throwable t) {
                        showError(t);
                    }
                });

            }
            else {

                // On the booking path no record is created; the booking flag, order id and amount
                // go straight to the setup screen so it can carry on with the booking.
                IdealSetupFragment fragment = IdealSetupFragment.getInstance();
                Bundle args = new Bundle();
                args.putString(getString(R.string.bundle_issuer_id), item.get("issuer_id"));
                args.putBoolean(getString(R.string.bundle_booking_ride), mBookRide);
                args.putString(getString(R.string.bundle_orderid), mOrderId);
                args.putString(getString(R.string.bundle_payment_amount), mPaymentAmount);
                fragment.setArguments(args);
                // Same animated, back-stacked replace as in the other branch, so Back returns to
                // this list.
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                        .addToBackStack(null)
                        .replace(R.id.container, fragment)
                        .commit();


            }


        }));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
