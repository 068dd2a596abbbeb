// Stand-in for Braintree 1.x's PaymentMethod (billing): a tokenized payment method.
package com.braintreepayments.api.models;

public class PaymentMethod {

    private final String mNonce;

    public PaymentMethod(String nonce) {
        mNonce = nonce;
    }

    public String getNonce() {
        return mNonce;
    }
}
