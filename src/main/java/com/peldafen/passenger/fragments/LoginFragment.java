/*
 * Signs a passenger in through one of three routes: Facebook, Google or email and password. Each
 * route ends in a backend login through the shared user manager. After that, a shared sequence
 * runs: a blocked user gets a dialog that closes the app, and any other user has their company
 * cached as JSON in a preference. The device language is then synced, and an EventBus
 * NavigationEvent opens the main activity or the phone validation screen. The Facebook callback is
 * registered in onCreate, and both providers' results come back through onActivityResult, which
 * routes them by request code. Google sign-in starts from a runnable that keeps polling until the
 * Google API client is connected.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.galdano.android.loopback.AccessToken;
import com.galdano.android.loopback.UserRepository;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.RestAdapter;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The view fields are bound in onCreateView, and click handlers and callbacks use them afterwards.
 * The Facebook callback and the Google client are set up earlier, in onCreate, so they exist
 * before any result can come back.
 */
public class LoginFragment extends BaseFragment {

    private static final String TAG = "LoginFragment";
    /**
     * Each call builds a new fragment and sets no arguments bundle.
     */
    public static LoginFragment getInstance() {
        return new LoginFragment();
    }

    private TextView mEmailText, mGoogleText, mFacebookText, mForgotPassword;
    /**
     * Request code for the Google sign-in activity. onActivityResult compares incoming codes with
     * it: a match goes to handleSignInResult, and any other code is handed to the Facebook
     * CallbackManager.
     */
    public static final int RC_SIGN_IN = 9001;
    /**
     * Created in onCreate and fed every activity result that is not RC_SIGN_IN. The Facebook
     * LoginManager callback only fires after this manager receives the result.
     */
    private CallbackManager mCallbackManager;

