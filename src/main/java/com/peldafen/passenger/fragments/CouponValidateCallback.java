/*
 * Receives the result of the coupon lookup started by CouponFragment and updates that fragment's
 * package-private views and its mCoupon field directly. On success it marks the code green and
 * shows the price breakdown. On failure it hides the breakdown and either explains the problem in
 * the field's hint or falls back to the fragment's generic error display. Both paths end by hiding
 * the "loading" loader that the validate click showed.
 */
package com.peldafen.passenger.fragments;

import android.support.v4.content.ContextCompat;
import android.view.View;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Coupon;

class CouponValidateCallback implements ObjectCallback<Coupon> {
    final CouponFragment fragment;

    CouponValidateCallback(CouponFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Coupon couponParam) {
        // mCoupon must be assigned before calculatePrice runs, because that method reads the
        // discount type and amount from it.
        fragment.mCoupon = couponParam;
        fragment.mImage.setColorFilter(ContextCompat.getColor(fragment.getActivity(), R.color.green));
        fragment.mCouponCode.setTextColor(ContextCompat.getColor(fragment.getActivity(), R.color.green));
        // The localized "validated" word is appended to the entered code. This happens while the
        // field is unfocused, so the text watcher does not bring back the validate button.
        fragment.mCouponCode.setText(String.format("%s %s", fragment.mCouponCode.getText().toString(), fragment.getString("validated")));
        fragment.mBottomContainer.setVisibility(View.VISIBLE);
        fragment.calculatePrice();
        fragment.hideLoader("loading");
    }

    @Override
    public void onError(Throwable throwable) {
        // Hidden first so that a panel left from an earlier successful lookup cannot stay usable
        // after a failed one.
        fragment.mBottomContainer.setVisibility(View.GONE);
        if (throwable instanceof APIError) {
            // The first two codes both show the unavailable message, and all matching here ignores
            // case. For each recognised code the hint turns red and the text is cleared, so the
            // red hint is what the field then displays.
            if ("KMKEQ".equalsIgnoreCase(((APIError) throwable).getCode()) || "COUPON_NOT_FOUND".equalsIgnoreCase(((APIError) throwable).getCode())) {
                fragment.mCouponCode.setHintTextColor(ContextCompat.getColor(fragment.getActivity(), R.color.red));
                fragment.mCouponCode.setHint(fragment.getString("coupon_unavailable"));
                fragment.mImage.setColorFilter(ContextCompat.getColor(fragment.getActivity(), R.color.red));
                fragment.mCouponCode.setText("");
            } else if ("GY0E4".equalsIgnoreCase(((APIError) throwable).getCode())) {
                fragment.mCouponCode.setHintTextColor(ContextCompat.getColor(fragment.getActivity(), R.color.red));
                fragment.mCouponCode.setHint(fragment.getString("coupon_depleted"));
                fragment.mImage.setColorFilter(ContextCompat.getColor(fragment.getActivity(), R.color.red));
                fragment.mCouponCode.setText("");
            } else if ("COUPON_EXPIRED".equalsIgnoreCase(((APIError) throwable).getCode())) {
                fragment.mCouponCode.setHintTextColor(ContextCompat.getColor(fragment.getActivity(), R.color.red));
                fragment.mCouponCode.setHint(fragment.getString("coupon_expired"));
                fragment.mImage.setColorFilter(ContextCompat.getColor(fragment.getActivity(), R.color.red));
                fragment.mCouponCode.setText("");
            } else if ("COUPON_USED".equalsIgnoreCase(((APIError) throwable).getCode())) {
                fragment.mCouponCode.setHintTextColor(ContextCompat.getColor(fragment.getActivity(), R.color.red));
                fragment.mCouponCode.setHint(fragment.getString("coupon_already_used"));
                fragment.mImage.setColorFilter(ContextCompat.getColor(fragment.getActivity(), R.color.red));
                fragment.mCouponCode.setText("");
            } else {
                // Any other API error code, like any non-API throwable below, goes to showError.
                fragment.showError(throwable);
            }
        } else {
            fragment.showError(throwable);
        }
        fragment.hideLoader("loading");
    }
}
