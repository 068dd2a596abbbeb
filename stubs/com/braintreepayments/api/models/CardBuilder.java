// Stand-in for Braintree 1.x's CardBuilder (billing): the card details handed to tokenize. The
// stand-in's tokenize reads none of them, so they are not kept.
package com.braintreepayments.api.models;

public class CardBuilder {

    public CardBuilder cardholderName(String cardholderName) {
        return this;
    }

    public CardBuilder expirationYear(String expirationYear) {
        return this;
    }

    public CardBuilder expirationMonth(String expirationMonth) {
        return this;
    }

    public CardBuilder cardNumber(String cardNumber) {
        return this;
    }

    public CardBuilder cvv(String cvv) {
        return this;
    }
}
