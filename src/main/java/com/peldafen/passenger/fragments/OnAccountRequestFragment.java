/*
 * Lets the passenger ask for on-account payment by entering a debtor code. onCreate reads the
 * stored company JSON to get its phone number. onCreateView inflates the layout and fills its
 * texts. onActivityCreated shows that number as a link, sets up a back toolbar and wires the
 * request button. The button sends the code to the payment method repository: on success the
 * returned payment data is stored app-wide and the back stack is popped, a debtor-not-found error
 * offers to dial the company, and other errors go to showError. The link and the dial action both
 * use mCompanyPhone, so it must be read first.
 */
package com.peldafen.passenger.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

import org.json.JSONObject;
import org.json.JSONTokener;

public class OnAccountRequestFragment extends BaseFragment {

    private ViewGroup mRootView;
    private MenuToolbar mToolbar;
    private TextView mCallCompany;
    /**
     * Stays null when no company is stored or its JSON can't be read, and both the link text and
     * the dial action use it as it is.
     */
    String mCompanyPhone;
    private AppCompatEditText mDebtorCode;
    private Button mRequest;

    public static OnAccountRequestFragment getInstance() {
        return new OnAccountRequestFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onActivityCreated, so the phone number is set when the link text is built.
        getCompanyPhone();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_on_account_request, container, false);
        mToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mCallCompany = (TextView) mRootView.findViewById(R.id.call_text);
        mDebtorCode = (AppCompatEditText) mRootView.findViewById(R.id.debtor_name);
        mDebtorCode.setHint(getString("debiteuren_hint"));
        mRequest = (Button) mRootView.findViewById(R.id.request_button);
        mRequest.setText(getString("request_on_account"));
        TextView topInfo = (TextView) mRootView.findViewById(R.id.top_text);
        topInfo.setText(getString("on_account_top_text"));
        TextView botInfo = (TextView) mRootView.findViewById(R.id.bottom_text);
        botInfo.setText(getString("on_account_bot_text"));
        TextView infoText = (TextView) mRootView.findViewById(R.id.info_text);
        infoText.setText(getString("no_debtor_code"));
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The %s inside the anchor is filled with mCompanyPhone, and Html.fromHtml turns the
        // markup into styled text for the view.
        mCallCompany.setText(Html.fromHtml(String.format(getString("on_account_call") + "<a STYLE=\"text-decoration:none\" href=\"http://google.com\">%s</a>",mCompanyPhone)));
        mToolbar.setTitle(getString("title_on_account_request"));
        mToolbar.setLogo(R.drawable.back_arrow);
        mToolbar.setMode(ToolbarMode.BACK);
        // Inside the anonymous ObjectCallback, this means the callback, so the dialog needs this
        // reference to reach the fragment's activity.
        final BaseFragment fragment = this;
        mRequest.setOnClickListener((v) -> {
            // The debtor code is trimmed so spaces typed around it are not sent to the backend.
            Backend.getDefault().getPaymentManager().getPaymentMethodRepository().setupOnAccount("on_account", mDebtorCode.getText().toString().trim(),
                    new ObjectCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            PaymentData data = (PaymentData)object;
                            // A null result is ignored: nothing is stored and the screen stays
                            // open.
                            if(data != null) {
                                Application.addPaymentData(data);
                                // The screen may have been left before the answer came.
                                if (!isAdded()) return;
                                // Passes the back stack size minus two as the entry id, and with
                                // POP_BACK_STACK_INCLUSIVE that entry and every entry above it are
                                // popped, leaving this screen.
                                getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() -2, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // Only an APIError whose code is DEBTOR_NOT_FOUND gets the dialog; any
                            // other code, or any other throwable type, goes to showError.
                            if(throwable instanceof APIError) {
                                if("DEBTOR_NOT_FOUND".equals(((APIError) throwable).getCode())) {
                                    new AlertDialog.Builder(fragment.getActivity())
                                            .setMessage(getString("no_debtor_found"))
                                            .setPositiveButton(getString("call_company"), (di,i) -> {
                                                // ACTION_DIAL opens the dialer with the number
                                                // filled in but does not place the call.
                                                Uri number = Uri.parse("tel:" + mCompanyPhone);
                                                Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                                                // FLAG_ACTIVITY_NEW_TASK is needed because the
                                                // activity is started from the application context,
                                                // not from an activity.
                                                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                Application.getSharedInstance().startActivity(callIntent);
                                            }).setNegativeButton(getString("no"), null).show();
                                } else {
                                    showError(throwable);
                                }
                            } else {
                                showError(throwable);
                            }
                        }
                    });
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

    /**
     * Parses the company JSON saved in preferences and keeps only its phone number; an empty
     * preference leaves mCompanyPhone unset.
     */
    private void getCompanyPhone() {
        String companyString = Application.getPrefString(R.string.shared_pref_company,"");
        if(!TextUtils.isEmpty(companyString)) {
            try {
                JSONTokener tokener = new JSONTokener(companyString);
                Company company = BeanUtil.objectFromMap(JsonUtil.fromJson((JSONObject) tokener.nextValue()), Company.class);
                mCompanyPhone = company.getPhoneNumber();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
