/*
 * Holds three repositories, all created from the backend's REST adapter in the package-private
 * constructor. The nested repositories extend PersistedModelRepository, and two of them add routes
 * in createContract on top of the base contract. Their extra methods pass invokeStaticMethod a
 * params map whose keys fill the route placeholders. Results come back through callbacks, either
 * as a model parsed by JsonObjectParser or as raw JSON or text. Payment data returned by payment
 * method calls is built on the payment data repository, which is reached through
 * Backend.getDefault().
 */
package com.peldafen.passenger.data.managers;

import com.galdano.android.loopback.PersistedModelRepository;
import com.galdano.android.loopback.callbacks.JsonObjectParser;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;
import com.peldafen.passenger.data.models.Payment;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Payment methods, the user's stored payment data and the payments of orders, each through its
 * own repository on the shared backend adapter.
 */
public class PaymentManager {

    private final PaymentMethodRepository mPaymentMethodRepository;
    private final PaymentDataRepository mPaymentDataRepository;
    private final PaymentRepository mPaymentRepository;

    /**
     * The constructor is package-private, so only code in this package, such as Backend, creates
     * it.
     */
    PaymentManager(Backend backend) {
        mPaymentMethodRepository = backend.getRestAdapter().createRepository(PaymentMethodRepository.class);
        mPaymentDataRepository = backend.getRestAdapter().createRepository(PaymentDataRepository.class);
        mPaymentRepository = backend.getRestAdapter().createRepository(PaymentRepository.class);
    }

    public PaymentMethodRepository getPaymentMethodRepository() {
        return mPaymentMethodRepository;
    }

    public PaymentDataRepository getPaymentDataRepository() {
        return mPaymentDataRepository;
    }

    public PaymentRepository getPaymentRepository() {
        return mPaymentRepository;
    }

    public void getAllPaymentMethods(ListCallback<PaymentMethod> callback) {
        mPaymentMethodRepository.findAll(callback);
    }

    /**
     * The server answers with the payment data of the user the access token belongs to.
     */
    public void getAllPaymentData(ListCallback<PaymentData> callback) {
        mPaymentDataRepository.findAll(callback);
    }

    /**
     * Builds an unsaved payment on the payment repository. paymentDataId may be null.
     */
    public Payment newPayment(String paymentMethodId, String paymentDataId, String orderId, String amount) {
        // createObject starts from an empty property map, so only the four setters below give the
        // payment values; nothing here contacts the server.
        Payment payment = mPaymentRepository.createObject(new HashMap<String, Object>());
        payment.setPaymentMethodId(paymentMethodId);
        payment.setPaymentDataId(paymentDataId);
        payment.setOrderId(orderId);
        payment.setAmount(amount);
        return payment;
    }

    /**
     * Routes are keyed by the payment method's tag, which fills the :tag placeholder.
     */
    public static class PaymentMethodRepository extends PersistedModelRepository<PaymentMethod> {
        public PaymentMethodRepository() {
            super("paymentMethod", null, PaymentMethod.class);
        }

        @Override
        public RestContract createContract() {
            // Starting from the base contract keeps the standard routes. Each key added below is
            // the class name, a dot and the method name, the static form RestContract uses, so
            // invokeStaticMethod("token", …) finds the GET route.
            RestContract contract = super.createContract();

            String className = getClassName();

            // The tag parameter fills :tag, e.g. tag card gives /<rest name>/card/token.
            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:tag/token", "GET"),
                    className + ".token");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:tag/nonce", "POST"),
                    className + ".nonce");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:tag/setup", "POST"),
                    className + ".setup");

            return contract;
        }

        /**
         * Hands the client token of the response's "token" field to the callback as a String.
         */
        public void getBraintreeToken(String tag, final ObjectCallback<String> callback) {
            HashMap params = new HashMap();
            params.put("tag", tag);
            // The reply is parsed as a JSON object. optString gives an empty string, not null,
            // when the token field is missing.
            invokeStaticMethod("token", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    callback.onSuccess(response.optString("token"));
                }

                @Override
                public void onError(final Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * brand may be null. The returned payment data is built on the payment data repository.
         */
        public void postNonce(String tag, String brand, Map<String, ?> data, String nonce, ObjectCallback<PaymentData> callback) {
            // A raw HashMap lets strings and the nested data map share one parameter map; brand is
            // put even when it is null.
            HashMap params = new HashMap();
            params.put("tag", tag);
            params.put("brand", brand);
            params.put("data", data);
            params.put("nonce", nonce);
            // JsonObjectParser builds the PaymentData from the reply. This works only when
            // Backend.getDefault() returns the backend whose payment manager holds that
            // repository.
            invokeStaticMethod("nonce", params, new JsonObjectParser<PaymentData>(Backend.getDefault().getPaymentManager().getPaymentDataRepository(), callback));
        }

        public void setupOnAccount(String tag, String debtorCode, ObjectCallback<PaymentData> callback) {
            HashMap params = new HashMap();
            params.put("tag", tag);
            params.put("debtorCode", debtorCode);
            // Uses the same route shape as postNonce, a POST to :tag/setup, but the body carries
            // only the debtor code.
            invokeStaticMethod("setup", params, new JsonObjectParser<PaymentData>(Backend.getDefault().getPaymentManager().getPaymentDataRepository(), callback));
        }
    }

    public static class PaymentDataRepository extends PersistedModelRepository<PaymentData> {
        public PaymentDataRepository() {
            super("paymentData", "paymentData", PaymentData.class);
        }

        /**
         * DELETE /paymentData/:id through the repository's remove route; any successful answer
         * counts, whatever its body.
         */
        public void delete(String id, final VoidCallback callback) {
            HashMap params = new HashMap();
            params.put("id", id);
            // Instance routes are keyed with prototype, so this uses the base contract's
            // prototype.remove entry, with the id filling :id.
            invokeInstanceMethod("remove", params, new Adapter.Callback() {
                @Override
                public void onSuccess(String response) {
                    callback.onSuccess();
                }

                @Override
                public void onError(final Throwable t) {
                    callback.onError(t);
                }
            });
        }
    }

    public static class PaymentRepository extends PersistedModelRepository<Payment> {
        public PaymentRepository() {
            super("payment", null, Payment.class);
        }

        @Override
        public RestContract createContract() {
            RestContract contract = super.createContract();

            String className = getClassName();

            // These routes take the payment id, e.g. id 42 posts to /<rest name>/42/authorize.
            // Both are registered and invoked as static routes even though each acts on one
            // payment.
            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:id/authorize", "POST"),
                    className + ".authorize");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:id/process", "POST"),
                    className + ".process");

            return contract;
        }

        public void authorize(String id, ObjectCallback<Payment> callback) {
            HashMap params = new HashMap();
            params.put("id", id);
            // The reply is parsed into a Payment through this same repository.
            invokeStaticMethod("authorize", params, new JsonObjectParser<Payment>(this, callback));
        }

        public void process(String id, ObjectCallback<Payment> callback) {
            HashMap params = new HashMap();
            params.put("id", id);
            // process follows the same flow as authorize, on the process route.
            invokeStaticMethod("process", params, new JsonObjectParser<Payment>(this, callback));
        }
    }
}
