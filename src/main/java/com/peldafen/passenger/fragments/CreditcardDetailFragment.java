/*
 * Shows one stored payment card, passed in the arguments as a serialized PaymentData, and lets the
 * user edit its label, mark it as the default payment method, save it or delete it. The default
 * choice lives in a shared preference holding the card id; it is read to set the switch and
 * written by the switch's listener. Save and delete run asynchronously on the card object. They
 * hand SaveCardCallback or DeleteCardCallback this fragment, which read card and mDefaultSwitch
 * back from it and pop the screen on success.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

public class CreditcardDetailFragment extends BaseFragment {

    private ViewGroup mRootView;
    private MenuToolbar mToolbar;

    private TextView mCardHolder;
    private TextView mCardNumber;
    private TextView mExpireDate;
    private TextView mCardDescription;
    private AppCompatEditText mDescription;
    /**
     * Package-private, as is card, so DeleteCardCallback can read them.
     */
    Switch mDefaultSwitch;
    private ViewGroup mRemoveContainer;
    private Button mButton;
    private ImageView mBrand;
    private TextView mCardHolderTitle;
    private TextView mCardDescriptionTitle;
    private TextView mExpireDateTitle;
    private TextView mDescriptionTitle;

    PaymentData card;

    public static CreditcardDetailFragment getInstance() {
        return new CreditcardDetailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_creditcard_details, container, false);
        mCardHolder = (TextView) mRootView.findViewById(R.id.card_holder);
        mCardNumber = (TextView) mRootView.findViewById(R.id.creditcard_card_number);
        mExpireDate = (TextView) mRootView.findViewById(R.id.expire_date);
        // Looks up the same view id as mCardDescriptionTitle below, so both fields point to one
        // TextView. A non-null label set later therefore replaces the "personal" text.
        mCardDescription = (TextView) mRootView.findViewById(R.id.card_number_title);
        mDescription = (AppCompatEditText) mRootView.findViewById(R.id.description);
        mDescription.setHint(getString("description_hint"));
        mDefaultSwitch = (Switch) mRootView.findViewById(R.id.is_default_switch);
        mButton = (Button) mRootView.findViewById(R.id.button2);
        mButton.setText(getString("update_paymentmethod"));
        mToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mRemoveContainer = (ViewGroup) mRootView.findViewById(R.id.remove_container);
        mBrand = (ImageView) mRootView.findViewById(R.id.card_brand);
        mCardHolderTitle = (TextView) mRootView.findViewById(R.id.card_holder_title);
        mCardHolderTitle.setText(getString("card_holder"));
        mCardDescriptionTitle = (TextView) mRootView.findViewById(R.id.card_number_title);
        mCardDescriptionTitle.setText(getString("personal"));
        mExpireDateTitle = (TextView) mRootView.findViewById(R.id.expire_date_title);
        mExpireDateTitle.setText(getString("expire_date_title"));
        mDescriptionTitle = (TextView) mRootView.findViewById(R.id.description_title);
        mDescriptionTitle.setText(getString("description"));
        TextView tv = (TextView) mRootView.findViewById(R.id.set_default_text);
        tv.setText(getString("set_as_default"));
        tv = (TextView) mRootView.findViewById(R.id.remove);
        tv.setText(getString("paymentmethod_remove"));
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments card stays null, so filling in the fields below is skipped, but
            // the listeners below are still registered.
            card = (PaymentData) getArguments().getSerializable(getString(R.string.bundle_creditcard));
        }

        mToolbar.setTitle(getString("title_creditcard_details"));
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);

        if (card != null) {
            mCardHolder.setText(card.getHolderName());
            mCardNumber.setText(card.getCardNumber());

            if(card.getLabel() != null) {
                mCardDescription.setText(card.getLabel());
                mDescription.setText(card.getLabel());
            }

            mExpireDate.setText(card.getExpireDate());
            // The switch starts on only when the stored default id equals this card's id.
            if(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "").equals(card.getId())) {
                mDefaultSwitch.setChecked(true);
            }

            // Brand names get an "ady_card_" prefix unless they already have one, so "visa" and
            // "ady_card_visa" both resolve to "ady_card_visa". A null brand stays null.
            String brand = card.getBrand() != null && !card.getBrand().startsWith("ady_card_") ? String.format("ady_card_%s", card.getBrand()) : card.getBrand();
            int resId = Application.getSharedInstance().getResId(brand, "mipmap");
            // When Utils.isNull reports the looked-up resource id as missing, a generic card
            // drawable is used instead.
            if (!Utils.isNull(resId)){
                mBrand.setImageResource(resId);
            } else {
                mBrand.setImageResource(R.drawable.creditcard);
            }
        }

        // Registered after the initial setChecked above, so restoring the state does not rewrite
        // the preference. Turning the switch on stores this card's id as the default, replacing
        // any other card's id; turning it off removes the preference entirely.
        mDefaultSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                Application.setPrefString(R.string.shared_pref_default_paymentmethod, card.getId());
            } else {
                Application.removePref(R.string.shared_pref_default_paymentmethod);
            }
        });

        // Deletion starts only after the user confirms in a dialog; "no" just closes it.
        mRemoveContainer.setOnClickListener(view -> new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage(getString("delete_paymentdata"))
                .setPositiveButton(getString("yes"), (dialogInterface, i) -> card.destroy(new DeleteCardCallback(CreditcardDetailFragment.this))).setNegativeButton(getString("no"), null).show());

        mButton.setOnClickListener(view -> {
            // The trimmed label is written into the card's data map before saving so that the
            // update carries it. The loader shown here is hidden again by SaveCardCallback.
            card.getData().put("label", mDescription.getText().toString().trim());
            showLoader("loading");
            card.save(new SaveCardCallback(CreditcardDetailFragment.this));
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
