/*
 * Builds a signed payment form, shows it in a WebView (or an external browser for one issuer id),
 * and handles the result redirect. onCreate sets most form fields from the arguments and starts
 * fetching the current user, whose email, id and device language complete the form.
 * onActivityCreated builds the WebView clients and then either calls loadURL at once or sets
 * needLoad so the user callback calls it, because loadURL needs both the user fields and the
 * WebView. loadURL signs the fields with HMAC-SHA256 and sends them. The result arrives either as
 * a callback-scheme URL inside the WebView or as a sticky PaymentSetupCallbackEvent, and both go
 * to handleOverride, which finishes the booking or setup flow and pops the back stack.
 */
package com.peldafen.passenger.fragments;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.common.io.BaseEncoding;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.EventPaymentSuccessful;
import com.peldafen.passenger.events.PaymentSetupCallbackEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;

public class IdealSetupFragment extends BaseFragment {

    private ViewGroup mRootView;
    private WebView mWebView;
    private ProgressBar mProgressBar;

    //Post Values
    private String brandCode;
    private String currencyCode;
    private String issuerId;
    private String merchantAccount;
    private String merchantReference;
    private String paymentAmount;
    private String recurringContract;
    private String sessionValidity;
    private String shipBeforeDate;
    private String shopperEmail;
    private String shopperLocale;
    private String shopperReference;
    private String skinCode;
    /**
     * Set only by loadURL, as the trimmed Base64 HMAC of the other form fields.
     */
    private String merchantSig;

    /**
     * Target of the form, built in onCreate from the host.adyen system property (or its default
     * host) plus the skip-details path.
     */
    private String mUrl;

    /**
     * Selects the booking flow over the payment-method setup flow. It stays false unless the
     * arguments carry bundle_booking_ride and do not carry bundle_paymentdata_id.
     */
    private boolean mBookRide;
    private String mOrderId;

    /**
     * Set by onActivityCreated when the user fetch has not finished yet, so the fetch callback
     * calls loadURL once the WebView and its clients exist.
     */
    private boolean needLoad;

    private WebViewClient mWebViewClient;
    private WebChromeClient mChromeClient;

    private String mPaymentAmount;
    /**
     * Id of the payment data record being set up. handleOverride fetches this record on success
     * and deletes it on failure.
     */
    private String mPaymentDataId;

    public static IdealSetupFragment getInstance() {
        return new IdealSetupFragment();
    }

    public IdealSetupFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get extras for webview fragment
        if (getArguments() != null) {
            issuerId = getArguments().getString(getString(R.string.bundle_issuer_id));
            // The payment data id is checked first, so if both keys are present the booking flag
            // is never read and the setup flow is used.
            if (getArguments().containsKey(getString(R.string.bundle_paymentdata_id))){
                mPaymentDataId = getArguments().getString(getString(R.string.bundle_paymentdata_id));
            }else if (getArguments().containsKey(getString(R.string.bundle_booking_ride)) ){
                mBookRide = getArguments().getBoolean(getString(R.string.bundle_booking_ride));
                mOrderId = getArguments().getString(getString(R.string.bundle_orderid));
                mPaymentAmount = getArguments().getString(getString(R.string.bundle_payment_amount));
            }
        }

        brandCode = "ideal";
        currencyCode = "EUR";
        merchantAccount = getString(R.string.adyen_account_name);
        // A booking sends the amount string passed in the arguments, and a setup always sends the
        // fixed amount "1". Both the amount and the contract type below become part of the signed
        // data.
        if (mBookRide){
            paymentAmount = mPaymentAmount;
        }else{
            paymentAmount = "1";
        }

        if (mBookRide){
            recurringContract = "ONECLICK";
        }
        else {
            recurringContract = "RECURRING";
        }
        skinCode = getString(R.string.adyen_ideal_skincode);

        // set session validity to 2 hours
        MutableDateTime mdt = MutableDateTime.now(DateTimeZone.UTC);
        // The session ends two hours from now in UTC, and shipBeforeDate is taken from that same
        // moment.
        mdt.addHours(2);

        sessionValidity = mdt.toString();
        // Month and day are plain ints, so single-digit values are written with one digit and no
        // leading zero.
        shipBeforeDate = String.format("%s-%s-%s", mdt.getYear(), mdt.getMonthOfYear(), mdt.getDayOfMonth());

        // The reference is the order id for a booking and the payment data id for a setup, the
        // same id that handleOverride later fetches or deletes.
        if (mBookRide) {
            merchantReference = mOrderId;
        }else {
            merchantReference = mPaymentDataId;
        }

