/*
 * Hosts two child fragments in R.id.container: a map fragment with an order fragment added on top
 * of it. Back presses are forwarded to the order fragment, and permission results to the map
 * fragment. The children are created only on a first start, since a re-created child fragment
 * manager brings them back itself.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;

public class MainFragment extends BaseFragment {

    private ViewGroup mRootView;

    /**
     * Child manager set in onCreate. backPressed uses it, so backPressed must not be called before
     * onCreate has run.
     */
    private FragmentManager mFragmentManager;

    public static MainFragment getInstance() {
        return new MainFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragmentManager = getChildFragmentManager();

        // A re-created fragment keeps the map and order fragments restored with its saved state.
        if (savedInstanceState != null) {
            return;
        }

        MapFragment mapFragment = MapFragment.getInstance();
        OrderFragment orderFragment = OrderFragment.getInstance();

        // replace first clears anything already in the container and then adds the map. The order
        // fragment is added after it, so it sits above the map in the same container.
        mFragmentManager.beginTransaction()
                .replace(R.id.container, mapFragment, "map")
                .add(R.id.container, orderFragment, "order")
                .commit();


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_main, container, false);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }



    @Override
    public void onResume() {
        super.onResume();
        if (mFragmentManager != null) {
            for (Fragment c : mFragmentManager.getFragments()) {
                if (c instanceof MapFragment) {
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Forwards the back press to each OrderFragment child. Other children are not told.
     */
    public void backPressed(){
        for (Fragment c : mFragmentManager.getFragments()) {
            if (c instanceof OrderFragment) {
                ((OrderFragment) c).backPressed();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A restored map fragment can ask, and be answered at once, while onCreate has not yet set
        // mFragmentManager.
        for (Fragment c : getChildFragmentManager().getFragments()) {
            if (c instanceof MapFragment) {
                c.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
