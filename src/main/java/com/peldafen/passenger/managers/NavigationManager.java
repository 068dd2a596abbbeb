/*
 * Turns navigation requests from the default EventBus into fragment transactions and activity
 * launches for the activity most recently passed to getinstance. One shared instance registers
 * itself on the bus when it is built. It swaps in a new context and support FragmentManager
 * whenever a different context is passed, so later transactions go to that activity.
 * NavigationEvent handling dispatches by type: activity switches go to startActivity, and back
 * presses go first to a few fragments, then to the back stack or a CloseAppEvent. Menu, single and
 * multi-fragment requests go to showFragment or addFragments, which pick each fragment from an
 * R.string navigation id through that fragment class's getInstance.
 */
package com.peldafen.passenger.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.OrderBackEvent;
import com.peldafen.passenger.events.OrderNextEvent;
import com.peldafen.passenger.fragments.AboutFragment;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.CreditcardDetailFragment;
import com.peldafen.passenger.fragments.ForgotPasswordFragment;
import com.peldafen.passenger.fragments.LoginFragment;
import com.peldafen.passenger.fragments.MainFragment;
import com.peldafen.passenger.fragments.MapFragment;
import com.peldafen.passenger.fragments.OrderFragment;
import com.peldafen.passenger.fragments.OrderSummaryFragment;
import com.peldafen.passenger.fragments.OrdersOverviewFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;
import com.peldafen.passenger.fragments.ProfileFragment;
import com.peldafen.passenger.fragments.RegisterFragment;
import com.peldafen.passenger.fragments.ValidateFBFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;
import com.peldafen.passenger.fragments.VehicleFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NavigationManager {
    /**
     * Last context passed to getinstance, compared with equals to decide when mFragmentManager
     * must be fetched again; only getinstance assigns it.
     */
    private Context mContext;
    /**
     * Manager used for every transaction, back-stack count and container lookup; it is replaced
     * together with mContext.
     */
    private FragmentManager mFragmentManager;
    /**
     * Created on the first getinstance call and never reset in this class, so every later caller
     * gets the same object.
     */
    private static NavigationManager sInstance = null;

    /**
     * The context must be an AppCompatActivity or the cast throws; registration here puts this
     * object on the default bus for as long as nothing unregisters it.
     */
    public NavigationManager(Context context) {
        this.mFragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
        EventBus.getDefault().register(this);
    }

    /**
     * Example: a call with activity A builds the instance and binds A. A later call with activity
     * B stores B and B's fragment manager. Another call with B changes nothing, since equals
     * matches.
     */
    public static NavigationManager getinstance(Context context) {
        if (sInstance == null) {
            sInstance = new NavigationManager(context);
        }
        // Just after creation mContext is still null, so this branch also binds the first context.
        if (sInstance.mContext == null || !sInstance.mContext.equals(context)) {
            sInstance.mContext = context;
            sInstance.mFragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
        }
        return sInstance;
    }

    /**
     * stringId must be one of the R.string navigation ids below; any other id leaves the fragment null.
     * args is applied only when it is non-null.
     */
    public void showFragment(Integer stringId, int containerId, ArrayList<Integer> animationList, boolean addToBackstack, Bundle args) {
        Fragment fragment;
        // The transaction is opened before the fragment is chosen, and nothing reaches the manager
        // until commit at the end.
        FragmentTransaction transaction = this.mFragmentManager.beginTransaction();
        // stringId is unboxed here, so a null stringId throws before any case is tried.
        switch (stringId.intValue()) {
            case R.string.nav_about_fragment:
                fragment = AboutFragment.getInstance();
                break;
            case R.string.nav_active_ride_fragment:
                fragment = ActiveRideFragment.getInstance();
                break;
            case R.string.nav_map_fragment:
                fragment = MapFragment.getInstance();
                break;
            case R.string.nav_forgot_password_fragment:
                fragment = ForgotPasswordFragment.getInstance();
                break;
            case R.string.nav_login_fragment:
                fragment = LoginFragment.getInstance();
                break;
            case R.string.nav_main_fragment:
                fragment = MainFragment.getInstance();
                break;
            case R.string.nav_orders_overview_fragment:
                fragment = OrdersOverviewFragment.getInstance();
                break;
            case R.string.nav_profile_fragment:
                fragment = ProfileFragment.getInstance();
                break;
            case R.string.nav_register_fragment:
                fragment = RegisterFragment.getInstance();
                break;
            case R.string.nav_validate_fragment:
                fragment = ValidateFBFragment.getInstance();
                break;
            case R.string.nav_validate_phone_fragment:
                fragment = ValidatePhoneNumberFragment.getInstance();
                break;
            case R.string.nav_vehicle_fragment:
                fragment = VehicleFragment.getInstance();
                break;
            case R.string.nav_order_fragment:
                fragment = OrderFragment.getInstance();
                break;
            case R.string.nav_ordersummary_fragment:
                fragment = OrderSummaryFragment.getInstance();
                break;
            case R.string.nav_paymentsettings_fragment:
                fragment = PaymentSettingsFragment.getInstance();
                break;
            case R.string.nav_payment_creditcard_fragment:
                fragment = CreditcardDetailFragment.getInstance();
                break;
            default:
                fragment = null;
                break;
        }
        if (args != null) {
            fragment.setArguments(args);
        }
        // Two ids set the enter and exit animations; four also set popEnter and popExit, which are
        // used when this entry is popped. A null list or any other size keeps the default
        // animations. They are set before replace, so they apply to this replace.
        if (animationList != null) {
            if (animationList.size() == 2) {
                transaction.setCustomAnimations(animationList.get(0).intValue(), animationList.get(1).intValue());
            } else if (animationList.size() == 4) {
                transaction.setCustomAnimations(animationList.get(0).intValue(), animationList.get(1).intValue(), animationList.get(2).intValue(), animationList.get(3).intValue());
            }
        }

        // With addToBackstack the tag is the class's toString plus getBackStackEntryCount() + 1, e.g.
        // "class com.peldafen.passenger.fragments.MapFragment3" for a count of 2. Without it no tag is
        // given.
        if (!addToBackstack)
            transaction.replace(containerId, fragment);
        else
            transaction.replace(containerId, fragment, fragment.getClass().toString() + (this.mFragmentManager.getBackStackEntryCount() + 1)).addToBackStack(fragment.getTag());
        // commit() schedules the transaction rather than running it at once, so the back-stack
        // count changes only after the manager executes it.
        transaction.commit();
    }

    /**
     * Puts several fragments into one container in one transaction, in list order. commit() runs once
     * after the loop, even for an empty list. Unlike showFragment there is no case for the active
     * ride fragment and no arguments are set.
     */
    public void addFragments(ArrayList<Integer> fragments, int containerId, List<Integer> animList, boolean addToBackstack) {
        // One transaction holds every fragment in the list, so they appear together on commit.
        FragmentTransaction transaction = this.mFragmentManager.beginTransaction();
        // The back-stack count is read before the single commit, so every fragment in one call
        // gets the same suffix; with a count of 2 and three ids, all three tags end in "3".
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment;
            switch (fragments.get(i).intValue()) {
                case R.string.nav_about_fragment:
                    fragment = AboutFragment.getInstance();
                    break;
                case R.string.nav_map_fragment:
                    fragment = MapFragment.getInstance();
                    break;
                case R.string.nav_forgot_password_fragment:
                    fragment = ForgotPasswordFragment.getInstance();
                    break;
                case R.string.nav_login_fragment:
                    fragment = LoginFragment.getInstance();
                    break;
                case R.string.nav_main_fragment:
                    fragment = MainFragment.getInstance();
                    break;
                case R.string.nav_orders_overview_fragment:
                    fragment = OrdersOverviewFragment.getInstance();
                    break;
                case R.string.nav_profile_fragment:
                    fragment = ProfileFragment.getInstance();
                    break;
                case R.string.nav_register_fragment:
                    fragment = RegisterFragment.getInstance();
                    break;
                case R.string.nav_validate_fragment:
                    fragment = ValidateFBFragment.getInstance();
                    break;
                case R.string.nav_validate_phone_fragment:
                    fragment = ValidatePhoneNumberFragment.getInstance();
                    break;
                case R.string.nav_vehicle_fragment:
                    fragment = VehicleFragment.getInstance();
                    break;
                case R.string.nav_order_fragment:
                    fragment = OrderFragment.getInstance();
                    break;
                case R.string.nav_ordersummary_fragment:
                    fragment = OrderSummaryFragment.getInstance();
                    break;
                case R.string.nav_paymentsettings_fragment:
                    fragment = PaymentSettingsFragment.getInstance();
                    break;
                case R.string.nav_payment_creditcard_fragment:
                    fragment = CreditcardDetailFragment.getInstance();
                    break;
                default:
                    fragment = null;
                    break;
            }

            // Only the first fragment goes through replace(...), the call showFragment uses; the rest go
            // through add(...) on the same container. The back-stack name here is the fragment's
            // getId() as text, not its tag.
            if (i == 0) {
                if (!addToBackstack)
                    transaction.replace(containerId, fragment);
                else
                    transaction.replace(containerId, fragment, fragment.getClass().toString() + (this.mFragmentManager.getBackStackEntryCount() + 1)).addToBackStack(fragment.getId() + "");
            } else {
                if (!addToBackstack)
                    transaction.add(containerId, fragment);
                else
                    transaction.add(containerId, fragment, fragment.getClass().toString() + (this.mFragmentManager.getBackStackEntryCount() + 1)).addToBackStack(fragment.getId() + "");
            }
            // setCustomAnimations affects only operations added after it, so animations set in one
            // iteration apply to the fragments of later iterations, and the first fragment uses
            // the defaults.
            if (animList != null) {
                if (animList.size() == 2) {
                    transaction.setCustomAnimations(animList.get(0).intValue(), animList.get(1).intValue());
                } else if (animList.size() == 4) {
                    transaction.setCustomAnimations(animList.get(0).intValue(), animList.get(1).intValue(), animList.get(2).intValue(), animList.get(3).intValue());
                }
            }

        }
        transaction.commit();
    }

    /**
     * Does nothing when getBackStackEntryCount() is 0. The count is read again after popBackStackImmediate(),
     * and the inner check keeps the index given to getBackStackEntryAt(...) from dropping below 0.
     */
    public void removeFragment() {
        if (this.mFragmentManager.getBackStackEntryCount() > 0) {
            // popBackStackImmediate pops synchronously. With 3 entries the count drops to 2, and
            // the index read next is 1, the new top.
            this.mFragmentManager.popBackStackImmediate();
            if (this.mFragmentManager.getBackStackEntryCount() - 1 >= 0) {
                this.mFragmentManager.getBackStackEntryAt(this.mFragmentManager.getBackStackEntryCount() - 1).getName();
            }
        }
    }

    /**
     * Only the login and main ids launch anything; any other id does nothing. The launch goes
     * through the fragment now in R.id.container, which starts the intent and then finishes its
     * own activity. With an empty container nothing is launched, and the context argument is used
     * only to build the Intent.
     */
    public void startActivity(int activity, Context context) {
        Intent intent;
        if (activity != R.string.nav_login_activity) {
            if (activity == R.string.nav_main_activity) {
                intent = new Intent(context, MainActivity.class);
                // FLAG_ACTIVITY_SINGLE_TOP reuses the target activity when it is already at the
                // top of its task instead of creating another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (this.mFragmentManager.findFragmentById(R.id.container) != null) {
                    this.mFragmentManager.findFragmentById(R.id.container).startActivity(intent);
                    this.mFragmentManager.findFragmentById(R.id.container).getActivity().finish();
                }
            }
        } else {
            intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (this.mFragmentManager.findFragmentById(R.id.container) != null) {
                this.mFragmentManager.findFragmentById(R.id.container).startActivity(intent);
                this.mFragmentManager.findFragmentById(R.id.container).getActivity().finish();
            }
        }
    }

    @Subscribe
    public void onEvent(NavigationEvent event) {
        // Every branch returns; a type with no case falls to default and is ignored.
        switch (event.mType) {
            case ACTIVITY:
                startActivity(event.mStringId, event.mContext);
                return;
            // Fragments with their own backPressed get the back press first, checked in this
            // order. For any other fragment, getBackStackEntryCount() decides between closing the app (0) and
            // removeFragment (above 0).
            case BACK:
                this.mFragmentManager.findFragmentById(R.id.container);
                // The container is looked up again in each test, so the check always sees the
                // fragment shown at the moment of the back press.
                if (this.mFragmentManager.findFragmentById(R.id.container) instanceof MainFragment) {
                    ((MainFragment) this.mFragmentManager.findFragmentById(R.id.container)).backPressed();
                    return;
                } else if (this.mFragmentManager.findFragmentById(R.id.container) instanceof PaymentSettingsFragment) {
                    ((PaymentSettingsFragment) this.mFragmentManager.findFragmentById(R.id.container)).backPressed();
                    return;
                } else if (this.mFragmentManager.findFragmentById(R.id.container) instanceof ProfileFragment) {
                    ((ProfileFragment) this.mFragmentManager.findFragmentById(R.id.container)).backPressed();
                    return;
                } else if (this.mFragmentManager.findFragmentById(R.id.container) instanceof ActiveRideFragment) {
                    ((ActiveRideFragment) this.mFragmentManager.findFragmentById(R.id.container)).backPressed();
                    return;
                } else if (this.mFragmentManager.getBackStackEntryCount() == 0) {
                    EventBus.getDefault().post(new CloseAppEvent());
                    return;
                } else if (this.mFragmentManager.getBackStackEntryCount() > 0) {
                    removeFragment();
                    return;
                } else {
                    return;
                }
            // Same as REPLACEFRAGMENT, except that popBackStackImmediate(0, POP_BACK_STACK_INCLUSIVE) runs first when getBackStackEntryCount() is above 0.
            case MENU:
                if (this.mFragmentManager.getBackStackEntryCount() > 0) {
                    // Pops back to the back-stack entry whose id is 0, that entry included, before
                    // the new fragment is shown.
                    this.mFragmentManager.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                showFragment(event.mStringId, event.mContainerId, event.mAnimList, event.mAddBackstack, event.mArgs);
                return;
            case MULTIFRAGMENT:
                // Multi-fragment requests use mStringIds, and mStringId and mArgs are not read.
                addFragments(event.mStringIds, event.mContainerId, event.mAnimList, event.mAddBackstack);
                return;
            case REPLACEFRAGMENT:
                // Same path as a menu request but keeps the back stack, so the new fragment lands
                // on top of the existing entries.
                showFragment(event.mStringId, event.mContainerId, event.mAnimList, event.mAddBackstack, event.mArgs);
                return;
            default:
                return;
        }
    }

    @Subscribe
    public void onEvent(OrderNextEvent event) {
    }

    @Subscribe
    public void onEvent(OrderBackEvent event) {
    }
}
