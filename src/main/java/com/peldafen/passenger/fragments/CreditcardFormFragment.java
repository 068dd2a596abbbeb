/*
 * Collects a card holder, number, expiry date, CVC and description, checks the fields as the user
 * types, and registers the card with one of two payment back ends, chosen by the payment method
 * tag in the fragment arguments. Text watchers and a focus listener keep three validity flags
 * current, and the add button goes ahead only when all three are set. For the Adyen tag, the card
 * data is encrypted after a public key fetch and sent in a JSON payment request through
 * GetAdyenToken. For the Braintree tag, a client is set up from a server token, the card is
 * tokenized, and the returned nonce is posted together with the last four digits. A successful
 * AddCreditcardEvent from the EventBus can store the card as the default and pops the back stack.
 */
package com.peldafen.passenger.fragments;

import adyen.com.adyenpaysdk.Adyen;
import adyen.com.adyenpaysdk.exceptions.EncrypterException;
import adyen.com.adyenpaysdk.exceptions.NoPublicKeyExeption;
import adyen.com.adyenpaysdk.util.CardType;
import adyen.com.adyenpaysdk.util.Currency;
import adyen.com.adyenuisdk.customcomponents.AdyenEditText;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.models.CardBuilder;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.GetAdyenToken;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.AddCreditcardEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Adyen listener methods checkoutAuthorizedPayment and checkoutFailedWithError are called from
 * the fetchPublicKey callback in the click handler. The Braintree listener method
 * onPaymentMethodNonce is reached once the fragment has been added as a listener on a set-up
 * Braintree client and tokenize has been called.
 */
public class CreditcardFormFragment extends BaseFragment implements adyen.com.adyenuisdk.listener.AdyenCheckoutListener, Braintree.PaymentMethodNonceListener {

    private static final String TAG = "CreditcardFormFragment";
    /**
     * Each form starts with all three false, so a form opened again checks its own card.
     */
    private boolean mValidCardNumber;
    /**
     * Set only when the text is exactly MM/YY and validDate accepts it. Any shorter text resets it
     * to false.
     */
    private boolean mValidExpiryDate;
    /**
     * True when the CVC text has 3 or 4 characters. The length filter stops input beyond 4.
     */
    private boolean mValidCvc;
    private AdyenEditText mCreditCardNumber;
    private AdyenEditText mCreditCardExpDate;
    private AdyenEditText mCreditCardCvc;
    private AdyenEditText mCreditCardHolder;

    private TextView mCardNumberTitle;
    private TextView mExpirationTitle;
    private TextView mCardHolderTitle;
    private TextView mDescriptionTitle;
    private TextView mCVCTitle;
    private TextView mDefaultText;
    private ImageSwitcher mCardType;
    private Switch mDefaultSwitch;
    private Button mAddCreditcard;
    private ViewGroup mRootView;
    /**
     * Filled by buildCardData on the Adyen path and read again in checkoutAuthorizedPayment, which
     * hands it to GetAdyenToken. It holds whatever the form contained at the last click.
     */
    adyen.com.adyenpaysdk.pojo.CardPaymentData cardPaymentData;
    /**
     * Stays null until Braintree setup succeeds. The click handler checks for null, so a click
     * before setup finishes does nothing on the Braintree path.
     */
    Braintree mBraintree;
    private MenuToolbar mToolbar;
    /**
     * Read from the arguments in onActivityCreated and passed on to GetAdyenToken. It is null when
     * no arguments were given.
     */
    String mPaymentMethodId;
    /**
     * Selects the back end. "adyen_cc" takes the Adyen path and "braintree_creditcard" the
     * Braintree path. Any other value, or null, makes a valid click do nothing.
     */
    private String mPaymentMethodTag;
    /**
     * Captured in onCreate. The Adyen path reads the float "amount" from it, which is 0 if the key
     * is absent.
     */
    Bundle fragmentArgs;
    /**
     * Set only if the token callback returns a String. Otherwise it keeps its earlier value, which
     * is null on first use.
     */
    String clientToken;
    /**
     * Brand key from the last setCardImageByType call, sent with the nonce in
     * onPaymentMethodNonce. It stays null if no digit was ever typed.
     */
    private String cardBrand;
    /**
     * Written by onTextChanged of the expiry watcher and read in afterTextChanged of the same
     * change. True when the change removed or replaced exactly one character, which skips
     * auto-formatting while the user deletes.
     */
    private boolean keyDel = false;
    AppCompatEditText mDescription;

