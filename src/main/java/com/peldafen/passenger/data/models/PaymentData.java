/*
 * Holds one stored payment entry for a user: the id of its payment method, a status and a data map
 * that can describe a card, a bank account, a PayPal account, a debtor or an on-account status.
 * The @Transient getters read that map to derive display values: holder name, masked number,
 * expiry, brand and type. Nested card, bank and user values may be either JSONObject or HashMap,
 * so most getters branch on the type of the card and bank entries and read the same keys either
 * way. Every derived getter expects data to be non-null.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.remoting.Transient;
import com.peldafen.passenger.data.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class PaymentData extends Model {

    private String paymentMethodId;

    /**
     * Top-level keys read here include "card", "bank", "user", "paypal", "debtor", "brand",
     * "label" and "status".
     */
    private HashMap<String, Object> data;

    private String userId;

    private String status;

    /**
     * Empty Constructor
     */
    public PaymentData() {
    }

    /**
     * @return The paymentMethodId
     */
    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    /**
     * @return The data
     */
    public HashMap<String, Object> getData() {
        return data;
    }

    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }

    /**
     * @return The userId
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setStatus(String status) {
        this.status =status;
    }
    public String getStatus() {
        return status;
    }

    @Transient
    public String getHolderName() {

        // The JSON branch runs when either card or bank is a JSONObject, and a card is checked
        // before a bank. A JSONException from a missing key is logged and returns null.
        if (data.get("card") instanceof JSONObject || data.get("bank") instanceof JSONObject) {
            if (data.get("card") != null) {
                try {
                    return ((JSONObject) data.get("card")).getString("holderName");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }

            } else if (data.get("bank") != null) {
                try {
                    // For a bank the ownerName is used; otherwise the user's names are joined with
                    // a space, e.g. first_name "A" and last_name "B" give "A B".
                    if (!Utils.isNull(((JSONObject) data.get("bank")).getString("ownerName"))) {
                        return ((JSONObject) data.get("bank")).getString("ownerName");
                    } else if (!Utils.isNull(data.get("user"))) {
                        return String.format("%s %s", ((JSONObject) data.get("user")).getString("first_name"), ((JSONObject) data.get("user")).getString("last_name"));
                    } else {
                        return null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }


            } else {
                return null;
            }
        } else if (data.get("card") instanceof HashMap || data.get("bank") instanceof HashMap) {
            if (data.get("card") != null) {

                return (String) ((HashMap)data.get("card")).get("holderName");

            } else if (data.get("bank") != null) {
                if (!Utils.isNull(((HashMap)data.get("bank")).get("ownerName"))) {
                    return (String) ((HashMap)data.get("bank")).get("ownerName");
                } else if (!Utils.isNull(data.get("user"))) {
                    return String.format("%s %s", ((HashMap)data.get("user")).get("first_name"), ((HashMap)data.get("user")).get("last_name"));
                } else {
                    return null;
                }


            } else {
                return null;
            }
        } else {

            // When neither card nor bank is a JSONObject or HashMap, a PayPal entry gives its
            // email; otherwise a debtor entry gives its holderName.
            if (!Utils.isNull(data.get("paypal"))){
                return (String) ((HashMap)data.get("paypal")).get("paypalEmail");
            }
            if (!Utils.isNull(data.get("debtor"))){
                return (String) ((HashMap)data.get("debtor")).get("holderName");
            }
            return null;
        }
    }

    @Transient
    public String getCardNumber() {
        // A card is shown as a fixed mask plus the stored number, e.g. "1234" gives "**** ****
        // **** 1234".
        if (data.get("card") instanceof JSONObject || data.get("bank") instanceof JSONObject) {
            if (data.get("card") != null) {
                try {
                    return String.format("**** **** **** %s", ((JSONObject) data.get("card")).getString("number"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }

            } else if (data.get("bank") != null && ((JSONObject) data.get("bank")).opt("iban") != null) {

                try {
                    // Replaces each word character that has at least four more word characters
                    // right after it, so "AB12345678" becomes "******5678".
                    return ((JSONObject) data.get("bank")).getString("iban").replaceAll("\\w(?=\\w{4})", "*");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            // Also returned for a bank without an iban.
            return null;
        } else if (data.get("card") instanceof HashMap || data.get("bank") instanceof HashMap) {

            if (data.get("card") != null) {
                return String.format("**** **** **** %s", (String) ((HashMap)data.get("card")).get("number"));
            } else if (data.get("bank") != null && ((HashMap)data.get("bank")).get("iban") != null) {
                return ((String) ((HashMap)data.get("bank")).get("iban")).replaceAll("\\w(?=\\w{4})", "*");
            }
            return null;
        } else {
            return null;
        }
    }

    @Transient
    public String getExpireDate() {

        // Only card entries have an expiry. The result is "month/year" from expiryMonth and
        // expiryYear, and a missing HashMap key is printed as "null".
        if (data.get("card") instanceof JSONObject) {
            if (data.get("card") != null) {
                try {
                    return String.format("%s/%s", ((JSONObject) data.get("card")).getString("expiryMonth"), ((JSONObject) data.get("card")).get("expiryYear"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }

            } else {
                return null;
            }
        } else if (data.get("card") instanceof HashMap) {

            if (data.get("card") != null) {
                return String.format("%s/%s", ((HashMap)data.get("card")).get("expiryMonth"), ((HashMap)data.get("card")).get("expiryYear"));
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Transient
    public String getBrand() {
        // A top-level "brand" entry is checked first; then the bank's logo, falling back to its
        // bankName.
        if (!Utils.isNull(data.get("brand"))) {
            return (String) data.get("brand");
        } else if (!Utils.isNull(data.get("bank"))) {

            if (data.get("bank") instanceof HashMap) {
                if (!Utils.isNull(((HashMap)data.get("bank")).get("logo"))) {
                    return (String) ((HashMap)data.get("bank")).get("logo");
                } else {
                    return (String) ((HashMap)data.get("bank")).get("bankName");
                }
            } else if (data.get("bank") instanceof JSONObject) {
                try {
                    if (!Utils.isNull(((JSONObject) data.get("bank")).getString("logo"))) {
                        return ((JSONObject) data.get("bank")).getString("logo");
                    } else {
                        return ((JSONObject) data.get("bank")).getString("bankName");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }

        } else {
            return null;
        }
    }

    @Transient
    public String getLabel() {
        return (String) data.get("label");
    }

    @Transient
    public String getType() {
        // Checked in this order, so an entry with both card and bank reports "card"; a top-level
        // status marks an on-account entry.
        if (!Utils.isNull(data.get("card"))) {
            return "card";
        } else if (!Utils.isNull(data.get("bank"))) {
            return "bank";
        } else if (!Utils.isNull(data.get("status"))) {
            return "account";
        } else if (!Utils.isNull(data.get("paypal"))) {
            return "paypal";
        } else {
            return null;
        }
    }

    @Transient
    public String getOnAccountStatus() {
        // Reads the status inside the data map, which is separate from the status field set
        // through setStatus.
        if (!Utils.isNull(data.get("status"))) {
            return (String) data.get("status");
        } else {
            return null;
        }
    }
}
