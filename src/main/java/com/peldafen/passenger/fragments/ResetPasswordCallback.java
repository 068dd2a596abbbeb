/*
 * Handles the password reset result for ForgotPasswordFragment, hiding its loader first in both
 * cases. On success, and only while the fragment still has an activity, it shows a confirmation
 * message whose dismissal pops the screen.
 */
package com.peldafen.passenger.fragments;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.data.models.APIError;

class ResetPasswordCallback implements VoidCallback {
    final ForgotPasswordFragment fragment;

    ResetPasswordCallback(ForgotPasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess() {
        fragment.hideLoader("loading");
        if (fragment.getActivity() != null) {
            fragment.showMessage(fragment.getString("pasword_reset_successful")).setOnDismissListener(dialog -> ResetPasswordCallback.this.fragment.getActivity().getSupportFragmentManager().popBackStack());
        }
    }

    @Override
    public void onError(Throwable throwable) {
        fragment.hideLoader("loading");
        if (throwable instanceof APIError) {
            // This match is case-sensitive, unlike the coupon error codes. Other API codes and
            // non-API errors go to showError.
            if ("USER_NOT_FOUND".equals(((APIError) throwable).getCode())) {
                fragment.showMessage(fragment.getString("user_not_found"));
            } else {
                fragment.showError(throwable);
            }
        } else {
            fragment.showError(throwable);
        }
    }
}