    public static CreditcardFormFragment getInstance() {
        return new CreditcardFormFragment();
    }

    /**
     * Registers on the EventBus here so events can arrive before the view is shown. onResume
     * registers again only if onStop has unregistered it, since registering the same subscriber
     * twice makes EventBus throw.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentArgs = getArguments();
        EventBus.getDefault().register(this);
    }

    /**
     * Finds and labels every view the later setup needs. The watchers, listeners and toolbar are
     * wired in onActivityCreated, which relies on these fields being non-null.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_creditcard_form, container, false);

        mCreditCardHolder = (AdyenEditText) mRootView.findViewById(R.id.edit_text_card_holder);
        mCreditCardHolder.setHint(getString("card_holder_hint"));

        mCreditCardNumber = (AdyenEditText) mRootView.findViewById(R.id.edit_text_card_number);
        mCreditCardNumber.setHint(getString("card_number_hint"));

        mCreditCardExpDate = (AdyenEditText) mRootView.findViewById(R.id.edit_text_expire_date);
        mCreditCardExpDate.setHint(getString("expire_date_hint"));

        mCreditCardCvc = (AdyenEditText) mRootView.findViewById(R.id.edit_text_cvc);
        mCreditCardCvc.setHint(getString("creditcard_cvc"));

        mDescription= (AppCompatEditText)mRootView.findViewById(R.id.description);
        mDescription.setHint(getString("description_hint"));

        mCardHolderTitle = (TextView) mRootView.findViewById(R.id.card_holder_title);
        mCardHolderTitle.setText(getString("card_holder"));

        mCardNumberTitle = (TextView) mRootView.findViewById(R.id.card_number_title);
        mCardNumberTitle.setText(getString("card_number"));

        mExpirationTitle = (TextView) mRootView.findViewById(R.id.expiration_date_title);
        mExpirationTitle.setText(getString("expire_date_title"));

        mCVCTitle = (TextView) mRootView.findViewById(R.id.expiration_cvc_title);
        mCVCTitle.setText("cvc");

        mDescriptionTitle = (TextView)mRootView.findViewById(R.id.description_title);
        mDescriptionTitle.setText(getString("description"));

        mDefaultText = (TextView) mRootView.findViewById(R.id.set_default_text);
        mDefaultText.setText(getString("set_as_default"));

        mCardType = (ImageSwitcher)mRootView.findViewById(R.id.card_brand);
        // The ImageSwitcher asks this factory for the two views it swaps between. Each view starts
        // with the generic card image, so the switcher shows that image until setCardImageByType
        // picks a brand.
        mCardType.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView myView = new ImageView(getContext());
                myView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                myView.setLayoutParams(new ImageSwitcher.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                myView.setImageResource(R.drawable.creditcard);
                myView.setTag(R.drawable.creditcard);
                return myView;
            }
        });
        mCardType.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        mCardType.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));

        mDefaultSwitch = (Switch) mRootView.findViewById(R.id.is_default_switch);

        mAddCreditcard = (Button) mRootView.findViewById(R.id.add_creditcard);
        mAddCreditcard.setText(getString("button_add_creditcard"));

        mToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);

        return mRootView;
    }

    /**
     * Runs after onCreateView, so the edit text fields already exist when the watchers and filters
     * are attached here.
     */
    @Override

    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initCvcText();
        initCreditCardEditText();
        initExpDateEditText();

        if (getArguments() != null) {
            mPaymentMethodId = getArguments().getString(getString(R.string.bundle_paymentmethod_id));
            mPaymentMethodTag = getArguments().getString(getString(R.string.bundle_paymentmethod_tag));
        }

