/*
 * Lets a new passenger start registration by email, Facebook or Google, and sends users who
 * already have a backend account on to a later screen. onCreate registers the Facebook login
 * callback, asks the backend for a logged-in user and takes the Google client from the host
 * activity. onCreateView builds an email-only form whose continue button appears only for a
 * well-formed address. Both social flows end the same way: a backend login success caches the
 * user's company in preferences and shows an "account exists" dialog, while a backend error posts
 * a navigation event carrying the profile data to a validation screen. onActivityResult splits
 * incoming results between Google sign-in and the Facebook callback manager.
 */
package com.peldafen.passenger.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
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
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Subclass of BaseFragment, whose animlist, showLoader, hideLoader and string lookups are used
 * throughout; screens are switched by posting a NavigationEvent on the default EventBus, except on
 * the email continue path, which runs its own fragment transaction.
 */
public class RegisterFragment extends BaseFragment
{
    private ViewGroup mRootView;

    private MenuToolbar mMenuToolbar;
    private AppCompatEditText mFirstName;
    private AppCompatEditText mLastName;
    private AppCompatEditText mPhoneNumber;
    private AppCompatEditText mEmail;
    private AppCompatEditText mPassword;
    private CheckBox mCheckBox;
    private TextView mTermsText;
    private ViewGroup mFBButton, mGoogleButton, mTestButton, mSocialContainer;
    private Button mEmailButton;
    private ImageView mFlag;

    /**
     * Result of the last address check in the email watcher; the back-key and test-button handlers
     * read it to decide whether the continue button returns when the social buttons are restored.
     */
    private boolean mValidEmail;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Created in onCreate and fed by onActivityResult for every request code other than the Google
     * one, which is how Facebook login results reach the callback registered below.
     */
    private CallbackManager mCallbackManager;

    /**
     * Set asynchronously by the isLoggedIn callback in onCreate; onActivityCreated switches to
     * edit mode only if it is already non-null by then.
     */
    private User currentUser;

    /**
     * Starts as the default_country resource and is written to the phone_country preference once a
     * user with an existing account confirms the dialog.
     */
    String mCountry;

    public static RegisterFragment getInstance()
    {
        return new RegisterFragment();
    }

    String TAG = "RegisterFragment";

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mCountry = getString(R.string.default_country);

        // The SDK is initialised with the application context before the LoginManager is used
        // below.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

        mCallbackManager = CallbackManager.Factory.create();

