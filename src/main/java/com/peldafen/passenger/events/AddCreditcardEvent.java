/*
 * Reports the outcome of adding a card: a success flag, the resulting payment data id and an
 * optional message. All three are fixed at construction and exposed only through getters.
 */
package com.peldafen.passenger.events;

public class AddCreditcardEvent {
    private boolean success;
    private String mPaymentDataId;
    private String mMessage;

    /**
     * Delegates to the three-argument constructor with a null message, so getMessage returns null
     * for events built this way.
     */
    public AddCreditcardEvent(boolean success, String paymentDataId) {
        this(success, paymentDataId, null);
    }

    public AddCreditcardEvent(boolean success, String paymentDataId, String message) {
        this.success = success;
        this.mPaymentDataId = paymentDataId;
        this.mMessage = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getPaymentDataId() {
        return mPaymentDataId;
    }

    public String getMessage() {
        return mMessage;
    }
}