        // Starts Braintree setup at once, so a client is ready by the time the user submits. The
        // token request and the setup are both asynchronous, and mBraintree is assigned only when
        // setup reports success.
        if ("braintree_creditcard".equals(mPaymentMethodTag)) {
            Backend.getDefault().getPaymentManager().getPaymentMethodRepository().getBraintreeToken(mPaymentMethodTag, new ObjectCallback() {
                @Override
                public void onSuccess(Object o) {
                    if (o instanceof String) {
                        clientToken = (String) o;
                    }
                    // Setup runs with whatever clientToken holds, including null when the callback
                    // did not deliver a String.
                    Braintree.setup(getActivity(), clientToken, new Braintree.BraintreeSetupFinishedListener() {
                        @Override
                        public void onBraintreeSetupFinished(boolean setupSuccessful, @Nullable Braintree braintree, @Nullable String errorMessage, @Nullable Exception exception) {
                            if (setupSuccessful) {
                                mBraintree = braintree;
                                // Registering the fragment as a listener is what routes the nonce
                                // from tokenize to onPaymentMethodNonce.
                                mBraintree.addListener(CreditcardFormFragment.this);
                            }
                        }
                    });
                }

                @Override
                public void onError(Throwable throwable) {

                }
            });

        }

        mAddCreditcard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On an invalid form, a dialog names only the first failing check, tested in the
                // order card number, CVC, then expiry date.
                if (ccFormIsValid()) {
                    if ("adyen_cc".equals(mPaymentMethodTag)) {
                        // The card data is captured before the asynchronous key fetch, so edits
                        // made while the fetch runs do not change what is sent.
                        adyen.com.adyenpaysdk.pojo.CardPaymentData cardData = buildCardData();
                        Adyen.getInstance().setToken(getString(R.string.adyen_webservice_user_token_live));
                        Adyen.getInstance().setUseTestBackend(false);
                        Log.e(TAG, "onClick: call doen dan");
                        // Encryption with serialize needs the public key from this fetch. That is
                        // why the checkout request is built inside onSuccess and not right after
                        // buildCardData.
                        Adyen.getInstance().fetchPublicKey(new Adyen.CompletionCallback() {
                            @Override
                            public void onSuccess(String s) {
                                Log.e(TAG, "onSuccess: succes");
                                try {
                                    adyen.com.adyenpaysdk.pojo.CheckoutResponse authorizedData = new adyen.com.adyenpaysdk.pojo.CheckoutResponse();

                                    authorizedData.setPaymentData(cardData.serialize());
                                    // The amount in the arguments is in major units.
                                    // checkoutAuthorizedPayment later turns it into minor units.
                                    authorizedData.setAmount(fragmentArgs.getFloat("amount"));
                                    authorizedData.setCurrency(Currency.EUR);
                                    checkoutAuthorizedPayment(authorizedData);
                                } catch (EncrypterException e) {
                                    e.printStackTrace();
                                } catch (NoPublicKeyExeption noPublicKeyExeption) {
                                    noPublicKeyExeption.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(String s) {
                                Log.e(TAG, "onError: error");
                                checkoutFailedWithError(s);
                            }
                        });

                    } else if ("braintree_creditcard".equals(mPaymentMethodTag) && mBraintree != null) {
                        // The expiry text is split on the slash into month and two-digit year, and
                        // the year is prefixed with "20": "07/29" gives month "07" and year
                        // "2029". The form passed the validity check, so the date has full MM/YY
                        // length and index 1 exists.
                        CardBuilder builder = new CardBuilder()
                                .cardholderName(mCreditCardHolder.getText().toString().trim())
                                .expirationYear("20" + mCreditCardExpDate.getText().toString().split("/")[1])
                                .expirationMonth(mCreditCardExpDate.getText().toString().split("/")[0])
                                .cardNumber(mCreditCardNumber.getText().toString())
                                .cvv(mCreditCardCvc.getText().toString());

                        // The result comes back through onPaymentMethodNonce on the listener
                        // registered during setup, not as a return value.
                        mBraintree.tokenize(builder);
                    }
                } else {
                    if (!mValidCardNumber) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getString("creditcard_invalid_card"))
                                .setPositiveButton(getString("ok"), null)
                                .show();
                    } else if (!mValidCvc) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getString("creditcard_invalid_cvc"))
                                .setPositiveButton(getString("ok"), null)
                                .show();
                    } else if (!mValidExpiryDate) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getString("creditcard_invalid_exp_date"))
                                .setPositiveButton(getString("ok"), null)
                                .show();
                    }
                    Log.e("Adyen", "onClick: !CreditCardForm.isValid()");
                }
            }
        });

        mToolbar.setTitle(getString("title_add_creditcard"));
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);
    }

    /**
     * Registers again after onStop has unregistered. Events posted while the fragment is stopped
     * are therefore not delivered here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * Reads the form straight from the views. The expiry month and year are set only when the text
     * contains a slash with text after it, such as "07/29" giving "07" and "2029". Without one,
     * both stay unset.
     */
    private adyen.com.adyenpaysdk.pojo.CardPaymentData buildCardData() {
        cardPaymentData = new adyen.com.adyenpaysdk.pojo.CardPaymentData();

        cardPaymentData.setCardHolderName(mCreditCardHolder.getText().toString().trim());
        cardPaymentData.setCvc(mCreditCardCvc.getText().toString());
        if (mCreditCardExpDate.getText().toString().split("/").length> 1) {
            cardPaymentData.setExpiryMonth(mCreditCardExpDate.getText().toString().split("/")[0]);
            cardPaymentData.setExpiryYear("20" + mCreditCardExpDate.getText().toString().split("/")[1]);
        }
        cardPaymentData.setGenerationTime(new Date());
        cardPaymentData.setNumber(mCreditCardNumber.getText().toString());
        return cardPaymentData;
    }

    @Override
    public void checkoutAuthorizedPayment(final adyen.com.adyenpaysdk.pojo.CheckoutResponse response) {
        Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>() {
            @Override
            public void onSuccess(User user) {
                final JSONObject paymentRequest = new JSONObject();
                final JSONObject amount = new JSONObject();
                final JSONObject recurring = new JSONObject();
                try {
                    // The encrypted card payload is placed into a JSON string by concatenation and
                    // then parsed, which gives additionalData a single key "card.encrypted.json".
                    String encryptedCardData = "{\"card.encrypted.json\" : \"" + response.getPaymentData() + "\"}";
                    final JSONObject additionalData = new JSONObject(encryptedCardData);
                    // Converts to minor units and sends the value as a string. An amount of 12.5
                    // becomes Math.round(1250.0) = 1250, sent as "1250".
                    amount.put("value", "" + (Math.round(response.getAmount() * 100)));
                    amount.put("currency", response.getCurrency());
                    // Asks for both recurring and one-click contracts so the stored card can be
                    // charged again later.
                    recurring.put("contract", "RECURRING,ONECLICK");

                    paymentRequest.put("amount", amount);
                    paymentRequest.put("reference", "creditcard-setup");
                    paymentRequest.put("merchantAccount", Application.getSharedInstance().getString(R.string.adyen_account_name));
                    paymentRequest.put("shopperEmail", user.getEmail());
                    paymentRequest.put("shopperIP", CreditcardFormFragment.getIPAddress(true));
                    paymentRequest.put("shopperReference", user.getId());
                    paymentRequest.put("recurring", recurring);
                    paymentRequest.put("additionalData", additionalData);

                    // The success callback does nothing here. The loader is hidden and the screen
                    // closed in onEvent when an AddCreditcardEvent arrives. The error callback
                    // hides the loader itself.
                    final GetAdyenToken authorizeRequest = new GetAdyenToken(paymentRequest, cardPaymentData, mPaymentMethodId, mDescription.getText().toString().trim(), new VoidCallback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(final Throwable e) {
                                hideLoader("loader");
                                if (e != null) {
                                    // Only the "no_contract_found" message gets a dialog, posted
                                    // to the main thread because the callback may run elsewhere.
                                    // Every other error is only printed.
                                    if (e.getMessage() != null && "no_contract_found".equals(e.getMessage())) {
                                        BackgroundExecutor.executeOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                new AlertDialog.Builder(getActivity())
                                                        .setTitle("Error")
                                                        .setMessage(getString("contract_not_found"))
                                                        .setPositiveButton(getString("ok"), null)
                                                        .show();
                                            }
                                        });
                                    }
                                    e.printStackTrace();
                                }
                            }
                        });
                        authorizeRequest.execute();
                        showLoader("loader");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError (Throwable throwable){
                    Log.e(TAG, "onError: getCurrentUser");
                    showError(throwable);
                }
            });
    }

    /**
     * Walks every interface and returns the first non-loopback address of the requested family.
     * IPv4 is recognised by the absence of a colon. An IPv6 address is upper-cased and loses its
     * zone suffix, so "fe80::1%wlan0" becomes "FE80::1". If no address matches or enumeration
     * throws, the result is an empty string.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            java.util.List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (final NetworkInterface intf : interfaces) {
                final java.util.List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (final InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        final String sAddr = addr.getHostAddress();
                        final boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                // Strip the IPv6 zone index
                                int delim = sAddr.indexOf('%');
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) { }
        return "";
    }

    @Override
    public void checkoutFailedWithError(String s) {
        Log.e("checkoutFailed: ", s.toString() + s);
    }

    private void initCreditCardEditText() {
        // Accepts an inserted chunk only if all of it is digits or spaces. Mixed input, such as a
        // pasted "1234-5678", is dropped whole rather than partly kept.
        mCreditCardNumber.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source,
                                               int start,
                                               int end,
                                               Spanned dest,
                                               int dstart,
                                               int dend) {

                        if (source.equals("")) { // for backspace
                            return source;
                        }
                        if (source.toString().matches("[0-9 ]+")) {
                            return source;
                        }
                        return "";
                    }
                }
        });

        mCreditCardNumber.addTextChangedListener(new TextWatcher() {

            final char space = ' ';

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {

                // The brand icon is updated on every non-empty change, so the icon follows the
                // leading digits as they are typed.
                if (s.length() > 0) {
                    setCardImageByType(s.toString());
                }

                // A space that ends a 5-character group is removed. Backspacing "1234 5" leaves
                // "1234 ", which is cut back to "1234", so the user never has to delete the
                // separator alone.
                if (0 < s.length() && s.length() % 5 == 0 && space == s.charAt(s.length()-1)) {
                    s.delete(s.length() - 1, s.length());
                }

                // A digit that lands in a group boundary gets a space inserted before it. Typing
                // "5" after "1234" gives "12345", length 5, which becomes "1234 5". Once the text
                // already has four groups, as in "1234 5678 9012 3456", the part count of 4 stops
                // further spaces.
                if (0 < s.length() && s.length() % 5 == 0 && Character.isDigit(s.charAt(s.length()-1)) && TextUtils.split(s.toString(), String.valueOf(space)).length <= 3) {
                    s.insert(s.length() - 1, String.valueOf(space));
                }
                // Editing the text inside this watcher triggers it again, so the flag ends up
                // holding the check result for the final formatted text.
                mValidCardNumber = Adyen.getInstance().luhnCheck(s.toString());

            }
        });
        mCreditCardNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                Log.i("OnFocusChange: ", String.valueOf(hasFocus));
                String cardNumber = CreditcardFormFragment.this.mCreditCardNumber.getText().toString();
                // While the field has focus, the number is shown without the error colour. The
                // colour only turns red when focus leaves a non-empty number that the check
                // rejects. The flag follows the check, here and while typing.
                if (!TextUtils.isEmpty(cardNumber) && !Adyen.getInstance().luhnCheck(cardNumber.toString()) && !hasFocus) {
                    // The flag is set with the colour so the focus change alone can invalidate a
                    // number, without waiting for the next edit.
                    CreditcardFormFragment.this.mCreditCardNumber.setTextColor(getResources().getColor(R.color.red));
                    mValidCardNumber = false;
                } else if (Adyen.getInstance().luhnCheck(cardNumber.toString()) || hasFocus){
                    CreditcardFormFragment.this.mCreditCardNumber.setTextColor(getResources().getColor(R.color.black));
                    mValidCardNumber = Adyen.getInstance().luhnCheck(cardNumber.toString());
                }
            }
        });
    }

    private void initExpDateEditText() {
        // Caps the field at the 5 characters of MM/YY.
        mCreditCardExpDate.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        mCreditCardExpDate.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher's own inserts and deletes re-enter this method with a before count
                // of 0 or 2, so keyDel stays false for them.
                keyDel = before == 1;
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
                if (!keyDel) {
                    // A first digit above 1 cannot start a valid month, so a zero is placed in
                    // front: "3" becomes "03". The insert re-enters the watcher, which then adds
                    // the slash, giving "03/".
                    if (s.length() == 1 && Integer.valueOf(s.toString()) > 1) {
                        s.insert(0, "0");
                    }
                    // A two-digit value above 12 is not a month, so both digits are cleared: "13"
                    // leaves an empty field.
                    if (s.length() == 2 && Integer.valueOf(s.toString()) > 12) {
                        s.delete(0, 2);
                    } else if (s.length() == 2) {
                        // Insert a forward slash
                        s.insert(2, "/");
                    }
                }
                // Puts the slash back when it is missing from longer text, for instance after
                // deleting it from "12/3", which would otherwise leave "123". Re-typed or pasted
                // "1230" becomes "12/30".
                if (s.toString().indexOf("/") < 0 && s.length() > 2) {
                    s.insert(2, "/");
                }
                // The date is only checked at the full MM/YY length of 5. Shorter text resets the
                // colour and is not valid.
                if (s.length() == 5) {
                    if (!validDate()) {
                        CreditcardFormFragment.this.mCreditCardExpDate.setTextColor(getResources().getColor(R.color.red));
                        mValidExpiryDate = false;
                    } else {
                        CreditcardFormFragment.this.mCreditCardExpDate.setTextColor(getResources().getColor(R.color.black));
                        mValidExpiryDate = true;
                    }
                } else {
                    CreditcardFormFragment.this.mCreditCardExpDate.setTextColor(getResources().getColor(R.color.black));
                    mValidExpiryDate = false;
                }
            }
        });
    }

    /**
     * The CVC is checked by length only: 3 or 4 characters set the flag. This watcher attaches no
     * input filter beyond the length cap.
     */
    public void initCvcText() {
        mCreditCardCvc.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        mCreditCardCvc.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                mValidCvc = s.length() == 3 || s.length() == 4;
            }
        });
    }

    /**
     * The current month comes from Calendar.MONTH, where January is 0. The expiry text is read as
     * month and "20" plus the two-digit year, so "05/30" gives month 5 and year 2030. A later year
     * is accepted and an earlier year rejected. Within the same year, a month above the Calendar
     * value is accepted. A month equal to the Calendar value matches no branch and returns false.
     */
    private boolean validDate() {
        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        int expiryMonth = Integer.valueOf(mCreditCardExpDate.getText().toString().split("/")[0]);
        int expiryYear = Integer.valueOf("20" + mCreditCardExpDate.getText().toString().split("/")[1]);
        if (expiryYear < year) {
            return false;
        }
        if (expiryYear == year && expiryMonth < month) {
            return false;
        }
        if (expiryYear == year && expiryMonth > month) {
            return true;
        }
        if (expiryYear > year) {
            return true;
        }
        return false;
    }

    /**
     * Spaces are stripped so the brand detection sees only digits. Each case sets the switcher
     * image, the view tag and the brand key sent in onPaymentMethodNonce.
     */
    private void setCardImageByType(final String number) {
        CardType type = CardType.detect(number.replaceAll(" ", ""));
        switch (type) {
            case AMEX:
                mCardType.setImageResource(R.mipmap.ady_card_amex);
                mCardType.setTag(R.mipmap.ady_card_amex);
                cardBrand = "ady_card_amex";
                break;
            case DINNERS:
                mCardType.setImageResource(R.mipmap.ady_card_diners);
                mCardType.setTag(R.mipmap.ady_card_diners);
                cardBrand = "ady_card_diners";
                break;
            case DISCOVER:
                mCardType.setImageResource(R.mipmap.ady_card_discover);
                mCardType.setTag(R.mipmap.ady_card_discover);
                cardBrand = "ady_card_discover";
                break;
            case ELO:
                mCardType.setImageResource(R.mipmap.ady_card_elo);
                mCardType.setTag(R.mipmap.ady_card_elo);
                cardBrand = "ady_card_elo";
                break;
            case HIPERCARD:
                mCardType.setImageResource(R.mipmap.ady_card_hipercard);
                mCardType.setTag(R.mipmap.ady_card_hipercard);
                cardBrand = "ady_card_hipercard";
                break;
            case JCB:
                mCardType.setImageResource(R.mipmap.ady_card_jcb);
                mCardType.setTag(R.mipmap.ady_card_jcb);
                cardBrand = "ady_card_jcb";
                break;
            case VISA:
                mCardType.setImageResource(R.mipmap.ady_card_visa);
                mCardType.setTag(R.mipmap.ady_card_visa);
                cardBrand = "ady_card_visa";
                break;
            case MASTERCARD:
                mCardType.setImageResource(R.mipmap.ady_card_mastercard);
                mCardType.setTag(R.mipmap.ady_card_mastercard);
                cardBrand = "ady_card_mastercard";
                break;
            case UNION_PAY:
                mCardType.setImageResource(R.mipmap.ady_card_unionpay);
                mCardType.setTag(R.mipmap.ady_card_unionpay);
                cardBrand = "ady_card_unionpay";
                break;
            // Unrecognised or not yet detectable numbers show the unknown-card image with the key
            // "ady_card_unknown".
            default:
                mCardType.setImageResource(R.mipmap.ady_card_unknown);
                cardBrand = "ady_card_unknown";
        }
    }

    /**
     * True only when all three flags are set. Each flag is kept current by its own field's watcher
     * or listener.
     */
    public boolean ccFormIsValid() {
        return mValidCardNumber && mValidExpiryDate && mValidCvc;
    }

    /**
     * MAIN_ORDERED delivers on the main thread via the queue, so the fragment transactions and
     * dialogs below run on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(final AddCreditcardEvent event) {
        hideLoader("loader");
        // The card becomes the stored default only on success with the switch on and a non-null
        // id. A failure shows the event's message and leaves the screen open.
        if (event.isSuccess() && mDefaultSwitch.isChecked() && event.getPaymentDataId() != null) {
            Application.setPrefString(R.string.shared_pref_default_paymentmethod, event.getPaymentDataId());
        } else if (!event.isSuccess()) {
            showMessage(event.getMessage());
        }

        if (event.isSuccess()) {
            // On success, a "paymentSettings" entry on the back stack is popped back to and kept
            // (flag 0). Without it, the stack is popped from entry id 0 inclusive, which clears
            // it.
            if (getActivity().getSupportFragmentManager().findFragmentByTag("paymentSettings") != null) {
                getActivity().getSupportFragmentManager().popBackStack("paymentSettings", 0);
            } else {
                getActivity().getSupportFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    @Override
    public void onPaymentMethodNonce(String paymentMethodNonce) {
        Log.d(TAG, "onPaymentMethodNonce");
        HashMap<String, String> data = new HashMap<>();
        data.put("number", mCreditCardNumber.getText().toString().trim().substring(mCreditCardNumber.getText().toString().trim().length() - 4));
        data.put("expiryYear", "20" + mCreditCardExpDate.getText().toString().split("/")[1]);
        data.put("expiryMonth", mCreditCardExpDate.getText().toString().split("/")[0]);
        data.put("holderName", mCreditCardHolder.getText().toString().trim());
        Backend.getDefault().getPaymentManager().getPaymentMethodRepository().postNonce(mPaymentMethodTag, cardBrand, data, paymentMethodNonce, new ObjectCallback<PaymentData>() {
            @Override
            public void onSuccess(PaymentData paymentData) {
                // A successful post adds the card to the app's payment data but does not close the
                // screen here.
                if(paymentData != null)
                    Application.addPaymentData(paymentData);
            }

            @Override
            public void onError(Throwable throwable) {
                showError(throwable);
            }
        });
    }
}
