/*
 * Registers a card with Adyen as a stored, recurring payment method and reports the outcome.
 * doInBackground posts the card JSON to the Payment authorise endpoint with basic auth. When the
 * response reports "Authorised", getAdyenRecurringContract fetches the current user and lists that
 * shopper's recurring details. It finds the detail whose last four digits and expiry match
 * mCardPaymentData, then reuses an existing PaymentData with that card number or creates and saves
 * a new one. Results travel as AddCreditcardEvent posts on EventBus or as mCallBack.onError. Both
 * HTTP calls are enqueued on OkHttp, so doInBackground returns null before any response arrives.
 */
package com.peldafen.passenger.data;

import adyen.com.adyenpaysdk.pojo.CardPaymentData;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.AddCreditcardEvent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAdyenToken extends AsyncTask {
    /**
     * Authorisation payload, sent as its JSON text through String.valueOf.
     */
    private JSONObject jsonData = null;
    private OkHttpClient mClient;
    /**
     * env is "test" or "live" and fills the %s of the host pattern; encodedCredentials is the full
     * Authorization header value.
     */
    private String encodedCredentials, credentials, username, password, env;
    private VoidCallback mCallBack;
    /**
     * Card details entered by the user, kept so the recurring details returned by Adyen can be
     * matched back to this card.
     */
    private CardPaymentData mCardPaymentData;
    /**
     * mPaymentMethod becomes the payment method id of a newly created PaymentData, and mLabel is
     * stored in its data map.
     */
    private String mPaymentMethod, mLabel;
    private static final String TAG = "GetAdyenToken";


    public GetAdyenToken(JSONObject data, CardPaymentData cardPaymentData, String paymentMethod, String label, VoidCallback callback) {
        if ("YourTaxiApp".equals(Application.getSharedInstance().getString(R.string.app_name))) {
            env = "test";
        } else {
            env = "live";
        }

        this.jsonData = data;
        this.mClient = createClient();
        this.username = Application.getSharedInstance().getString(R.string.adyen_api_user_live);
        this.password = Application.getSharedInstance().getString(R.string.adyen_api_pw_live);
        this.credentials = String.format("%s:%s", username, password);
        try {
            // NO_WRAP keeps the Base64 of "user:password" on one line, giving a header of the form
            // "Basic <base64>" with no embedded newline.
            this.encodedCredentials = String.format("Basic %s", new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        mCardPaymentData = cardPaymentData;
        mPaymentMethod = paymentMethod;
        mLabel = label;
        mCallBack = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {

        try {
            // The system property "host.adyen" can replace the default host, but the result still
            // passes through String.format with env, so an override without %s simply ignores env.
            String url = String.format(System.getProperty("host.adyen", "https://pal-%s.adyen.com") + "/pal/servlet/Payment/v18/authorise", env);
            RequestBody body = getBody(String.valueOf(jsonData));

            HttpUrl httpUrl = HttpUrl.parse(url);
            Request request = new Request.Builder()
                    .url(httpUrl)
                    .addHeader("Authorization", encodedCredentials)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Content-Length", (String.valueOf(body.contentLength())))
                    .post(body)
                    .build();
            // enqueue runs the call asynchronously, so these callbacks arrive on an OkHttp worker
            // thread rather than the main thread.
            mClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "onFailure: " + e.toString());
                    e.printStackTrace();
                    mCallBack.onError(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String res = null;
                    try {
                        // The response body can be read only once, so it is kept in res for both
                        // the JSON parsing and the error message.
                        res = response.body().string();
                    if (response.code() == 200) {
                        JSONObject reader = new JSONObject(res);
                            // Only a resultCode of "Authorised", compared case-insensitively,
                            // moves on to the recurring lookup; any other code counts as a refused
                            // card.
                            if (reader != null && "Authorised".equalsIgnoreCase(reader.getString("resultCode"))) {
                                final String pspRef = (String) reader.get("pspReference");
                                getAdyenRecurringContract(pspRef);
                            } else {
                                // A refusal is reported only through the event, with false, no
                                // payment id and a localized message; mCallBack is not called on
                                // this path.
                                EventBus.getDefault().post(new AddCreditcardEvent(false, null, Application.getSharedInstance().getString("creditcard_refused")));
                            }
                        } else {
                                new AlertDialog.Builder(Application.getSharedInstance())
                                        .setTitle(Application.getSharedInstance().getString("Error"))
                                        .setMessage(res)
                                        .setPositiveButton(Application.getSharedInstance().getString("ok"), null);
                            // Non-200 responses reach the caller as onError with a null Throwable.
                            mCallBack.onError(null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });


        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Needs the current user first, because the user's id serves as the shopperReference under
     * which Adyen stored the recurring contract.
     */
    private void getAdyenRecurringContract(final String pspRef) {

        Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>() {
            @Override
            public void onSuccess(User currentUser) {
                JSONObject jsonRecurringDetailsRequest = new JSONObject();
                JSONObject recurringContract = new JSONObject();
                try {
                    // Asks only for details stored under the RECURRING contract type.
                    recurringContract.put("contract", "RECURRING");
                    jsonRecurringDetailsRequest.put("merchantAccount", Application.getSharedInstance().getString(R.string.adyen_account_name));
                    jsonRecurringDetailsRequest.put("shopperReference", currentUser.getId());
                    jsonRecurringDetailsRequest.put("recurring", recurringContract);
                    // Same host override and env substitution as the authorise request.
                    String url = String.format(System.getProperty("host.adyen", "https://pal-%s.adyen.com") + "/pal/servlet/Recurring/v18/listRecurringDetails", env);

                    RequestBody body = getBody(String.valueOf(jsonRecurringDetailsRequest));

                    HttpUrl httpUrl = HttpUrl.parse(url);
                    Request.Builder requestBuilder = null;
                    try {
                        requestBuilder = new Request.Builder()
                                .url(httpUrl)
                                .addHeader("Authorization", encodedCredentials)
                                .addHeader("Content-Type", "application/json")
                                .addHeader("Content-Length", (String.valueOf(body.contentLength())))
                                .post(body);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Request request = requestBuilder.build();
                    mClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, "onFailure: " + e.toString());
                            e.printStackTrace();
                            mCallBack.onError(e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String res = null;
                            try {
                                res = response.body().string();
                                // The full listRecurringDetails response is written to the debug
                                // log.
                                Log.d(TAG, "onResponse: " + "\n" + res);
                                JSONObject reader = new JSONObject(res);
                                boolean pspRefFound = false;
                                // Each element wraps its data in a "RecurringDetail" object, which
                                // is copied into a standalone JSONObject before use.
                                JSONArray detailsArray = (JSONArray) reader.get("details");
                                for (int i = 0; i < detailsArray.length(); i++) {
                                    JSONObject details = new JSONObject(String.valueOf(detailsArray.getJSONObject(i).getJSONObject("RecurringDetail")));
                                    if (details.has("card")) {
                                        JSONObject card = details.getJSONObject("card");
                                        String cardNumber = card.getString("number");
                                        // The entered number is stripped of whitespace and cut to
                                        // its last four digits, since that is what the card
                                        // "number" holds here; for example "4111 1111 1111 1234"
                                        // becomes "4111111111111234" and then "1234".
                                        String cardNum = mCardPaymentData.getNumber().replaceAll("\\s+", "");
                                        cardNum = cardNum.trim();
                                        String cardNumberStr = cardNum.substring(cardNum.length() - 4);
                                        if (cardNumberStr.equals(cardNumber)) {
                                            // The month is compared as an integer, so "3" and "03"
                                            // match, while the year must match as an exact string.
                                            int expiryMonthInt = Integer.valueOf(card.getString("expiryMonth"));
                                            String expiryYearStr = card.getString("expiryYear");
                                            int chosenExpMonth = Integer.valueOf(mCardPaymentData.getExpiryMonth());
                                            String choosenExpYear = mCardPaymentData.getExpiryYear();
                                            if (chosenExpMonth == expiryMonthInt && choosenExpYear.equals(expiryYearStr)) {
                                                final String recurringDetailsReference = details.getString("recurringDetailReference");
                                                // This lookup is asynchronous; its result arrives
                                                // after the loop below has already ended.
                                                Application.getAllPaymentData(new ListCallback<PaymentData>() {
                                                    @Override
                                                    public void onSuccess(List<PaymentData> paymentDatas) {
                                                        PaymentData paymentData = null;
                                                        for (PaymentData d : paymentDatas) {
                                                            // The first stored PaymentData whose card number
                                                            // equals the last four digits is reused: it is added
                                                            // to the application's list, and a success event
                                                            // with its id is posted.
                                                            if (!Utils.isNull(d.getCardNumber()) && d.getCardNumber().equals(cardNumber)) {
                                                                paymentData = d;
                                                                Application.addPaymentData(paymentData);
                                                                EventBus.getDefault().post(new AddCreditcardEvent(true, paymentData.getId()));
                                                                break;
                                                            }
                                                        }
                                                        if (paymentData == null) {
                                                            // When nothing matched, a new PaymentData is built
                                                            // from an empty map and then filled in with the
                                                            // token, label, brand and card.
                                                            final PaymentData finalPaymentData = Backend.getDefault().getPaymentManager().getPaymentDataRepository().createObject(new HashMap<String, Object>());

                                                            HashMap<String, Object> method = new HashMap<String, Object>();
                                                            method.put("token", recurringDetailsReference);
                                                            method.put("label", mLabel);
                                                            try {
                                                                // The card brand comes from "variant"; if that key
                                                                // is missing, the error is only printed and the map
                                                                // goes without a brand.
                                                                method.put("brand",details.getString("variant"));
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            // The matched card JSONObject is stored as the card
                                                            // entry, next to the recurring token that future
                                                            // payments reference.
                                                            method.put("card", card);

                                                            finalPaymentData.setData(method);
                                                            finalPaymentData.setStatus("completed");
                                                            finalPaymentData.setPaymentMethodId(mPaymentMethod);
                                                            finalPaymentData.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());
                                                            // The record is saved on the backend before the
                                                            // application list is updated, so the success event
                                                            // carries a server-side id.
                                                            finalPaymentData.save(new VoidCallback() {
                                                                @Override
                                                                public void onSuccess() {
                                                                    Application.addPaymentData(finalPaymentData);
                                                                    EventBus.getDefault().post(new AddCreditcardEvent(true, finalPaymentData.getId()));
                                                                }

                                                                @Override
                                                                public void onError(Throwable t) {
                                                                    EventBus.getDefault().post(new AddCreditcardEvent(false, null, t.getMessage()));
                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Throwable t) {
                                                        mCallBack.onError(t);
                                                    }
                                                }, false);
                                                // Only the first matching card is used; the loop
                                                // stops here whether or not the later lookup
                                                // succeeds.
                                                pspRefFound = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // An empty details array, or one with no card matching both digits
                                // and expiry, ends in a "no_contract_found" error.
                                if (!pspRefFound) {
                                    mCallBack.onError(new Throwable("no_contract_found"));
                                }
                            } catch (JSONException j) {
                                j.printStackTrace();
                                mCallBack.onError(j);
                            }
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    mCallBack.onError(e);
                }
            }

            @Override
            public void onError(Throwable t) {
                // If the current user cannot be loaded, that error is passed to the caller and no
                // recurring lookup is sent.
                Log.e(TAG, "onError: ", t);
                mCallBack.onError(t);
            }
        });

    }

    /**
     * Returns the existing client when one is set; the constructor calls this while mClient is
     * still null, so a new client is built there.
     */
    public OkHttpClient createClient() {
        if (mClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addNetworkInterceptor(new StethoInterceptor());
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // Headers are not logged, they carry the API credentials
            interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            builder.addInterceptor(interceptor);
            // Connection failures are retried, and both connect and read give up after 30 seconds.
            builder.retryOnConnectionFailure(true);
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            return builder.build();
        } else {
            return mClient;
        }
    }

    /**
     * Wraps the JSON text as a UTF-8 application/json body; any failure is logged and null is
     * returned.
     */
    private RequestBody getBody(String params) {
        RequestBody body = null;
        Log.d(TAG, "getBody:\n" + params);
        try {
            body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params);
        } catch (Throwable e) {
            Log.e(TAG, "Couldn't encode JSON params", e);
        }
        return body;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
    }
}
