package com.peldafen.passenger.data;

import adyen.com.adyenpaysdk.a.a;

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
import okhttp3.e;
import okhttp3.f;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.u;
import okhttp3.v;
import okhttp3.x;
import okhttp3.y;
import okhttp3.z;

import org.greenrobot.eventbus.c;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAdyenToken extends AsyncTask {
    private JSONObject jsonData = null;
    private v mClient;
    private String encodedCredentials, credentials, username, password, env;
    private VoidCallback mCallBack;
    private a mCardPaymentData;
    private String mPaymentMethod, mLabel;
    private static final String TAG = "GetAdyenToken";


    public GetAdyenToken(JSONObject data, a cardPaymentData, String paymentMethod, String label, VoidCallback callback) {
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
            String url = String.format("https://pal-%s.adyen.com/pal/servlet/Payment/v18/authorise", env);
            y body = getBody(String.valueOf(jsonData));

            HttpUrl httpUrl = HttpUrl.e(url);
            x request = new x.a()
                    .a(httpUrl)
                    .b("Authorization", encodedCredentials)
                    .b("Content-Type", "application/json")
                    .b("Content-Length", (String.valueOf(body.b())))
                    .a(body)
                    .b();
            mClient.a(request).a(new f() {
                @Override
                public void onFailure(e call, IOException e) {
                    Log.e(TAG, "onFailure: " + e.toString());
                    e.printStackTrace();
                    mCallBack.onError(e);
                }

                @Override
                public void onResponse(e call, z response) throws IOException {
                    String res = null;
                    try {
                        res = response.h().string();
                    if (response.c() == 200) {
                        JSONObject reader = new JSONObject(res);
                            if (reader != null && "Authorised".equalsIgnoreCase(reader.getString("resultCode"))) {
                                final String pspRef = (String) reader.get("pspReference");
                                getAdyenRecurringContract(pspRef);
                            } else {
                                c.a().d(new AddCreditcardEvent(false, null, Application.getSharedInstance().getString("creditcard_refused")));
                            }
                        } else {
                                new AlertDialog.Builder(Application.getSharedInstance())
                                        .setTitle(Application.getSharedInstance().getString("Error"))
                                        .setMessage(res)
                                        .setPositiveButton(Application.getSharedInstance().getString("ok"), null);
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

    private void getAdyenRecurringContract(final String pspRef) {

        Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>() {
            @Override
            public void onSuccess(User currentUser) {
                JSONObject jsonRecurringDetailsRequest = new JSONObject();
                JSONObject recurringContract = new JSONObject();
                try {
                    recurringContract.put("contract", "RECURRING");
                    jsonRecurringDetailsRequest.put("merchantAccount", Application.getSharedInstance().getString(R.string.adyen_account_name));
                    jsonRecurringDetailsRequest.put("shopperReference", currentUser.getId());
                    jsonRecurringDetailsRequest.put("recurring", recurringContract);
                    String url = String.format("https://pal-%s.adyen.com/pal/servlet/Recurring/v18/listRecurringDetails", env);

                    y body = getBody(String.valueOf(jsonRecurringDetailsRequest));

                    HttpUrl httpUrl = HttpUrl.e(url);
                    x.a requestBuilder = null;
                    try {
                        requestBuilder = new x.a()
                                .a(httpUrl)
                                .b("Authorization", encodedCredentials)
                                .b("Content-Type", "application/json")
                                .b("Content-Length", (String.valueOf(body.b())))
                                .a(body);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    x request = requestBuilder.b();
                    mClient.a(request).a(new f() {
                        @Override
                        public void onFailure(e call, IOException e) {
                            Log.e(TAG, "onFailure: " + e.toString());
                            e.printStackTrace();
                            mCallBack.onError(e);
                        }

                        @Override
                        public void onResponse(e call, z response) throws IOException {
                            String res = null;
                            try {
                                res = response.h().string();
                                Log.d(TAG, "onResponse: " + "\n" + res);
                                JSONObject reader = new JSONObject(res);
                                boolean pspRefFound = false;
                                JSONArray detailsArray = (JSONArray) reader.get("details");
                                for (int i = 0; i < detailsArray.length(); i++) {
                                    JSONObject details = new JSONObject(String.valueOf(detailsArray.getJSONObject(i).getJSONObject("RecurringDetail")));
                                    if (details.has("card")) {
                                        JSONObject card = details.getJSONObject("card");
                                        String cardNumber = card.getString("number");
                                        String cardNum = mCardPaymentData.a().replaceAll("\\s+", "");
                                        cardNum = cardNum.trim();
                                        String cardNumberStr = cardNum.substring(cardNum.length() - 4);
                                        if (cardNumberStr.equals(cardNumber)) {
                                            int expiryMonthInt = Integer.valueOf(card.getString("expiryMonth"));
                                            String expiryYearStr = card.getString("expiryYear");
                                            int chosenExpMonth = Integer.valueOf(mCardPaymentData.b());
                                            String choosenExpYear = mCardPaymentData.c();
                                            if (chosenExpMonth == expiryMonthInt && choosenExpYear.equals(expiryYearStr)) {
                                                final String recurringDetailsReference = details.getString("recurringDetailReference");
                                                Application.getAllPaymentData(new ListCallback<PaymentData>() {
                                                    @Override
                                                    public void onSuccess(List<PaymentData> paymentDatas) {
                                                        PaymentData paymentData = null;
                                                        for (PaymentData d : paymentDatas) {
                                                            if (!Utils.isNull(d.getCardNumber()) && d.getCardNumber().equals(cardNumber)) {
                                                                paymentData = d;
                                                                Application.addPaymentData(paymentData);
                                                                c.a().d(new AddCreditcardEvent(true, paymentData.getId()));
                                                                break;
                                                            }
                                                        }
                                                        if (paymentData == null) {
                                                            final PaymentData finalPaymentData = Backend.getDefault().getPaymentManager().getPaymentDataRepository().createObject(new HashMap<String, Object>());

                                                            HashMap<String, Object> method = new HashMap<String, Object>();
                                                            method.put("token", recurringDetailsReference);
                                                            method.put("label", mLabel);
                                                            try {
                                                                method.put("brand",details.getString("variant"));
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            method.put("card", card);

                                                            finalPaymentData.setData(method);
                                                            finalPaymentData.setStatus("completed");
                                                            finalPaymentData.setPaymentMethodId(mPaymentMethod);
                                                            finalPaymentData.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());
                                                            finalPaymentData.save(new VoidCallback() {
                                                                @Override
                                                                public void onSuccess() {
                                                                    Application.addPaymentData(finalPaymentData);
                                                                    c.a().d(new AddCreditcardEvent(true, finalPaymentData.getId()));
                                                                }

                                                                @Override
                                                                public void onError(Throwable t) {
                                                                    c.a().d(new AddCreditcardEvent(false, null, t.getMessage()));
                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Throwable t) {
                                                        mCallBack.onError(t);
                                                    }
                                                }, false);
                                                pspRefFound = true;
                                                break;
                                            }
                                        }
                                    }
                                }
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
                Log.e(TAG, "onError: ", t);
                mCallBack.onError(t);
            }
        });

    }

    public v createClient() {
        if (mClient == null) {
            v.a builder = new v.a();
            builder.b(new StethoInterceptor());
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // Headers are not logged, they carry the API credentials
            interceptor.a(HttpLoggingInterceptor.Level.BASIC);
            builder.a(interceptor);
            builder.a(true);
            builder.a(30, TimeUnit.SECONDS);
            builder.b(30, TimeUnit.SECONDS);
            return builder.b();
        } else {
            return mClient;
        }
    }

    private y getBody(String params) {
        y body = null;
        Log.d(TAG, "getBody:\n" + params);
        try {
            body = y.a(u.a("application/json; charset=utf-8"), params);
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
