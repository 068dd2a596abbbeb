/*
 * Shows a payment page in a WebView and returns the outcome of its final callback. onCreate takes
 * the page from the "url" extra, or builds a setup URL from "paymentMethod" and the backend access
 * token when "action" is "setup". When the page navigates to a URL under mAPIURL whose last path
 * segment is "callback", the WebViewClient stops that navigation and calls the URL through the
 * backend REST adapter. It reports the result both as the activity result and as a sticky
 * FinishSetupEvent, then finishes. The WebChromeClient mirrors load progress in a KProgressHUD and
 * the window progress bar.
 */
package com.peldafen.passenger;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.galdano.android.remoting.adapters.Adapter;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.events.FinishSetupEvent;

import org.greenrobot.eventbus.EventBus;

public class PaymentWebviewActivity extends BaseActivity {

	private WebView mWebView;

	private String mAPIURL;
	private WebViewClient mWebviewClient;
	private WebChromeClient mChromeClient;
	private KProgressHUD mHud;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Android requires window features to be requested before any content is added, so this
		// call comes before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_bankacc);
		mWebView = (WebView)findViewById(R.id.webview);
		// The host.web system property, or the built-in host, plus "/v3/api"; both the setup URL
		// and the callback check depend on this prefix.
		mAPIURL = System.getProperty("host.web", "https://backend.example") + "/v3/api";
		String toLoad = null;
		if (getIntent() != null) {
			// A "url" extra wins over "action".
			if (getIntent().getExtras().getString("url") != null) {
				toLoad = getIntent().getExtras().getString("url");
			} else if (getIntent().getExtras().getString("action") != null) {
				String id = getIntent().getExtras().getString("paymentId");
				String method = getIntent().getExtras().getString("paymentMethod");
				if ("setup".equals(getIntent().getExtras().getString("action"))) {
					// For example, the method "card" gives mAPIURL +
					// "/paymentMethods/card/setup?access_token=" followed by the current token and
					// fixed query parameters.
					toLoad = mAPIURL + "/paymentMethods/" + method + "/setup?access_token=" + Backend.getDefault().getRestAdapter().getAccessToken()+"&company_id=YOUR_COMPANY_ID&api_key=YOUR_API_KEY";
				}
			}
		}
		// Only a url extra or a "setup" action produces a page to load. Without one the activity
		// closes before any client is set up.
		if (toLoad == null) {
			finish();
			return;
		}
		mWebviewClient = new WebViewClient() {
			// This overload is called from N on; the String overload below handles older versions
			// with the same logic.
			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Uri uri = request.getUrl();
				// The match ignores case and looks only at the last path segment, so
				// ".../x/Callback?code=1" matches. Returning true keeps the WebView from loading
				// the page and lets the backend call fetch it instead.
				if (uri.toString().startsWith(mAPIURL) && "callback".equalsIgnoreCase(uri.getLastPathSegment())) {
					String code = uri.getQueryParameter("code");
					final Intent intentdata = new Intent();
					intentdata.putExtra("callback", uri.toString());
					getLoaderView().show("callback", null);
					Backend.getDefault().getRestAdapter().callCustomUrl(uri.toString(), new Adapter.Callback() {
						@Override
						public void onSuccess(String content) {
							intentdata.putExtra("json", content);
							// On success the result holds the callback URL and the response JSON.
							// The sticky FinishSetupEvent reaches subscribers that register later
							// until it is removed.
							setResult(RESULT_OK, intentdata);
							EventBus.getDefault().postSticky(new FinishSetupEvent(true, content));
							getLoaderView().hide("callback");
							finish();
						}

						@Override
						public void onError(Throwable t) {
							// On failure the result holds only the callback URL, and the event
							// carries the Throwable.
							setResult(RESULT_FIRST_USER, intentdata);
							EventBus.getDefault().postSticky(new FinishSetupEvent(false, t));
							getLoaderView().hide("callback");
							PaymentWebviewActivity.this.finish();
						}
					});
					return true;
				} else {
					// Any other URL is loaded by the WebView itself.
					return false;
				}
			}

			public boolean shouldOverrideUrlLoading(WebView webview, String urlNewString) {
				Uri uri = Uri.parse(urlNewString);
				if (urlNewString.startsWith(mAPIURL) && "callback".equalsIgnoreCase(uri.getLastPathSegment())) {
					String code = uri.getQueryParameter("code");
					final Intent intentdata = new Intent();
					intentdata.putExtra("callback", urlNewString);
					getLoaderView().show("callback", null);
					Backend.getDefault().getRestAdapter().callCustomUrl(urlNewString, new Adapter.Callback() {
						@Override
						public void onSuccess(String content) {
							intentdata.putExtra("json", content);
							setResult(RESULT_OK, intentdata);
							EventBus.getDefault().postSticky(new FinishSetupEvent(true, content));
							getLoaderView().hide("callback");
							finish();
						}

						@Override
						public void onError(Throwable t) {
							setResult(RESULT_FIRST_USER, intentdata);
							EventBus.getDefault().postSticky(new FinishSetupEvent(false, t));
							getLoaderView().hide("callback");
							PaymentWebviewActivity.this.finish();
						}
					});
					return true;
				} else {
					return false;
				}
			}
		};

		mChromeClient =  new WebChromeClient()
		{
			public void onProgressChanged(WebView view, int progress)
			{
				// A HUD is created only while progress is below 98 and none exists. For example, a
				// first report of 10 creates it, later reports update it, and 100 dismisses and
				// clears it, so the next page load starts a new one. If the first report is
				// already 98 or 99, no HUD appears.
				if (mHud != null) {
					mHud.setProgress(progress);
				} else if (progress < 98){
					mHud = KProgressHUD.create(PaymentWebviewActivity.this, KProgressHUD.Style.ANNULAR_DETERMINATE)
							.setWindowColor(((LoaderViewManager) getLoaderView()).getWindowColor()).setMaxProgress(100).show();
				}
				if (progress >= 100 && mHud != null) {
					if (mHud.isShowing()) {
						mHud.dismiss();
					}
					mHud = null;
				}
				// The window progress bar runs from 0 to 10000, so a page progress of 45 becomes
				// 4500.
				PaymentWebviewActivity.this.setProgress(progress * 100);
				super.onProgressChanged(view, progress);
			}
		};

		mWebView.setWebViewClient(mWebviewClient);
		mWebView.setWebChromeClient(mChromeClient);
		// JavaScript and cookies are enabled for the payment page.
		mWebView.getSettings().setJavaScriptEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		mWebView.loadUrl(toLoad);

	}

	@Override
	public void onResume()
	{
		super.onResume();

	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
