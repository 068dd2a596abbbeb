/*
 * Shows a full-screen dialog on a translucent background in one of two layouts. When isPaypal is
 * false, a text layout gets a title and message picked by comparing mPaymentMethod with localized
 * method labels. Its yes button runs the caller's listener, and no or a tap on the root view
 * dismisses. When isPaypal is true, an image layout shows a loading message and gets no click
 * handlers. Only the four-argument constructor sets the payment method, the flag and the listener.
 */
package com.peldafen.passenger.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Company;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DialogAddPayment extends Dialog {
    private ViewGroup mRootView;
    private TextView mTitle;
    private TextView mMessage;
    private Button mNo;
    private Button mYes;

    /**
     * Chooses the layout in onCreate and whether click handlers are attached; false unless the
     * four-argument constructor sets it.
     */
    private boolean isPaypal;
    private View.OnClickListener mClickListener;

    private Application mApplication;

    private String mPaymentMethod;
    /**
     * Filled from the company JSON in shared preferences; it stays null when the preference is
     * empty or parsing fails, and String.format then prints "null" in its place.
     */
    private String mCompanyName;

    public DialogAddPayment(Context context) {
        super(context);
    }

    public DialogAddPayment(Context context, String paymentMethod, boolean isPaypal, View.OnClickListener clickListener) {
        super(context);
        mPaymentMethod = paymentMethod;
        this.isPaypal = isPaypal;
        this.mClickListener = clickListener;
    }

    public DialogAddPayment(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DialogAddPayment(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication = Application.getSharedInstance();

        if (!isPaypal) {
            setContentView(R.layout.dialog_payment_info_text);
            mRootView = (ViewGroup) findViewById(R.id.rootview);

            mTitle = (TextView) findViewById(R.id.title);
            // These texts are defaults, overwritten below when the payment method matches one of
            // three labels. If none match, the on-account title and the unformatted direct-debit
            // message remain.
            mTitle.setText(mApplication.getString("on_account_dialog_titel"));

            mMessage = (TextView) findViewById(R.id.message);
            mMessage.setText(mApplication.getString("direct_debit_dialog_message"));

            mNo = (Button) findViewById(R.id.no);
            mNo.setText(mApplication.getString("no"));

            mYes = (Button) findViewById(R.id.yes);
            mYes.setText(mApplication.getString("yes"));
            // The company is stored as JSON text. It is parsed to a JSONObject, turned into a map
            // and then a Company bean. Any failure on the way, including a non-object cast, is
            // printed and skipped.
            String companyData = Application.getPrefString(R.string.shared_pref_company, "");
            if (!TextUtils.isEmpty(companyData))
                try {
                    Company company = BeanUtil.objectFromMap(JsonUtil.fromJson((JSONObject) new JSONTokener(companyData).nextValue()), Company.class);
                    mCompanyName = company.getName();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            // Matching is done against localized label text, so mPaymentMethod must be exactly the
            // string the app shows for that method.
            if (mPaymentMethod.equals(mApplication.getString("on_account"))) {
                mTitle.setText(mApplication.getString("on_account_dialog_titel"));
                mMessage.setText(mApplication.getString("on_account_dialog_message"));

            } else if (mPaymentMethod.equals(mApplication.getString("creditcard"))) {
                mTitle.setText(mApplication.getString("cerditcard_dialog_titel"));
                mMessage.setText(mApplication.getString("creditcard_dialog_message"));

            } else if (mPaymentMethod.equals(mApplication.getString("direct_debit"))) {
                mTitle.setText(mApplication.getString("direct_debit_dialog_titel"));
                // The company name is passed twice to the message format.
                mMessage.setText(String.format(mApplication.getString("direct_debit_dialog_message"), mCompanyName, mCompanyName));
            }
        } else {
            setContentView(R.layout.dialog_payment_info_img);
            mRootView = (ViewGroup) findViewById(R.id.rootview);

            mMessage = (TextView) findViewById(R.id.message);
            mMessage.setText(mApplication.getString("loading_paypal"));
        }

        Window window = getWindow();
        // Full-screen layout with the default dim cleared and a translucent color drawn instead,
        // so the root view covers the whole screen.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.black_translusent)));

        if (!isPaypal) {
            // The root view spans the screen, so a tap anywhere outside the buttons dismisses the
            // dialog.
            mRootView.setOnClickListener(view -> dismiss());

            mNo.setOnClickListener(view -> dismiss());

            mYes.setOnClickListener(mClickListener);
        }
    }

}
