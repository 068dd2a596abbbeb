/*
 * Lets the user confirm a phone number by entering an SMS code. When the code field reaches the
 * length set in resources, the field is locked and a progress dialog is shown. The current user is
 * then fetched and asked to verify the token. On success the cached user is marked verified and
 * the screen navigates on; on failure an error dialog appears and the field is unlocked. A user
 * lookup started in onCreate fills currentUser, which the change-number button needs before it
 * does anything. While resumed, the fragment listens on the EventBus, so an SmsEvent can fill the
 * field and a CancelEvent leaves for payment settings.
 */
package com.peldafen.passenger.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.CancelEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.SmsEvent;
import com.peldafen.passenger.views.MenuToolbar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ValidatePhoneNumberFragment extends BaseFragment {
    private static final String TAG = "ValidatePhoneNumber";
    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;
    private TextView mChangeNumber;
    private TextView mResend;
    private AppCompatEditText mCode;
    private TextView mPhoneNumber;
    private ProgressDialog mPDialog;
    /**
     * Read from the arguments in onActivityCreated and false when there are none. When true,
     * success leads to the profile screen or the main screen, depending on the host activity. When
     * false, success leads to payment settings.
     */
    private boolean mVerifyOnly;
    /**
     * Filled asynchronously by the lookup in onCreate. It stays null until that lookup answers,
     * and for good if the lookup fails.
     */
    private User currentUser;

    public static ValidatePhoneNumberFragment getInstance() {
        return new ValidatePhoneNumberFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The error branch is empty, so a failed lookup leaves currentUser null and the
        // change-number button ignores every tap.
        Backend.getDefault().getUserManager().getUserRepository().getCurrentUser(new ObjectCallback<User>() {
            @Override
            public void onSuccess(User object) {
                currentUser = object;
            }

            @Override
            public void onError(Throwable t) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_validate_phone_number, container, false);
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        ((TextView) mRootView.findViewById(R.id.text_send)).setText(getString("validate_send_text"));
        mCode = (AppCompatEditText) mRootView.findViewById(R.id.validate_code);
        mCode.setHint(getString(R.string.validate_code_hint));
        mCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d("test", "beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("test", "onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d("test", "afterTextChanged");
                // Verification starts only on exact equality with sms_code_length. With a length
                // of 6, it fires when the sixth character is typed, not on five and not again on a
                // seventh. Disabling the field blocks edits until one of the callbacks enables it
                // again.
                if (s.length() == getActivity().getResources().getInteger(R.integer.sms_code_length)) {
                    mCode.setEnabled(false);
                    // A new dialog is built for each attempt and kept in mPDialog so that either
                    // callback can dismiss it.
                    mPDialog = new ProgressDialog(getActivity());
                    mPDialog.setMessage(getString("validating_code"));
                    mPDialog.setCancelable(false);
                    mPDialog.setIndeterminate(false);
                    mPDialog.show();
                    String token = s.toString();
                    ObjectCallback<User> verifyPhoneCallback = new ObjectCallback<User>() {
                        @Override
                        public void onSuccess(User user) {
                            // mCode is nulled in onDestroyView, so this check covers a view torn
                            // down while the request was still running.
                            if (mCode != null) {
                                mCode.setEnabled(true);
                            }
                            mPDialog.dismiss();
                            // If the user is null or still not verified, only the field and dialog
                            // are reset, with no message and no navigation.
                            if (user != null && user.isPhoneVerified()) {
                                if (getContext() != null) {
                                    Toast.makeText(getContext(), "Success", Toast.LENGTH_SHORT).show();
                                }
                                // The cached user is marked verified as well as the object the
                                // server returned.
                                Backend.getDefault().getUserManager().getUserRepository().getCachedCurrentUser().setPhoneVerified(true);
                                if (mVerifyOnly) {
                                    if (getActivity() instanceof MainActivity) {
                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_profile_fragment, R.id.container, animlist, false));
                                    } else if (getActivity() instanceof LoginActivity) {
                                        ((LoginActivity) getActivity()).gotoMain();
                                    }
                                } else {
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_paymentsettings_fragment, R.id.container, animlist, true));
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            mPDialog.dismiss();
                            // The message needs the activity, which a detached fragment no longer
                            // has.
                            if (getActivity() != null) {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getString("error_title"))
                                        .setMessage(getString("error_wrong_code"))
                                        .setNeutralButton(getString("ok"), (dialog, which) -> dialog.dismiss())
                                        .show();
                            }
                            if (mCode != null) {
                                mCode.setEnabled(true);
                            }
                        }
                    };
                    // The user is fetched through the manager and the token is verified on that
                    // object. A failed fetch is routed into the same onError, so it too shows the
                    // wrong-code dialog.
                    Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>() {
                        @Override
                        public void onSuccess(User object) {
                            object.verifyPhone(token, verifyPhoneCallback);
                        }

                        @Override
                        public void onError(Throwable t) {
                            verifyPhoneCallback.onError(t);
                        }
                    });
                }
            }
        });
        mPhoneNumber = (TextView) mRootView.findViewById(R.id.validate_phone_number);
        mResend = (TextView) mRootView.findViewById(R.id.validate_resend);
        mResend.setText(getString("button_resend"));
        mResend.setOnClickListener(view -> {
            // The resend request is keyed by the current user id from the manager. A failure is
            // passed to showError rather than the wrong-code dialog.
            Backend.getDefault().getUserManager().getUserRepository().resendPhoneToken(Backend.getDefault().getUserManager().getCurrentUserId(), new VoidCallback() {
                @Override
                public void onSuccess() {
                    new AlertDialog.Builder(getActivity()).setMessage(getString("sms_resend")).setPositiveButton(getString("ok"), null).show();
                }

                @Override
                public void onError(Throwable t) {
                    showError(t);
                }
            });
        });
        mChangeNumber = (TextView) mRootView.findViewById(R.id.validate_change_number);
        mChangeNumber.setText(getString("button_change_number"));

        mChangeNumber.setOnClickListener(v -> {
            // Users of type "password" get RegisterEmailFragment in R.id.container. Any other type
            // gets a NavigationEvent for the validate screen. Until the user lookup has answered
            // there is no type to go by, and the tap does nothing.
            if (currentUser == null) {
                return;
            }
            // The type is compared with the string "password" exactly. A null type falls into the
            // event branch.
            if ("password".equals(currentUser.getType())) {
                RegisterEmailFragment fragment = RegisterEmailFragment.getInstance();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                        .replace(R.id.container, fragment)
                        .addToBackStack(null)
                        .commit();
            } else {
                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_fragment, R.id.container, animlist, false));
            }
        });

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped here while callbacks may still be pending, which is why
        // those callbacks test mCode for null.
        mRootView = null;
        mMenuToolbar = null;
        mChangeNumber = null;
        mResend = null;
        mCode = null;
        mPhoneNumber = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setup is skipped when there is no activity or it is finishing, so the toolbar and
        // arguments are then left untouched.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        mMenuToolbar.setTitle(getString("title_validate_number"));
        mMenuToolbar.clearLogo();
        mMenuToolbar.setMode(ToolbarMode.CANCEL);
        if (getArguments() != null) {
            // The bundle keys are themselves string resources, so the same resources must be used
            // by whoever builds the arguments.
            mPhoneNumber.setText(getArguments().getString(getString(R.string.bundle_phone_number)));
            mVerifyOnly = getArguments().getBoolean(getString(R.string.bundle_phone_verify_only));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The isRegistered checks keep register and unregister balanced across repeated
        // resume/pause cycles.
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

    @Subscribe
    public void onEvent(SmsEvent event) {
        // Setting the text runs the TextWatcher. A received code of the configured length
        // therefore starts verification without any typing.
        if (event.mCode != null) {
            mCode.setText(event.mCode);
        }
    }

    @Subscribe
    public void onEvent(CancelEvent event) {
        // Cancelling goes to payment settings, the same target used after success when mVerifyOnly
        // is false.
        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_paymentsettings_fragment, R.id.container, animlist, true));
    }
}
