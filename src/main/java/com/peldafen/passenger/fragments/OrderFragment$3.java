package com.peldafen.passenger.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v4.content.b;
import android.view.View;

import com.peldafen.passenger.R;
import com.peldafen.passenger.events.RemoveMarkerEvent;

import org.greenrobot.eventbus.c;

/**
 * Counterpart of the pickup listener for destination editing. It uses green instead of red and
 * EDITDESTINATION as the step.
 */
class OrderFragment$3 extends AnimatorListenerAdapter
{
    final  OrderFragment fragment ;



    OrderFragment$3 ( OrderFragment fragment)
    {
        super();
        this.fragment = fragment;
    }



    public void onAnimationEnd ( Animator animator )
    {
        super.onAnimationEnd(animator);
        this.fragment.mMenuToolbar.setTitle(this.fragment.getString("title_destination"));
        this.fragment.mSearchedTitle.setText(this.fragment.getString("destination"));
        this.fragment.mSearchedTitle.setTextColor(b.c(this.fragment.getActivity(), R.color.green));
        this.fragment.mSearchText.setText(this.fragment.mDestinationText.getText());
        // 0 is View.VISIBLE.
        if (this.fragment.mSearch.getVisibility() != 0)
        {
            this.fragment.mSearch.setVisibility(0);
        }
        // Only a non-null destination replaces the previous address and place; otherwise the
        // earlier values stay.
        if (this.fragment.mDestinationAddress != null)
        {
            this.fragment.mPreviousAddress = this.fragment.mDestinationAddress;
        }
        if (this.fragment.mDestinationPlace != null)
        {
            this.fragment.mPreviousPlace = this.fragment.mDestinationPlace;
        }
        // Must run before the next line, so mPreviousStep holds the step being left.
        this.fragment.mPreviousStep = this.fragment.mCurrentStep;
        this.fragment.mCurrentStep = OrderFragment.Step.EDITDESTINATION;
        this.fragment.mDestination.setVisibility(View.INVISIBLE);
        this.fragment.mEditPickup.setVisibility(View.GONE);
        this.fragment.mEditTime.setVisibility(View.GONE);
        // Both booking modes show the same confirm text; only the button differs.
        if (this.fragment.mIsPrebooking)
        {
            this.fragment.mPreBook.setText(this.fragment.getString("button_confirm_destination"));
        }
        else
        {
            this.fragment.mAsapButton.setText(this.fragment.getString("button_confirm_destination"));
        }
        // false marks the destination side; the pickup listener posts true.
        c.a().d(new RemoveMarkerEvent(false));
    }
}
