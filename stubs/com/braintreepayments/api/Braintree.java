// Stand-in for Braintree 1.x's Braintree client (billing). Set-up works with any client token.
// Tokenizing a card or a PayPal account answers unpaid: no payment method is created and the
// listeners hear nothing. Only test code (this package) may set it to paid.
package com.braintreepayments.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PayPalAccount;
import com.braintreepayments.api.models.PaymentMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Braintree {

    /** Set from test code only: tokenizing then creates payment methods. */
    static boolean paid;
    /** Set from test code only: the e-mail of the PayPal account a paid PayPal flow gives. */
    static String payPalEmail;

    public interface Listener {
    }

    public interface BraintreeSetupFinishedListener {
        void onBraintreeSetupFinished(boolean setupSuccessful, Braintree braintree, String errorMessage, Exception exception);
    }

    public interface PaymentMethodNonceListener extends Listener {
        void onPaymentMethodNonce(String paymentMethodNonce);
    }

    public interface PaymentMethodCreatedListener extends Listener {
        void onPaymentMethodCreated(PaymentMethod paymentMethod);
    }

    private final List<Listener> mListeners = new ArrayList<>();

    private Braintree() {
    }

    /** Answers on the main thread; fails only without a client token. */
    public static void setup(Context context, String clientToken, BraintreeSetupFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(clientToken)) {
                listener.onBraintreeSetupFinished(false, null, "No client token", null);
            } else {
                listener.onBraintreeSetupFinished(true, new Braintree(), null, null);
            }
        });
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void tokenize(CardBuilder cardBuilder) {
        create(new PaymentMethod(UUID.randomUUID().toString()));
    }

    /** No PayPal here: the result comes back only when the caller's onActivityResult is handed one. */
    public void startPayWithPayPal(Activity activity, int requestCode) {
        Log.i("Braintree", "PayPal flow started, request code " + requestCode);
    }

    public void finishPayWithPayPal(Activity activity, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            create(new PayPalAccount(UUID.randomUUID().toString(), payPalEmail));
        }
    }

    private void create(PaymentMethod paymentMethod) {
        if (!paid) {
            Log.i("Braintree", "declined: unpaid");
            return;
        }
        for (Listener listener : new ArrayList<>(mListeners)) {
            if (listener instanceof PaymentMethodCreatedListener) {
                ((PaymentMethodCreatedListener) listener).onPaymentMethodCreated(paymentMethod);
            }
            if (listener instanceof PaymentMethodNonceListener) {
                ((PaymentMethodNonceListener) listener).onPaymentMethodNonce(paymentMethod.getNonce());
            }
        }
    }
}
