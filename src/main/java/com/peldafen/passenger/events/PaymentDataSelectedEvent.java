/*
 * Pairs the chosen payment data with a payment method id, passed as a separate string. Both values
 * are fixed at construction and exposed only through getters.
 */
package com.peldafen.passenger.events;

import com.peldafen.passenger.data.models.PaymentData;

public class PaymentDataSelectedEvent {
    private PaymentData paymentData;
    private String paymentmethodId;

    public PaymentDataSelectedEvent(PaymentData paymentData, String paymentmethodId) {
        this.paymentData = paymentData;
        this.paymentmethodId = paymentmethodId;
    }

    public PaymentData getPaymentData() {
        return paymentData;
    }

    public String getPaymentmethodId() {
        return paymentmethodId;
    }
}