    private Button mButton;
    private MenuToolbar mMenuToolbar;
    private View mFacebook, mGoogle;
    private ViewGroup mRootView;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Stays null until mPerformGoogleLogin first finds the Google client unconnected and creates
     * it. onDestroy checks for null before removing pending retries.
     */
    private Handler mHandler;
    /**
     * Read by the email login, by the 403 error branch and by the forgot-password link.
     */
    AppCompatEditText mEmail;
    private AppCompatEditText mPassword;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized before the CallbackManager and LoginManager below are used, and
        // it runs on the application context rather than the activity.
        FacebookSdk.sdkInitialize(getActivity()
                    .getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();

        // The callback is registered on the LoginManager singleton but bound to this fragment's
        // mCallbackManager. Results therefore reach it only after onActivityResult forwards them.
        com.facebook.login.LoginManager.getInstance()
                .registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        Log.d(TAG, "onSuccess: login success " + loginResult);

                        // Asks the Graph API for the profile behind the new access token. The
                        // lambda gets the parsed JSON object and the raw response, and the request
                        // is only sent by executeAsync further down.
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                (object, response) -> {
                                    Log.d(TAG, "onCompleted: request complete " + response);
                                    // When response.getError() is null, the object's "id" drives the
                                    // backend login. Otherwise response.getError().getErrorMessage() is shown in a
                                    // dialog and logged.
                                    if (response.getError() == null) {
                                        final String     id         = object.optString("id");
                                        // The loader is keyed by the tag "loading", and every
                                        // hideLoader call in this class uses the same tag.
                                        LoginFragment.this.showLoader("loading");
                                        String token = loginResult.getAccessToken().getToken();
                                        // Logs into the backend with the Facebook profile id and
                                        // the access token string. Success and failure arrive in
                                        // the LoginCallback below.
                                        Backend.getDefault().getUserManager().loginFacebook(id, token, new UserRepository.LoginCallback<User>() {
                                            @Override
                                            public void onSuccess(AccessToken token, User user) {
                                                // A blocked user skips the company fetch, language
                                                // sync and navigation, and goes straight to the
                                                // blocking dialog.
                                                if (!user.isBlocked()) {
                                                    Log.d(TAG, "onSuccess: backend login ");
                                                    // On this route the loader closes as soon as the
                                                    // backend accepts the login. The company and
                                                    // language calls that follow run without it.
                                                    LoginFragment.this.hideLoader("loading");
                                                    // The company fetch runs alongside the language step
                                                    // and the navigation, and nothing waits for it. Its
                                                    // result is only written to a preference, so a
                                                    // failure leaves the previously cached value in
                                                    // place, and closeAppBlocked reads that preference
                                                    // to find the number to dial.
                                                    Backend.getDefault().getUserManager().getUserRepository().getCompany(((String)user.getId()), new ObjectCallback<Company>() {
                                                        @Override
                                                        public void onSuccess (Company object) {

                                                            try {
                                                                // Serializes the Company as map then JSON text.
                                                                // closeAppBlocked reverses this with JSONTokener,
                                                                // JsonUtil.fromJson and BeanUtil.objectFromMap.
                                                                Application.setPrefString(R.string.shared_pref_company, ((JSONObject) JsonUtil.toJson(object.toMap())).toString());
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        @Override
                                                        public void onError (Throwable t) {

                                                        }
                                                    });

                                                    String deviceLanguage = Locale.getDefault().getLanguage();
                                                    // Language codes are compared case-insensitively and
                                                    // sent upper-cased. For example, device "de" against
                                                    // stored "EN" sends "DE", while "en" against "EN"
                                                    // skips the update. When an update is sent,
                                                    // navigation below waits for its answer; a failed
                                                    // update navigates all the same.
                                                    if (!deviceLanguage.isEmpty() && !deviceLanguage.equalsIgnoreCase(user.getLanguage())) {
                                                        Backend.getDefault().getUserManager().getUserRepository().updateUserLanguage(deviceLanguage.toUpperCase(), new VoidCallback() {
                                                            @Override
                                                            public void onSuccess() {
                                                                // Verified users go to the main activity. Unverified
                                                                // users are sent to the phone validation fragment
                                                                // with their stored phone number and the verify-only
                                                                // flag set.
                                                                if (user.isPhoneVerified()) {
                                                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY,
                                                                            R.string.nav_main_activity,
                                                                            getActivity().getApplicationContext()));
                                                                } else {
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putString(getString(R.string.bundle_phone_number),
                                                                            user.getPhoneNumber());
                                                                    bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                                                    // The bundle with the phone number and verify-only
                                                                    // flag travels inside the event, and the fragment
                                                                    // replaces the content of R.id.container.
                                                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string
                                                                            .nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
                                                                }
                                                            }

                                                            @Override
                                                            public void onError (Throwable t) {
                                                                onSuccess();
                                                            }
                                                        });
                                                    } else {
                                                        // Same branching as in the language callback above,
                                                        // reached when no language update is needed.
                                                        if (user.isPhoneVerified()) {
                                                            EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY,
                                                                    R.string.nav_main_activity,
                                                                    getActivity().getApplicationContext()));
                                                        } else {
                                                            Bundle bundle = new Bundle();
                                                            bundle.putString(getString(R.string.bundle_phone_number),
                                                                    user.getPhoneNumber());
                                                            bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                                            EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string
                                                                    .nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
                                                        }
                                                    }
                                                } else {
                                                    // Shows the non-cancelable blocked dialog, which
                                                    // ends by finishing the activity.
                                                    closeAppBlocked();
                                                }
                                            }

                                            @Override
                                            public void onError (Throwable t) {

                                                // The loader closes first on every backend error,
                                                // before the error type is examined.
                                                LoginFragment.this.hideLoader("loading");
                                                if (t instanceof APIError) {
                                                    // The null check comes before the comparison because
                                                    // comparing a null Integer with the int 401 would
                                                    // unbox it and throw. A 401 means the backend has no
                                                    // account for this Facebook id, so registration is
                                                    // offered.
                                                    if (((APIError) t).getStatusCode() != null && 401 == (((APIError) t).getStatusCode())) {
                                                        new AlertDialog.Builder(getActivity()).setMessage(getString("error_no_account"))
                                                                             .setPositiveButton(getString("button_register"), (dialog, which) -> {
                                                                                 String name = object.optString("name");
                                                                                 // The Facebook name is split on single spaces. The
                                                                                 // first word becomes the first name, and the rest is
                                                                                 // handled by the branches below.
                                                                                 String[] split = name.split(" ");
                                                                                 Bundle bundle = new Bundle();
                                                                                 bundle.putString(getString(R.string.bundle_first_name),split[0]);
                                                                                 // With three or more words, the loop writes every
                                                                                 // word from the second on to the same key, so the
                                                                                 // last write wins. For "Ana Maria Lopez", i runs 2
                                                                                 // then 3, writing "Maria" and then "Lopez", and the
                                                                                 // last name ends up "Lopez". Two words use the
                                                                                 // second directly. A single word sets no last name.
                                                                                 if(split.length > 2) {
                                                                                     for(int i = 2; i <= split.length; i++) {
                                                                                         bundle.putString(getString(R.string.bundle_last_name), split[i-1]);
                                                                                     }
                                                                                 } else if (split.length == 2) {
                                                                                     bundle.putString(getString(R.string.bundle_last_name),split[1]);
                                                                                 }

                                                                                 // optString returns an empty string instead of
                                                                                 // throwing when the profile lacks the field.
                                                                                 bundle.putString(getString(R.string.bundle_email),object.optString("email"));
                                                                                 bundle.putString(getString(R.string.bundle_facebook_id),object.optString("id"));
                                                                                 // The Facebook id, token and facebook_login flag
                                                                                 // travel with the name and email to the validate
                                                                                 // fragment.
                                                                                 bundle.putString(getString(R.string.bundle_facebook_token),loginResult.getAccessToken().getToken());
                                                                                 bundle.putBoolean(getString(R.string.bundle_facebook_login),true);

                                                                                 EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_fragment, R.id.container, animlist, true, bundle));

                                                                             }).setNegativeButton(getString("button_cancel"), null).show();
                                                    }
                                                } else {
                                                    // Errors that are not an APIError produce a dialog
                                                    // only when the device is offline. A non-401
                                                    // APIError shows nothing at all.
                                                    if (!((BaseActivity) getActivity()).isOnline()) {
                                                        new AlertDialog.Builder(getActivity()).setMessage(getString("error_no_connection")).setNeutralButton(android.R.string.ok, null).show();
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        // A failed Graph request never reaches the backend. Its
                                        // error message is shown as is.
                                        new AlertDialog.Builder(getActivity()).setMessage(response.getError()
                                                                                 .getErrorMessage())
                                                .setNeutralButton(android.R.string.ok, null)
                                                .show();
                                        Log.d(TAG, "onCompleted: error" + response.getError());
                                    }
                                });
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel () {
                        // Cancellation only logs. The screen stays as it was, with no loader to
                        // close.
                        Log.d("login", "cancel");
                    }

                    @Override
                    public void onError (FacebookException error) {
                        Log.d("login", "error");
                        // SDK errors such as network or configuration failures are shown with
                        // their localized message.
                        new AlertDialog.Builder(getActivity()).setMessage(error.getLocalizedMessage())
                                .setNeutralButton(android.R.string.ok,null)
                                .show();
                    }
                });
        // The cast assumes the host is LoginActivity, which owns the Google API client. The client
        // may still be connecting at this point, which is why sign-in goes through the polling
        // runnable.
        mGoogleApiClient = ((LoginActivity)getActivity()).getGoogleApiClient();


    }

    @Override
    public View onCreateView (LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment framework attaches the
        // returned root.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_login, container, false);
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mGoogleText = (TextView) mRootView.findViewById(R.id.login_google_text);
        mGoogleText.setText(getString("login_google"));
        mFacebookText = (TextView) mRootView.findViewById(R.id.login_facebook_text);
        mFacebookText.setText(getString("login_facebook"));
        mEmailText = (TextView) mRootView.findViewById(R.id.login_email_text);
        mEmailText.setText(getString("login_email"));

        mFacebook = mRootView.findViewById(R.id.login_facebook);
        mFacebook.setOnClickListener((view) -> {
            // The connection check happens before the Facebook login starts, so an offline tap
            // only shows a message.
            if (!((BaseActivity) LoginFragment.this.getActivity()).isOnline()) {
                new AlertDialog.Builder(getActivity()).setMessage(getString("error_no_connection")).setNeutralButton(getString("ok"), null).show();
            } else {
                List<String> permissionNeeds = new ArrayList<String>();
                permissionNeeds.add("public_profile");
                permissionNeeds.add("email");
                // Inside the lambda, this is the fragment, so the Facebook login activity reports
                // back to this fragment's onActivityResult. From there it is passed on to
                // mCallbackManager. The requested read permissions are public_profile and email.
                com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
            }
        });

        mGoogle = mRootView.findViewById(R.id.login_google);
        // The click only starts the runnable, which may poll until the Google client is connected
        // before opening the sign-in screen.
        mGoogle.setOnClickListener((view) -> mPerformGoogleLogin.run());


        mEmail = (AppCompatEditText) mRootView.findViewById(R.id.login_email);
        mEmail.setHint(getString("login_email_hint"));

        mPassword = (AppCompatEditText) mRootView.findViewById(R.id.login_email_password);
        mPassword.setHint(getString("login_password_hint"));
        // The watcher uses mButton, which is only assigned further down. That works because text
        // change events arrive after onCreateView has returned.
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged (Editable s) {
                // Typing the first character shows the login button, and deleting the last one
                // hides it again. The email field has no such check.
                if (s.length() > 0) {
                    mButton.setVisibility(View.VISIBLE);
                } else {
                    mButton.setVisibility(View.GONE);
                }
            }
        });

        mButton = (Button) mRootView.findViewById(R.id.login_email_button);
        mButton.setText(getString("button_login"));
        mButton.setOnClickListener((view) -> {
            // The loader opens before the request and is closed in both callbacks.
            LoginFragment.this.showLoader("loading");
            // Sends the email and password text exactly as typed, with no trimming.
            Backend.getDefault()
                    .getUserManager()
                    .loginDefault(mEmail.getText()
                                    .toString(),
                            mPassword.getText()
                                    .toString(),
                            new UserRepository.LoginCallback<User>() {
                                @Override
                                public void onSuccess (AccessToken token, User user) {
                                    // The loader closes on any successful response, blocked or
                                    // not.
                                    LoginFragment.this.hideLoader("loading");
                                    if (!user.isBlocked()) {
                                        // As on the Facebook route, the company is cached in the
                                        // background, and navigation does not wait for it.
                                        Backend.getDefault().getUserManager().getUserRepository().getCompany(((String)user.getId()), new ObjectCallback<Company>() {
                                            @Override
                                            public void onSuccess (Company object) {
                                                try {
                                                    Application.setPrefString(R.string.shared_pref_company, ((JSONObject) JsonUtil.toJson(object.toMap())).toString());
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onError (Throwable t) {

                                            }
                                        });

                                        String deviceLanguage = Locale.getDefault().getLanguage();
                                        // Same language check as on the Facebook route: an empty
                                        // device language or a case-insensitive match skips the
                                        // update.
                                        if (!deviceLanguage.isEmpty() && !deviceLanguage.equalsIgnoreCase(user.getLanguage())) {
                                            Backend.getDefault().getUserManager().getUserRepository().updateUserLanguage(deviceLanguage.toUpperCase(), new VoidCallback() {
                                                @Override
                                                public void onSuccess() {
                                                    if (user.isPhoneVerified()) {
                                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY,
                                                                R.string.nav_main_activity,
                                                                getActivity().getApplicationContext()));
                                                    } else {
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString(getString(R.string.bundle_phone_number),
                                                                user.getPhoneNumber());
                                                        bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string
                                                                .nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
                                                    }
                                                }

                                                @Override
                                                public void onError (Throwable t) {
                                                    // A failed language update still navigates, by
                                                    // running the success path.
                                                    onSuccess();
                                                }
                                            });
                                        } else {
                                            // The language already matches, so navigation happens
                                            // right away. Verified users go to the main activity.
                                            if (user.isPhoneVerified()) {
                                                EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY,
                                                        R.string.nav_main_activity,
                                                        getActivity().getApplicationContext()));
                                            } else {
                                                Bundle bundle = new Bundle();
                                                bundle.putString(getString(R.string.bundle_phone_number),
                                                        user.getPhoneNumber());
                                                bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string
                                                        .nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
                                            }
                                        }
                                    } else {
                                        // Blocked users end in the dialog that closes the
                                        // activity.
                                        LoginFragment.this.hideLoader("loading");
                                        closeAppBlocked();
                                    }
                                }

                                @Override
                                public void onError (Throwable t) {
                                    // Every failure first closes the loader that was opened when
                                    // the button was tapped.
                                    LoginFragment.this.hideLoader("loading");
                                    if (t instanceof APIError) {
                                        APIError error = (APIError) t;
                                        Log.d(TAG, "onError: " + error.getName());
                                        // && binds tighter than ||, so this reads as (status is
                                        // not null and equals 401) or the error is a
                                        // RestAdapter.UnauthorizedException.
                                        if (error.getStatusCode()!=null &&  401 == error.getStatusCode() || t instanceof RestAdapter.UnauthorizedException) {
                                            // An UnauthorizedException gets only the no-account
                                            // text. A plain 401 APIError puts the server's message
                                            // in front of it, separated by a comma.
                                            if (t instanceof RestAdapter.UnauthorizedException) {
                                                new AlertDialog.Builder(getActivity()).setMessage(getString("error_no_account"))
                                                        .setNeutralButton(getString("ok"), null)
                                                        .show();
                                            } else {
                                                String message = t.getMessage();
                                                new AlertDialog.Builder(getActivity()).setMessage(message + ", " + getString("error_no_account")).setNeutralButton(getString("ok"), null).show();
                                            }
                                        } else if (error.getStatusCode()!=null && error.getStatusCode()==403) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString(getString(R.string.bundle_email),
                                                    mEmail.getText()
                                                            .toString().trim());
                                            EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
                                        }
                                    } else {
                                        // The response may arrive after the fragment has detached,
                                        // so the activity is checked before it is cast and used
                                        // for a dialog.
                                        if (getActivity() != null) {
                                            if (!((BaseActivity) LoginFragment.this.getActivity()).isOnline()) {
                                                new AlertDialog.Builder(getActivity()).setMessage(getString("error_no_connection"))
                                                        .setNeutralButton(getString("ok"),
                                                                null)
                                                        .show();
                                            }
                                        }
                                    }
                                }
                            });
        });


        // The forgot-password link sends the trimmed email, which may be empty, together with the
        // verify-only flag to the forgot-password fragment. It does not validate the field.
        mForgotPassword = (TextView) mRootView.findViewById(R.id.login_forgot_password);
        mForgotPassword.setText(getString("login_forgot_password"));
        mForgotPassword.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString(getString(R.string.bundle_email),
                    mEmail.getText()
                            .toString().trim());
            bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
            EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_forgot_password_fragment, R.id.container, animlist, true, bundle));
        });


        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The toolbar is only set up while the activity is attached and not finishing. Its title,
        // back mode and arrow logo come from here, not from the layout.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mMenuToolbar.setTitle(getString("title_login"));
            mMenuToolbar.setMode(ToolbarMode.BACK);
            mMenuToolbar.setLogo(R.drawable.back_arrow);
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: ok " + resultCode + " " + requestCode);
        // RC_SIGN_IN results are parsed by the Google Sign-In API. Every other code, including
        // Facebook's, goes to mCallbackManager, which ignores codes it does not own.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Google results end up here. A successful sign-in logs into the backend with the account id
     * and ID token, and any other result shows a sign-in failure dialog. Unlike the other two
     * routes, the loader stays open after a successful login until the company fetch answers,
     * either way.
     */
    private void handleSignInResult (final GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult: " + result.isSuccess() + " " + result.getStatus());
        if (result.isSuccess()) {
            showLoader("loading");

            // The Google account id and ID token play the same role as the Facebook id and access
            // token on the Facebook route.
            Backend.getDefault().getUserManager().loginGoogle(result.getSignInAccount().getId(), result.getSignInAccount().getIdToken(), new UserRepository.LoginCallback<User>() {
                @Override
                public void onSuccess (AccessToken token, User user) {
                    // A blocked user gets the blocked dialog. The loader opened at the start is
                    // not closed on this branch.
                    if (!user.isBlocked()) {
                        Log.d(TAG, "onSuccess: accestoken ");
                        Backend.getDefault().getUserManager().getUserRepository().getCompany(((String)user.getId()), new ObjectCallback<Company>() {
                            @Override
                            public void onSuccess (Company object) {
                                // The loader closes here and in onError below, so whichever way
                                // the company request ends, the loader goes away.
                                LoginFragment.this.hideLoader("loading");
                                try {
                                    Application.setPrefString(R.string.shared_pref_company, ((JSONObject) JsonUtil.toJson(object.toMap())).toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onError (Throwable t) {
                                LoginFragment.this.hideLoader("loading");
                            }
                        });
                        String deviceLanguage = Locale.getDefault().getLanguage();
                        // Same language sync as on the other routes: an update happens only when
                        // the device language is non-empty and differs from the stored one
                        // regardless of case.
                        if (!deviceLanguage.isEmpty() && !deviceLanguage.equalsIgnoreCase(user.getLanguage())) {
                            Backend.getDefault().getUserManager().getUserRepository().updateUserLanguage(deviceLanguage.toUpperCase(), new VoidCallback() {
                                @Override
                                public void onSuccess() {
                                    if (user.isPhoneVerified()) {
                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY,
                                                R.string.nav_main_activity,
                                                getActivity().getApplicationContext()));
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putString(getString(R.string.bundle_phone_number),
                                                user.getPhoneNumber());
                                        bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string
                                                .nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
                                    }
                                }

                                @Override
                                public void onError (Throwable t) {
                                    // A failed language update still continues to navigation.
                                    onSuccess();
                                }
                            });
                        } else {
                            if (user.isPhoneVerified()) {
                                EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY,
                                        R.string.nav_main_activity,
                                        getActivity().getApplicationContext()));
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString(getString(R.string.bundle_phone_number),
                                        user.getPhoneNumber());
                                bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string
                                        .nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
                            }
                        }
                    } else {
                        closeAppBlocked();
                    }
                }

                @Override
                public void onError (Throwable t) {
                    // Only a 401 APIError offers registration built from the Google account's
                    // name, email, id and ID token. Other errors close the loader, as on the
                    // email path.
                    if (t instanceof APIError) {
                        LoginFragment.this.hideLoader("loading");
                            if (t != null) {
                                Log.d(TAG, "onError: " + t.getClass());
                            }
                            APIError error = (APIError) t;

                            // For a 401, registration is offered with the Google display name
                            // split on spaces. As on the Facebook route, the first word is the
                            // first name, the last word is the last name when there are three or
                            // more, and the second word is used when there are exactly two.
                            if (error.getStatusCode()!=null && 401 == error.getStatusCode()) {
                                new AlertDialog.Builder(getActivity()).setMessage(getString("error_no_account"))
                                                     .setPositiveButton(getString("button_register"), (dialog, which) -> {
                                                         String[] split = result.getSignInAccount()
                                                                 .getDisplayName()
                                                                 .split(" ");
                                                         Bundle bundle = new Bundle();
                                                         bundle.putString(getString(R.string.bundle_first_name),split[0]);
                                                         if(split.length > 2) {
                                                             for(int i = 2; i <= split.length; i++) {
                                                                 bundle.putString(getString(R.string.bundle_last_name), split[i-1]);
                                                             }
                                                         } else if (split.length == 2) {
                                                             bundle.putString(getString(R.string.bundle_last_name),split[1]);
                                                         }
                                                         // The Google email, id, ID token and google_login
                                                         // flag go with the names to the validate fragment.
                                                         bundle.putString(getString(R.string.bundle_email),result.getSignInAccount()
                                                                 .getEmail());
                                                         bundle.putString(getString(R.string.bundle_google_id),result.getSignInAccount()
                                                                 .getId());
                                                         bundle.putString(getString(R.string.bundle_google_token),result.getSignInAccount().getIdToken());
                                                         bundle.putBoolean(getString(R.string.bundle_google_login),true);

                                                         EventBus.getDefault().post(new NavigationEvent(NavigationType
                                                                 .REPLACEFRAGMENT, R.string.nav_validate_fragment, R.id.container, animlist, true, bundle));

                                                     }).setNegativeButton(getString("button_cancel"), null).show();
                            } else {
                                // A non-401 APIError shows a message only when the device is
                                // offline, and otherwise closes silently.
                                if (!((BaseActivity) LoginFragment.this.getActivity()).isOnline()) {
                                    new AlertDialog.Builder(getActivity()).setMessage(getString("error_no_connection"))
                                                         .setNeutralButton(getString("ok"), null)
                                                         .show();
                                }
                            }
                        } else {
                            LoginFragment.this.hideLoader("loading");
                            // Among non-API errors, only an offline device gets a message.
                            if (getActivity() != null && !((BaseActivity) getActivity()).isOnline()) {
                                new AlertDialog.Builder(getActivity()).setMessage(getString("error_no_connection"))
                                                     .setNeutralButton(getString("ok"), null)
                                                     .show();
                            }
                        }
                }
            });
        } else {
            // Any unsuccessful Google result, including one where no sign-in completed, shows the
            // generic Google failure message without contacting the backend.
            new AlertDialog.Builder(getActivity()).setMessage(getString("error_google_login_failed"))
                                 .setNeutralButton(getString("ok"), null)
                                 .show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A retry still pending would poll on for a fragment that is gone.
        if (mHandler != null) {
            mHandler.removeCallbacks(mPerformGoogleLogin);
        }
    }

    // Retries every 200 ms until the Google API client is connected, then starts sign-in.
    Runnable mPerformGoogleLogin = new Runnable() {
        @Override
        public void run () {
            // Once the client is connected, the sign-in intent is started through the fragment, so
            // the result comes back to this fragment's onActivityResult with RC_SIGN_IN.
            if (mGoogleApiClient.isConnected()) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(LoginFragment.this.mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            } else {
                if (mHandler == null) {
                    mHandler = new Handler();
                }
                // Any pending retry is removed before a new one is posted, so at most one is
                // queued. Three taps while disconnected still leave a single retry 200 ms out
                // rather than three parallel polls.
                mHandler.removeCallbacks(mPerformGoogleLogin);
                mHandler.postDelayed(mPerformGoogleLogin, 200);
            }
        }
    };

    private void startLoading(String type) {
    }

    private void stopLoading(String type) {
    }

    /**
     * Shows a dialog that cannot be cancelled by back press or outside touch, and every way out of
     * it finishes the activity. "call" opens the dialer with the phone number of the cached
     * company. "close" and dismissal simply finish.
     */
    public void closeAppBlocked() {
        // The button and dismiss lambdas reach the hosting activity through this captured
        // reference.
        LoginFragment instance = this;
        new android.support.v7.app.AlertDialog.Builder(getActivity()).setNegativeButton(getString("call"), (di, i) -> {
            try {
                String phoneNumber;
                // Rebuilds the Company from the JSON text that a successful company fetch stored.
                // Unparsable text lands in the JSONException branch, and a null in the chain lands
                // in the NullPointerException branch. Both finish the activity without dialing.
                Company company = BeanUtil.objectFromMap(JsonUtil.fromJson((JSONObject) new JSONTokener(Application.getPrefString(R.string.shared_pref_company, "")).nextValue()), Company.class);
                // The tel: scheme makes ACTION_DIAL open the dialer with the number filled in,
                // without placing the call.
                phoneNumber = "tel:" + company.getPhoneNumber();
                Intent intentCall = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
                // The intent is started from the application context, not an activity, and that
                // requires FLAG_ACTIVITY_NEW_TASK.
                intentCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Application.getSharedInstance().startActivity(intentCall);
            } catch (JSONException e) {
                e.printStackTrace();
                instance.getActivity().finish();
            } catch (NullPointerException e) {
                e.printStackTrace();
                instance.getActivity().finish();
            }
        }).setPositiveButton(getString("close"), (di, i) -> {
            // Closing finishes the activity directly; the dismiss listener also finishes it when
            // the dialog goes away.
            instance.getActivity().finish();

        }).setMessage(getString("blocked_user_message")).setCancelable(false).setOnDismissListener(di -> instance.getActivity().finish()).show();
    }
}
