package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.util.Log;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;

import org.joda.time.DateTime;

class OrderFragment$13 implements VoidCallback
{
    final  OrderFragment fragment ;



    OrderFragment$13 ( OrderFragment fragment)
    {
        this.fragment = fragment;
    }


    public void onSuccess ( )
    {
        Backend.getDefault().getOrderManager().setCurrentRideId(this.fragment.mRide.getId());
        this.fragment.mUpdatingRide = false;
        if (this.fragment.isLoaderShowing("loading"))
        {
            this.fragment.hideLoader("loading");
        }
    }


    public void onError ( Throwable throwable )
    {
        Log.e("OrderFragment", "onError: " + throwable);
        this.fragment.hideLoader("loading");
        // 0x199 is 409 decimal, the same status the other ride callbacks check. The error then
        // carries the next possible time, which is parsed with sReadFormat and shown with
        // sDateFormat.
        if ((throwable instanceof APIError) && (((APIError)throwable).getStatusCode() == 0x199))
        {


            final  DateTime time = DateTime.parse(((APIError)throwable).getNextPossibility(), BaseFragment.sReadFormat);
              AlertDialog.Builder  builder = new AlertDialog.Builder(this.fragment.getActivity())
                    .setMessage(this.fragment.getString("error_next_possibility") + " " + time.toString(BaseFragment.sDateFormat))
                    .setPositiveButton(this.fragment.getString("ok"), (dialogInterface, i) -> {

                        // Stored before backPressed, so the minimal date is already set when
                        // navigating back.
                        this.fragment.mMinimalDate = time;
                        this.fragment.backPressed();
                        dialogInterface.dismiss();


                });
            // The dialog is not cancelable, so OK is the only exit and mMinimalDate is always set.
            // This branch leaves mUpdatingRide unchanged.
            builder.setCancelable(false).show();
        }
        else
        {
            this.fragment.showError(throwable);
            this.fragment.mUpdatingRide = false;
        }
    }



}
