/*
 * Drives the passenger app's entry screen. onCreate starts fetches for translations, POIs and
 * payment data, and builds a Google sign-in client. The sticky EventGotTranslations handler then
 * checks the current user without the cache. A blocked user gets a dialog that ends with the
 * activity finishing; anyone else goes on to setViews, which sends a logged-in user to
 * MainActivity or to phone verification, or else reveals the login and register buttons. Screen
 * changes are posted to EventBus as NavigationEvent objects, and the activity listens on the bus
 * only between onResume and onPause.
 */
package com.peldafen.passenger;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.EventGotTranslations;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.fragments.LoginFragment;
import com.peldafen.passenger.fragments.RegisterFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;
import com.peldafen.passenger.managers.NavigationManager;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

public class LoginActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "LoginActivity";

    /**
     * Built in onCreate and auto-managed for this activity; onDestroy releases it, and
     * getGoogleApiClient hands it out.
     */
    private GoogleApiClient mGoogleApiClient;
    ProgressBar mLoader;
    TextView mLogin;
    TextView mRegister;
    TextView mSplashText;

    ViewGroup mContent;
    /**
     * Hidden in onCreate and never made visible again in this class, yet onResume and onPause
     * still start and pause it.
     */
    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e(TAG, "onCreate");

        setContentView(R.layout.activity_login);

        mVideoView = findViewById(R.id.video_bg);
        mVideoView.setVisibility(View.GONE);

        // Starts fetching translations; the outcome arrives later as EventGotTranslations, and
        // that is what moves the screen past its splash state.
        Utils.getTranslation(this, Backend.getDefault().createClient());

        NavigationManager.getinstance(this);

        // Only the outcome is logged; the POI list itself is not kept here.
        Backend.getDefault().getCompanyManager().getPOIRepository().findAll(new ListCallback<POI>() {
            @Override
            public void onSuccess(List<POI> objects) {
                Log.e(TAG, "onSuccess: poi fetchall");
            }

            @Override
            public void onError(Throwable t) {
                Log.e(TAG, "onError: poi fetchall " + t);
            }
        });
        // Both payment calls pass empty callbacks, so their results and errors are dropped at this
        // level and the calls only start the requests.
        Application.getPaymentMethods(new ListCallback<PaymentMethod>() {
            @Override
            public void onSuccess(List<PaymentMethod> objects) {

            }

            @Override
            public void onError(Throwable t) {

            }
        }, true, false);
        Application.getAllPaymentData(new ListCallback<PaymentData>() {
            @Override
            public void onSuccess(List<PaymentData> objects) {

            }

            @Override
            public void onError(Throwable t) {

            }
        }, true);

        /* configure google api usage for sign-in */
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
                .requestEmail()
                .requestIdToken(getString(R.string.google_login_token))
                .build();

        // enableAutoManage ties the client to this activity's lifecycle and sends connection
        // failures to onConnectionFailed below.
        mGoogleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        mGoogleApiClient.connect();

    }

    private static void loopPlayer(MediaPlayer player) {
        player.setLooping(true);
    }

    /**
     * Runs only after the translations handler finds the user is not blocked. If isLoggedIn
     * succeeds, the company is cached and the user is sent on. If it fails, the splash text and
     * the login and register buttons are shown instead.
     */
    final void setViews() {

        mLoader = (ProgressBar) findViewById(R.id.loader);
        Backend.getDefault().getUserManager().isLoggedIn(new ObjectCallback<User>() {
            @Override
            public void onSuccess(final User user) {
                // This runs alongside the navigation below, so the company may still be loading
                // when this activity finishes. A failure leaves the stored preference unchanged.
                Backend.getDefault().getUserManager().getUserRepository().getCompany((String) user.getId(), new ObjectCallback<Company>() {
                    @Override
                    public void onSuccess(Company object) {
                        try {
                            // Stores the company as a JSON string, which the blocked-user dialog
                            // later parses back to get the phone number to dial.
                            Application.setPrefString(R.string.shared_pref_company, ((JSONObject) JsonUtil.toJson(object.toMap())).toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                });
                String language = Locale.getDefault().getLanguage();
                // The device language, for example "de", is compared case-insensitively with the
                // user's stored language and sent as "DE" when it differs. In that branch,
                // navigation happens only once the update answers; a failed update keeps the
                // stored language and navigates all the same.
                if (!language.isEmpty() && !language.equalsIgnoreCase(user.getLanguage())) {
                    Backend.getDefault().getUserManager().getUserRepository().updateUserLanguage(language.toUpperCase(), new VoidCallback() {
                        @Override
                        public void onSuccess() {
                            // Verified users go straight to MainActivity; others are sent to
                            // confirm their phone number first.
                            if (user.isPhoneVerified())
                                gotoMain();
                            else
                                gotoVerifyPhone(user);
                        }

                        @Override
                        public void onError(Throwable t) {
                            onSuccess();
                        }
                    });
                } else {
                    // Unlike the language-update branch, this path skips navigation when the
                    // activity is already finishing.
                    if (!LoginActivity.this.isFinishing()) {
                        if (user.isPhoneVerified())
                            gotoMain();
                        else
                            gotoVerifyPhone(user);
                    }

                }
            }

            // Any isLoggedIn failure is treated as having no session: the loader is hidden and the
            // splash controls are filled in and shown.
            @Override
            public void onError(Throwable t) {

                mLoader.setVisibility(View.GONE);
                mSplashText = (TextView) findViewById(R.id.splash_text);
                mSplashText.setText(getString("splash_text"));
                mSplashText.setVisibility(View.VISIBLE);
                mLogin = (TextView) findViewById(R.id.login);
                mLogin.setText(getString("button_login"));
                // Each button replaces the fragment in R.id.container through a NavigationEvent
                // instead of starting an activity.
                mLogin.setOnClickListener(view -> EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_login_fragment, R.id.container, animlist, true)));
                mRegister = (TextView) findViewById(R.id.register);
                mRegister.setText(getString("button_register"));
                mRegister.setOnClickListener(view -> EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_register_fragment, R.id.container, animlist, true)));

                mContent = (ViewGroup) findViewById(R.id.content);
                ((ImageView) findViewById(R.id.logo)).setVisibility(View.VISIBLE);
                ((ViewGroup) findViewById(R.id.splash_buttons)).setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Opens the phone-validation fragment with the user's stored number and the verify-only flag
     * set to true.
     */
    final void gotoVerifyPhone(User user) {
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.bundle_phone_number), user.getPhoneNumber());
        bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
    }

    /**
     * Finishing right after startActivity removes this screen, so Back from MainActivity does not
     * return here.
     */
    public void gotoMain() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        finish();
    }


    /**
     * The guard matters because onResume runs on every return to the screen, and registering the
     * same subscriber twice makes EventBus throw. Registering also delivers any sticky
     * EventGotTranslations that was posted while the activity was paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        if (mVideoView != null && !mVideoView.isPlaying()) mVideoView.start();
    }

    /**
     * Non-sticky events posted while the activity is paused are missed. Sticky ones arrive on the
     * next register in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        if (mVideoView != null && mVideoView.isPlaying()) mVideoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRegister = null;
        mLogin = null;

        // Releases the auto-managed client from this activity before disconnecting it.
        mGoogleApiClient.stopAutoManage(this);
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onBackPressed() {

        // Leaving phone validation needs confirmation. OK logs the user out and then pops the
        // whole fragment back stack from its first entry, whether the logout succeeds or fails.
        // Cancel only closes the dialog.
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof ValidatePhoneNumberFragment) {

            new AlertDialog.Builder(LoginActivity.this)
                    .setMessage(getString("back_validate_warning"))
                    .setTitle(getString("back_validate_title"))
                    .setPositiveButton(getString("ok"), (dialog, which) ->
                            Backend.getDefault().getUserManager().logout(new VoidCallback() {
                                @Override
                                public void onSuccess() {
                                    LoginActivity.this.getSupportFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                }

                                @Override
                                public void onError(Throwable t) {
                                    LoginActivity.this.getSupportFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                }
                            }))
                    .setNegativeButton(getString("cancel"),null)
                    .show();
        } else {
            // On any other screen, Back is posted as NavigationType.BACK rather than given the
            // default activity handling.
            EventBus.getDefault().post(new NavigationEvent(NavigationType.BACK));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Google sign-in result comes back to the activity, so it is forwarded to whichever of
        // LoginFragment or RegisterFragment fills the container. With any other fragment there,
        // the result is dropped. Other request codes get the default handling.
        if (requestCode == LoginFragment.RC_SIGN_IN) {
            if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment)
                ((LoginFragment) getSupportFragmentManager().findFragmentById(R.id.container)).onActivityResult(requestCode, resultCode, data);
            else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof RegisterFragment) {
                ((RegisterFragment) getSupportFragmentManager().findFragmentById(R.id.container)).onActivityResult(requestCode, resultCode, data);
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe
    public void onEvent(CloseAppEvent event) {
        new AlertDialog.Builder(this).setMessage(getString("close_app"))
                .setPositiveButton(getString("ok"), (dialog, which) -> {
                    finish();
                    // finishAffinity also closes the activities beneath this one in the task that
                    // share its affinity, not just this screen.
                    finishAffinity();
                })
                .setNegativeButton(getString("cancel"), (dialog, which) -> dialog.dismiss()).show();
    }

    /**
     * Because the subscription is sticky, a translations result posted before registration is
     * still delivered on register. MAIN_ORDERED runs the handler on the main thread after the post
     * call returns, so dialogs and view changes are allowed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED, sticky = true)
    public void onEvent(EventGotTranslations event) {
        if (event.isSuccess()) {
            // The no-cache lookup decides whether the user is blocked before setViews is allowed
            // to run.
            Backend.getDefault().getUserManager().getUserRepository().getCurrentUserNoCache(new ObjectCallback<User>() {
                @Override
                public void onSuccess(User object) {
                    // A null user is not treated as blocked and falls through to setViews.
                    if (object != null && object.isBlocked()) {
                        // The dialog cannot be cancelled with Back or an outside tap. Every
                        // dismissal, including the one after either button, finishes the activity.
                        new AlertDialog.Builder(LoginActivity.this).setNegativeButton(getString("call"), (dialog, which) -> {
                            try {
                                // Reads back the company saved by setViews. A JSONException or
                                // NullPointerException while reading it finishes the activity
                                // instead of opening the dialer.
                                JSONObject jsonData = (JSONObject) new JSONTokener(Application.getPrefString(R.string.shared_pref_company, "")).nextValue();
                                Company company = BeanUtil.objectFromMap(JsonUtil.fromJson(jsonData), Company.class);
                                String phone = "tel:" + company.getPhoneNumber();
                                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phone));
                                // NEW_TASK is needed because the dial intent is started from the
                                // application context rather than from this activity. ACTION_DIAL
                                // only opens the dialer with the number filled in.
                                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Application.getSharedInstance().startActivity(callIntent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                finish();
                            } catch (NullPointerException ne) {
                                ne.printStackTrace();
                                finish();
                            }
                        }).setPositiveButton(LoginActivity.this.getString("close"), (dialog, which) -> finish())
                                .setMessage(LoginActivity.this.getString("blocked_user_message"))
                                .setCancelable(false)
                                .setOnDismissListener(dialog -> LoginActivity.this.finish())
                                .show();
                    } else if (event.isSuccess()) setViews();
                }

                @Override
                public void onError(Throwable t) {
                    // Any error other than this blocked case, including non-API failures,
                    // continues to setViews, which then makes its own session check.
                    if (t instanceof APIError) {
                        APIError error = (APIError) t;

                        // A blocked account can also show up as a 403 error with the code
                        // USER_BLOCKED. In that case the number to call is taken from the error
                        // message instead of the stored company.
                        if (error.getStatusCode() != null && error.getStatusCode() == 403 && "USER_BLOCKED".equalsIgnoreCase(error.getCode())) {
                            // pick a phone number out of the error message
                            Pattern p = Pattern.compile("\\(?\\d{3}\\)?[.-]? *\\d{3}[.-]? *[.-]?\\d{4}");
                            // The pattern accepts ten digits grouped 3-3-4, with optional
                            // parentheses, dots, dashes or spaces. For "(555) 123-4567" it matches
                            // "(555)", then the space, then "123", then "-", then "4567", so group
                            // 0 is the whole string.
                            Matcher m = p.matcher(t.getMessage());

                            String num = null;
                            try {
                                // Only the first match is used. With no match, num stays null and
                                // the dialog gets no call button.
                                if (m.find()) num = m.group(0);
                            } catch (IllegalStateException e) {
                            }

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this)
                                    .setPositiveButton(getString("close"), (dialog, which) -> LoginActivity.this.finish())
                                    .setMessage(getString("blocked_user_message"))
                                    .setCancelable(false)
                                    .setOnDismissListener(dialog -> LoginActivity.this.finish());

                            if (num != null && !num.isEmpty()) {
                                String finalNum = num;
                                alertDialog.setNegativeButton(getString("call"), (dialog, which) -> {
                                    String phone = "tel:" + finalNum;
                                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phone));
                                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Application.getSharedInstance().startActivity(callIntent);
                                });
                            }

                            // The dialog is shown with or without the call button, and any
                            // dismissal finishes the activity.
                            alertDialog.show();
                        } else if (event.isSuccess()) {
                            setViews();
                        }

                    } else if (event.isSuccess()) setViews();

                }
            });


        } else {
            // A failed translation load is retried: the same getTranslation call as in onCreate is
            // handed to BackgroundExecutor along with 30000L, and nothing else happens on this
            // pass.
            BackgroundExecutor.executeOnBackground(() -> Utils.getTranslation(LoginActivity.this, Backend.getDefault().createClient()), 30000L);
        }
        // Removing the sticky event stops it from being delivered again when onResume next
        // registers, which would repeat the user check and the navigation.
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Returns the client built in onCreate, overriding the BaseActivity accessor.
     */
    @Override
    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Connection failures reported by the auto-managed client are ignored here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
