/*
 * Shows and edits the signed-in user's profile: names, email, phone number with a country flag, an
 * optional new password, and a home address picked through Places autocomplete or an embedded map.
 * onActivityCreated loads the user and, when one is set, the home address, and writes them into
 * the fields. Text watchers and formatNumber keep the validity flags current as the user types.
 * Save does double duty: with the map open it adopts mSearchAddress as mAddress and closes the
 * map; otherwise it checks the flags and password rules, saves the address first when there is
 * one, then sends only the changed fields through updateUser and reloads the user. EventBus
 * carries map camera moves out and found addresses and focus-clear requests in, with registration
 * tied to onResume and onPause.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.squareup.picasso.Picasso;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.AutoCompleteAdapter;
import com.peldafen.passenger.data.adapters.FlagAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.MapCameraEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.OrderAddressEvent;
import com.peldafen.passenger.events.SearchClearFocusEvent;
import com.peldafen.passenger.views.CustomAutoComplete;
import com.peldafen.passenger.views.MenuToolbar;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ProfileFragment extends BaseFragment {

    private static final String TAG = "ProfileFragment";

    // Ui
    private ViewGroup mNAWContainer, mMapContainer;
    private MenuToolbar mMenuToolbar;
    private Button mSave;
    private ImageView mFlag;
    private AppCompatEditText mFirstName, mLastName;
    AppCompatEditText mPhoneNumber;
    private AppCompatEditText mEmail, mPassword, mPasswordCheck;
    private CustomAutoComplete mAddressText;
    private ViewGroup mRootView;
    private MapFragment mMapFragment;

    // Data
    private GoogleApiClient mGoogleApiClient;
    private LatLngBounds mBounds;
    private AutoCompleteAdapter mAdapter;
    /**
     * Built from the R.array.countries list; it turns a country code into its flag drawable and
     * supplies the items of the flag picker dialog.
     */
    private FlagAdapter mFlagAdapter;
    /**
     * These flags gate Save: email, both names and phone must all be true. mValidPassword is not
     * part of that gate; it is consulted only when a new password was typed. The text watchers
     * set each flag from the field's current text, and formatNumber sets mValidPhoneNumber too.
     */
    private boolean mValidFirstName = false, mValidLastName = false, mValidEmail = false, mValidPhoneNumber = false, mValidPassword = false;
    /**
     * True between openMap and closeMap. While it is true, Save confirms the map choice instead of
     * saving the profile, clicks on the address field only log, and backPressed closes the map
     * instead of posting CloseAppEvent.
     */
    private boolean mapOpen;
    /**
     * Upper-case region code used as the default region for every phone parse and validity check
     * and as the key for the flag drawable. It is set in onCreate and changed by the flag picker,
     * which also stores it in preferences.
     */
    String mCountry;
    /**
     * The home address that Save sends. It is loaded in onActivityCreated and replaced by
     * mSearchAddress when Save is pressed with the map open. Whenever it is not null it is saved
     * before updateUser, so its id can be passed along.
     */
    Address mAddress;
    /**
     * Candidate address from the latest autocomplete pick or OrderAddressEvent. It becomes
     * mAddress only when Save is pressed while the map is open. Closing the map with back leaves
     * it unused.
     */
    private Address mSearchAddress;
    // Model
    private User mCurrentUser;
    /**
     * Trimmed text of the two password fields, stored by their watchers so that each watcher can
     * compare against the other. Each stays null until its field is first edited.
     */
    private String mNewPassword, mNewPasswordCheck;


    /**
     * Takes no arguments; all data comes from the backend once onActivityCreated runs.
     */
    public static ProfileFragment getInstance() {
        return new ProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Google places API
        mGoogleApiClient = ((MainActivity)getActivity()).getGoogleApiClient();
        // Uses the activity's shared GoogleApiClient, the same client the item click listener
        // later uses to resolve a picked prediction to a Place.
        mAdapter = new AutoCompleteAdapter(getActivity(), mGoogleApiClient, null, false);

        // Set flags adapter
        mFlagAdapter = new FlagAdapter(getActivity(), getActivity().getResources().getStringArray(R.array.countries));
        // Use the SIM card country, fall back to the default country
        mCountry = ((TelephonyManager) getActivity().getSystemService(getActivity().TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
        // The SIM country is upper-cased to match the region codes that the flag lookup and
        // PhoneNumberUtil take. When Utils.isNull rejects it, the default_country resource is used
        // instead.
        if (Utils.isNull(mCountry)) {
            mCountry = getString(R.string.default_country);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_profile, container, false);

        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mMenuToolbar.setTitle(getString("title_profile"));

        mNAWContainer = (ViewGroup) mRootView.findViewById(R.id.naw_container);
        mMapContainer = (ViewGroup) mRootView.findViewById(R.id.map_container);
        mFirstName = (AppCompatEditText) mRootView.findViewById(R.id.profile_first_name);
        mFirstName.setHint(getString("first_name_empty"));
        mLastName = (AppCompatEditText) mRootView.findViewById(R.id.profile_last_name);
        mLastName.setHint(getString("last_name_empty"));
        mPhoneNumber = (AppCompatEditText) mRootView.findViewById(R.id.profile_cellnumber);
        mPhoneNumber.setHint(getString("phone_numeber_empty"));
        mEmail = (AppCompatEditText) mRootView.findViewById(R.id.profile_email);
        mEmail.setHint(getString("email_empty"));
        mPassword = (AppCompatEditText) mRootView.findViewById(R.id.profile_password);
        mPassword.setHint(getString("new_password_hint"));
        mPasswordCheck = (AppCompatEditText) mRootView.findViewById(R.id.profile_password_check);
        mPasswordCheck.setHint(getString("password_check"));

        ((TextView) mRootView.findViewById(R.id.home_address)).setText(getString("profile_home"));
        mAddressText = (CustomAutoComplete) mRootView.findViewById(R.id.profile_home_adres);
        mAddressText.setHint(getString("address_empty"));
        // Gaining focus is turned into a click, so moving into the field opens the map the same
        // way a tap does.
        mAddressText.setOnFocusChangeListener((View v, boolean b) -> {
                    if (b) {
                        v.callOnClick();
                    }
                });

        mAddressText.setAdapter(mAdapter);
        // Only the first click acts: it clears focus and switches to the map view. Once mapOpen is
        // true, later clicks just log, which leaves the field free for typing a search.
        mAddressText.setOnClickListener((View v) -> {
                    Log.d(TAG, "onClick: click");
                    if (!mapOpen) {
                        mAddressText.clearFocus();
                        openMap();
                    }
                });
        // On the keyboard's Done action, the typed text is posted as a MapCameraEvent for the map
        // to move to, then focus and the keyboard are dropped. Returning false leaves the action
        // unconsumed.
        mAddressText.setOnEditorActionListener((TextView view, int i, KeyEvent keyEvent) -> {
                    if (EditorInfo.IME_ACTION_DONE == i) {
                        EventBus.getDefault().post(new MapCameraEvent(mAddressText.getText().toString().trim()));
                        mAddressText.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mAddressText.getWindowToken(), 0);
                    }
                    return false;
                });
        // A picked suggestion is resolved from its place id asynchronously. The keyboard is hidden
        // and focus cleared right away, before the lookup returns.
        mAddressText.setOnItemClickListener((AdapterView<?> adapterView, View view, int position, long arg3) -> {
                    final String placeId = ((AutocompletePrediction)mAdapter.getItem(position)).getPlaceId();
                    PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                            .getPlaceById(mGoogleApiClient, placeId);

                    // On failure the buffer is released and nothing else changes. On success only
                    // the first place is used: it moves the map camera and becomes mSearchAddress,
                    // which Save adopts only while the map is open.
                    placeResult.setResultCallback((PlaceBuffer places) -> {

                                if (!places.getStatus().isSuccess()) {
                                    places.release();
                                    return;
                                }
                                final Place place = places.get(0);
                                EventBus.getDefault().post(new MapCameraEvent(place.getLatLng()));
                                // Coordinates, place id and formatted address are copied into the
                                // new Address before places.release() below.
                                mSearchAddress = new Address(place.getLatLng().latitude, place.getLatLng().longitude, place.getId(), place.getAddress().toString());
                                places.release();
                            });
                    // hides the keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mAddressText.getWindowToken(), 0);
                    mAddressText.clearFocus();
                });

        mSave = (Button) mRootView.findViewById(R.id.profile_save);
        mSave.setText(getString("button_save"));
        // With the map open, Save only confirms the map choice: mSearchAddress, even if null,
        // becomes mAddress and the map closes, with no network call.
        mSave.setOnClickListener((View view) -> {
                    if (mapOpen) {
                        mAddress = mSearchAddress;
                        closeMap();
                    } else {
                        // All four field flags must hold. The password is checked separately
                        // below, and only when one was typed.
                        if (mValidEmail && mValidFirstName && mValidLastName && mValidPhoneNumber) {
                            final String password;

                            // Each field becomes null when its trimmed text equals the loaded
                            // user's value and the new text otherwise. For example, an unchanged
                            // first name "Ann" gives null, while "Anna" gives "Anna". Only edited
                            // values reach updateUser as non-null.
                            final String fName = mFirstName.getText().toString().trim().equals(mCurrentUser.getFirstName()) ? null : mFirstName.getText().toString().trim();
                            final String phone = mPhoneNumber.getText().toString().trim().equals(mCurrentUser.getPhoneNumber()) ? null : mPhoneNumber.getText().toString().trim();
                            final String lName = mLastName.getText().toString().trim().equals(mCurrentUser.getLastName()) ? null : mLastName.getText().toString().trim();
                            final String eMail = mEmail.getText().toString().trim().equals(mCurrentUser.getEmail()) ? null : mEmail.getText().toString().trim();

                            // Check if address is set
                            if (mAddress != null) {
                                // Password rules apply only to users of type "password". A typed
                                // password that differs from the check field is rejected first. A
                                // matching pair whose flag is still false fails the length rule:
                                // "abc12" typed twice gives password_too_short. Two cleared fields
                                // ("" and "") pass both checks and send no password.
                                if("password".equals(mCurrentUser.getType()) && mNewPassword != null && !mNewPassword.equals(mNewPasswordCheck)) {
                                    showMessage(getString("password_not_same"));
                                    return;
                                } else if("password".equals(mCurrentUser.getType()) && mNewPassword != null && !mNewPassword.isEmpty() && !mNewPasswordCheck.isEmpty() && !mValidPassword) {
                                    showMessage(getString("password_too_short"));
                                    return;
                                }
                                // Filled in new password
                                password = "password".equals(mCurrentUser.getType()) && mNewPassword != null && !mNewPassword.isEmpty() && mValidPassword ? mNewPassword : null;

                                // The address gets the order manager's address repository and is
                                // saved first. Only its success callback calls updateUser, with
                                // mAddress.getId() as the address argument. Every completion path
                                // below hides the loader shown here.
                                mAddress.setRepository(Backend.getDefault().getOrderManager().getAddressRepository());
                                showLoader("loading");
                                mAddress.save(new VoidCallback() {
                                    @Override
                                    public void onSuccess() {
                                        // Arguments go in the order first name, last name, phone,
                                        // email, password and address id. Any of the first five is
                                        // null when it is unchanged or not set.
                                        Backend.getDefault().getUserManager().getUserRepository().updateUser(fName,lName,phone, eMail, password, mAddress.getId(), new VoidCallback() {
                                            @Override
                                            public void onSuccess() {
                                                // After the update succeeds the current user is
                                                // fetched again, and the dialogs below read
                                                // isPhoneVerified from that returned object.
                                                Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>() {
                                                    @Override
                                                    public void onSuccess(User object) {
                                                        hideLoader("loading");
                                                        // The message depends on whether a password was
                                                        // sent. Either dialog cannot be cancelled, so the
                                                        // user must press OK, and only then does an
                                                        // unverified phone lead on to validation.
                                                        if (password != null) {
                                                            new AlertDialog.Builder(getActivity())
                                                                    .setMessage(getString("profile_password_updated"))
                                                                    .setPositiveButton(getString("ok"), (DialogInterface dialog, int which) -> {
                                                                                // With the phone still unverified, the user is sent
                                                                                // to the validation screen in verify-only mode with
                                                                                // the field's current number, after mCountry is
                                                                                // stored as the phone_country preference.
                                                                                if (!object.isPhoneVerified()) {
                                                                                    Bundle bundle = new Bundle();
                                                                                    bundle.putString(getString(R.string.bundle_phone_number), mPhoneNumber.getText().toString().trim());
                                                                                    bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                                                                    Application.setPrefString(R.string.phone_country, mCountry);
                                                                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, false, bundle));
                                                                                }
                                                                            }
                                                                    )
                                                                    .setCancelable(false)
                                                                    .show();
                                                        } else {
                                                            new AlertDialog.Builder(getActivity())
                                                                    .setMessage(getString("profile_updated"))
                                                                    .setPositiveButton(getString("ok"), (DialogInterface dialog, int which) -> {
                                                                                if (!object.isPhoneVerified()) {
                                                                                    Bundle bundle = new Bundle();
                                                                                    bundle.putString(getString(R.string.bundle_phone_number), mPhoneNumber.getText().toString().trim());
                                                                                    bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                                                                    Application.setPrefString(R.string.phone_country, mCountry);
                                                                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, false, bundle));
                                                                                }
                                                                            }
                                                                    )
                                                                    .setCancelable(false)
                                                                    .show();
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Throwable t) {
                                                        hideLoader("loading");
                                                        showError(t);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(Throwable t) {
                                                hideLoader("loading");
                                                showError(t);
                                            }
                                        });
                                    }

                                    // A failed address save hides the loader and shows the error,
                                    // and the user is not updated.
                                    @Override
                                    public void onError(Throwable t) {
                                        hideLoader("loading");
                                        showError(t);
                                    }
                                });
                            } else {
                                // Without a home address the same password checks run, and
                                // updateUser is then called directly with a null address id,
                                // skipping the address save.
                                if("password".equals(mCurrentUser.getType()) && mNewPassword != null && !mNewPassword.equals(mNewPasswordCheck)) {
                                    showMessage(getString("password_not_same"));
                                    return;
                                } else if("password".equals(mCurrentUser.getType()) && mNewPassword != null && !mNewPassword.isEmpty() && !mNewPasswordCheck.isEmpty() && !mValidPassword) {
                                    showMessage(getString("password_too_short"));
                                    return;
                                }
                                password = "password".equals(mCurrentUser.getType()) && mNewPassword != null && !mNewPassword.isEmpty() && mValidPassword ? mNewPassword : null;
                                showLoader("loading");
                                Backend.getDefault().getUserManager().getUserRepository().updateUser(fName, lName, phone, eMail, password, null, new VoidCallback() {
                                    @Override
                                    public void onSuccess() {
                                        Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>() {
                                            @Override
                                            public void onSuccess(User object) {
                                                hideLoader("loading");
                                                if (password != null) {
                                                    new AlertDialog.Builder(getActivity())
                                                            .setMessage(getString("profile_password_updated"))
                                                            .setPositiveButton(getString("ok"), (DialogInterface dialog, int which) -> {
                                                                    if (!object.isPhoneVerified()) {
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putString(getString(R.string.bundle_phone_number), mPhoneNumber.getText().toString().trim());
                                                                        bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                                                        Application.setPrefString(R.string.phone_country, mCountry);
                                                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, false, bundle));
                                                                    }
                                                                }
                                                            )
                                                            .setCancelable(false)
                                                            .show();
                                                } else {
                                                    new AlertDialog.Builder(getActivity())
                                                            .setMessage(getString("profile_updated"))
                                                            .setPositiveButton(getString("ok"), (DialogInterface dialog, int which) -> {
                                                                    if (!object.isPhoneVerified()) {
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putString(getString(R.string.bundle_phone_number), mPhoneNumber.getText().toString().trim());
                                                                        bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                                                        Application.setPrefString(R.string.phone_country, mCountry);
                                                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, false, bundle));
                                                                    }
                                                                }
                                                            )
                                                            .setCancelable(false)
                                                            .show();
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable t) {
                                                hideLoader("loading");
                                                showError(t);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(Throwable t) {
                                        hideLoader("loading");
                                        showError(t);
                                    }
                                });
                            }

                        } else {
                            // Only the first failing check is reported, in the order email, names,
                            // phone. For example, a bad email together with a one-letter last name
                            // shows only error_invalid_email.
                            if (!mValidEmail) {
                                showMessage(getString("error_invalid_email"));
                            } else if (!mValidFirstName || !mValidLastName) {
                                showMessage(getString("error_invalid_name"));
                            } else if (!mValidPhoneNumber) {
                                showMessage(getString("error_invalid_phonenumber"));
                            } else {
                                showMessage("something is invalid");
                            }
                        }
                    }
                });

        mFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The minimum is two characters after trimming. "Al" passes, while " A " or the
                // field cleared later does not.
                mValidFirstName = s.toString().trim().length() >= 2;
            }
        });
        mLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Same two-character rule as the first name, applied to the trimmed text.
                mValidLastName = s.toString().trim().length() >= 2;
            }
        });
        // All three callbacks are overridden without calling super, so
        // PhoneNumberFormattingTextWatcher's own as-you-type formatting does not run.
        // afterTextChanged only recomputes the flag.
        mPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // The flag follows the text: true only for a number valid for mCountry, the check
                // formatNumber makes, so the text formatNumber returns keeps its verdict.
                try {
                    mValidPhoneNumber = PhoneNumberUtil.getInstance().isValidNumberForRegion(PhoneNumberUtil.getInstance().parse(s.toString().trim(), mCountry), mCountry);
                } catch (NumberParseException e) {
                    mValidPhoneNumber = false;
                }
            }
        });
        // Leaving the field replaces its text with formatNumber's result: E.164 when the number is
        // valid for mCountry, otherwise the trimmed input. That setText fires the watcher above
        // again. The activity checks stop this from running while the screen is finishing.
        mPhoneNumber.setOnFocusChangeListener((View v, boolean hasFocus) -> {
                    if (!hasFocus && getActivity() != null && !getActivity().isFinishing()) {
                        if (mPhoneNumber != null) {
                            mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
                        }
                    }
                });
        mFlag = (ImageView) mRootView.findViewById(R.id.phone_flag);
        // The flag drawable is looked up by country code through mFlagAdapter.getResId. The else
        // branch reads the stored phone_country preference, defaulting to default_country.
        if (!Utils.isNull(mCountry)) {
            Picasso.with(getActivity()).load(mFlagAdapter.getResId(mCountry, "drawable")).into(mFlag);
        } else {
            Picasso.with(getActivity()).load(mFlagAdapter.getResId(Application.getPrefString(R.string.phone_country, getString(R.string.default_country)), "drawable")).into(mFlag);
        }

        // Choosing a country updates the icon, mCountry and the stored preference, then re-runs
        // formatNumber on any non-empty number. Validity, colour and format are then judged
        // against the new region.
        mFlag.setOnClickListener((View view) ->
                        new AlertDialog.Builder(getActivity()).setAdapter(mFlagAdapter, (DialogInterface dialog, int which) -> {
                                Picasso.with(getActivity()).load(mFlagAdapter.getResId(mFlagAdapter.getItem(which), "drawable")).into(mFlag);
                                mCountry = mFlagAdapter.getItem(which);
                                Application.setPrefString(R.string.phone_country, mCountry);
                                if (!mPhoneNumber.getText().toString().trim().isEmpty()) {
                                    mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
                                }
                        }).show());

        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Rechecked on every edit, including the setText with the loaded email, so a
                // loaded valid address passes without the user typing.
                mValidEmail = Patterns.EMAIL_ADDRESS.matcher(s.toString().trim()).matches();
            }
        });
        mPassword.setTransformationMethod(new PasswordTransformationMethod());
        mPassword.setTypeface(Typeface.DEFAULT);

        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each password watcher stores its own trimmed text and recomputes mValidPassword
                // against the other field, so the flag is right whichever field is typed last.
                // "secret1" in both fields gives true, while a five-character pair or differing
                // texts give false.
                mNewPassword = s.toString().trim();
                mValidPassword = s.toString().trim().length() >= 6 && s.toString().trim().equals(mNewPasswordCheck);
            }
        });

        mPasswordCheck.setTransformationMethod(new PasswordTransformationMethod());
        mPasswordCheck.setTypeface(Typeface.DEFAULT);

        mPasswordCheck.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mNewPasswordCheck = s.toString().trim();
                mValidPassword = s.toString().trim().length() >= 6 && s.toString().trim().equals(mNewPassword);
            }
        });

        return mRootView;
    }

    /**
     * Reverses openMap: restores the Save label and the form, then removes the child MapFragment.
     * mMapFragment is non-null here because both callers reach this only with mapOpen true, which
     * openMap sets after creating it. mAddress is left alone; the caller decides what it becomes.
     */
    private void closeMap() {
        mapOpen = false;
        mSave.setText(getString("button_save"));
        mMapContainer.setVisibility(View.GONE);
        mNAWContainer.setVisibility(View.VISIBLE);
        getChildFragmentManager().beginTransaction().remove(mMapFragment).commit();
        mMapFragment = null;
    }

    /**
     * Swaps the form for the map container, relabels Save as the selection button, and adds a new
     * MapFragment under the tag "mapFragment"; replace drops any fragment already in the
     * container.
     */
    private void openMap() {
        mapOpen = true;
        mSave.setText(getString("button_select_home_address"));
        mNAWContainer.setVisibility(View.GONE);
        mMapContainer.setVisibility(View.VISIBLE);
        mMapFragment = new MapFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.map_container, mMapFragment, "mapFragment").commit();
    }

    /**
     * Drops view references. onActivityCreated's late callbacks detect a destroyed view by
     * mRootView being null. mAddress is cleared so that the next load sets it again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRootView = null;
        mMapContainer = null;
        mNAWContainer = null;
        mMenuToolbar = null;
        mFirstName = null;
        mLastName = null;
        mPhoneNumber = null;
        mEmail = null;
        mAddress = null;

    }

    /**
     * Loads the current user by id and fills the fields. When the user has an address id, that
     * address is loaded next. The loader stays up until the last request succeeds or fails.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showLoader("loading");
        Backend.getDefault().getUserManager().getUserRepository().findById(Backend.getDefault().getUserManager().getCurrentUserId(), new ObjectCallback<User>() {
            @Override
            public void onSuccess(User object) {
                // The screen may have been left, its views released in onDestroyView, before the
                // user arrives.
                if (mRootView == null) {
                    return;
                }
                mCurrentUser = object;

                // setText fires the text watchers, so these lines also set the name and email
                // flags from the loaded values. The phone goes through formatNumber, which sets
                // its flag and text colour itself.
                mFirstName.setText(mCurrentUser.getFirstName());
                mLastName.setText(mCurrentUser.getLastName());
                mEmail.setText(mCurrentUser.getEmail());
                mPhoneNumber.setText(formatNumber(mCurrentUser.getPhoneNumber()));
                // Only users of type "password" can change a password here. For other users both
                // fields are hidden and every password check in Save is skipped.
                if (!"password".equals(mCurrentUser.getType())) {
                    mPassword.setVisibility(View.GONE);
                    mPasswordCheck.setVisibility(View.GONE);
                }
                // Without an address id the loader is hidden at once; otherwise the address
                // callback hides it.
                if (object.getAddressId() != null) {
                    Backend.getDefault().getOrderManager().getAddressRepository().findById(object.getAddressId(), new ObjectCallback<Address>() {

                        @Override
                        public void onSuccess(Address object) {
                            hideLoader("loading");
                            mAddress = object;
                            // The display prefers street, house number and city, for example "Main
                            // 12, Town", and falls back to the international alias. If neither is
                            // set, the field keeps its text.
                            if (!Utils.isNull(mAddress.getStreetName()) && !Utils.isNull(mAddress.getCity())) {
                                mAddressText.setText(mAddress.getStreetName() + " " + mAddress.getHouseNumber() + ", " + mAddress.getCity());
                            } else if (!Utils.isNull(mAddress.getInternationalAlias())) {
                                mAddressText.setText(mAddress.getInternationalAlias());
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            hideLoader("loading");
                            showError(t);
                        }
                    });
                } else {
                    hideLoader("loading");
                }
            }

            @Override
            public void onError(Throwable t) {
                hideLoader("loading");
                showError(t);
            }
        });

        // Set right after the request starts, not in its callback, so the logo appears before the
        // user arrives.
        mMenuToolbar.setLogo(R.drawable.ic_action_menu);
    }

    @Override
    public void onResume() {
        // Events are received only between onResume and onPause, so OrderAddressEvent and
        // SearchClearFocusEvent reach the fragment only while it is in the foreground. The
        // isRegistered checks avoid registering twice or unregistering when not registered.
        super.onResume();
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
        EventBus.getDefault().unregister(mAdapter);
    }

    /**
     * MAIN_ORDERED delivers on the main thread after the post returns, so views can be touched
     * here. The event's address becomes mSearchAddress from coordinates, locality, postal code,
     * first address line and country code. The field shows "line, locality", and the value is
     * adopted only when Save confirms the map.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEventMainThread(final OrderAddressEvent event) {
        if (event.mAddress != null) {
            mSearchAddress = new Address(
                    event.mAddress.getLatitude(),
                    event.mAddress.getLongitude(),
                    event.mAddress.getLocality(),
                    event.mAddress.getPostalCode(),
                    event.mAddress.getAddressLine(0),
                    event.mAddress.getCountryCode()
            );
            mAddressText.setText(event.mAddress.getAddressLine(0) + ", " + event.mAddress.getLocality());
        }
    }

    /**
     * Drops focus from the address field and hides the keyboard when this event is posted
     * elsewhere.
     */
    @Subscribe
    public void onEvent(SearchClearFocusEvent event) {
        mAddressText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAddressText.getWindowToken(), 0);
    }

    /**
     * With the map open, back closes it and resets the field from mAddress, ignoring any map
     * choice; with no home address yet the field is emptied. Otherwise it posts CloseAppEvent.
     */
    public void backPressed() {
        if (mapOpen) {
            closeMap();
            if (mAddress != null) {
                mAddressText.setText(mAddress.getStreetName() + " " + mAddress.getHouseNumber() + ", " + mAddress.getCity());
            } else {
                mAddressText.setText("");
            }
        } else {
            EventBus.getDefault().post(new CloseAppEvent());
        }
    }

    /**
     * Parses the number with mCountry as the default region. When the result is valid for that
     * region, it returns it in E.164 form, for example national "0612345678" with region NL gives
     * "+31612345678", and resets the text colour. An invalid number turns red, shows a message and
     * comes back unchanged. Every path sets mValidPhoneNumber itself.
     */
    private String formatNumber(String number) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber parsedNumber;

        try {
            // parse throws NumberParseException for text it cannot read, such as an empty string;
            // the catch then clears the flag and returns null.
            parsedNumber = phoneUtil.parse(number, mCountry);
            // Also check if the phoneNumber is valid for the selected country, if not the number is not allowed
            if (phoneUtil.isValidNumberForRegion(parsedNumber, mCountry)) {
                mValidPhoneNumber = true;
                mPhoneNumber.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.text_default));
                return phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            } else {
                mValidPhoneNumber = false;
                mPhoneNumber.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.red));
                showMessage(getString("error_invalid_phonenumber_region"));
                return number;
            }

        } catch (NumberParseException e) {
            mValidPhoneNumber = false;
            return null;
        }
    }

}
