// Stand-in for Braintree 1.x's PayPalAccount (billing): a tokenized PayPal account.
package com.braintreepayments.api.models;

public class PayPalAccount extends PaymentMethod {

    private final String mEmail;

    public PayPalAccount(String nonce, String email) {
        super(nonce);
        mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }
}
