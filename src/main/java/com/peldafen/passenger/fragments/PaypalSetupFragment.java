/*
 * Registers a recurring payment method by posting a signed form to a hosted payment page in a
 * WebView, then settles the PaymentData record created beforehand according to the result.
 * onCreate fixes the request fields and fetches the current user asynchronously, and
 * onActivityCreated builds the WebView clients; loadURL runs from whichever of the two finishes
 * last, coordinated through shopperEmail and needLoad. loadURL signs the fields with HMAC-SHA256
 * and posts them. The result comes back either as a callback-scheme URL caught by the WebView
 * client or as a sticky PaymentSetupCallbackEvent, and both go to handleOverride, which keeps or
 * deletes the record and leaves the screen.
 */
package com.peldafen.passenger.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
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
import org.joda.time.DurationFieldType;
import org.joda.time.MutableDateTime;

/**
 * Fragment needs a PaymentData id as an argument
 */
public class PaypalSetupFragment extends BaseFragment {

    private ViewGroup mRootView;

    private WebView mWebView;
    private ProgressBar mProgressBar;

    /**
     * The content of the webview
     */
    private String mUrl;
    private WebViewClient mWebViewClient;
    private WebChromeClient mChromeClient;

    /**
     * The PaymentData id we need to delete or save, depending on the outcome
     */
    private String mPaymentDataId;

    /**
     * Parameters for the payment page request
     */
    private String shopperReference, shopperLocale, currencyCode,
            merchantAccount, skinCode, shipBeforeDate, sessionValidity,
            shopperEmail, paymentAmount, merchantReference, merchantSig;

    /**
     * Parameter which must be added
     */
    private String brandCode, recurringContract;

    /**
     * Set when the view is ready before the user fetch returns, so the user callback knows it must
     * call loadURL itself.
     */
    private boolean needLoad;


    public static PaypalSetupFragment getInstance() {
        return new PaypalSetupFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The same id becomes merchantReference below, which ties the page's result back to
            // this record.
            mPaymentDataId = getArguments().getString(getString(R.string.bundle_paymentdata_id));
        }

        brandCode = "paypal";
        currencyCode = "EUR";
        merchantAccount = getString(R.string.adyen_account_name);
        paymentAmount = "0";
        recurringContract = "RECURRING";
        skinCode = getString(R.string.adyen_paypal_skincode);

        // The session runs one hour from now in UTC, written by toString as an ISO date-time with
        // colons in the time part.
        MutableDateTime currentDateTime = MutableDateTime.now(DateTimeZone.UTC);
        currentDateTime.add(DurationFieldType.hours(), 1);
        sessionValidity = currentDateTime.toString();
        // Fields are not zero-padded: month 3 and day 5 give year-3-5, not year-03-05.
        shipBeforeDate = String.format("%s-%s-%s", currentDateTime.getYear(), currentDateTime.getMonthOfYear(), currentDateTime.getDayOfMonth());

        merchantReference = mPaymentDataId;

        // shopperEmail stays null until this callback fills it, and onActivityCreated reads it as
        // the sign that the user data is ready.
        showLoader("loader");
        Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>() {
            @Override
            public void onSuccess(User user) {
                hideLoader("loader");
                shopperEmail = user.getEmail();
                shopperLocale = Locale.getDefault().getLanguage();
                shopperReference = (String)user.getId();

                // The view was already set up and is waiting, so the page loads now; otherwise
                // onActivityCreated loads it later.
                if (needLoad) {
                    loadURL();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                hideLoader("loader");
                showError(throwable);
            }
        });



