// Stand-in for the Adyen pay SDK's CardPaymentData (billing): card fields that serialize() turns
// into JSON encrypted with the public key Adyen holds.
package adyen.com.adyenpaysdk.pojo;

import adyen.com.adyenpaysdk.Adyen;
import adyen.com.adyenpaysdk.exceptions.EncrypterException;
import adyen.com.adyenpaysdk.exceptions.NoPublicKeyExeption;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CardPaymentData {

    private String mNumber;
    private String mExpiryMonth;
    private String mExpiryYear;
    private String mCardHolderName;
    private String mCvc;
    private Date mGenerationTime;

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public String getExpiryMonth() {
        return mExpiryMonth;
    }

    public void setExpiryMonth(String expiryMonth) {
        mExpiryMonth = expiryMonth;
    }

    public String getExpiryYear() {
        return mExpiryYear;
    }

    public void setExpiryYear(String expiryYear) {
        mExpiryYear = expiryYear;
    }

    public void setCardHolderName(String cardHolderName) {
        mCardHolderName = cardHolderName;
    }

    public void setCvc(String cvc) {
        mCvc = cvc;
    }

    public void setGenerationTime(Date generationTime) {
        mGenerationTime = generationTime;
    }

    public String serialize() throws EncrypterException, NoPublicKeyExeption {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject json = new JSONObject();
        try {
            json.put("number", mNumber);
            json.put("expiryMonth", mExpiryMonth);
            json.put("expiryYear", mExpiryYear);
            json.put("holderName", mCardHolderName);
            json.put("cvc", mCvc);
            json.put("generationtime", iso.format(mGenerationTime));
        } catch (JSONException e) {
            throw new EncrypterException(e);
        }
        return Adyen.getInstance().encrypt(json.toString());
    }
}
