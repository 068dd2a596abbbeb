package com.peldafen.passenger.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v4.content.b;
import android.view.Gravity;
import android.view.View;

import com.peldafen.passenger.R;
import com.peldafen.passenger.events.RemoveMarkerEvent;

import org.greenrobot.eventbus.c;

/**
 * Runs when the animation into pickup editing finishes and switches the shared search panel to the
 * pickup step.
 */
class OrderFragment$2 extends AnimatorListenerAdapter
{
    final  OrderFragment fragment ;



    OrderFragment$2 ( OrderFragment fragment)
    {
        super();
        this.fragment = fragment;
    }



    public void onAnimationEnd ( Animator animator )
    {
        super.onAnimationEnd(animator);
        this.fragment.mMenuToolbar.setTitle(this.fragment.getString("title_pickup"));
        // Saved before mCurrentStep is set to EDITPICKUP below, so it holds the step being left.
        this.fragment.mPreviousStep = this.fragment.mCurrentStep;
        this.fragment.mSearchedTitle.setText(this.fragment.getString("pickup_location"));
        this.fragment.mSearchedTitle.setTextColor(b.c(this.fragment.getActivity(), R.color.red));
        this.fragment.mSearchText.setText(this.fragment.mPickupText.getText());
        // 0 is View.VISIBLE.
        if (this.fragment.mSearch.getVisibility() != 0)
            this.fragment.mSearch.setVisibility(0);

        // Previous address and place are only overwritten when a pickup exists; otherwise they
        // keep their earlier values.
        if (this.fragment.mPickupAddress != null)
            this.fragment.mPreviousAddress = this.fragment.mPickupAddress;

        if (this.fragment.mPickupPlace != null)
            this.fragment.mPreviousPlace = this.fragment.mPickupPlace;

        this.fragment.mCurrentStep = OrderFragment.Step.EDITPICKUP;
        this.fragment.mPickup.setVisibility(View.INVISIBLE);
        this.fragment.mEditTime.setVisibility(View.GONE);
        this.fragment.mEditDestination.setVisibility(View.GONE);
        if (this.fragment.mIsPrebooking)
        {
            this.fragment.mPreBook.setText(this.fragment.getString("prebook_button"));
        }
        else
        {
            this.fragment.mAsapButton.setText(this.fragment.getString("button_confirm_location"));
            this.fragment.mAsapButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
        // Posts true here; the destination listener posts false.
        c.a().d(new RemoveMarkerEvent(true));
    }
}
