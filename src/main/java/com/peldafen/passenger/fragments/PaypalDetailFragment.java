/*
 * Shows one stored payment method passed in through the arguments and lets the user edit its
 * label, mark it as the default, or delete it. onCreateView only binds views, and
 * onActivityCreated reads the PaymentData from the arguments, fills the views and attaches three
 * listeners that all act on that same object. The default method is kept as a shared preference
 * holding a PaymentData id: the switch writes or clears it, and a successful delete clears it when
 * the switch is on. A successful save or delete pops this screen off the back stack.
 */
package com.peldafen.passenger.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

public class PaypalDetailFragment extends BaseFragment {

    private ViewGroup mRootView;

    private MenuToolbar mToolbar;

    private TextView mPaypalAccount;
    private TextView mName;
    private ImageView mIcon;
    private AppCompatEditText mDescription;
    /**
     * Checked when this method's id is the stored default; its state at delete time decides
     * whether the default preference is cleared too.
     */
    Switch mDefaultSwitch;
    private Button mButton;
    private ViewGroup mRemoveContainer;

    /**
     * Filled from the arguments in onActivityCreated; the save, delete and switch listeners all
     * read and change this one instance.
     */
    PaymentData mPaypalData;

    public static PaypalDetailFragment getInstance() {
        return new PaypalDetailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_ideal_details,container, false);
        mToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        // The layout uses bank-detail ids, so here the number field carries the holder name and
        // the description field the type (see onActivityCreated).
        mPaypalAccount = (TextView) mRootView.findViewById(R.id.bank_number);
        mName = (TextView) mRootView.findViewById(R.id.bank_description);
        mIcon = (ImageView) mRootView.findViewById(R.id.bank_icon);
        mDescription = (AppCompatEditText) mRootView.findViewById(R.id.description);
        mDefaultSwitch = (Switch) mRootView.findViewById(R.id.is_default_switch);
        mButton = (Button) mRootView.findViewById(R.id.button);
        mRemoveContainer = (ViewGroup) mRootView.findViewById(R.id.remove_container);
        TextView removeText = (TextView) mRootView.findViewById(R.id.remove);
        removeText.setText(getString("paymentmethod_remove"));

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mToolbar.setTitle(getString("title_paypal_detail"));
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);

        final PaypalDetailFragment fragment = this;

        if(getArguments() != null) {
            // The bundle key is itself a string resource, so the caller must store the PaymentData
            // under the same resource value.
            mPaypalData = (PaymentData) getArguments().getSerializable(getString(R.string.bundle_paypal));
        }

        // Preselects the switch when the stored default id equals this id; this runs before the
        // change listener is attached below, so setting it here does not write the preference
        // again.
        if (Application.getPrefString(R.string.shared_pref_default_paymentmethod, "").equals(mPaypalData.getId())) {
            mDefaultSwitch.setChecked(true);
        }

        mPaypalAccount.setText(mPaypalData.getHolderName());
        mName.setText(mPaypalData.getType());
        mDescription.setText(mPaypalData.getLabel());
        mIcon.setImageResource(R.drawable.paypal);

        mButton.setOnClickListener((View view) -> {
            // The edited label is trimmed and put into the object's data map under "label" before
            // save, so save sends the new label with the rest of the record.
            fragment.mPaypalData.getData().put("label", fragment.mDescription.getText().toString().trim());

            // The "loading" tag must match the hideLoader calls in both callbacks, or the loader
            // stays up.
            fragment.showLoader("loading");
            fragment.mPaypalData.save(new VoidCallback() {
                @Override
                public void onSuccess() {
                    fragment.hideLoader("loading");
                    fragment.getActivity().getSupportFragmentManager().popBackStack();
                }

                @Override
                public void onError(Throwable throwable) {
                    fragment.hideLoader("loading");
                    fragment.showError(throwable);
                }
            });
        });

        mRemoveContainer.setOnClickListener(view -> {
            // The delete runs only after a confirmation dialog; the negative button has no
            // listener, so it just closes the dialog.
            new AlertDialog.Builder(fragment.getActivity())
                    .setMessage(fragment.getString("delete_paymentdata"))
                    .setPositiveButton(fragment.getString("yes"), (DialogInterface dialog, int which) -> {
                        fragment.mPaypalData.destroy(new VoidCallback() {
                            @Override
                            public void onSuccess() {
                                // Once the server delete succeeds, the same object is also dropped
                                // from the application's local payment list.
                                Application.getSharedInstance().deletePaymentData(fragment.mPaypalData);

                                // A checked switch means this method was the default, so the
                                // preference is removed rather than left pointing at a deleted id.
                                if (fragment.mDefaultSwitch.isChecked()) {
                                    Application.removePref(R.string.shared_pref_default_paymentmethod);
                                }

                                fragment.getActivity().getSupportFragmentManager().popBackStack();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                            }
                        });
                    })
                    .setNegativeButton(fragment.getString("no"), null)
                    .show();
        });

        // Attached after the initial setChecked above; from here each toggle stores this id as the
        // default or removes the default entirely.
        mDefaultSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Application.setPrefString(R.string.shared_pref_default_paymentmethod, fragment.mPaypalData.getId());
            } else {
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
