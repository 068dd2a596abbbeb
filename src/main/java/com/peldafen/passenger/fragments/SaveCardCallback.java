/*
 * Ends a card save started from CreditcardDetailFragment: it hides the fragment's loader, then
 * leaves the screen on success or shows the error on failure.
 */
package com.peldafen.passenger.fragments;

import com.galdano.android.loopback.callbacks.VoidCallback;

class SaveCardCallback implements VoidCallback {
    final CreditcardDetailFragment fragment;

    SaveCardCallback(CreditcardDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess() {
        fragment.hideLoader("loading");
        fragment.getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onError(Throwable throwable) {
        fragment.hideLoader("loading");
        fragment.showError(throwable);
    }
}
