/*
 * Shows one on-account payment method passed in the arguments and lets the user relabel it, mark
 * it as default, or delete it. onCreateView binds the views and sets their texts from keyed
 * getString(String) lookups, and onActivityCreated reads the PaymentData, fills the views and
 * attaches the listeners. The default method is kept only as an id in a shared preference, which
 * the switch writes or clears and a delete clears. Saves and deletes go through the model's save
 * and destroy calls, and each closes the screen by popping the back stack on success.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

public class OnAccountDetailsFragment extends BaseFragment {

    private ViewGroup mRootView;
    private TextView mDebtorName;
    private TextView mStatus;
    private AppCompatEditText mDescription;
    Switch mDefaultSwitch;
    private Button mSave;

    private ViewGroup mRemoveContainer;

    private MenuToolbar mToolbar;

    /**
     * The payment method shown. It is read from the bundle_paypal argument as a Serializable in
     * onActivityCreated.
     */
    PaymentData mDebtorData;

    public static OnAccountDetailsFragment getInstance() {
        return new OnAccountDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_on_account_details, container, false);

        mDebtorName = (TextView) mRootView.findViewById(R.id.debtor_name);
        mStatus = (TextView) mRootView.findViewById(R.id.status);
        mDescription = (AppCompatEditText) mRootView.findViewById(R.id.description);
        mDefaultSwitch = (Switch) mRootView.findViewById(R.id.is_default_switch);
        mSave = (Button) mRootView.findViewById(R.id.button);
        mRemoveContainer = (ViewGroup) mRootView.findViewById(R.id.remove_container);
        mToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);

        ((TextView) mRootView.findViewById(R.id.debtor_description)).setText(getString("debtor_name"));
        ((TextView) mRootView.findViewById(R.id.status_title)).setText(getString("on_account_status"));
        ((TextView) mRootView.findViewById(R.id.description_title)).setText(getString("description"));

        mDescription.setHint(getString("description_hint"));
        ((TextView) mRootView.findViewById(R.id.set_default_text)).setText(getString("set_as_default"));
        mSave.setText(getString("update_paymentmethod"));
        ((TextView) mRootView.findViewById(R.id.remove)).setText(getString("paymentmethod_remove"));

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final OnAccountDetailsFragment fragment = this;

        mToolbar.setTitle(getString("title_on_account_details"));
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);

        if (getArguments() != null) {
            // The arguments must carry this PaymentData, because the lines below dereference
            // mDebtorData without a null check.
            mDebtorData = (PaymentData) getArguments().getSerializable(getString(R.string.bundle_paypal));
        }

        // The switch starts checked only when the stored default id equals this method's id, with
        // "" as the default when none is stored. It is set before its listener is attached, so
        // this initial state does not write the preference again.
        if (Application.getPrefString(R.string.shared_pref_default_paymentmethod, "").equals(mDebtorData.getId())){
            mDefaultSwitch.setChecked(true);
        }

        mDebtorName.setText(mDebtorData.getHolderName());
        mStatus.setText(mDebtorData.getOnAccountStatus());
        if (!Utils.isNull(mDebtorData.getLabel())){
            mDescription.setText(mDebtorData.getLabel());
        }

        mSave.setOnClickListener(v -> {
            // The trimmed description is written into the model's data map under "label" before
            // saving. An empty field therefore saves an empty label.
            fragment.mDebtorData.getData().put("label",fragment.mDescription.getText().toString().trim());
            fragment.showLoader("loading");
            // On success the loader is hidden and the screen closes. On error the error is shown
            // and the screen stays open.
            fragment.mDebtorData.save(new VoidCallback() {
                @Override
                public void onSuccess() {
                    fragment.hideLoader("loading");
                    fragment.getActivity().getSupportFragmentManager().popBackStack();
                }

                @Override
                public void onError(Throwable t) {
                    fragment.showError(t);
                }
            });

        });

        mRemoveContainer.setOnClickListener(v -> {
            new android.support.v7.app.AlertDialog.Builder(fragment.getActivity())
                    .setMessage(fragment.getString("delete_paymentdata"))
                    .setPositiveButton(fragment.getString("yes"), (dialog, which) -> {
                        // The local cache and the default preference are updated only after the
                        // backend destroy succeeds. A failed destroy changes nothing and leaves
                        // the dialog's screen as it was.
                        fragment.mDebtorData.destroy(new VoidCallback() {
                            @Override
                            public void onSuccess() {
                                Application.getSharedInstance().deletePaymentData(fragment.mDebtorData);
                                // The checked switch means this method is the stored default, so
                                // its id is cleared to keep the preference from naming a deleted
                                // method.
                                if (fragment.mDefaultSwitch.isChecked()){
                                    Application.removePref(R.string.shared_pref_default_paymentmethod);
                                }
                                fragment.getActivity().getSupportFragmentManager().popBackStack();
                            }

                            @Override
                            public void onError(Throwable t) {

                            }
                        });
                    }).setNegativeButton(fragment.getString("no"),null).show();
        });

        // Checking stores this method's id as the only default, replacing any other method's id.
        // Unchecking removes the preference entirely.
        mDefaultSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked){
                Application.setPrefString(R.string.shared_pref_default_paymentmethod,fragment.mDebtorData.getId());
            }else{
                Application.removePref(R.string.shared_pref_default_paymentmethod);
            }
        });



    }



    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