        // The callback is registered on the shared LoginManager and receives results only after
        // onActivityResult forwards them to mCallbackManager.
        com.facebook.login.LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess (LoginResult loginResult)
            {
                Log.e(TAG, "onSuccess: login success " + loginResult);
                // The loader stays up across the Graph request and the backend login; each
                // completion branch below hides it.
                showLoader("loading");

                // Fetches the Facebook "me" profile so its id, name and email can be used; the
                // backend login runs only inside this completion handler.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), (object, response) ->
                {
                    Log.e(TAG, "onCompleted: request complete " + response);
                    if (response.getError() == null)
                    {
                        String id = object.optString("id");

                        // The backend login uses the Facebook user id plus the Facebook access
                        // token; success is treated as "this account already exists".
                        Backend.getDefault().getUserManager().loginFacebook(id, loginResult.getAccessToken().getToken(), new UserRepository.LoginCallback<User>()
                        {
                            @Override
                            public void onSuccess (AccessToken token, User user)
                            {
                                hideLoader("loading");
                                Log.e(TAG, "onSuccess: backend login ");

                                // The company record is serialised to JSON and stored under
                                // shared_pref_company, while the dialog below opens without
                                // waiting for it; a failed fetch is ignored and leaves the
                                // preference untouched.
                                Backend.getDefault().getUserManager().getUserRepository().getCompany((String)user.getId(), new ObjectCallback<Company>()
                                {
                                    @Override
                                    public void onSuccess (Company object)
                                    {
                                        try
                                        {
                                            Application.setPrefString(R.string.shared_pref_company, ((JSONObject) JsonUtil.toJson(object.toMap())).toString() );
                                        }
                                        catch (JSONException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError (Throwable t)
                                    {
                                    }
                                });

                                // The dialog's button picks the next screen: a verified phone goes
                                // straight to the main activity, otherwise the phone validation
                                // fragment opens in verify-only mode with the user's stored
                                // number.
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getString("dialog_account_exists_already_title"))
                                        .setMessage(getString("dialog_account_exists_already"))
                                        .setNeutralButton("ok", (dialog, which) ->
                                        {
                                            if (user.isPhoneVerified())
                                            {
                                                EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
                                            }
                                            else
                                            {
                                                Bundle args = new Bundle();
                                                args.putString(getString(R.string.bundle_phone_number), user.getPhoneNumber());
                                                args.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, args));
                                            }

                                            // Runs after the navigation event is posted, on both
                                            // branches.
                                            Application.setPrefString(R.string.phone_country, mCountry);
                                        })
                                        .show();
                            }

                            @Override
                            public void onError (Throwable t)
                            {
                                // A backend login error is taken as "no account yet", so the
                                // Facebook profile is handed to the validation fragment to
                                // continue sign-up through the navigation event below.
                                hideLoader("loading");
                                Log.e(TAG, "onError: backend error");
                                // Splits the full name on single spaces; an empty name yields a
                                // one-element array holding "", so name[0] always exists.
                                String[] name = object.optString("name").split(" ");

                                Bundle args = new Bundle();
                                args.putString(getString(R.string.bundle_first_name), name[0]);

                                // For three or more tokens the loop writes the same key on each
                                // pass, so the last token wins. For example, "Ana Maria Lopez"
                                // gives first "Ana" and last "Lopez", and "Maria" is dropped. A
                                // single token sets no last name.
                                if (name.length > 2)
                                {
                                    for (int i = 2; i <= name.length; i++)
                                    {
                                        args.putString(getString(R.string.bundle_last_name), name[i - 1]);
                                    }
                                }
                                else if (name.length == 2)
                                {
                                    args.putString(getString(R.string.bundle_last_name), name[1]);
                                }

                                // optString yields "" when the profile has no email field.
                                args.putString(getString(R.string.bundle_email), object.optString("email"));
                                args.putString(getString(R.string.bundle_facebook_id), object.optString("id"));
                                args.putString(getString(R.string.bundle_facebook_token), loginResult.getAccessToken().getToken());
                                args.putBoolean(getString(R.string.bundle_facebook_login), true);

                                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_fragment, R.id.container, animlist, true, args));
                            }
                        });

                    }
                    else
                    {
                        // The Graph request failed; the error is shown only while the activity is
                        // still alive, because this callback can arrive after the user has left.
                        hideLoader("loading");
                        Log.e(TAG, "onCompleted: error" + response.getError());
                        if (getActivity() != null && !getActivity().isFinishing())
                        {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(response.getError().getErrorMessage())
                                    .setNeutralButton(getString("ok"), null)
                                    .show();
                        }
                    }
                });

                // Sends the request asynchronously; the lambda above is its completion callback.
                request.executeAsync();
            }

            @Override
            public void onCancel ()
            {
                hideLoader("loading");
            }

            @Override
            public void onError (FacebookException error)
            {
                hideLoader("loading");
                // Same lifecycle guard as on the Graph error path.
                if (getActivity() != null && !getActivity().isFinishing())
                {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(error.getLocalizedMessage())
                            .setNeutralButton(getString("ok"), null)
                            .show();
                }
            }
        });

        // Asynchronous; the result lands in currentUser whenever it arrives, and an error leaves
        // it null, which keeps the screen in register mode.
        Backend.getDefault().getUserManager().isLoggedIn(new ObjectCallback<User>()
        {
            @Override
            public void onSuccess (User object)
            {
                currentUser = object;
            }

            @Override
            public void onError (Throwable t)
            {
            }
        });

        // The cast requires the host activity to be a BaseActivity; the client is kept for the
        // Google button's sign-in intent.
        mGoogleApiClient = ((BaseActivity)getActivity()).getGoogleApiClient();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching; the fragment manager adds it to the container.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_register, container, false);

        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mSocialContainer = (ViewGroup) mRootView.findViewById(R.id.social_container);
        mCheckBox = (CheckBox) mRootView.findViewById(R.id.terms_checkbox);
        mTermsText = (TextView) mRootView.findViewById(R.id.terms_condition_text);


        // The name, phone and password views here, and the terms container further down, are
        // hidden, leaving only the email field, the social buttons and the continue button on this
        // screen.
        mRootView.findViewById(R.id.name_container).setVisibility(View.GONE);
        mRootView.findViewById(R.id.phone_container).setVisibility(View.GONE);

        mTestButton = (ViewGroup) mRootView.findViewById(R.id.test_button);

        mRootView.findViewById(R.id.register_password).setVisibility(View.GONE);

        // The lambdas below read fields through this alias; it is the same instance as this, so
        // fields nulled in onDestroyView are null through it too.
        final RegisterFragment fragment;
        fragment = this;

        // Tapping the background drops the email focus, which through the focus listener restores
        // the social buttons, then hides the soft keyboard if some view still holds focus.
        mRootView.setOnClickListener( (v) ->
        {
            fragment.mEmail.clearFocus();
            View view = fragment.getActivity().getCurrentFocus();
            if (view != null)
            {
                InputMethodManager inputMethodManager = (InputMethodManager) fragment.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
            }
        });

        ((TextView)mRootView.findViewById(R.id.register_google_text)).setText(getString("register_google"));
        ((TextView)mRootView.findViewById(R.id.register_facebook_text)).setText(getString("register_facebook"));
        ((TextView)mRootView.findViewById(R.id.register_text)).setText(getString("register_email"));

        mRootView.findViewById(R.id.terms_container).setVisibility(View.GONE);

        mEmail  = (AppCompatEditText) mRootView.findViewById(R.id.register_email);
        mEmail.setHint(getString("email_empty"));

        // While the field has focus, the social buttons and heading are hidden and the test button
        // becomes INVISIBLE; losing focus restores them and sets the test button to GONE. The
        // guard skips this work once the activity is finishing or the view is gone.
        mEmail.setOnFocusChangeListener( (v, hasFocus) ->
        {
            if (fragment.getActivity() != null && !fragment.getActivity().isFinishing() && fragment.mRootView != null)
            {
                if (hasFocus)
                {
                    fragment.mSocialContainer.setVisibility(View.GONE);
                    fragment.mRootView.findViewById(R.id.register_text).setVisibility(View.GONE);
                    fragment.mTestButton.setVisibility(View.INVISIBLE);
                }
                else
                {
                    fragment.mSocialContainer.setVisibility(View.VISIBLE);
                    fragment.mRootView.findViewById(R.id.register_text).setVisibility(View.VISIBLE);
                    fragment.mTestButton.setVisibility(View.GONE);
                }
            }
        });

        mEmail.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged (Editable s)
            {
                Pattern pattern = Patterns.EMAIL_ADDRESS;
                Matcher matcher = pattern.matcher(s.toString().trim());

                if (matcher.matches())
                {
                    mValidEmail = true;
                    mEmailButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    mValidEmail = false;
                    mEmailButton.setVisibility(View.GONE);
                }
            }
        });

        // Returns true for every action, so the keyboard action key never falls through to default
        // handling; only Done clears focus and hides the keyboard.
        mEmail.setOnEditorActionListener((v, actionId, event) ->
        {

            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                fragment.mEmail.clearFocus();
                InputMethodManager inputMethodManager =(InputMethodManager) fragment.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(fragment.mEmail.getWindowToken(), 0);
            }

            return true;
        });

        // Handles hardware back while the email field has focus. A release with the social layout
        // hidden restores it and sets the continue button from mValidEmail. A release with the
        // layout already visible pops the activity's back stack. Only ACTION_UP is acted on, so
        // one press acts once; other keys return false and reach the field.
        mEmail.setOnKeyListener((view, keyCode, keyEvent) ->
        {

            Log.e(TAG, "onKey: " + keyEvent);
            if ( (KeyEvent.KEYCODE_BACK == keyCode) && (fragment.mSocialContainer.getVisibility() != View.VISIBLE) && keyEvent.getAction() == KeyEvent.ACTION_UP )
            {
                fragment.mEmail.clearFocus();
                fragment.mSocialContainer.setVisibility(View.VISIBLE);
                fragment.mRootView.findViewById(R.id.register_text).setVisibility(View.VISIBLE);
                if (!mValidEmail)
                {
                    mEmailButton.setVisibility(View.GONE);
                }
                else
                {
                    mEmailButton.setVisibility(View.VISIBLE);
                }

                return true;
            }
            else if ( (KeyEvent.KEYCODE_BACK == keyCode) && (fragment.mSocialContainer.getVisibility() == View.VISIBLE) && keyEvent.getAction() == KeyEvent.ACTION_UP )
            {
                fragment.getActivity().getSupportFragmentManager().popBackStack();
                return true;
            }

            return false;
        } );

        // Does by hand what losing focus does, hiding the keyboard and restoring the social
        // layout, then shows or hides the continue button from mValidEmail.
        mTestButton.setOnClickListener( (view) ->
        {
            fragment.mEmail.clearFocus();
            InputMethodManager inputMethodManager =(InputMethodManager) fragment.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(fragment.mEmail.getWindowToken(), 0);

            fragment.mSocialContainer.setVisibility(View.VISIBLE);
            fragment.mRootView.findViewById(R.id.register_text).setVisibility(View.VISIBLE);
            fragment.mTestButton.setVisibility(View.GONE);

            if (!mValidEmail)
            {
                mEmailButton.setVisibility(View.GONE);
            }
            else
            {
                mEmailButton.setVisibility(View.VISIBLE);
            }
        });


        mFBButton = (ViewGroup) mRootView.findViewById(R.id.register_facebook);
        // Requests the public_profile and email read permissions with this fragment as the caller,
        // so the result comes back through onActivityResult and on to mCallbackManager.
        mFBButton.setOnClickListener(v ->
        {
            List<String> permissions = new ArrayList<>();
            permissions.add("public_profile");
            permissions.add("email");
            com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(fragment, permissions);
        });

        mGoogleButton = (ViewGroup) mRootView.findViewById(R.id.register_google);
        mGoogleButton.setOnClickListener( (view) ->
        {
            // Uses LoginFragment.RC_SIGN_IN as the request code; onActivityResult compares against
            // the same constant to route the result to handleSignInResult.
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(fragment.mGoogleApiClient);
            fragment.startActivityForResult(signInIntent, LoginFragment.RC_SIGN_IN);
        });

        mEmailButton = (Button) mRootView.findViewById(R.id.register_continue);
        mEmailButton.setText(getString("button_continue"));
        mEmailButton.setVisibility(View.GONE);
        // Passes the trimmed address to RegisterEmailFragment and replaces the container directly.
        // It uses animlist entries 0 to 3 as the enter, exit, pop-enter and pop-exit animations,
        // and adds the step to the back stack so back returns here.
        mEmailButton.setOnClickListener( (view) ->
        {
            RegisterEmailFragment fragment_email = RegisterEmailFragment.getInstance();
            Bundle args = new Bundle();
            args.putString(getString(R.string.bundle_email), fragment.mEmail.getText().toString().trim());
            fragment_email.setArguments(args);

            fragment.getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(fragment.animlist.get(0), fragment.animlist.get(1), fragment.animlist.get(2), fragment.animlist.get(3)).replace(R.id.container, fragment_email).addToBackStack(null).commit();
        });

        return mRootView;
    }

    @Override
    public void onDestroyView ()
    {
        super.onDestroyView();
        // Drops references into the destroyed view tree; the fragment instance can outlive its
        // view while on the back stack.
        mRootView = null;

        mMenuToolbar = null;
        mFirstName = null;
        mLastName = null;
        mPhoneNumber = null;
        mEmail = null;
        mPassword = null;

        mFBButton = null;
        mEmailButton = null;

    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null && !getActivity().isFinishing())
        {
            mMenuToolbar.setTitle(getString("title_register"));
            mMenuToolbar.setLogo(R.drawable.back_arrow);
            mMenuToolbar.setMode(ToolbarMode.BACK);

            // Edit mode applies only if the isLoggedIn result arrived before this callback. It
            // changes the title, hides both social buttons and prefills the field, which also runs
            // the email watcher and so may reveal the continue button.
            if (currentUser != null)
            {
                mMenuToolbar.setTitle(getString("title_edit"));
                mGoogleButton.setVisibility(View.GONE);
                mFBButton.setVisibility(View.GONE);
                mEmail.setText(currentUser.getEmail());
            }
        }
    }

    @Override
    public void onResume ()
    {
        super.onResume();
    }

    @Override
    public void onPause ()
    {
        super.onPause();
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Google sign-in result; everything else goes to the Facebook callback manager
        if (requestCode == LoginFragment.RC_SIGN_IN)
        {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
        else
        {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Google counterpart of the Facebook flow: on success the account id and ID token go to
     * loginGoogle, and a failed sign-in result does nothing, with no loader shown.
     */
    private void handleSignInResult (GoogleSignInResult result)
    {

        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess())
        {
            showLoader("loading");

            String id = result.getSignInAccount().getId();
            String token = result.getSignInAccount().getIdToken();

            Backend.getDefault().getUserManager().loginGoogle(id, token, new UserRepository.LoginCallback<User>()
            {
                @Override
                public void onSuccess (AccessToken token, User user)
                {
                    // As in the Facebook flow, the company is cached as JSON without the dialog
                    // waiting for it, and a fetch error is ignored.
                    Backend.getDefault().getUserManager().getUserRepository().getCompany((String)user.getId(), new ObjectCallback<Company>()
                    {
                        @Override
                        public void onSuccess (Company object)
                        {
                            try
                            {
                                Application.setPrefString(R.string.shared_pref_company, ((JSONObject) JsonUtil.toJson(object.toMap())).toString() );
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError (Throwable t)
                        {
                        }
                    });

                    // Unlike the Facebook path, the country preference is stored before the
                    // navigation event is posted, and the loader is hidden only after the dialog
                    // has been shown.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString("dialog_account_exists_already_title"))
                            .setMessage(getString("dialog_account_exists_already"))
                            .setNeutralButton(getString("ok"), (dialog, which) ->
                            {
                                Application.setPrefString(R.string.phone_country, mCountry);
                                if (user.isPhoneVerified())
                                {
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
                                }
                                else
                                {
                                    Bundle args = new Bundle();
                                    args.putString(getString(R.string.bundle_phone_number), user.getPhoneNumber());
                                    args.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, args));
                                }
                            })
                            .show();
                    hideLoader("loading");
                }

                @Override
                public void onError (Throwable t)
                {
                    // As on the Facebook path, a backend error means no account yet, and the
                    // display name is split the same way. For example, "Li Wei" gives first "Li"
                    // and last "Wei", and a single token sets no last name.
                    hideLoader("loading");

                    String[] name = result.getSignInAccount().getDisplayName().split(" ");


                    Bundle args = new Bundle();
                    args.putString(getString(R.string.bundle_first_name), name[0]);
                    if (name.length > 2)
                    {
                        for (int i = 2; i <= name.length; i++)
                        {
                            args.putString(getString(R.string.bundle_last_name), name[i - 1]);
                        }
                    }
                    else if (name.length == 2 )
                    {
                        args.putString(getString(R.string.bundle_last_name), name[1]);
                    }
                    // Carries the Google email, id, ID token and a bundle_google_login flag in
                    // place of the Facebook keys, then posts the same validation navigation event.
                    args.putString(getString(R.string.bundle_email), result.getSignInAccount().getEmail());
                    args.putString(getString(R.string.bundle_google_id), result.getSignInAccount().getId());
                    args.putString(getString(R.string.bundle_google_token), result.getSignInAccount().getIdToken());
                    args.putBoolean(getString(R.string.bundle_google_login), true);
                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_fragment, R.id.container, animlist, true, args));
                }
            });
        }
    }
}
