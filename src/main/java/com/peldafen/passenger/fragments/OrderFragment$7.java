package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.util.Log;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;

import org.joda.time.DateTime;

/**
 * Same as OrderFragment$13, except that on success the loader is hidden without checking that it
 * is showing.
 */
class OrderFragment$7 implements VoidCallback
{
    final  OrderFragment fragment ;



    OrderFragment$7 ( OrderFragment fragment)
    {
        this.fragment = fragment;
    }



    public void onSuccess ( )
    {
        Backend.getDefault().getOrderManager().setCurrentRideId(this.fragment.mRide.getId());
        this.fragment.hideLoader("loading");
        this.fragment.mUpdatingRide = false;
    }


    public void onError ( Throwable throwable )
    {
        Log.e("OrderFragment", "onError: " + throwable);
        this.fragment.hideLoader("loading");


        // 0x199 is 409 decimal. The non-cancelable dialog makes OK the only exit, so mMinimalDate
        // is always set before backPressed. mUpdatingRide is left unchanged here.
        if ((throwable instanceof APIError) && (((APIError)throwable).getStatusCode() == 0x199))
        {


            final DateTime time = DateTime.parse(((APIError)throwable).getNextPossibility(), BaseFragment.sReadFormat);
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
}