        // The loader stays up until the user arrives. onSuccess fills the last three shopper
        // fields and loads only if needLoad is set, since before onActivityCreated there is no
        // WebViewClient to attach.
        showLoader("loader");
        Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>() {
            @Override
            public void onSuccess(User data) {
                hideLoader("loader");
                shopperEmail = data.getEmail();
                // Only the language code is sent, for example "en" from an English locale, not the
                // country.
                shopperLocale = Locale.getDefault().getLanguage();
                shopperReference = (String) data.getId();
                if (needLoad) loadURL();
            }

            @Override
            public void onError(Throwable t) {
                hideLoader("loader");
                showError(t);
            }
        });

        mUrl = System.getProperty("host.adyen", "https://live.adyen.com") + "/hpp/skipDetails.shtml";


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_webview, container, false);

        mWebView = (WebView) mRootView.findViewById(R.id.webview);
        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progress_bar);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering here and again in onResume relies on the isRegistered guard in onResume,
        // because registering the same subscriber twice makes EventBus throw.
        EventBus.getDefault().register(this);
        mWebViewClient = new WebViewClient() {
            // String overload, used before API 21. Callback-scheme URLs end the flow in
            // handleOverride, which always returns true, so the WebView does not load them. Other
            // non-http URLs are handed to an activity that can view them, returning true when none
            // exists. http and https URLs return false, so the WebView loads them itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(getString(R.string.adyen_callback_scheme))) {
                    Uri uri = Uri.parse(url);
                    return handleOverride(uri);
                } else if (!url.startsWith("http")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        return true;
                    }
                }
                return false;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // This overload compares the parsed scheme exactly, while the older one matches a
                // prefix of the whole URL string.
                if (getString(R.string.adyen_callback_scheme).equals(request.getUrl().getScheme())) {
                    return handleOverride(request.getUrl());
                } else if (!request.getUrl().toString().startsWith("http")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        return true;
                    }
                }
                return false;
            }


        };



        mChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Values 0–98 show and update the bar, and 99 or more hide it. For example, 50
                // sets the bar to 50 and 100 makes it invisible.
                if (newProgress < 99) {
                    mProgressBar.setProgress(newProgress);
                    if (mProgressBar.getVisibility() != View.VISIBLE)
                        mProgressBar.setVisibility(View.VISIBLE);
                } else {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }
        };

        // Only one of the two paths loads the page: this one if the user fetch already filled
        // shopperEmail as judged by Utils.isNull, otherwise the fetch callback via needLoad.
        if (!Utils.isNull(shopperEmail)) {
            loadURL();
        }else{
            needLoad = true;
        }

    }

    public void loadURL(){
        // The signing string has 14 placeholders. The first takes the colon-joined key names and
        // the other 13 take the values in the same order, all joined by ':'. Because ':' is the
        // separator, each ':' inside sessionValidity becomes "\:" here but is sent unescaped in
        // the form.
        String merchantSigData = String.format("%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s",
                "brandCode:currencyCode:issuerId:merchantAccount:merchantReference:paymentAmount:recurringContract:sessionValidity:shipBeforeDate:shopperEmail:shopperLocale:shopperReference:skinCode",
                brandCode,
                currencyCode,
                issuerId,
                merchantAccount,
                merchantReference,
                paymentAmount,
                recurringContract,
                sessionValidity.replace(":", "\\:"),
                shipBeforeDate,
                shopperEmail,
                shopperLocale,
                shopperReference,
                skinCode
        );

        try {
            Mac shaHMAC = Mac.getInstance("HmacSHA256");
            String hmackey = getString(R.string.adyen_ideal_hmac_live);
            // The key resource is a hex string decoded into raw key bytes with Guava's base16.
            SecretKeySpec secret_key = new SecretKeySpec(BaseEncoding.base16().decode(hmackey), "HmacSHA256");
            shaHMAC.init(secret_key);
            // Base64.DEFAULT ends its output with a line break, which trim removes before the
            // value is signed into the form. getBytes uses the platform default charset.
            merchantSig = Base64.encodeToString(shaHMAC.doFinal(merchantSigData.getBytes()), Base64.DEFAULT).trim();

            Log.e("merchsig", "loadURL: \n" + merchantSigData);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }


        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mChromeClient);

        // Scripts and cookies are enabled before the first load so they apply to the posted page
        // and its redirects.
        mWebView.getSettings().setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);

        try {

            // Only the signature is URL-encoded, because Base64 output can contain '+', '/' and
            // '=', which have meaning in form data. The other values are inserted as they are.
            String formdata = String.format("brandCode=%s&currencyCode=%s&issuerId=%s&merchantAccount=%s&merchantReference=%s&paymentAmount=%s&" +
                            "recurringContract=%s&sessionValidity=%s&shipBeforeDate=%s&shopperEmail=%s&shopperLocale=%s&shopperReference=%s&skinCode=%s&merchantSig=%s",
                    brandCode,
                    currencyCode,
                    issuerId,
                    merchantAccount,
                    merchantReference,
                    paymentAmount,
                    recurringContract,
                    sessionValidity,
                    shipBeforeDate,
                    shopperEmail,
                    shopperLocale,
                    shopperReference,
                    skinCode,
                    URLEncoder.encode(merchantSig, "UTF-8")
                    );

            Log.d("test", "loadURL: \n" +formdata);

            // For issuer id "0031" the fields go as a GET query string to an external browser
            // instead of as a POST inside the WebView. An explicit browser component is tried
            // first, and any app that handles ACTION_VIEW is used if it is missing. The
            // WebViewClient never sees the result URL on this path, which leaves onEvent as the
            // way back into handleOverride.
            if ("0031".equals(issuerId)){
                try{

                    Intent in = new Intent (Intent.ACTION_MAIN);
                    in.setComponent (ComponentName.unflattenFromString("com.android.chrome"
                            + "/com.android.chrome.Main"));
                    in.addCategory (Intent.CATEGORY_LAUNCHER);
                    in.setData (Uri.parse(mUrl + "?" + formdata));
                    startActivity(in);
                } catch (android.content.ActivityNotFoundException ex){
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(mUrl + "?" + formdata)));
                }
            }else{
                // postUrl sends the form string's bytes as the POST body.
                mWebView.postUrl(mUrl,formdata.getBytes());
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers after onPause. Sticky events posted while the fragment was paused, for
        // example while the external browser was in front, are delivered on registration.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED, sticky = true)
    public void onEvent(PaymentSetupCallbackEvent event) {
        // The sticky event is removed first so that a later registration, on the next onResume or
        // in a new instance, does not handle the same result again.
        EventBus.getDefault().removeStickyEvent(event);
        handleOverride(event.getUri());
    }

    /**
     * An authResult query parameter equal to "AUTHORISED" counts as success. Any other value,
     * including a missing parameter, is treated as failure. The method always returns true so the
     * WebView does not load the callback URL.
     */
    private boolean handleOverride(Uri uri) {
        showLoader("loader");
        if ("AUTHORISED".equals(uri.getQueryParameter("authResult")) ) {
            if (!mBookRide){
                // In the setup flow this waits 2000 ms before fetching the record. The record is
                // added to the Application cache only when its data map is not empty.
                BackgroundExecutor.executeOnMainThread(() -> {
                    Backend.getDefault().getPaymentManager().getPaymentDataRepository().findById(mPaymentDataId, new ObjectCallback<PaymentData>() {
                        @Override
                        public void onSuccess(PaymentData data) {
                            hideLoader("loader");

                            if (!data.getData().isEmpty()){
                                Application.addPaymentData(data);
                            }
                            // The screen may have been left during the delay or the request.
                            if (!isAdded()) return;
                            // count - 3 is passed as a back stack entry id. With
                            // POP_BACK_STACK_INCLUSIVE, that entry and everything above it are
                            // popped, so with 5 entries the call pops from id 2 upward.
                            getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 3, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }

                        @Override
                        public void onError(Throwable t) {
                            hideLoader("loader");
                            showError(t);
                        }
                    });
                }, 2000L);
            }else{
                // The booking result is posted sticky so that a subscriber registering later still
                // receives it. This path then pops from entry id count - 2.
                EventBus.getDefault().postSticky(new EventPaymentSuccessful(true));
                hideLoader("loader");
                getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

        }else{
            // A failed setup deletes the record that was created for it. The back stack is popped
            // whether the delete succeeds or fails.
            if (!mBookRide){
                BackgroundExecutor.executeOnMainThread(() -> {
                    Backend.getDefault().getPaymentManager().getPaymentDataRepository().delete(mPaymentDataId, new VoidCallback() {
                        @Override
                        public void onSuccess() {
                            Log.d("IdealSetup", "onSuccess: lekker verwijderd ouwe");
                            hideLoader("loader");
                            if (!isAdded()) return;
                            getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 3, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }

                        @Override
                        public void onError(Throwable t) {
                            hideLoader("loader");
                            if (!isAdded()) return;
                            getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 3, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    });
                });
            }else{
                EventBus.getDefault().postSticky(new EventPaymentSuccessful(false));
                hideLoader("loader");
                getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

        }

        return true;
    }


}
