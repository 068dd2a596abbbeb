package com.peldafen.passenger.data.models;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.Transient;
import com.peldafen.passenger.data.managers.Backend;

import java.util.HashMap;

/**
 * Payment of an order. The amount is a string of cents. Server actions go through the
 * PaymentManager's PaymentRepository.
 */
public class Payment extends Model {

    private String orderId;
    private String paymentMethodId;
    private String paymentDataId;
    private String amount;
    private String status;
    private PaymentMethod paymentMethod;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public String getPaymentDataId() {
        return paymentDataId;
    }

    public void setPaymentDataId(String paymentDataId) {
        this.paymentDataId = paymentDataId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Included by the server; transient, so it is not sent back with the payment.
     */
    @Transient
    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(HashMap<String, Object> paymentMethod) {
        this.paymentMethod = BeanUtil.objectFromMap(paymentMethod, PaymentMethod.class);
    }

    /**
     * Payments built from an order's payment response have no repository, so these actions use
     * the PaymentManager's repository.
     */
    public void authorize(String id, ObjectCallback<Payment> callback) {
        Backend.getDefault().getPaymentManager().getPaymentRepository().authorize(id, callback);
    }

    public void process(String id, ObjectCallback<Payment> callback) {
        Backend.getDefault().getPaymentManager().getPaymentRepository().process(id, callback);
    }
}
