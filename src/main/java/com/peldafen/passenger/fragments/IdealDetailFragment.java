/*
 * Shows one saved payment record received through the arguments, and lets the user edit its label,
 * mark it as default or delete it. Which record is the default is kept as a shared preference
 * holding the record's id. The switch shows that preference on open and writes or clears it on
 * each toggle. The update and delete actions both work through the record's own save and destroy
 * callbacks, and pop the back stack on success. Views are bound in onCreateView and filled from
 * the record in onActivityCreated.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

public class IdealDetailFragment extends BaseFragment {

    /**
     * The record on screen, read from the arguments in onActivityCreated; the update, delete and
     * default handlers all act on this same object.
     */
    PaymentData mBankData;
    Switch mDefaultSwitch;
    private ViewGroup mRootView;
    private MenuToolbar mToolbar;
    private TextView mName;
    private TextView mBankNumber;
    private Button mButton;
    private ViewGroup mRemove;
    private TextView mDescriptionTitle;
    private TextView mDefaultText;

    private ImageView mIcon;
    private AppCompatEditText mDescription;


    public static IdealDetailFragment getInstance(){

        return new IdealDetailFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_ideal_details, container, false);

        mToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mBankNumber = (TextView) mRootView.findViewById(R.id.bank_number);
        mName = (TextView) mRootView.findViewById(R.id.bank_description);
        // Placeholder text only; onActivityCreated overwrites it with the record's holder name.
        mName.setText(getString("direct_debit"));
        mIcon = (ImageView) mRootView.findViewById(R.id.bank_icon);
        mDescription = (AppCompatEditText) mRootView.findViewById(R.id.description);
        mDescription.setHint(getString("description_hint"));

        mDefaultSwitch = (Switch) mRootView.findViewById(R.id.is_default_switch);
        mButton = (Button) mRootView.findViewById(R.id.button);
        mButton.setText(getString("update_paymentmethod"));


        mRemove = (ViewGroup) mRootView.findViewById(R.id.remove_container);


        mDescriptionTitle = (TextView) mRootView.findViewById(R.id.description_title);
        mDescriptionTitle.setText(getString("description"));

        mDefaultText = (TextView) mRootView.findViewById(R.id.set_default_text);
        mDefaultText.setText(getString("set_as_default"));


        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mToolbar.setTitle(getString("title_ideal_detail"));
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);

        if (getArguments() != null) {

            // Read back as a Serializable under the bundle_ideal_bank key.
            mBankData = (PaymentData)getArguments().getSerializable(getString(R.string.bundle_ideal_bank));
        }


        // The switch starts checked only when the stored default id equals this record's id. Its
        // listener is attached further down, so this setChecked call does not write the preference
        // again.
        if(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "").equals(mBankData.getId())){
            mDefaultSwitch.setChecked(true);
        }


        // The number is set only when present; otherwise the text from the layout stays.
        if(!Utils.isNull(mBankData.getCardNumber())){
            mBankNumber.setText(mBankData.getCardNumber());
        }
        mName.setText(mBankData.getHolderName());
        mDescription.setText(mBankData.getLabel());

        // The brand is either an icon URL or the name of a bundled drawable
        if(!Utils.isNull(mBankData.getBrand()) && Patterns.WEB_URL.matcher(mBankData.getBrand()).matches()){
            Picasso.with(getActivity()).load(mBankData.getBrand()).into(mIcon);
        }else {
            // A brand name is turned into a drawable name by replacing spaces with underscores and
            // lowercasing, so "Some Bank" becomes "some_bank". With no brand, the bundled ideal
            // drawable is used.
            int imageResource = !Utils.isNull(mBankData.getBrand())? Application.getSharedInstance().getResId(mBankData.getBrand().replace(" ", "_").toLowerCase(), "drawable") : R.drawable.ideal;
            mIcon.setImageResource(imageResource);

        }


        // Kept so that the anonymous callbacks below can reach this fragment's loader and error
        // helpers.
        final BaseFragment fragment = this;



        mButton.setOnClickListener(view -> {

            // The trimmed label is written straight into the record's data map before saving, so "
            // Work " becomes "Work".
            mBankData.getData().put("label", mDescription.getText().toString().trim());
            // The loader keyed "loading" is hidden in both the success and the error callback.
            fragment.showLoader("loading");
            mBankData.save(new VoidCallback() {

                @Override
                public void onSuccess() {

                    fragment.hideLoader("loading");
                    // Pop back stack
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                @Override
                public void onError(Throwable t) {

                    fragment.hideLoader("loading");
                    fragment.showError(t);
                }
            });
        });


        // The record is deleted only after the user confirms in a dialog; the negative button just
        // closes it.
        mRemove.setOnClickListener(view -> {

            (new android.support.v7.app.AlertDialog.Builder(fragment.getActivity()))
                    .setMessage(fragment.getString("delete_paymentdata"))
                    .setPositiveButton(fragment.getString("yes"), (dialog, which)
                            -> {

                        mBankData.destroy(new VoidCallback() {
                            @Override
                            public void onSuccess() {

                                // The record is removed from the application's local data only
                                // after destroy has succeeded.
                                Application.getSharedInstance().deletePaymentData(mBankData);

                                // If this record was the default, the preference is cleared so it
                                // no longer holds the deleted record's id.
                                if(mDefaultSwitch.isChecked()){

                                    Application.removePref(R.string.shared_pref_default_paymentmethod);
                                }
                                getActivity().getSupportFragmentManager().popBackStack();

                            }

                            @Override
                            public void onError(Throwable t) {

                            }
                        });

                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        });

        // Each toggle updates the default preference immediately, separately from the update
        // button.
        mDefaultSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if(isChecked ){

                Application.setPrefString(R.string.shared_pref_default_paymentmethod, mBankData.getId());

            }else {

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
