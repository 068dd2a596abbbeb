package com.peldafen.passenger.fragments;

import android.util.Log;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.peldafen.passenger.data.models.POI;

import java.util.List;

/**
 * Replaces the fragment's POI list in place with the fetched list. On error the old list is kept
 * and the error is only logged.
 */
class OrderFragment$1 implements ListCallback<POI>
{
    final  OrderFragment fragment ;



    OrderFragment$1 ( OrderFragment fragment)
    {
        this.fragment = fragment;
    }


    public void onSuccess ( List<POI> list )
    {
        this.fragment.mPoiList.clear();
        this.fragment.mPoiList.addAll(list);
        Log.d("autocomplete", "onSuccess: poi fetchCache all");
    }


    public void onError ( Throwable throwable )
    {
        Log.d("autocomplete", "onError: poi fetchall " + throwable);
    }
}
