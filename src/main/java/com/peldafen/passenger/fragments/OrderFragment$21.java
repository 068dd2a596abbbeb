package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.os.Bundle;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.VehicleType;
import com.peldafen.passenger.events.NavigationEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.c;
import org.joda.time.DateTime;

/**
 * After a ride update succeeds, this loads the ride's vehicle types and navigates on. With several
 * types it goes to vehicle selection, otherwise straight to the order summary.
 */
class OrderFragment$21 implements VoidCallback
{
    final  OrderFragment fragment ;



    OrderFragment$21 ( OrderFragment fragment)
    {
        this.fragment = fragment;
    }



    public void onSuccess ( )
    {
        final Bundle bundle = new Bundle();

        this.fragment.mRide.getVehicleTypes(new ListCallback<VehicleType>() {


            public void onSuccess (List<VehicleType> list )
            {
                // Order and ride ids go in before branching, so both target screens receive them.
                bundle.putString(fragment.getString(R.string.bundle_orderid), fragment.mRide.getOrderId());
                bundle.putString(fragment.getString(R.string.bundle_rideid), fragment.mRide.getId());
                if (((List) list).size() > 1)
                {
                    // putParcelableArrayList needs an ArrayList, so this cast requires the
                    // callback to pass one.
                    bundle.putParcelableArrayList("vehicles", (ArrayList) list);
                    c.a().d(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_vehicle_fragment, R.id.container, fragment.animlist, true, bundle));
                }
                else
                {
                    bundle.putLong(fragment.getString(R.string.bundle_price), ((List<VehicleType>) list).get(0).getAmount());
                    bundle.putInt(fragment.getString(R.string.vehicle_max), ((List<VehicleType>) list).get(0).getMaxPeople());
                    bundle.putBoolean(fragment.getString(R.string.bundle_fixed_price), list.get(0).isFixedAmount());
                    bundle.putString(fragment.getString(R.string.vehicle_type_id), ((List<VehicleType>) list).get(0).getIcon());
                    // Only the single-type path marks the order as instant.
                    bundle.putBoolean(fragment.getString(R.string.isinstant_order), true);
                    c.a().d(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, fragment.animlist, true, bundle));
                }
                fragment.hideLoader("loading");
            }


            public void onError ( java.lang.Throwable throwable )
            {
                // Dialogs and hiding the loader happen only while the activity exists and isn't
                // finishing. The stack trace is printed either way.
                if ((fragment.getActivity() != null) && (!fragment.getActivity().isFinishing()))
                {
                    fragment.hideLoader("loading");
                    if((throwable instanceof NullPointerException))
                    {
                        new AlertDialog.Builder(fragment.getActivity())
                                .setMessage(fragment.getString("no_vehicles"))
                                .show();
                    }
                    else
                    {
                        new AlertDialog.Builder(fragment.getActivity())
                                .setMessage(fragment.getString("no_vehicles"))
                                .show();
                    }
                }
                throwable.printStackTrace();


            }


        });
    }


    public void onError ( Throwable throwable )
    {
        this.fragment.hideLoader("loading");
        if (throwable instanceof APIError)
        {
            // 409 carries the next possible booking time. Confirming it stores mMinimalDate and
            // goes back, and the dialog can't be cancelled. This branch leaves mUpdatingRide
            // unchanged.
            if (((APIError)throwable).getStatusCode() == 409)
            {
                DateTime time = DateTime.parse(((APIError)throwable).getNextPossibility(), BaseFragment.sReadFormat);
                AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity())
                        .setMessage(this.fragment.getString("error_next_possibility") + " " + time.toString(BaseFragment.sDateFormat))
                        .setPositiveButton(this.fragment.getString("ok"), (dialogInterface, i) -> {

                            this.fragment.mMinimalDate = time;
                            this.fragment.backPressed();
                            dialogInterface.dismiss();


                        });
                builder.setCancelable(false).show();
            }
            else
            {
                this.fragment.showError(throwable);
                this.fragment.mUpdatingRide = false;
            }
        }
        else
        {
            this.fragment.showError(throwable);
            this.fragment.mUpdatingRide = false;
        }
    }



}
