// Stand-in for the Adyen pay SDK's CheckoutResponse (billing): the encrypted card data with the
// amount and currency.
package adyen.com.adyenpaysdk.pojo;

import adyen.com.adyenpaysdk.util.Currency;

public class CheckoutResponse {

    private String mPaymentData;
    private float mAmount;
    private Currency mCurrency;

    public String getPaymentData() {
        return mPaymentData;
    }

    public void setPaymentData(String paymentData) {
        mPaymentData = paymentData;
    }

    public float getAmount() {
        return mAmount;
    }

    public void setAmount(float amount) {
        mAmount = amount;
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    public void setCurrency(Currency currency) {
        mCurrency = currency;
    }
}
