/*
 * Lists the user's stored payment entries and either opens a detail screen for a tapped entry or,
 * in ordering mode, hands the chosen entry or method back to the previous screen. onCreateView
 * builds the list, its add-payment footer and the tap handler. onActivityCreated then reads the
 * mode flags from the arguments, sets the toolbar for the host activity and loads the entries
 * asynchronously. In ordering mode it also loads payment methods to filter against; otherwise it
 * drops unusable entries and polls pending ones through pollData. EventBus delivery, including the
 * sticky FinishSetupEvent, only happens between onResume and onPause.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.PaymentSettingAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.events.CancelEvent;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.FinishSetupEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.PaymentDataSelectedEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PaymentSettingsFragment extends BaseFragment {

    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;

    /**
     * Cleared in onDestroyView; the asynchronous callbacks treat a null value here as a sign that
     * the view is gone.
     */
    ListView mMethods;
    TextView mSkip;
    private ListView mSimpleMethods;
    private ViewGroup mFooter;
    private Button mAddPaymentData;
    /**
     * Read from the arguments in onActivityCreated. It picks the load path and switches taps
     * between opening details and returning a selection.
     */
    boolean isOrdering;

    /**
     * Assigned only in the load callbacks, so it is null until the first load finishes. The tap
     * handler, pollData and onResume all read it.
     */
    PaymentSettingAdapter mAdapter;
    private CharSequence[] mOptions = { "Instellen", "Selecteren" };
    /**
     * Passed to both adapters and to the payment-method request; isFixed only goes to that
     * request.
     */
    boolean isOndemand;
    boolean isFixed;


    /**
     * The instance has no arguments, so all three mode flags stay false unless the caller sets a
     * Bundle before the fragment is attached.
     */
    public static PaymentSettingsFragment getInstance() {
        return new PaymentSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_payment, container, false);
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mSkip = (TextView) mRootView.findViewById(R.id.payment_skip);
        mSkip.setText(getString("payment_skip"));
        mSkip.setOnClickListener(view ->
                EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext())));
        mMethods = (ListView) mRootView.findViewById(R.id.payment_mothodlist);
        mFooter = (ViewGroup)inflater.inflate(R.layout.footer_paymentmethod_list, null, false);
        mAddPaymentData = (Button)mFooter.findViewById(R.id.add_payment_method);
        mAddPaymentData.setText(getString("add_payment_method"));
        mAddPaymentData.setVisibility(View.VISIBLE);

        // Replaces the container with an add screen and pushes it on the back stack, so Back
        // returns here. The four animlist entries feed enter, exit, popEnter and popExit in that
        // order.
        mAddPaymentData.setOnClickListener(view -> {
            AddPaymentDataFragment addPaymentDataFragment = AddPaymentDataFragment.getInstance();
            addPaymentDataFragment.setArguments(new Bundle());
            getActivity().getSupportFragmentManager().beginTransaction().
                    setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3)).
                    replace(R.id.container, addPaymentDataFragment).
                    addToBackStack(null).
                    commit();
        });

        // The footer is passed as not selectable, so it never reaches the item listener. With no
        // header views, a click position i is also row i of mAdapter; adding a header would shift
        // that.
        mMethods.addFooterView(mFooter, "footer", false);

        // Outside ordering mode the screen is chosen by the first key found in the data map,
        // checked as card, bank, paypal, then debtor. A map holding both bank and paypal therefore
        // opens the iDEAL details. An empty map offers deletion instead.
        mMethods.setOnItemClickListener((adapterView, view, i, l) -> {
            if(!isOrdering) {
                if(((PaymentData)mAdapter.getItem(i)).getData() != null && ((PaymentData)mAdapter.getItem(i)).getData().get("card") != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(getString(R.string.bundle_creditcard), (PaymentData)mAdapter.getItem(i));
                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_payment_creditcard_fragment, R.id.container, animlist, true, bundle));
                } else if(((PaymentData)mAdapter.getItem(i)).getData() != null && ((PaymentData)mAdapter.getItem(i)).getData().get("bank") != null) {
                    IdealDetailFragment idealDetailFragment = IdealDetailFragment.getInstance();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(getString(R.string.bundle_ideal_bank), (PaymentData)mAdapter.getItem(i));
                    idealDetailFragment.setArguments(bundle);
                    getActivity().getSupportFragmentManager().beginTransaction().
                            setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3)).
                            replace(R.id.container, idealDetailFragment).addToBackStack(null).commit();
                } else if(((PaymentData)mAdapter.getItem(i)).getData() != null && ((PaymentData)mAdapter.getItem(i)).getData().get("paypal") != null) {
                    PaypalDetailFragment paypalDetailFragment = PaypalDetailFragment.getInstance();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(getString(R.string.bundle_paypal), (PaymentData)mAdapter.getItem(i));
                    paypalDetailFragment.setArguments(bundle);
                    getActivity().getSupportFragmentManager().beginTransaction().
                            setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3)).
                            replace(R.id.container, paypalDetailFragment).addToBackStack(null).commit();
                } else if(((PaymentData)mAdapter.getItem(i)).getData() != null && ((PaymentData)mAdapter.getItem(i)).getData().get("debtor") != null) {
                    OnAccountDetailsFragment onAccountDetailsFragment = OnAccountDetailsFragment.getInstance();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(getString(R.string.bundle_paypal), (PaymentData)mAdapter.getItem(i));
                    onAccountDetailsFragment.setArguments(bundle);
                    getActivity().getSupportFragmentManager().beginTransaction().
                            setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3)).
                            replace(R.id.container, onAccountDetailsFragment).addToBackStack(null).commit();
                } else if(((PaymentData)mAdapter.getItem(i)).getData().isEmpty()) {
                    // The remote record is destroyed first. The local cache and the row are only
                    // removed after that succeeds, and an error leaves the row in place.
                    new AlertDialog.Builder(getContext()).setMessage(getString("delete_paymentdata"))
                            .setPositiveButton(getString("yes"), (dialogInterface, id) -> {
                                ((PaymentData)mAdapter.getItem(i)).destroy(new VoidCallback() {
                                    @Override
                                    public void onSuccess() {
                                        // The item is read before remove(i) on the next line
                                        // shifts the rows.
                                        Application.getSharedInstance().deletePaymentData(((PaymentData)mAdapter.getItem(i)));
                                        mAdapter.remove(i);

                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                    }
                                });
                            }).setNegativeButton(getString("no"), null).show();
                }

            } else {
                // The event is sticky so the previous screen still receives it when it registers
                // again after the pop. An entry row sends its data and method id; a PaymentMethod
                // row sends null data with its own id. The back stack is popped even if neither
                // branch posts.
                if(mAdapter.getItem(i) instanceof PaymentData && !Utils.isNull(((PaymentData)mAdapter.getItem(i)).getData())) {
                    EventBus.getDefault().postSticky(new PaymentDataSelectedEvent((PaymentData)mAdapter.getItem(i),((PaymentData)mAdapter.getItem(i)).getPaymentMethodId()));
                } else if (mAdapter.getItem(i) instanceof PaymentMethod) {
                    EventBus.getDefault().postSticky(new PaymentDataSelectedEvent(null, ((PaymentMethod)mAdapter.getItem(i)).getId()));
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // mAdapter is kept on purpose so onResume can reattach it to a recreated list.
        mRootView = null;
        mMenuToolbar = null;
        mSkip = null;
        mMethods = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no live activity the toolbar is left untouched and nothing is loaded.
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        } else {
            mMenuToolbar.setTitle(getString("title_paymentdata"));

            // Without arguments all three flags stay false and the footer keeps its default
            // styling.
            if(getArguments() != null) {
                isOrdering = getArguments().getBoolean(getString(R.string.bundle_isordering), false);
                isOndemand = getArguments().getBoolean(getString(R.string.bundle_isondemand), false);
                isFixed = getArguments().getBoolean(getString(R.string.bundle_fixed_price), false);
                if(mAddPaymentData != null) {
                    mAddPaymentData.setBackground(null);
                    mAddPaymentData.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
                    mAddPaymentData.setGravity(Gravity.CENTER);
                }
                ((ImageView)mFooter.findViewById(R.id.icon_add)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.text_default));


            }
            // Under MainActivity the skip text is always hidden, so it only stays visible under
            // another host. The cancel mode relies on the CancelEvent handler below.
            if(getActivity() instanceof LoginActivity) {
                mMenuToolbar.setLogo(R.drawable.close_black);
                mMenuToolbar.setMode(ToolbarMode.CANCEL);
            } else if(getActivity() instanceof MainActivity && !isOrdering) {
                mMenuToolbar.setLogo(R.drawable.ic_action_menu);
                mMenuToolbar.setMode(ToolbarMode.HAMBURGER);
                mSkip.setVisibility(View.GONE);
            } else if(getActivity() instanceof MainActivity && isOrdering) {
                mMenuToolbar.setLogo(R.drawable.back_arrow);
                mMenuToolbar.setMode(ToolbarMode.BACK);
                mSkip.setVisibility(View.GONE);
            }

                // Each outcome of the requests below hides this loader: both success paths, both
                // errors and the destroyed-view returns.
                showLoader("loader");

                Application.getAllPaymentData(new ListCallback<PaymentData>() {
                    @Override
                    public void onSuccess(List<PaymentData> paymentDatas) {
                        // The view may have been destroyed before the request returned.
                        if (mMethods == null) {
                            hideLoader("loader");
                            return;
                        }
                        // The cast requires the callback to deliver an ArrayList; any other List
                        // type would throw here.
                        ArrayList<PaymentData> paymentDataList = (ArrayList<PaymentData>)paymentDatas;
                        if (isOrdering) {
                            Application.getPaymentMethods(new ListCallback<PaymentMethod>() {
                                @Override
                                public void onSuccess(List<PaymentMethod> paymentMethodList) {
                                    // The view may have been destroyed before the request returned.
                                    if (mMethods == null) {
                                        hideLoader("loader");
                                        return;
                                    }
                                    // Methods from the "simple-payment" library are shown as their
                                    // own rows, with no stored data behind them.
                                    ArrayList<PaymentMethod> simplePaymentMethods = new ArrayList<PaymentMethod>();
                                    for (PaymentMethod paymentMethod : paymentMethodList) {
                                        if("simple-payment".equals(paymentMethod.getLibrary())) {
                                            simplePaymentMethods.add(paymentMethod);
                                        }
                                    }

                                    // The loop walks the fetched entries backwards, so kept
                                    // entries appear in reverse: fetched [A, B, C], all kept,
                                    // shows [C, B, A]. An entry is kept at the first method whose
                                    // id matches and whose other conditions hold. An entry with
                                    // null or empty data is dropped at the first method that does
                                    // not match it. For example, an entry with non-empty data
                                    // matching the second method fails the first method on both
                                    // tests and is kept at the second.
                                    ArrayList<PaymentData> paymentDataToShow = new ArrayList<PaymentData>();
                                    for(int i = paymentDataList.size() - 1; i >= 0; i--) {
                                        PaymentData paymentData = paymentDataList.get(i);
                                        for (PaymentMethod paymentMethod : paymentMethodList) {
                                            if(paymentData.getPaymentMethodId().equals(paymentMethod.getId()) && ((paymentData.getData() != null && !paymentData.getData().isEmpty()) || "sign2pay".equalsIgnoreCase(paymentMethod.getTag())) && (!"on_account".equals(paymentMethod.getTag()) || "accepted".equals(paymentData.getData().get("status")))) {
                                                paymentDataToShow.add(paymentData);
                                                break;
                                            } else if(Utils.isNull(paymentData.getData()) || paymentData.getData().isEmpty()) {
                                                Log.d("TEST", "onSuccess: removing payment data without data at " + i);
                                                paymentDataList.remove(i);
                                                break;
                                            }
                                        }
                                    }

                                    // The true flag tells the adapter it is in ordering mode and
                                    // also receives the simple-method rows.
                                    mAdapter = new PaymentSettingAdapter(getActivity(), paymentDataToShow, simplePaymentMethods, true, isOndemand);

                                    mMethods.setAdapter(mAdapter);
                                    hideLoader("loader");
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    hideLoader("loader");
                                }
                            }, isFixed, isOndemand);

                        } else {
                            hideLoader("loader");
                            // This walks backwards so that remove(i) leaves lower indexes valid.
                            // For the listed method id, an entry is dropped when its data is null;
                            // one with an empty map is still pending and is polled. For any other
                            // id, it is dropped when the data is null or empty.
                            for(int i = paymentDataList.size() - 1; i >= 0; i--) {
                                PaymentData paymentData = paymentDataList.get(i);
                                if((paymentData.getPaymentMethodId().equals("56a1001712f38e1bf1a800a7") && paymentData.getData() == null) || (!paymentData.getPaymentMethodId().equals("56a1001712f38e1bf1a800a7") && (paymentData.getData() == null || paymentData.getData().isEmpty()))) {
                                    paymentDataList.remove(i);
                                } else if(paymentData.getData().isEmpty()) {
                                    // The "loading" loader is shown once, however many entries are
                                    // pending. If no poll result hides it sooner, it is hidden
                                    // after 10000 ms.
                                    if(!isLoaderShowing("loading")) {
                                        showLoader("loading");
                                        BackgroundExecutor.executeOnMainThread(() -> {
                                            if(isLoaderShowing("loading")) {
                                                hideLoader("loading");
                                            }
                                        }, 10000);
                                    }
                                    // Each pending entry gets its own independent poll chain. The
                                    // first one to return data hides "loading".
                                    pollData(paymentData.getId(), 5000);
                                }
                            }

                            // Pending entries with empty maps stay in this list, and pollData
                            // later replaces their rows.
                            mAdapter = new PaymentSettingAdapter(getActivity(), paymentDataList, null, false, isOndemand);
                            // Once at least one entry exists, the visible skip text becomes a
                            // continue label.
                            if(mSkip != null && mSkip.getVisibility() == View.VISIBLE && mAdapter.getCount() > 0) {
                                mSkip.setText(getString("button_continue"));
                            }
                        }
                        // In ordering mode this runs before the methods request returns. It
                        // applies whatever mAdapter held from an earlier load, or null on the
                        // first load, and the methods callback then sets the adapter that is
                        // finally shown.
                        if (mMethods != null) {
                            mMethods.setAdapter(mAdapter);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // The error is only shown while the activity is alive, but the loader is
                        // hidden in either case.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Log.d("TEST", "onError getpaymentdata: " + throwable.getMessage());
                            showError(throwable);
                        }
                        hideLoader("loader");
                    }
                }, true);
        }
    }

    /**
     * Waits delay ms on the main thread, then fetches the entry again. When data is present, it is
     * cached and takes the place of the entry's row. While data stays empty, it retries every
     * 5000 ms. It stops silently on error, on a null result, or once the fragment has lost its
     * activity or view.
     */
    public void pollData(final String id, final int delay) {
        BackgroundExecutor.executeOnMainThread(() -> {
            // The fragment is checked when the delay fires, and again after the network reply,
            // because it can be detached in between.
            if(getActivity() == null || getActivity().isFinishing() || getView() == null) {
                return;
            } else {
                Backend.getDefault().getPaymentManager().getPaymentDataRepository().findById(id, new ObjectCallback<PaymentData>() {
                    @Override
                    public void onSuccess(PaymentData paymentData) {
                        if(getActivity() == null || getActivity().isFinishing() || getView() == null) {
                            return;
                        } else if (paymentData != null && !paymentData.getData().isEmpty()) {
                            Application.addPaymentData(paymentData);
                            if(isLoaderShowing("loading")) {
                                hideLoader("loading");
                            }
                            // mAdapter is assigned in the same callback that schedules the first
                            // poll, before the poll's delay elapses. The row is found by id, as
                            // rows before it may have been removed since the poll was scheduled.
                            for (int row = 0; row < mAdapter.getCount(); row++) {
                                if (id.equals(((PaymentData) mAdapter.getItem(row)).getId())) {
                                    mAdapter.addItem(paymentData, row);
                                }
                            }
                        } else if(getActivity() == null || getActivity().isFinishing() || getView() == null) {
                            return;
                        } else if(paymentData != null){
                            // Data not ready yet, try again later
                            pollData(paymentData.getId(), 5000);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }
                });
            }
        }, delay);
    }

    @Override
    public void onResume() {
        super.onResume();
        // EventBus throws if an already registered subscriber registers again, hence the check.
        // Registering here also delivers any sticky FinishSetupEvent posted while the fragment was
        // paused.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        } else
            if(mMethods != null && mAdapter != null && mMethods.getAdapter() == null) {
            mMethods.setAdapter(mAdapter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on pause limits event delivery to the resumed state.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroy() { super.onDestroy(); }

    /**
     * Login flow goes on to the main activity, an empty back stack under MainActivity closes the
     * app, and any other case pops one entry.
     */
    public void backPressed() {
        if (getActivity() instanceof LoginActivity) {
            EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
        } else if (getActivity() instanceof MainActivity && getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
            EventBus.getDefault().post(new CloseAppEvent());
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Subscribe
    public void onEvent(CancelEvent event) {
        // Cancel always leads to the main activity, whichever host is showing the fragment.
        EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
    }

    @Subscribe(sticky = true)
    public void onEvent(FinishSetupEvent finishSetupEvent) {
        Log.d("test", "onEvent: onfisnifhsetupevent");

        // A successful event may still carry no data, and then navigation goes ahead directly.
        if(finishSetupEvent.isSuccess()) {
            if(finishSetupEvent.getData() != null) {
                try {
                    // A missing account or bank map raises NullPointerException and a non-map
                    // value raises ClassCastException. Both are caught below.
                    Map account = (Map) finishSetupEvent.getData().get("account");
                    String iban = String.valueOf(account.get("masked_iban"));
                    Map bank = (Map) account.get("bank");
                    String bankName = String.valueOf(bank.get("bank_name"));
                    String logoURL = "";
                    // Only a Boolean TRUE counts; a string such as "true" leaves the logo empty.
                    if(Boolean.TRUE.equals(bank.get("has_logo"))) {
                        logoURL = String.valueOf(bank.get("logo"));
                    }
                    if(mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }

                } catch (ClassCastException | NullPointerException e) {
                    e.printStackTrace();
                    // This early return skips removeStickyEvent, so the same event is delivered
                    // again at the next registration.
                    return;
                }

            }

            if (getActivity() instanceof LoginActivity) {
                EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
            } else if (getActivity() instanceof MainActivity) {
                // Back navigation is only posted when there is a back-stack entry to return to.
                if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    EventBus.getDefault().post(new NavigationEvent(NavigationType.BACK));
                }
            }
        } else {
            Throwable error = finishSetupEvent.getError();
            new AlertDialog.Builder(getActivity())
                    .setMessage(error.getMessage())
                    .setNeutralButton(getString("ok"), null).show();
        }
        // Removing the event here means a successful or failed setup is handled once, not again on
        // the next onResume.
        EventBus.getDefault().removeStickyEvent(finishSetupEvent);
    }
}
