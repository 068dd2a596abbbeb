/*
 * Asks for airport search results and hands them off. Base fragment that gives its subclasses four
 * kinds of shared support. Loader calls are passed to the hosting BaseActivity's loader view and
 * do nothing under any other host. showMessage and showError raise at most one alert at a time,
 * using mErrorShowing, which the dialog's click and dismiss callbacks clear again. showError sorts
 * a Throwable into logout, silent, localized or raw-message handling. onCreate lazily builds the
 * shared static date formatters, and onPause clears the "loading" loader and the soft keyboard.
 */
package com.peldafen.passenger.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.adapters.RestAdapter;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Implements both dialog listener interfaces so that `this` can be passed to each alert, which
 * lets any click or dismiss reset the shared error flag.
 */
public class BaseFragment extends Fragment implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener{

    /**
     * True from the moment showMessage or showError opens an alert until onClick or onDismiss
     * runs; while true, further alert requests return null instead of stacking dialogs.
     */
    private boolean mErrorShowing = false;
    /**
     * Static, so every fragment instance shares the same formatters; each stays null until the
     * first onCreate of any BaseFragment builds it.
     */
    public static DateTimeFormatter sDateFormat, sReadFormat, sReadFormatSecondary, sDateFormatSecondary,sDateFormat12Hour;
    /**
     * Four animation resources, held in the order enter, exit, backstack enter, backstack exit.
     */
    public ArrayList<Integer> animlist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        animlist = new ArrayList<>();
        animlist.add(R.anim.fragment_enter);
        animlist.add(R.anim.fragment_exit);
        animlist.add(R.anim.fragment_enter_backstack);
        animlist.add(R.anim.fragment_exit_backstack);
        // The null checks mean each formatter is built once per process and later fragments reuse
        // it, all pinned to the Europe/Zurich zone.
        if(sDateFormat == null){
            sDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").withZone(DateTimeZone.forID("Europe/Zurich"));
        }
        if(sReadFormat == null){
            // Read formats parse timestamps with a numeric zone offset; the secondary variant
            // differs only by a three-digit milliseconds field.
            sReadFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(DateTimeZone.forID("Europe/Zurich"));
        }
        if(sReadFormatSecondary == null) {
            sReadFormatSecondary = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(DateTimeZone.forID("Europe/Zurich"));
        }
        if(sDateFormatSecondary == null){
            sDateFormatSecondary = DateTimeFormat.forPattern("dd MMMM yyyy - HH:mm").withZone(DateTimeZone.forID("Europe/Zurich"));
        }
        if(sDateFormat12Hour == null){
            // Same layout as sDateFormatSecondary but with a 12-hour clock and an AM/PM marker.
            sDateFormat12Hour = DateTimeFormat.forPattern("dd MMMM yyyy - hh:mm a").withZone(DateTimeZone.forID("Europe/Zurich"));
        }
    }

    public void showLoader(String tag) {
        showLoader(tag, null);
    }

    /**
     * The message may be null; the call is a no-op when the fragment is detached or its activity
     * is not a BaseActivity.
     */
    protected void showLoader(String tag, String message) {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).getLoaderView().show(tag, message);
        }
    }

    public boolean isLoaderShowing(String tag) {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            // Reports false whenever there is no BaseActivity host, even if a loader could be up
            // elsewhere.
            return ((BaseActivity) getActivity()).getLoaderView().isShowing(tag);
        }
        return false;
    }

    protected boolean isErrorShowing() {
        return mErrorShowing;
    }

    public void hideLoader(String tag) {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).getLoaderView().hide(tag);
        }
    }


    /**
     * Returns null without showing anything while another alert is up; the OK button has no
     * listener, so the flag is cleared only by onDismiss.
     */
    public AlertDialog showMessage(String message) {
        AlertDialog dialog = null;
        if (!mErrorShowing) {
            //Show an alert
            mErrorShowing = true;
            dialog = new AlertDialog.Builder(getActivity())
                    .setPositiveButton(android.R.string.ok, null)
                    .setMessage(message)
                    .setOnDismissListener(this)
                    .show();
        }
        return dialog;
    }

    /**
     * Branches are tried in order: API errors, unauthorized, unknown host, timeout, JSON text,
     * connect-failure text, then a generic fallback. The method returns the shown dialog, or null
     * when the activity is gone or finishing, a dialog is already up, or the branch shows none.
     */
    public AlertDialog showError(Throwable t) {
        t.printStackTrace();
        if(getActivity() == null || getActivity().isFinishing()) {
            return null;
        }

        AlertDialog dialog = null;
        if (t instanceof APIError) {
            APIError apiError = (APIError) t;
            // The status code is null-checked before the comparison so that unboxing a missing
            // code cannot throw; only exactly 401 triggers logout.
            if (apiError.getStatusCode() != null && apiError.getStatusCode() == 401) {
                //The authentication has failed, log out and go back to the login screen
                showLoader("loggingout");
                // Success and failure of the logout are handled the same way: the loader is
                // hidden, LoginActivity is started and the current activity finishes, and no
                // dialog is returned.
                Backend.getDefault().getUserManager().logout(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        hideLoader("loggingout");
                        // A fragment left meanwhile (detached) has no activity to go on from.
                        if (getActivity() == null) {
                            return;
                        }
                        startActivity(new Intent(BaseFragment.this.getActivity(), LoginActivity.class));
                        BaseFragment.this.getActivity().finish();
                    }

                    @Override
                    public void onError(Throwable t) {
                        hideLoader("loggingout");
                        // A fragment left meanwhile (detached) has no activity to go on from.
                        if (getActivity() == null) {
                            return;
                        }
                        startActivity(new Intent(BaseFragment.this.getActivity(), LoginActivity.class));
                        BaseFragment.this.getActivity().finish();
                    }
                });
            } else if (!mErrorShowing) {
                //Oops, something went terribly wrong
                //Show an alert
                mErrorShowing = true;
                dialog = new AlertDialog.Builder(getActivity())
                        .setPositiveButton(android.R.string.ok, this)
                        .setMessage(t.getMessage())
                        .setOnDismissListener(this)
                        .show();
            }
        } else if (t instanceof RestAdapter.UnauthorizedException) {
            //Show an alert
            if (!mErrorShowing) {
                mErrorShowing = true;
                dialog = new AlertDialog.Builder(getActivity())
                        .setPositiveButton(android.R.string.ok, this)
                        .setMessage("Geen toegang!")
                        .setOnDismissListener(this)
                        .show();
            }
        } else if (t instanceof UnknownHostException) {
            // Network errors raise no alert while the app is flagged as in the background, so
            // nothing pops up over another app.
            if (!mErrorShowing && !Application.APP_ON_BACKGROUND) {
                //Unknown host
                mErrorShowing = true;
                dialog = new AlertDialog.Builder(getActivity())
                        .setPositiveButton(android.R.string.ok, this)
                        .setMessage(getString("error_unknown_host"))
                        .setOnDismissListener(this)
                        .show();
            }
        } else if (t instanceof SocketTimeoutException) {
            if (!mErrorShowing && !Application.APP_ON_BACKGROUND) {
                //Timeout, shown with the unknown host message
                mErrorShowing = true;
                // A timeout reuses the unknown-host message key, so the user sees the same text
                // for both.
                dialog = new AlertDialog.Builder(getActivity())
                        .setPositiveButton(android.R.string.ok, this)
                        .setMessage(getString("error_unknown_host"))
                        .setOnDismissListener(this)
                        .show();
            }
        } else if (t.getMessage() != null && t.getMessage().contains("Expecting a JSON")) {
            //No alert, only show the loader for a few seconds
            showLoader("loading");
            BackgroundExecutor.executeOnMainThread(() -> hideLoader("loading"), 5000);
        } else if (t.getMessage() != null && t.getMessage().contains("Failed to connect to")) {
            if (!mErrorShowing) {
                //Connection failed
                mErrorShowing = true;
                dialog = new AlertDialog.Builder(getActivity())
                        .setPositiveButton(android.R.string.ok, this)
                        .setMessage(getString("failed_to_connect"))
                        .setOnDismissListener(this)
                        .show();
            }
        } else if (!mErrorShowing) {
            //Oops, something went terribly wrong
            //Show an alert
            mErrorShowing = true;
            // Fallback alert shows the raw exception message, which may be null, giving an alert
            // with no text.
            dialog = new AlertDialog.Builder(getActivity())
                    .setPositiveButton(android.R.string.ok, this)
                    .setMessage(t.getMessage())
                    .setOnDismissListener(this)
                    .show();
        }
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides any "loading" loader, including one started by the JSON branch, so it does not
        // outlive the paused screen.
        hideLoader("loading");
        // Hide the soft keyboard if a view has focus
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            // The keyboard is dismissed using the window token of whichever view in the activity
            // currently holds focus.
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Registered as the OK listener in showError, so pressing OK clears the flag even before
        // the dismiss callback fires.
        mErrorShowing = false;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Runs for every way an alert closes, including back press or an outside tap, so the flag
        // cannot stay stuck at true.
        mErrorShowing = false;
    }

    /**
     * Resolves string keys such as "error_unknown_host" through the application instance, so it
     * works even when the fragment has no context.
     */
    public String getString(String attr) {
        return Application.getSharedInstance().getString(attr);
    }
}