        /*set the url for the webview*/
        mUrl = System.getProperty("host.adyen", "https://live.adyen.com") + "/hpp/skipDetails.shtml";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_webview,container, false);
        mWebView = (WebView) mRootView.findViewById(R.id.webview);
        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progress_bar);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and again in onResume when missing, since onPause unregisters.
        EventBus.getDefault().register(this);

        mWebViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Callback-scheme URLs carry the result; handleOverride returns true, so the
                // WebView does not try to load them.
                if (url.startsWith(getString(R.string.adyen_callback_scheme))) {
                    Uri uri = Uri.parse(url);
                    return handleOverride(uri);
                }
                // Other non-http schemes are handed to an external activity; when none can open
                // them, true keeps the WebView from loading them.
                if (!url.startsWith("http")) {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        return true;
                    }
                }
                // Ordinary http and https pages load inside the WebView.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                if (getString(R.string.adyen_callback_scheme).equals(request.getUrl().getScheme())) {
                    return handleOverride(request.getUrl());
                }
                if (!request.getUrl().toString().startsWith("http")) {

                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        return true;
                    }
                }
                return false;
            }
        };

        mChromeClient = new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar shows while progress is below 99; at 99 or 100 it is hidden with
                // INVISIBLE, so it keeps its layout space.
                if (newProgress < 99) {
                    mProgressBar.setProgress(newProgress);
                    if (mProgressBar.getVisibility() != View.VISIBLE) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }
        };

        // If the user callback has already filled shopperEmail, the page loads now; otherwise
        // loading is left to that callback through needLoad.
        if (!Utils.isNull(shopperEmail)) {
            loadURL();
        } else {
            needLoad = true;
        }
    }

    /**
     * Needs the WebView, both clients and every request field set, which is why it is called only
     * after both onActivityCreated and the user fetch have finished.
     */
    public void loadURL() {

        /*Generate the merchantsig*/
        String stringToSign = String.format("%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s", "brandCode:currencyCode:merchantAccount:merchantReference:paymentAmount:recurringContract:sessionValidity:shipBeforeDate:shopperEmail:shopperLocale:shopperReference:skinCode", brandCode, currencyCode, merchantAccount, merchantReference, paymentAmount, recurringContract, sessionValidity.replace(":", "\\:"), shipBeforeDate, shopperEmail, shopperLocale, shopperReference, skinCode);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            String key = getString(R.string.adyen_ideal_hmac_live);
            // The key resource is hex text, decoded to raw bytes for the HMAC key; Base64.DEFAULT
            // ends its output with a newline, which trim removes.
            mac.init(new SecretKeySpec(BaseEncoding.base16().decode(key), "HmacSHA256"));
            merchantSig = Base64.encodeToString(mac.doFinal(stringToSign.getBytes()), Base64.DEFAULT).trim();

            Log.d("merchsig", "loadURL: " + merchantSig);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        /*Set up the webview*/
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mChromeClient);

        // JavaScript and cookies are turned on for the hosted page.
        mWebView.getSettings().setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);

        /*Post the data to the webview*/
        try {
            // Only merchantSig is URL-encoded, because Base64 characters such as '+', '/' and '='
            // would otherwise change the form body. The other values go in unencoded, so
            // sessionValidity is sent here with its colons unescaped.
            String postData = String.format("brandCode=%s&currencyCode=%s&merchantAccount=%s&merchantReference=%s&paymentAmount=%s&recurringContract=%s&sessionValidity=%s&shipBeforeDate=%s&shopperEmail=%s&shopperLocale=%s&shopperReference=%s&skinCode=%s&merchantSig=%s", brandCode, currencyCode, merchantAccount, merchantReference, paymentAmount, recurringContract, sessionValidity, shipBeforeDate, shopperEmail, shopperLocale, shopperReference, skinCode, URLEncoder.encode(merchantSig, "UTF-8"));
            // postUrl sends the form as a POST body rather than as a query string.
            mWebView.postUrl(mUrl, postData.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // EventBus throws when an object registers twice, so the check skips registering when
        // onActivityCreated has already done it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Sticky delivery means an event posted while this fragment was unregistered, such as while
     * paused, still arrives when it registers again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED, sticky = true)
    public void onEvent(PaymentSetupCallbackEvent event) {
        // The sticky event is removed first so that a later registration does not handle the same
        // result a second time.
        EventBus.getDefault().removeStickyEvent(event);
        handleOverride(event.getUri());
    }

    /**
     * Handle the response here
     */
    private boolean handleOverride(Uri uri) {
        // Both branches hide this loader in each of their callbacks.
        showLoader("loader");
        // Only an authResult of exactly AUTHORISED counts as success; any other value, or a
        // missing parameter, takes the delete branch.
        if ("AUTHORISED".equals(uri.getQueryParameter("authResult"))) {
            // wait for 2 seconds before fetching the payment data
            BackgroundExecutor.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Backend.getDefault().getPaymentManager().getPaymentDataRepository()
                            .findById(mPaymentDataId, new ObjectCallback<PaymentData>() {
                                @Override
                                public void onSuccess(PaymentData paymentData) {
                                    hideLoader("loader");
                                    // The record is added to the application's list only when its
                                    // data map is not empty.
                                    if (!paymentData.getData().isEmpty()) {
                                        Application.addPaymentData(paymentData);
                                    }
                                    // Passes the back stack count minus two as the entry id with
                                    // the inclusive flag, so that entry and every entry above it
                                    // are popped.
                                    getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    hideLoader("loader");
                                    showError(throwable);
                                }
                            });
                }
            }, 2000);
        } else {
            // Unlike the success branch, no delay is passed here, so the delete is scheduled
            // without a wait.
            BackgroundExecutor.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Backend.getDefault().getPaymentManager().getPaymentDataRepository()
                            .delete(mPaymentDataId, new VoidCallback() {
                                @Override
                                public void onSuccess() {
                                    Log.d("IdealSetup", "onSuccess: lekker verwijderd ouwe");
                                    hideLoader("loader");
                                    getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    hideLoader("loader");
                                    // The screen is left even when the delete fails, and no error
                                    // is shown.
                                    getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                }
                            });
                }
            });
        }
        // Always true, so the WebView never loads the callback URL itself; the event path ignores
        // the value.
        return true;
    }
}
