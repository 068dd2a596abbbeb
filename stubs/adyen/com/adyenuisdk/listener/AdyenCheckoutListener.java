// Stand-in for the Adyen UI SDK's AdyenCheckoutListener (billing).
package adyen.com.adyenuisdk.listener;

import adyen.com.adyenpaysdk.pojo.CheckoutResponse;

public interface AdyenCheckoutListener {

    void checkoutAuthorizedPayment(CheckoutResponse response);

    void checkoutFailedWithError(String error);
}
