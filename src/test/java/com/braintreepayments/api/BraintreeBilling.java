package com.braintreepayments.api;

/** Test code's switch of the Braintree stand-in's billing: paid, with the PayPal account's e-mail. */
public final class BraintreeBilling {
    private BraintreeBilling() {
    }

    public static void paid(boolean paid, String payPalEmail) {
        Braintree.paid = paid;
        Braintree.payPalEmail = payPalEmail;
    }
}
