/*
 * After the backend deletes a card, removes it from the app's local payment data, clears the
 * stored default if the detail screen's switch showed this card as the default, and pops the
 * detail screen.
 */
package com.peldafen.passenger.fragments;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;

class DeleteCardCallback implements VoidCallback {
    final CreditcardDetailFragment fragment;

    DeleteCardCallback(CreditcardDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess() {
        Application.getSharedInstance().deletePaymentData(fragment.card);
        if (fragment.mDefaultSwitch.isChecked()) {
            Application.removePref(R.string.shared_pref_default_paymentmethod);
        }
        fragment.getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onError(Throwable throwable) {

    }
}
