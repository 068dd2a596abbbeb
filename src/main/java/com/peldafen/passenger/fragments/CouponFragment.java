/*
 * Lets the passenger enter a coupon code for a fare passed in as a string argument, look it up
 * through the backend coupon repository, and see the original price, the discount and the
 * remaining total. The lookup is asynchronous. The validate click hands a CouponValidateCallback
 * that writes mCoupon back into this fragment and then calls calculatePrice, so mCoupon and the
 * price fields are state shared between the two classes. The use button posts a CouponEvent with
 * the discounted price and coupon id and leaves the screen. Focus and text listeners decide when
 * the validate button and the result panel are shown.
 */
package com.peldafen.passenger.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Coupon;
import com.peldafen.passenger.events.CouponEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;

/**
 * Fragment that handles the adding and validation of coupons
 */

public class CouponFragment extends BaseFragment {

    private ViewGroup mRootView;
    private MenuToolbar mToolbar;
    /**
     * price, discount and discountedPrice are held scaled by 100 and divided by 100 only when
     * formatted; for example, a price of 2000 is shown as 20 in the currency format.
     */
    private float price;
    private float discount;
    private float discountedPrice;

    /**
     * Package-private, like mBottomContainer, mImage and mCoupon, so CouponValidateCallback can
     * update them directly.
     */
    AppCompatEditText mCouponCode;
    private TextView mPriceNumber;
    private TextView mDiscountNumber;
    private TextView mDiscountedPrice;
    private Button mValidate;
    private Button mUseCoupon;
    ViewGroup mBottomContainer;
    private TextView mTopText;

