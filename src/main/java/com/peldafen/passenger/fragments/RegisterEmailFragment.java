/*
 * Shows a form that registers a new account by email or, when a logged-in user arrives before the
 * view is built, edits that user's profile, and then moves to phone validation. Each text field
 * updates a validity flag through its watcher. The phone flag is set only by formatNumber, which
 * checks the number against the region in mCountry; that region starts from the SIM country and
 * changes through the flag picker. The Continue handler reads the flags, the terms checkbox and
 * currentUser to choose between updateUser and registerUser. On success it stores the phone region
 * in preferences and posts a NavigationEvent to the phone validation screen. onActivityCreated
 * fills and hides the views built in onCreateView according to currentUser.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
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
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterEmailFragment extends BaseFragment
{
	private ViewGroup mRootView;
	private ViewGroup mSocialContainer;
	private MenuToolbar mMenuToolbar;

	private TextView mTopText;
	private AppCompatEditText mFirstName;
	private AppCompatEditText mLastName;
	private AppCompatEditText mPhoneNumber;
	private AppCompatEditText mPassword;
	private AppCompatEditText mEmail;
	private CheckBox mTermsCheckbox;
	private ViewGroup mTermsContainer;
	private Button mContinue;

	private ImageView mFlag;

	private static final String TAG = "REGISTEREMAILFRAGMENT";
	private FlagAdapter mAdapter;
	/**
	 * The validity flags are read only by the Continue handler. Names need at least 2 trimmed
	 * characters and the password 6. The email must match Patterns.EMAIL_ADDRESS after lowercasing
	 * and trimming.
	 */
	private boolean mValidFirstName;
	private boolean mValidLastName;
	private boolean mValidPhoneNumber;
	private boolean mValidPassword;
	private boolean mValidEmail;

	/**
	 * When non-null, switches both onActivityCreated and the Continue handler into profile-edit
	 * mode.
	 */
	private User currentUser;

	/**
	 * Upper-case region code. It is the default region for parsing and validating the phone
	 * number, and it is saved as the phone_country preference after a successful submit.
	 */
	String mCountry;

	public static RegisterEmailFragment getInstance()
	{
		return new RegisterEmailFragment();
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Built once per fragment and reused by every flag dialog opened from onCreateView.
		mAdapter = new FlagAdapter(getActivity(), getActivity().getResources().getStringArray(R.array.countries));
		// PhoneNumberUtil takes upper-case region codes, so a SIM value such as "us" becomes "US".
		mCountry = ((TelephonyManager) getActivity().getSystemService( Context.TELEPHONY_SERVICE )).getSimCountryIso().toUpperCase();
		// When Utils.isNull reports no usable SIM country, the region falls back to the
		// default_country string.
		if (Utils.isNull(mCountry))
		{
			mCountry = getString(R.string.default_country);
		}
		// currentUser is filled in asynchronously and errors are ignored, so it stays null and the
		// screen acts as registration. The same field decides both the form setup in
		// onActivityCreated and which Continue path runs, so an answer that comes once the form
		// is set up (its view made) is dropped.
		Backend.getDefault().getUserManager().isLoggedIn(new ObjectCallback<User>() {
			@Override public void onSuccess(User user)
			{
				if (mRootView == null) currentUser = user;
			}

			@Override public void onError(Throwable t) {

			}
		});
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_register, container, false);
		mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
		mSocialContainer = (ViewGroup) mRootView.findViewById(R.id.social_container);
		// Social sign-in stays hidden on this screen, although its labels are still set below.
		mSocialContainer.setVisibility(View.GONE);
		mTopText = (TextView) mRootView.findViewById(R.id.register_text);
		mTopText.setText(getString("register_email"));
		((TextView) mRootView.findViewById(R.id.register_google_text)).setText(getString("login_google"));
		((TextView) mRootView.findViewById(R.id.register_facebook_text)).setText(getString("login_facebook"));
		// In the anonymous callbacks below, this means the callback object, so they reach the
		// fragment through this handle.
		final RegisterEmailFragment fragment = this;


		mFlag = (ImageView) mRootView.findViewById(R.id.register_phone_flag);
		mFlag.setOnClickListener(view -> new AlertDialog.Builder(fragment.getActivity())
				.setAdapter(fragment.mAdapter, (dialog, which) -> {
					// The picked adapter item is used both as the flag's drawable name and, below,
					// as the new region code.
					Picasso.with(fragment.getActivity()).load(
							mAdapter.getResId(mAdapter.getItem(which), "drawable"))
							.into(fragment.mFlag);

					fragment.mCountry = fragment.mAdapter.getItem(which);

					// Re-checks a number already typed against the newly picked region. For
					// example, "+12015550123" is parsed but marked invalid while mCountry is NL,
					// and it becomes valid once US is picked.
					if(!fragment.mPhoneNumber.getText().toString().trim().isEmpty() && fragment.mPhoneNumber != null){
						fragment.mPhoneNumber.setText(
								fragment.formatNumber(fragment.mPhoneNumber.getText().toString().trim()));
					}
		}).show());

		mFirstName = (AppCompatEditText) mRootView.findViewById(R.id.register_firstname);
		mFirstName.setHint(getString("first_name_empty"));
		mFirstName.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override public void afterTextChanged(Editable editable) {
				// For example, "Jo" passes, while " J " fails because trimming leaves one
				// character.
				mValidFirstName = editable.toString().trim().length() >= 2;
			}
		});

		mLastName = (AppCompatEditText) mRootView.findViewById(R.id.register_lastname);
		mLastName.setHint(getString("last_name_empty"));
		mLastName.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override public void afterTextChanged(Editable editable) {
				mValidLastName = editable.toString().trim().length() >= 2;
			}
		});

		mPhoneNumber = (AppCompatEditText) mRootView.findViewById(R.id.register_phone_number);
		mPhoneNumber.setHint(getString("gsm_number"));
		mPhoneNumber.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override public void afterTextChanged(Editable editable) {
				// Clearing the field resets the colour. An edit to a text that is no number valid
				// for mCountry clears mValidPhoneNumber; only formatNumber sets it.
				if(editable.length() == 0){
					mPhoneNumber.setTextColor(
							android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.text_default));
				}
				try {
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					mValidPhoneNumber &= phoneUtil.isValidNumberForRegion(phoneUtil.parse(editable.toString().trim(), mCountry), mCountry);
				} catch (NumberParseException e) {
					mValidPhoneNumber = false;
				}
			}
		});

		// mValidPhoneNumber is set only inside formatNumber, which runs here when focus leaves
		// the field and after a flag pick. Typing alone never sets it, only clears it.
		mPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(View view, boolean b) {
				if(!b && fragment.getActivity() != null && !fragment.getActivity().isFinishing()  && mPhoneNumber != null){
					// This setText fires the text watcher again, which ANDs the flag just set by
					// formatNumber with the validity of the returned text. An E.164 result parses
					// to the same number, so a valid flag stays true.
					mPhoneNumber.setText(fragment.formatNumber(mPhoneNumber.getText().toString().trim()));
				}
			}
		});

		mPassword = (AppCompatEditText) mRootView.findViewById(R.id.register_password);
		mPassword.setTransformationMethod(new PasswordTransformationMethod());
		mPassword.setTypeface(Typeface.DEFAULT);
		mPassword.setHint(getString("password_hint"));
		mPassword.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override public void afterTextChanged(Editable editable) {
				// Length counts trimmed characters, so spaces around the password do not help
				// reach 6.
				mValidPassword = editable.toString().trim().length() >= 6;
			}
		});

		mEmail = (AppCompatEditText) mRootView.findViewById(R.id.register_email);
		mEmail.setHint(getString("email_empty"));
		mEmail.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override public void afterTextChanged(Editable editable) {
				// Lowercasing here matches the lowercased email that both backend calls receive.
				mValidEmail = Patterns.EMAIL_ADDRESS.matcher(editable.toString().toLowerCase().trim()).matches();
			}
		});

		mTermsCheckbox = (CheckBox) mRootView.findViewById(R.id.terms_checkbox);
		mTermsContainer = (ViewGroup) mRootView.findViewById(R.id.terms_container);
		mTermsContainer.setOnClickListener(v -> {
			// Tapping anywhere in the row toggles the checkbox, not just the box itself.
			mTermsCheckbox.setChecked(!mTermsCheckbox.isChecked());
		});
		TextView termsAndConditionText = (TextView) mRootView.findViewById(R.id.terms_condition_text);
		termsAndConditionText.setMovementMethod(LinkMovementMethod.getInstance());
		// The {{terms}} and {{privacy}} placeholders are filled from link strings.
		// LinkMovementMethod, set above, makes the resulting links tappable.
		String html = getString("register_checkbox_html");
		html = html.replace("{{terms}}", getString("terms_link"));
		html = html.replace("{{privacy}}", getString("privacy_link"));
		// The two-argument Html.fromHtml is used from API 24 on; older versions only have the
		// one-argument form.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
		{
			termsAndConditionText.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
		}
		else
		{
			termsAndConditionText.setText(Html.fromHtml(html));
		}

		mContinue = (Button) mRootView.findViewById(R.id.register_continue);
		mContinue.setText(getString("button_register"));
		mContinue.setOnClickListener(v -> {
			// The password is not part of this check; each path checks it on its own below. A
			// non-null currentUser skips the field flags entirely, which matters because the phone
			// flag stays false after the profile is prefilled. The loader check keeps a second tap
			// from sending another request while one is in progress.
			if (((mValidFirstName && mValidLastName && mValidPhoneNumber && mValidEmail) || currentUser != null)
					&& !fragment.isLoaderShowing("loading")
					&& fragment.mTermsCheckbox.isChecked())
			{
				// Captured at tap time so the callbacks pass the number as it was when submitted.
				final String phoneNumber = mPhoneNumber.getText().toString().trim();
				// A logged-in user edits the profile, otherwise a new account is registered
				if(currentUser != null){
					fragment.showLoader("loading");
					VoidCallback callback = new VoidCallback() {
						@Override public void onSuccess() {
							fragment.hideLoader("loading");
							Bundle args = new Bundle();
							args.putString(fragment.getString(R.string.bundle_phone_number), phoneNumber);

							// The verify-only flag is true only when a default payment method
							// preference is non-empty.
							if("".equals(Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""))){
								args.putBoolean(fragment.getString(R.string.bundle_phone_verify_only), false);
							}else{
								args.putBoolean(fragment.getString(R.string.bundle_phone_verify_only), true);
							}
							// The region is stored before navigating, so the next screen can read
							// phone_country.
							Application.setPrefString(R.string.phone_country, fragment.mCountry);
							EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, false, args));

						}

						@Override public void onError(Throwable t) {
							fragment.hideLoader("loading");
							fragment.showError(t);
						}
					};
					// Three cases: a non-empty valid password is sent; an empty field sends null;
					// a non-empty short one only shows a message. The password field is hidden in
					// edit mode, so it is normally empty.
					if(!mPassword.getText().toString().trim().isEmpty() && mValidPassword){
						String password = mPassword.getText().toString().trim();
						Backend.getDefault().getUserManager().getUserRepository()
								.updateUser(mFirstName.getText().toString().trim(), mLastName.getText().toString().trim()
										, phoneNumber.trim(), mEmail.getText().toString().toLowerCase().trim()
										, password, null, callback);
					}else if(mPassword.getText().toString().trim().isEmpty()){
						Backend.getDefault().getUserManager().getUserRepository()
								.updateUser(mFirstName.getText().toString().trim(), mLastName.getText().toString().trim()
										, phoneNumber.trim(), mEmail.getText().toString().toLowerCase().trim()
										, null, null, callback);

					}else{
						fragment.showMessage(getString("password_too_short"));
					}
				}else{
					// The registration path requires the password flag, which the outer check left
					// out.
					if(mValidPassword){
						fragment.showLoader("loading");
						// Here the email comes before the phone number, unlike the argument order
						// of updateUser.
						Backend.getDefault().getUserManager().registerUser(mFirstName.getText().toString().trim(), mLastName.getText().toString().trim(),
								mEmail.getText().toString().toLowerCase().trim(), phoneNumber.trim(), mPassword.getText().toString().trim(), new ObjectCallback<User>() {
									@Override public void onSuccess(User user) {
										fragment.hideLoader("loading");
										// The company is fetched asynchronously and navigation
										// below does not wait for it. If the fetch fails, the
										// company preference is simply not written.
										Backend.getDefault().getUserManager().getUserRepository().getCompany((String) user.getId(), new ObjectCallback<Company>() {
											@Override
											public void onSuccess(Company company) {
												try {
													// The company is stored as the JSON string of its
													// toMap() form.
													Application.setPrefString(R.string.shared_pref_company, ((JSONObject) JsonUtil.toJson(company.toMap())).toString());
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}

											@Override
											public void onError(Throwable t) {

											}
										});
										Application.setPrefString(R.string.phone_country, fragment.mCountry);
										Bundle args = new Bundle();
										args.putString(fragment.getString(R.string.bundle_phone_number), phoneNumber);
										args.putBoolean(fragment.getString(R.string.bundle_phone_verify_only), false);
										EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, args));
									}


									@Override public void onError(Throwable e) {
										fragment.hideLoader("loading");
										// Only a 403 with code USER_EXISTS shows the email-in-use
										// dialog, and it returns before logging. Every other error
										// goes through showError and is then logged.
										if(e instanceof APIError){
											APIError apiErr = (APIError) e;
											if(apiErr.getStatusCode() != null && 403 == apiErr.getStatusCode()){
												if("USER_EXISTS".equals(apiErr.getCode())){
													new AlertDialog.Builder(fragment.getActivity())
															.setMessage(fragment.getString("dialog_email_already_in_use"))
															.setPositiveButton(fragment.getString("ok"), null).show();
													return;
												}else{
													fragment.showError(e);
												}
											}else{
												fragment.showError(e);
											}
										}else{
											fragment.showError(e);
										}
										Log.e(TAG, "onError: " + e);
									}
								});
					}else{
						fragment.showMessage(getString("password_too_short"));
					}}
			}else if((!mTermsCheckbox.isChecked())){
				fragment.showMessage(fragment.getString("terms_not_accepted"));
			}else if(!mValidLastName || !mValidFirstName){
				fragment.showMessage(fragment.getString("error_invalid_name"));
			}else if(!mValidPhoneNumber){
				fragment.showMessage(fragment.getString("error_invalid_phonenumber"));
			}else if(!mValidEmail){
				fragment.showMessage(fragment.getString("error_invalid_email"));
			}else if(!mValidPassword){
				fragment.showMessage(fragment.getString("password_too_short"));
			}
		});
		return mRootView;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Guards against filling views while the activity is already finishing.
		if (getActivity() != null && !getActivity().isFinishing())
		{
			mMenuToolbar.setTitle(getString("title_register"));
			mMenuToolbar.setLogo(R.drawable.back_arrow);
			mMenuToolbar.setMode(ToolbarMode.BACK);
			mTopText.setText(getString("register_email_top_text"));
			// In edit mode the terms are checked automatically, because Continue still requires
			// the box. The setText calls fire the watchers, so the name and email flags follow the
			// stored values, while the phone watcher can only clear its flag.
			if(currentUser != null){
				mTopText.setVisibility(View.GONE);
				mTermsContainer.setVisibility(View.GONE);
				mTermsCheckbox.setChecked(true);
				mMenuToolbar.setTitle(getString("title_edit"));
				mFirstName.setText(currentUser.getFname());
				mLastName.setText(currentUser.getLastName());
				mPhoneNumber.setText(currentUser.getPhoneNumber());
				mEmail.setText(currentUser.getEmail());
				mPassword.setVisibility(View.GONE);
				mContinue.setText(getString("button_save"));
			}
			getString("register_checkbox_html");
			// An empty terms text hides the row and checks the box, so Continue is not blocked by
			// a checkbox the user cannot see.
			if ("".equals(getString("register_checkbox_html")))
			{
				mTermsContainer.setVisibility(View.GONE);
				mTermsCheckbox.setChecked(true);
			}
			// This runs after the edit-mode fill, so a passed email replaces the stored one.
			if (getArguments() != null)
			{
				mEmail.setText(getArguments().getString(getString(R.string.bundle_email)));
			}
		}
	}

	@Override public void onResume()
	{
		super.onResume();
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
	}


	/**
	 * Parses nr with mCountry as its default region, sets mValidPhoneNumber and the field colour,
	 * and returns the text to show. A valid number is returned in E.164 form; otherwise nr is
	 * returned unchanged. For example, "(201) 555-0123" with region US returns "+12015550123".
	 */
	private String formatNumber(String nr){
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(nr, mCountry);
			boolean isValid = phoneUtil.isValidNumberForRegion(phoneNumber, mCountry);
			if(isValid){
				mValidPhoneNumber = true;
				mPhoneNumber.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.text_default));
				return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
			}else{
				mValidPhoneNumber = false;
				mPhoneNumber.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.red));
				// Only a number that parses but is invalid for the region shows this message. A
				// parse failure below only turns the text red.
				showMessage(getString("error_invalid_phonenumber_region"));
				return nr;
			}
		} catch (NumberParseException e) {
			mValidPhoneNumber = false;
			mPhoneNumber.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.red));
			return nr;
		}
	}
}
