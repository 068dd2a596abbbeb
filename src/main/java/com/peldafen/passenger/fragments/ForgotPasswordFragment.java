/*
 * Collects an email address and asks the user manager to send a password reset, optionally
 * prefilled from an email passed in the arguments. The send button checks the trimmed input
 * against Android's email pattern before showing the "loading" loader and starting the request.
 * ResetPasswordCallback hides that loader and reports the outcome through this fragment's message
 * and error dialogs.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.views.MenuToolbar;

public class ForgotPasswordFragment extends BaseFragment {
    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;
    private Button mButton;
    private AppCompatEditText mEmail;
    private TextView mInfoText;
    private TextView mEmailTitle;


    public static ForgotPasswordFragment getInstance() {
        return new ForgotPasswordFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_forgot_password, container, false);
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mEmail = (AppCompatEditText) mRootView.findViewById(R.id.forgot_password_email);
        mEmail.setHint(getString(R.string.forgot_password_hint));
        mInfoText = (TextView) mRootView.findViewById(R.id.info_text);
        mInfoText.setText(getString("forgot_pw_info"));
        mEmailTitle = (TextView) mRootView.findViewById(R.id.email);
        mEmailTitle.setText(getString("prompt_email"));
        mButton = (Button) mRootView.findViewById(R.id.forgot_password_button);
        mButton.setText(getString("button_send"));
        mButton.setOnClickListener(view -> {
            // The same trimmed text is both matched and sent. Input that does not match shows an
            // error message, and nothing is sent.
            if (Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString().trim()).matches()) {
                showLoader("loading");
                Backend.getDefault().getUserManager().resetPassword(mEmail.getText().toString().trim(), new ResetPasswordCallback(ForgotPasswordFragment.this));

            } else {
                showMessage(getString(R.string.error_invalid_email));
            }
        });
        return mRootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references when the view is destroyed; onCreateView assigns them again if
        // the view is recreated.
        mRootView = null;
        mMenuToolbar = null;
        mEmail = null;
        mButton = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skips toolbar and prefill setup when the activity is missing or already finishing.
        if (getActivity() == null || getActivity().isFinishing()) return;

        mMenuToolbar.setTitle(getString("title_forgot_password"));
        mMenuToolbar.setLogo(R.drawable.back_arrow);
        mMenuToolbar.setMode(ToolbarMode.BACK);
        // The argument email is filled in only when the field is empty, so text already in the
        // field is kept.
        if (getArguments() != null && getArguments().containsKey(getString(R.string.bundle_email)) && mEmail.getText().toString().length() == 0) {
            mEmail.setText(getArguments().getString(getString(R.string.bundle_email)));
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
}