    ImageView mImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_add_coupon, container, false);
        mToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mCouponCode = (AppCompatEditText) mRootView.findViewById(R.id.code);
        mCouponCode.setHint(getString("enter_coupon"));
        mPriceNumber = (TextView) mRootView.findViewById(R.id.price_number);
        mDiscountNumber = (TextView) mRootView.findViewById(R.id.discount_number);
        mDiscountedPrice = (TextView) mRootView.findViewById(R.id.discounted_price);
        mValidate = (Button) mRootView.findViewById(R.id.button_validate);
        mValidate.setText(getString("button_validate_code"));
        mUseCoupon = (Button) mRootView.findViewById(R.id.button_use);
        mUseCoupon.setText(getString("use_coupon"));
        mBottomContainer = (ViewGroup) mRootView.findViewById(R.id.bottom_container);
        mImage = (ImageView) mRootView.findViewById(R.id.coupon_icon);
        mTopText = (TextView) mRootView.findViewById(R.id.top_text);
        mTopText.setText(getString("add_coupon_top_text"));
        mFarePrice = (TextView) mRootView.findViewById(R.id.price);
        mFarePrice.setText(getString("coupon_price_text"));
        mFareDiscount = (TextView) mRootView.findViewById(R.id.discount);
        mFareDiscount.setText(getString("coupon_discount_text"));
        return mRootView;
    }

    /**
     * Set only by CouponValidateCallback.onSuccess and read by calculatePrice and the use button.
     * The use button sits in mBottomContainer, which is made visible only after this has been
     * assigned.
     */
    Coupon mCoupon;
    private TextView mFareDiscount;
    private TextView mFarePrice;
    private InputMethodManager imm;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            // The price arrives as a string and is parsed here. Without arguments it stays 0, and
            // a non-numeric string makes Float.valueOf throw NumberFormatException.
            price = Float.valueOf(getArguments().getString(getString(R.string.bundle_price)));
        }

        mToolbar.setCancel();
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setTitle(getString("coupon_add_title"));
        imm = (InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);

        mValidate.setOnClickListener(view -> {
            // The button is hidden right after a click and only shown again by the text watcher,
            // so this check keeps a second lookup from starting while one is still pending.
            if (mValidate.getVisibility() == View.VISIBLE) {
                // Clearing focus first hides the keyboard through the focus listener. It also
                // means the callback's later programmatic text changes happen while the field is
                // unfocused, and the text watcher ignores those.
                mCouponCode.clearFocus();
                showLoader("loading");
                mValidate.setVisibility(View.INVISIBLE);
                // The code is upper-cased and trimmed, so " abc " is looked up as "ABC".
                Backend.getDefault().getCouponManager().getCouponRepository().getCoupon(mCouponCode.getText().toString().toUpperCase().trim(), new CouponValidateCallback(this));
            }
        });

        mUseCoupon.setOnClickListener(view -> {
            // Posts the total from the last calculatePrice together with the validated coupon's
            // id, then pops this fragment.
            EventBus.getDefault().post(new CouponEvent(discountedPrice, mCoupon.getCouponId()));
            getFragmentManager().popBackStack();
        });

        // Regaining focus starts a fresh entry. The default colour replaces the green or red tint,
        // the text (including any appended "validated" suffix) is cleared, and the result panel is
        // hidden so a stale total cannot be used.
        mCouponCode.setOnFocusChangeListener((view, hasFocus) -> {
            if(hasFocus) {
                mCouponCode.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.text_default));
                mCouponCode.setText("");
                imm.showSoftInput(mCouponCode, InputMethodManager.SHOW_IMPLICIT);
                mBottomContainer.setVisibility(View.GONE);
            } else {
                imm.hideSoftInputFromWindow(mCouponCode.getWindowToken(), 0);
            }
        });

        mCouponCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only edits made while the field has focus toggle the button: non-blank text
                // shows it, and blank or whitespace-only text hides it. Changes made while
                // unfocused, such as the callback's suffix or clearing, leave it as it is.
                if (!charSequence.toString().trim().isEmpty() && mCouponCode.isFocused()) {
                    mValidate.setVisibility(View.VISIBLE);
                } else if (mCouponCode.isFocused()) {
                    mValidate.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Tapping anywhere outside the field drops its focus, which hides the keyboard.
        mRootView.setOnClickListener(view -> mCouponCode.clearFocus());
    }

    /**
     * Needs mCoupon set and price loaded. "fixed" uses the amount as it is. "percentage" divides
     * the amount by 100 twice, so an amount of 1500 on a price of 2000 gives 2000 × 0.15 = 300.
     * Any other type leaves discount at its previous value.
     */
    final void calculatePrice() {
        if ("fixed".equals(mCoupon.getDiscountType())) {
            discount = Float.valueOf(mCoupon.getAmount());
        } else if ("percentage".equals(mCoupon.getDiscountType())) {
            discount = price * (Float.valueOf(mCoupon.getAmount()) / 100f / 100f);
        }

        // The discount is capped at the price, so a fixed 1500 on a price of 1000 shows a discount
        // of 1000 and a total of 0 rather than a negative total.
        if (discount > price) {
            discount = price;
            discountedPrice = 0;
        } else {
            discountedPrice = price - discount;
        }

        DecimalFormat df = new DecimalFormat(getString(R.string.currency_format));
        String priceString = df.format(price / 100f);
        // Html.fromHtml with a flags argument exists from API 24 (N); older releases use the
        // single-argument form. Price and discount are shown bold, and the discount has a leading
        // minus.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mPriceNumber.setText(Html.fromHtml(String.format("<b> \t%s %s</b>", getString("currency"), priceString)));
        } else {
            mPriceNumber.setText(Html.fromHtml(String.format("<b> \t%s %s</b>", getString("currency"), priceString), Html.FROM_HTML_MODE_COMPACT));
        }

        String discountString = df.format(discount / 100f);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mDiscountNumber.setText(Html.fromHtml(String.format("<b>-\t%s %s</b>", getString("currency"), discountString)));
        } else {
            mDiscountNumber.setText(Html.fromHtml(String.format("<b>-\t%s %s</b>", getString("currency"), discountString), Html.FROM_HTML_MODE_COMPACT));
        }

        String totalDiscountedPrice = df.format(discountedPrice / 100f);
        mDiscountedPrice.setText(String.format("%s %s", getString("currency"), totalDiscountedPrice));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the keyboard if it is still showing when the fragment goes away.
        imm.hideSoftInputFromWindow(mCouponCode.getWindowToken(), 0);
    }
}
