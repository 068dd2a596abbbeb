/*
 * Collects and checks a user's first name, last name, phone number and email, then either updates
 * the signed-in account or registers a new Facebook or Google user before navigating to the phone
 * validation screen. onCreate loads the current user, the country list and the SIM country;
 * onCreateView wires the inputs; onActivityCreated fills them from the fragment arguments or from
 * the loaded user. Text watchers and formatNumber keep four validity flags current, and the
 * continue button reads those flags together with the terms checkbox. After a successful backend
 * call it stores the chosen country and posts a NavigationEvent on the EventBus.
 */
package com.peldafen.passenger.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.squareup.picasso.Picasso;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.FlagAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reuses the registration layout with its password field hidden. The start of the form depends on
 * arguments carrying the Facebook or Google login flag, names, email and provider id and token, or
 * on a logged-in user returned by the backend.
 */
public class ValidateFBFragment extends BaseFragment {
    String TAG = "validateFB";
    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;
    private AppCompatEditText mFirstName;
    private AppCompatEditText mLastName;
    private AppCompatEditText mPhoneNumber;
    private AppCompatEditText mEmail;
    private ViewGroup mFacebook, mGoogle;
    private ImageView mFlag;
    private Button mButton;
    private CheckBox mTermsCheckbox;
    private ViewGroup mTermsContainer;
    /**
     * Set only inside the isLoggedIn callback. onActivityCreated and the continue button both read
     * it, so which branch they take depends on whether that callback has already run.
     */
    private User currentUser;

    private FlagAdapter mAdapter;
    /**
     * Both permissions must be granted before the device line number is read into the phone field;
     * they are requested together with request code 0.
     */
    private String[] mPermissions = {Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE};
    /**
     * Written by the text watchers, by onActivityCreated and by formatNumber, and read only by the
     * continue button. The phone flag changes only inside formatNumber, never in a text watcher.
     */
    private boolean mValidFirstName, mValidLastName, mValidEmail, mValidPhoneNumber;
    /**
     * Upper-case region code used as the default region when parsing phone numbers. The flag
     * picker replaces it, and it is saved under phone_country after a successful backend call.
     */
    String mCountry;

    public ValidateFBFragment() {
        // Required empty public constructor
    }

    public static ValidateFBFragment getInstance() {
        return new ValidateFBFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failed login check is ignored, which leaves currentUser null so the form falls back to
        // the fragment arguments.
        Backend.getDefault().getUserManager().isLoggedIn(new ObjectCallback<User>() {
            @Override
            public void onSuccess(User object) {
                currentUser = object;
            }

            @Override
            public void onError(Throwable t) {

            }
        });

        // Each entry of the countries array serves both as a drawable name looked up through
        // getResId for the flag image and as the region code passed to formatNumber.
        mAdapter = new FlagAdapter(getActivity(), getActivity().getResources().getStringArray(R.array.countries));

        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country ISO code is upper-cased to match the region codes used by
        // PhoneNumberUtil, so "de" becomes "DE".
        mCountry = tm.getSimCountryIso().toUpperCase();

        // When Utils.isNull reports no SIM country, the default_country string resource is used as
        // the region.
        if (Utils.isNull(mCountry))
            mCountry = getString(R.string.default_country);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_register, container, false);


        // This form collects no password, so the layout's password field is hidden.
        mRootView.findViewById(R.id.register_password).setVisibility(View.GONE);

        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mFacebook = (ViewGroup) mRootView.findViewById(R.id.register_facebook);
        mGoogle = (ViewGroup) mRootView.findViewById(R.id.register_google);

        mFlag = (ImageView) mRootView.findViewById(R.id.register_phone_flag);

        // Tapping the flag opens a list of countries; picking one loads that country's flag into
        // the image and switches the parsing region.
        mFlag.setOnClickListener((view) -> {
            new AlertDialog.Builder(getActivity())
                    .setAdapter(mAdapter, (dialogInterface, i) -> {
                        Picasso.with(getActivity())
                                .load(mAdapter.getResId(mAdapter.getItem(i), "drawable"))
                                .into(mFlag);
                        mCountry = mAdapter.getItem(i);

                        // A number already entered is parsed again against the new region, so
                        // mValidPhoneNumber and the text color follow the new country right away.
                        if (!mPhoneNumber.getText().toString().trim().isEmpty())
                            mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
                    }).show();
        });

