/*
 * Shows a screen offering the payment options a user can add, built from the server's list of
 * payment methods. onActivityCreated fetches that list once per fragment instance and caches it in
 * methods, dropping entries whose library is "simple-payment", then calls setButtons. setButtons
 * matches each method by label and library to a container, makes it visible and gives it a click
 * handler. Most handlers confirm through a DialogAddPayment and then swap a form fragment into
 * R.id.container. PayPal on "adyen" first saves a PaymentData record, PayPal on "braintree" runs a
 * token, setup and payment flow, and sign2pay opens a web view activity whose result pops the back
 * stack in onActivityResult.
 */
package com.peldafen.passenger.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.models.PayPalAccount;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.adapters.RestAdapter;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.PaymentWebviewActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.views.DialogAddPayment;
import com.peldafen.passenger.views.MenuToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Containers start in whatever visibility the layout gives them; this class only ever sets them
 * VISIBLE and never hides one again.
 */
public class AddPaymentDataFragment extends BaseFragment {

    /**
     * Kept so onCreateView can return the inflated tree after all child lookups are done.
     */
    private ViewGroup mRootView;

    /**
     * Each option has a clickable container and a label. Credit card and PayPal each exist twice,
     * once per library, and the method's library value decides which of the pair is used.
     */
    private ViewGroup mBraintreeCreditCard;
    private ViewGroup mAdyenCreditCard;
    private TextView mAddAdyenCcText;
    private TextView mAddBraintreeCcText;
    private TextView mAddOnAccountText;
    private ViewGroup mOnAccount;
    private TextView mAddIdealText;
    private ViewGroup mIdeal;
    private TextView mAddPaypalAdyenText;
    private TextView mAddPaypalBraintreeText;
    private ViewGroup mPaypalAdyen;
    private ViewGroup mPaypalBraintree;
    private TextView mAddSign2PayText;
    private ViewGroup mSign2Pay;

    private MenuToolbar mToolbar;
    /**
     * Null until the first successful fetch. Once set, onActivityCreated skips the network call
     * and rebuilds the buttons from this cache when the view is recreated on the same instance.
     */
    private ArrayList<PaymentMethod> methods;

    /**
     * Always the dialog shown most recently; each click replaces it, and the confirm and setup
     * callbacks dismiss whichever one this field holds at that moment.
     */
    DialogAddPayment mDialog;
    /**
     * Assigned only after Braintree.setup reports success, and later read by onActivityResult to
     * finish the PayPal flow.
     */
    Braintree mBraintree;

    /**
     * Passed to startPayWithPayPal and matched in onActivityResult so that result is routed to
     * Braintree.
     */
    public static final int PAYPAL_REQUEST_CODE = 8008;

    /**
     * No arguments are set, as the screen needs none; all its data comes from the payment method
     * fetch.
     */
    public static AddPaymentDataFragment getInstance() {
        return new AddPaymentDataFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_add_paymentdata, container, false);

        mAdyenCreditCard = (ViewGroup) mRootView.findViewById(R.id.creditcard_container_adyen);
        mBraintreeCreditCard = (ViewGroup) mRootView.findViewById(R.id.creditcard_container_braintree);
        mOnAccount = (ViewGroup) mRootView.findViewById(R.id.on_account_container);
        mPaypalAdyen = (ViewGroup) mRootView.findViewById(R.id.paypal_adyen_container);
        mPaypalBraintree = (ViewGroup) mRootView.findViewById(R.id.paypal_braintree_container);
        mIdeal = (ViewGroup) mRootView.findViewById(R.id.ideal_container);
        mSign2Pay = (ViewGroup) mRootView.findViewById(R.id.sign2pay_container);

        mToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);

        // Both credit card entries use R.string.creditcard and both PayPal entries use
        // R.string.paypal, so the two providers look the same on screen.
        mAddAdyenCcText = (TextView) mRootView.findViewById(R.id.add_cc_adyen_text);
        mAddAdyenCcText.setText(getString(R.string.creditcard));

        mAddBraintreeCcText = (TextView) mRootView.findViewById(R.id.add_cc_braintree_text);
        mAddBraintreeCcText.setText(getString(R.string.creditcard));

        mAddOnAccountText = (TextView) mRootView.findViewById(R.id.add_on_account_text);
        // Unlike most labels, this one and the toolbar title use the getString overload that takes
        // a key name rather than an R.string id.
        mAddOnAccountText.setText(getString("rekening"));

        mAddPaypalAdyenText = (TextView) mRootView.findViewById(R.id.add_paypal_adyen_text);
        mAddPaypalAdyenText.setText(getString(R.string.paypal));

        mAddPaypalBraintreeText = (TextView) mRootView.findViewById(R.id.add_paypal_braintree_text);
        mAddPaypalBraintreeText.setText(getString(R.string.paypal));

        mAddIdealText = (TextView) mRootView.findViewById(R.id.add_ideal_text);
        mAddIdealText.setText(getString(R.string.ideal));

        mAddSign2PayText = (TextView) mRootView.findViewById(R.id.add_sign2pay_text);
        mAddSign2PayText.setText(getString(R.string.sign2pay));

        return mRootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Toolbar setup runs on every view creation, so the back mode and title are restored each
        // time the view is rebuilt.
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);
        mToolbar.setTitle(getString("title_add_payment"));

        // A non-null cache skips both the loader and the request; an earlier failed fetch leaves
        // methods null, so the next view creation tries again.
        if (methods == null) {

            // The key "loader" must match the hideLoader calls in both callbacks, or the loader
            // would stay on screen.
            showLoader("loader");

            Application.getPaymentMethods(new ListCallback<PaymentMethod>() {
                @Override
                public void onSuccess(final List<PaymentMethod> objects) {

                    // A fresh list is built each time. For example, fetched entries with libraries
                    // adyen, simple-payment and braintree leave two entries here.
                    methods = new ArrayList<>();

                    for (final PaymentMethod method : objects) {
                        // Putting the literal first makes this check null-safe, so a method with
                        // no library is kept.
                        if (!"simple-payment".equals(method.getLibrary())) {
                            methods.add(method);
                        }
                    }

                    // Buttons are wired before the loader is hidden, so the options are in place
                    // once it goes away.
                    setButtons();

                    hideLoader("loader");
                }

                @Override
                public void onError(final Throwable t) {

                    // APIError and any other error show the throwable's message.
                    // RestAdapter.UnauthorizedException shows a fixed text instead. methods stays
                    // null in every case.
                    if (t instanceof APIError) {
                        new AlertDialog.Builder(getActivity()).setNeutralButton(android.R.string.ok, null).setMessage(t.getMessage()).show();
                    } else if (t instanceof RestAdapter.UnauthorizedException) {
                        new AlertDialog.Builder(getActivity()).setNeutralButton(android.R.string.ok, null).setMessage("Geen toegang!").show();
                    } else {
                        new AlertDialog.Builder(getActivity()).setNeutralButton(android.R.string.ok, null).setMessage(t.getMessage()).show();
                    }

                    hideLoader("loader");
                }
            }, true, false);

        } else {
            setButtons();
        }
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
     * The work is posted through BackgroundExecutor.executeOnMainThread because it changes views,
     * so it can be called from the fetch callback as well as directly from onActivityCreated.
     */
    private void setButtons() {

        BackgroundExecutor.executeOnMainThread(() -> {

            // The label is tested first for creditcard, ideal and paypal. on-account and sign2pay
            // are matched on library alone, and only when the label is none of those three.
            // Matching ignores case, so label "PayPal" with library "Braintree" reaches
            // mPaypalBraintree. A later method with the same combination replaces the click
            // listener, so the last one wins. A combination that fits no branch shows nothing.
            for (final PaymentMethod method : methods) {
                if ("creditcard".equalsIgnoreCase(method.getLabel())) {
                    if ("adyen".equalsIgnoreCase(method.getLibrary())) {
                        mAdyenCreditCard.setVisibility(View.VISIBLE);
                        // The lambda captures this loop's method, so each container acts on the
                        // method that made it visible.
                        mAdyenCreditCard.setOnClickListener(view -> {
                            // Confirming the dialog opens the card form with this method's id and
                            // tag. replace with addToBackStack lets back return to this screen.
                            mDialog = new DialogAddPayment(getActivity(), getString("creditcard"), false, view1 -> {
                                final CreditcardFormFragment fragment = CreditcardFormFragment.getInstance();
                                final Bundle args = new Bundle();
                                args.putString(getString(R.string.bundle_paymentmethod_id), method.getId());
                                args.putString(getString(R.string.bundle_paymentmethod_tag), method.getTag());
                                fragment.setArguments(args);
                                // The four animlist entries fill setCustomAnimations' enter, exit,
                                // popEnter and popExit slots in that order.
                                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3)).replace(R.id.container, fragment).addToBackStack(null).commit();
                                mDialog.dismiss();
                            });
                            mDialog.show();
                        });

                    } else if ("braintree".equalsIgnoreCase(method.getLibrary())) {
                        mBraintreeCreditCard.setVisibility(View.VISIBLE);
                        mBraintreeCreditCard.setOnClickListener(view -> {
                            // Same flow as the adyen card: the same form fragment with this
                            // method's id and tag, reached from the other container.
                            mDialog = new DialogAddPayment(getActivity(), getString("creditcard"), false, view1 -> {
                                final CreditcardFormFragment fragment = CreditcardFormFragment.getInstance();
                                final Bundle args = new Bundle();
                                args.putString(getString(R.string.bundle_paymentmethod_id), method.getId());
                                args.putString(getString(R.string.bundle_paymentmethod_tag), method.getTag());
                                fragment.setArguments(args);
                                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3)).replace(R.id.container, fragment).addToBackStack(null).commit();
                                mDialog.dismiss();
                            });
                            mDialog.show();
                        });
                    }
                } else if ("ideal".equalsIgnoreCase(method.getLabel())) {
                    if ("adyen".equalsIgnoreCase(method.getLibrary())) {
                        mIdeal.setVisibility(View.VISIBLE);
                        mIdeal.setOnClickListener(view -> {
                            // iDEAL passes only the method id, with no tag, to the bank selection
                            // fragment.
                            mDialog = new DialogAddPayment(getActivity(), getString("direct_debit"), false, view12 -> {
                                final IdealBankSelectFragment fragment = IdealBankSelectFragment.getInstance();
                                final Bundle args = new Bundle();
                                args.putString(getString(R.string.bundle_paymentmethod_id), method.getId());
                                fragment.setArguments(args);
                                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3)).replace(R.id.container, fragment).addToBackStack(null).commit();
                                mDialog.dismiss();
                            });
                            mDialog.show();
                        });
                    }
                } else if ("on-account".equalsIgnoreCase(method.getLibrary())) {
                    mOnAccount.setVisibility(View.VISIBLE);
                    mOnAccount.setOnClickListener(view -> {
                        mDialog = new DialogAddPayment(getActivity(), getString("on_account"), false, view1 -> {
                            final OnAccountRequestFragment fragment = OnAccountRequestFragment.getInstance();
                            final Bundle args = new Bundle();
                            args.putString(getString(R.string.bundle_paymentmethod_id), method.getId());
                            fragment.setArguments(args);
                            getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3)).replace(R.id.container, fragment).addToBackStack(null).commit();
                            mDialog.dismiss();
                        });
                        mDialog.show();
                    });
                } else if ("paypal".equalsIgnoreCase(method.getLabel())) {
                    if ("adyen".equalsIgnoreCase(method.getLibrary())) {
                        mPaypalAdyen.setVisibility(View.VISIBLE);
                        mPaypalAdyen.setOnClickListener(view -> {
                            // No dialog here. Each tap builds an empty PaymentData, fills in the
                            // method and current user ids and saves a new record on the server.
                            final PaymentData paymentData = Backend.getDefault().getPaymentManager().getPaymentDataRepository().createObject(new HashMap<>());
                            paymentData.setPaymentMethodId(method.getId());
                            paymentData.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());
                            paymentData.save(new VoidCallback() {
                                @Override
                                public void onSuccess() {
                                    final PaypalSetupFragment fragment = PaypalSetupFragment.getInstance();
                                    final Bundle args = new Bundle();
                                    // The id is read inside the save callback, after the server
                                    // has assigned it, and is the only argument the setup fragment
                                    // gets.
                                    args.putString(getString(R.string.bundle_paymentdata_id), paymentData.getId());
                                    fragment.setArguments(args);
                                    getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3)).replace(R.id.container, fragment).addToBackStack(null).commit();
                                }

                                @Override
                                public void onError(final Throwable t) {
                                    showError(t);
                                }
                            });
                        });
                    } else if ("braintree".equalsIgnoreCase(method.getLibrary())) {
                        mPaypalBraintree.setVisibility(View.VISIBLE);
                        mPaypalBraintree.setOnClickListener(view -> {
                            // A dialog with a null title and listener stays up while the token
                            // request and Braintree setup run.
                            mDialog = new DialogAddPayment(getActivity(), null, true, null);
                            mDialog.show();
                            // A new token is requested with the method's tag on every tap, so each
                            // tap runs its own setup.
                            Backend.getDefault().getPaymentManager().getPaymentMethodRepository().getBraintreeToken(method.getTag(), new ObjectCallback() {
                                @Override
                                public void onSuccess(final Object object) {
                                    // Only a String result is treated as the client token; any
                                    // other type skips the setup entirely.
                                    if (object instanceof String) {

                                        final String token = (String) object;

                                        // The setup callback dismisses the wait dialog first. A
                                        // false result ends the flow there.
                                        Braintree.setup(getActivity(), token, (result, braintree, nonce, error) -> {
                                                    mDialog.dismiss();
                                                    if (result) {
                                                        mBraintree = braintree;
                                                        // A new listener is added on each successful setup.
                                                        // It reacts only to PayPalAccount results and posts
                                                        // the nonce together with the account email under
                                                        // "paypalEmail".
                                                        mBraintree.addListener((Braintree.PaymentMethodCreatedListener) paymentMethod -> {
                                                            if (paymentMethod instanceof PayPalAccount) {
                                                                showLoader("loading");
                                                                final HashMap<String, Object> data = new HashMap<>();
                                                                data.put("paypalEmail", ((PayPalAccount) paymentMethod).getEmail());
                                                                Backend.getDefault().getPaymentManager().getPaymentMethodRepository().postNonce(method.getTag(), null, data, paymentMethod.getNonce(), new ObjectCallback<PaymentData>() {
                                                                    @Override
                                                                    public void onSuccess(final PaymentData object) {
                                                                        hideLoader("loading");
                                                                        // A null PaymentData from the server is skipped; a
                                                                        // non-null one is handed to
                                                                        // Application.addPaymentData.
                                                                        if (object != null) {
                                                                            Application.addPaymentData(object);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onError(final Throwable t) {
                                                                        hideLoader("loading");
                                                                        showError(t);
                                                                    }
                                                                });
                                                            }
                                                        });
                                                        // Starts the PayPal step with PAYPAL_REQUEST_CODE,
                                                        // which onActivityResult checks to know the result
                                                        // belongs here.
                                                        mBraintree.startPayWithPayPal(getActivity(), PAYPAL_REQUEST_CODE);
                                                    }
                                                }
                                        );
                                    }
                                }

                                @Override
                                public void onError(final Throwable t) {
                                    // When the token request fails, the wait dialog is closed
                                    // before the error is shown.
                                    mDialog.dismiss();
                                    showError(t);
                                }
                            });
                        });
                    }
                } else if ("sign2pay".equalsIgnoreCase(method.getLibrary())) {
                    mSign2Pay.setVisibility(View.VISIBLE);
                    mSign2Pay.setOnClickListener(view -> {
                        // The extras "action" = "setup" and "paymentMethod" = "sign2pay" tell the
                        // web view activity which flow to run; the request code lets
                        // onActivityResult spot its return.
                        final Intent intent = new Intent(getActivity(), PaymentWebviewActivity.class);
                        intent.putExtra("action", "setup");
                        intent.putExtra("paymentMethod", "sign2pay");
                        startActivityForResult(intent, Application.SIGN_2_PAY_SETUP);
                    });
                }
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // For the PayPal request, only RESULT_OK is passed to the Braintree instance created in
        // setButtons; any other result code is dropped.
        if (requestCode == PAYPAL_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                mBraintree.finishPayWithPayPal(getActivity(), resultCode, data);
            }
        } else if (requestCode == Application.SIGN_2_PAY_SETUP) {
            // The result code is not checked here: the screen leaves the same way on success or
            // cancel. Inside MainActivity the whole back stack is popped; elsewhere only the top
            // entry is.
            if (getActivity() instanceof MainActivity) {
                // pop the whole back stack, including the first entry
                getFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }
}
