// Stand-in for Braintree 1.x's CardBuilder (billing): the card details handed to tokenize.
package com.braintreepayments.api.models;

public class CardBuilder {

    private String mCardholderName;
    private String mExpirationYear;
    private String mExpirationMonth;
    private String mCardNumber;
    private String mCvv;

    public CardBuilder cardholderName(String cardholderName) {
        mCardholderName = cardholderName;
        return this;
    }

    public CardBuilder expirationYear(String expirationYear) {
        mExpirationYear = expirationYear;
        return this;
    }

    public CardBuilder expirationMonth(String expirationMonth) {
        mExpirationMonth = expirationMonth;
        return this;
    }

    public CardBuilder cardNumber(String cardNumber) {
        mCardNumber = cardNumber;
        return this;
    }

    public CardBuilder cvv(String cvv) {
        mCvv = cvv;
        return this;
    }
}