        mFirstName = (AppCompatEditText) mRootView.findViewById(R.id.register_firstname);
        mFirstName.setHint(getString("first_name_empty"));
        mFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The name is valid when at least two characters remain after trimming; for
                // example " Al " trims to "Al", length 2, so it is valid.
                if (editable.toString().trim().length() >= 2) {
                    mValidFirstName = true;
                }else
                    mValidFirstName = false;
            }
        });
        mLastName = (AppCompatEditText) mRootView.findViewById(R.id.register_lastname);
        mLastName.setHint(getString("last_name_empty"));
        mLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Uses the same rule as the first name: two or more characters after trimming.
                if (editable.toString().trim().length() >= 2)
                    mValidLastName = true;
                else mValidLastName = false;
            }
        });
        mPhoneNumber = (AppCompatEditText) mRootView.findViewById(R.id.register_phone_number);
        mPhoneNumber.setHint(getString("gsm_number"));
        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the field only resets the red error color; the phone validity flag
                // keeps its value until formatNumber runs again.
                if (editable.length() == 0)
                    mPhoneNumber.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.text_default));
            }
        });
        // Losing focus reformats the number. The activity and field checks matter because
        // formatNumber looks up colors through getActivity and writes to mPhoneNumber.
        mPhoneNumber.setOnFocusChangeListener((view, isFocused) -> {
            if (!isFocused) {
                if (getActivity() != null && !getActivity().isFinishing() && mPhoneNumber != null)
                    mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
            }
        });

        mEmail = (AppCompatEditText) mRootView.findViewById(R.id.register_email);
        mEmail.setHint(getString("email_empty"));
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Validity is recomputed on every edit from the trimmed text against the platform
                // email pattern.
                mValidEmail = Patterns.EMAIL_ADDRESS.matcher(editable.toString().trim()).matches();
            }
        });

        mTermsCheckbox = (CheckBox) mRootView.findViewById(R.id.terms_checkbox);
        mTermsContainer = (ViewGroup) mRootView.findViewById(R.id.terms_container);
        // A tap anywhere in the terms row toggles the checkbox, not only a tap on the box itself.
        mTermsContainer.setOnClickListener((v) -> mTermsCheckbox.setChecked(!mTermsCheckbox.isChecked()));

        TextView condition = ((TextView) mRootView.findViewById(R.id.terms_condition_text));
        // LinkMovementMethod makes the links in the HTML text below respond to taps.
        condition.setMovementMethod(LinkMovementMethod.getInstance());
        // The {{terms}} and {{privacy}} placeholders in the HTML template are replaced with the
        // terms and privacy link strings before parsing.
        String htmlString = getString("register_checkbox_html").replace("{{terms}}", getString("terms_link")).replace("{{privacy}}", getString("privacy_link"));

        // Html.fromHtml with a mode flag exists only from API 24, so older devices use the
        // one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            ((TextView) mRootView.findViewById(R.id.terms_condition_text)).setText(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY));
        } else {
            ((TextView) mRootView.findViewById(R.id.terms_condition_text)).setText(Html.fromHtml(htmlString));
        }

        mButton = (Button) mRootView.findViewById(R.id.register_continue);
        mButton.setText(getString("button_validate_number"));
        // Continue: the number is reformatted first because mValidPhoneNumber is updated only by
        // formatNumber, so the check below sees the current text. After that, an existing user is
        // updated, otherwise a Facebook or Google registration is made according to the argument
        // flags; if none of these applies, the click does nothing more.
        mButton.setOnClickListener((view) -> {
            //validate
            mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
            if (mValidPhoneNumber && mValidEmail && mValidFirstName && mValidLastName && mTermsCheckbox.isChecked()) {

                Bundle bundle = new Bundle();
                // Read after the reformat above, so on the valid path this holds the E.164 form.
                String phoneNumber = mPhoneNumber.getText().toString().trim();
                // Sets verify-only to false so the next screen is not in verify-only mode.
                bundle.putBoolean(getString(R.string.bundle_phone_verify_only), false);
                bundle.putString(getString(R.string.bundle_phone_number), phoneNumber);

                // A logged-in user takes precedence over the Facebook and Google flags in the
                // arguments.
                if (currentUser != null) {

                    showLoader("loading");
                    // The argument order here is names, phone, email and then two nulls; the
                    // register calls below take email before phone.
                    Backend.getDefault().getUserManager().getUserRepository().updateUser(
                            mFirstName.getText().toString().trim(),
                            mLastName.getText().toString().trim(),
                            phoneNumber.trim(),
                            mEmail.getText().toString().toLowerCase().trim(),
                            null,
                            null, new VoidCallback() {
                                @Override
                                public void onSuccess() {
                                    hideLoader("loading");

                                    // A new bundle is built here, so the phone number placed in
                                    // the outer bundle is not passed on this path.
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean(getString(R.string.bundle_phone_verify_only), false);
                                    Application.setPrefString(R.string.phone_country, mCountry);
                                    // Navigation happens only after the update succeeds; the
                                    // chosen country is saved just before.
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, false, bundle));


                                }

                                @Override
                                public void onError(Throwable t) {
                                    hideLoader("loading");
                                    // Errors from the update are passed to showError and the user
                                    // stays on the form.
                                    showError(t);

                                }
                            });

                } else if (getArguments() != null && getArguments().getBoolean(getString(R.string.bundle_facebook_login))) {
                    showLoader("loading");
                    // The Facebook id and token come from the fragment arguments, together with
                    // the trimmed names, the lower-cased email and the formatted phone number.
                    Backend.getDefault().getUserManager().registerFacebookUser(
                            mFirstName.getText().toString().trim(),
                            mLastName.getText().toString().trim(),
                            mEmail.getText().toString().toLowerCase().trim(),
                            phoneNumber.trim(),
                            getArguments().getString(getString(R.string.bundle_facebook_id)),
                            getArguments().getString(getString(R.string.bundle_facebook_token)),
                            new ObjectCallback<User>() {

                                @Override
                                public void onSuccess(User user) {
                                    hideLoader("loading");

                                    // The company fetch runs without waiting; navigation below
                                    // goes ahead at once, and the company preference is written
                                    // only if and when this call succeeds.
                                    Backend.getDefault().getUserManager().getUserRepository().getCompany((String) user.getId(), new ObjectCallback<Company>() {
                                        @Override
                                        public void onSuccess(Company object) {
                                            try {
                                                // The company is stored as a JSON string, built by
                                                // converting its map to a JSONObject.
                                                Application.setPrefString(R.string.shared_pref_company, ((JSONObject) JsonUtil.toJson(object.toMap())).toString());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // A failed company fetch is ignored and leaves the stored
                                        // company preference unchanged.
                                        @Override
                                        public void onError(Throwable t) {

                                        }
                                    });
                                    Application.setPrefString(R.string.phone_country, mCountry);

                                    // The new user is added to the bundle under bundle_model on
                                    // the Facebook path.
                                    bundle.putSerializable(getString(R.string.bundle_model), user);
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    // Any registration failure shows the same generic error
                                    // dialog; the throwable itself is not shown.
                                    hideLoader("loading");

                                    new android.support.v7.app.AlertDialog.Builder(getActivity()).setTitle(getString("error_title"))
                                            .setMessage(getString("error_something_went_wrong"))
                                            .setNeutralButton(getString("ok"),
                                                    (dialogInterface, i) -> dialogInterface.dismiss())
                                            .show();
                                }
                            });
                } else if (getArguments() != null && getArguments().getBoolean(getString(R.string.bundle_google_login))) {
                    showLoader("loading");

                    // Same flow as the Facebook registration, using the Google id and token from
                    // the arguments.
                    Backend.getDefault().getUserManager().registerGoogleUser(
                            mFirstName.getText().toString().trim(),
                            mLastName.getText().toString().trim(),
                            mEmail.getText().toString().toLowerCase().trim(),
                            phoneNumber.trim(),
                            getArguments().getString(getString(R.string.bundle_google_id)),
                            getArguments().getString(getString(R.string.bundle_google_token)),
                            new ObjectCallback<User>() {

                                @Override
                                public void onSuccess(User user) {
                                    hideLoader("loading");

                                    // As on the Facebook path, the company is fetched in the
                                    // background and navigation does not wait for it.
                                    Backend.getDefault().getUserManager().getUserRepository().getCompany((String) user.getId(), new ObjectCallback<Company>() {
                                        @Override
                                        public void onSuccess(Company object) {
                                            try {
                                                Application.setPrefString(R.string.shared_pref_company, ((JSONObject) JsonUtil.toJson(object.toMap())).toString());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable t) {

                                        }
                                    });
                                    Application.setPrefString(R.string.phone_country, mCountry);

                                    // The bundle sent here carries the verify-only flag and phone
                                    // number but no user model.
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    hideLoader("loading");
                                    // The Google path logs the error before showing the generic
                                    // dialog.
                                    Log.e(TAG, "onError: " + throwable);

                                    new android.support.v7.app.AlertDialog.Builder(getActivity()).setTitle(getString("error_title"))
                                            .setMessage(getString("error_something_went_wrong"))
                                            .setNeutralButton(getString("ok"),
                                                    (dialogInterface, i) -> dialogInterface.dismiss())
                                            .show();
                                }
                            });
                }
            } else if (!mTermsCheckbox.isChecked()) {
                // Only one message is shown, checked in this order: terms, then names, then phone,
                // then email.
                showMessage(getString("terms_not_accepted"));
            } else if (!mValidLastName || !mValidFirstName) {
                showMessage(getString("error_invalid_name"));
            } else if (!mValidPhoneNumber) {
                showMessage(getString("error_invalid_phonenumber"));
            } else if (!mValidEmail) {
                showMessage(getString("error_invalid_email"));
            }

        });

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references that this fragment holds so they do not outlive the view; the
        // phone field is set to null here, which is what the focus listener checks for.
        mRootView = null;
        mMenuToolbar = null;
        mFirstName = null;
        mLastName = null;
        mPhoneNumber = null;
        mEmail = null;
        mButton = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All view setup here is skipped if the activity is missing or finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            // When the terms HTML resource resolves to empty text, the row is hidden and the box
            // pre-checked so the continue check does not block on terms.
            if ("".equals(getString("register_checkbox_html"))) {
                mTermsContainer.setVisibility(View.GONE);
                mTermsCheckbox.setChecked(true);
            }
            if (getArguments() != null) {
                // Setting the text also fires the watcher attached in onCreateView, which sets the
                // flag by its own rule; the check below can only set it to true.
                mFirstName.setText(getArguments().getString(getString(R.string.bundle_first_name)));
                if (mFirstName.getText().toString().length() > 2)
                    mValidFirstName = true;

                // The empty default keeps a missing last name out of the field as text.
                mLastName.setText(getArguments().getString(getString(R.string.bundle_last_name), ""));
                if (mLastName.getText().toString().length() > 2)
                    mValidLastName = true;

                mEmail.setText(getArguments().getString(getString(R.string.bundle_email)));
                if (Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString().trim()).matches())
                    mValidEmail = true;

                // For Google sign-in, the Facebook row and the register text are hidden, and the
                // Google row shows the user's name with the red Google icon and color.
                if (getArguments().getBoolean(getString(R.string.bundle_google_login))) {
                    mFacebook.setVisibility(View.GONE);
                    mRootView.findViewById(R.id.register_text).setVisibility(View.GONE);
                    TextView tv = (TextView) mGoogle.findViewById(R.id.register_google_text);
                    tv.setCompoundDrawablesWithIntrinsicBounds(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.googleplus_icon_red), null, null, null);
                    tv.setText(getArguments().getString(getString(R.string.bundle_first_name)) + " " + getArguments().getString(getString(R.string.bundle_last_name), ""));
                    tv.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.red_google));
                    mGoogle.setBackground(null);
                } else if (getArguments().getBoolean(getString(R.string.bundle_facebook_login))) {
                    mGoogle.setVisibility(View.GONE);
                    mRootView.findViewById(R.id.register_text).setVisibility(View.GONE);

                    TextView tv2 = (TextView) mFacebook.findViewById(R.id.register_facebook_text);
                    tv2.setCompoundDrawablesWithIntrinsicBounds(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.com_facebook_button_icon_blue), null, null, null);
                    tv2.setText(getArguments().getString(getString(R.string.bundle_first_name)) + " " + getArguments().getString(getString(R.string.bundle_last_name), ""));
                    tv2.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.blue_fb));
                    mFacebook.setBackground(null);
                }

                TelephonyManager phoneMgr = (TelephonyManager) getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                // The device line number is read only when both permissions are granted. Otherwise
                // they are requested on M and newer, and the method returns at once, so on this
                // path the toolbar title, mode and logo below are not set.
                if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED || android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS)
                        != PackageManager.PERMISSION_GRANTED) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        getActivity().requestPermissions(mPermissions, 0);
                    }
                    return;
                } else {
                    // A null or empty line number leaves the phone field as it is; the number is
                    // not formatted until focus leaves the field or continue is pressed.
                    if (phoneMgr.getLine1Number() != null && !phoneMgr.getLine1Number().isEmpty())
                        mPhoneNumber.setText(phoneMgr.getLine1Number().trim());
                }
            } else if(currentUser != null){
                mFirstName.setText(currentUser.getFname());
                mLastName.setText(currentUser.getLastName());
                mPhoneNumber.setText(currentUser.getPhoneNumber());
                mEmail.setText(currentUser.getEmail());

                // A type of "google" or "facebook" hides the other provider's row; any other type
                // leaves both rows as inflated.
                if("google".equals(currentUser.getType())){
                    mFacebook.setVisibility(View.GONE);
                    mRootView.findViewById(R.id.register_text).setVisibility(View.GONE);
                    TextView tv = (TextView) mGoogle.findViewById(R.id.register_google_text);
                    tv.setCompoundDrawablesWithIntrinsicBounds(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.googleplus_icon_red), null, null, null);
                    tv.setText(currentUser.getFullName());
                    tv.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.red_google));
                    mGoogle.setBackground(null);
                } else if("facebook".equals(currentUser.getType())){
                    mGoogle.setVisibility(View.GONE);
                    mRootView.findViewById(R.id.register_text).setVisibility(View.GONE);

                    TextView tv2 = (TextView) mFacebook.findViewById(R.id.register_facebook_text);
                    tv2.setCompoundDrawablesWithIntrinsicBounds(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.com_facebook_button_icon_blue), null, null, null);
                    tv2.setText(currentUser.getFullName());
                    tv2.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.blue_fb));
                    mFacebook.setBackground(null);
                }

            }

            // The toolbar is set to back mode with a back arrow logo.
            mMenuToolbar.setTitle(getString("title_register"));
            mMenuToolbar.setMode(ToolbarMode.BACK);
            mMenuToolbar.setLogo(R.drawable.back_arrow);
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
    }


    /**
     * Parses the text with mCountry as the default region and accepts it only if it is a valid
     * number for that region, so a number from another country is rejected. The method also sets
     * mValidPhoneNumber and the field color, and it returns the E.164 text when valid or the input
     * unchanged when not.
     */
    private String formatNumber(String phoneString) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber;

        try {
            phoneNumber = phoneUtil.parse(phoneString, mCountry);

            if (phoneUtil.isValidNumberForRegion(phoneNumber, mCountry)) {
                // E.164 is "+" followed by the country code and the national number with no
                // spaces, separators or national trunk prefix.
                String formatedString = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                mValidPhoneNumber = true;

                mPhoneNumber.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.text_default));
                return formatedString;
            } else {
                mValidPhoneNumber = false;
                mPhoneNumber.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.red));
                // The region message is shown only when the number parses but does not fit the
                // region; unparsable text is only colored red, with no message.
                showMessage(getString("error_invalid_phonenumber_region"));
                return phoneString;
            }
        } catch (NumberParseException e) {
            // Parse failures, such as text that cannot be read as a phone number, mark the number
            // invalid and return the input unchanged.
            mValidPhoneNumber = false;
            mPhoneNumber.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.red));
            return phoneString;
        }

    }

}
