/*
 * Drives account flows end to end under Robolectric: e-mail, Facebook and Google log-in, password
 * reset, registration with SMS validation, profile edits and log-out. Each test starts from
 * LoginActivity, or from a MainActivity reached through it, and checks both the screens and the
 * records on the server that Hosts.server() returns. The static helpers do all the waiting. on()
 * polls with Hosts.until until the wanted fragment sits in R.id.container and holds the view;
 * dialog() and message() find and close the newest message dialog; started() drains the activity's
 * start queue for one class. Every test uses a user id that no other test here uses.
 */
package com.peldafen.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.fragments.ForgotPasswordFragment;
import com.peldafen.passenger.fragments.LoginFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;
import com.peldafen.passenger.fragments.ProfileFragment;
import com.peldafen.passenger.fragments.RegisterEmailFragment;
import com.peldafen.passenger.fragments.RegisterFragment;
import com.peldafen.passenger.fragments.ValidateFBFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The account jobs: from the launcher through the app's screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends Hosts {
    /**
     * Runs after every test. The Facebook and Google tests put sign-in accounts into JVM-wide
     * system properties, which outlive the test, so they are removed here before the next test
     * launches a screen that might read them.
     */
    @After
    public void noSignInAccounts() {
        System.clearProperty("stubs.facebook.account");
        System.clearProperty("stubs.google.account");
    }

    /** A user on the server, as a former registration left it. */
    static Map<String, Object> user(String id, boolean phoneVerified, String language) throws Exception {
        // Each user gets the same name, password and Dutch mobile number; only the id,
        // phone-verified flag and language vary. The tests depend on these values: logIn types
        // "secret1", logInBranches expects "+31612345678" on the validate screen, and the profile
        // tests wait for "Ann" and "Lee".
        Map<String, Object> user = new HashMap<>();
        user.put("id", id);
        user.put("email", id + "@example.com");
        user.put("password", "secret1");
        user.put("fname", "Ann");
        user.put("lname", "Lee");
        user.put("phoneNumber", "+31612345678");
        user.put("type", "password");
        user.put("phoneVerified", phoneVerified);
        user.put("language", language);
        // The map the server's put returns is handed back, and logInWithFacebook adds fields to it
        // after the call.
        return Hosts.server().put("users", user);
    }

    /** The launcher, once its splash buttons show, with the one of the id tapped. */
    static LoginActivity launch(int button) throws Exception {
        // setup() takes the activity through create, start and resume before any button is looked
        // up.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView view = activity.findViewById(button);
        // Clicking before the splash buttons show and carry their label would tap a view that is
        // not yet live, so the wait comes first, and the test fails if it never ends.
        assertTrue(Hosts.until(() -> view.isShown() && view.getText().length() > 0));
        view.performClick();
        return activity;
    }

    /** The view of the id (0: the whole screen) on the screen (fragment) now in the container, once that screen shows. */
    @SuppressWarnings("unchecked")
    static <T extends View> T on(FragmentActivity activity, Class<? extends Fragment> screen, int id) throws Exception {
        // The one-element array lets the polling lambda hand back the view it found, since a
        // lambda can only capture effectively final locals.
        View[] view = new View[1];
        assertTrue(screen.getSimpleName(), Hosts.until(() -> {
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            // The view is assigned inside the condition, so a poll succeeds only when the
            // container holds an instance of the screen class, that fragment has a view, and the
            // id (or 0 for the root) resolves to a non-null view.
            return screen.isInstance(shown) && shown.getView() != null && (view[0] = id == 0 ? shown.getView() : shown.getView().findViewById(id)) != null;
        }));
        // The cast is unchecked; a caller that asks for the wrong view type gets a
        // ClassCastException at its own assignment, not here.
        return (T) view[0];
    }

    /**
     * Waits for the field's screen, then types into it. Focus is moved first, so the field that
     * had it loses it. registrationChecks and profileChecks rely on that: the region message for a
     * foreign number appears while the next field is typed, before any tap on continue or Save.
     */
    static void type(FragmentActivity activity, Class<? extends Fragment> screen, int id, String text) throws Exception {
        TextView field = on(activity, screen, id);
        field.requestFocus();
        field.setText(text);
    }

    /**
     * Looks a string up by its key name through the app's shared Application instance, not through
     * an R.string id, so assertions compare against the same text the app shows.
     */
    static String text(String key) {
        return Application.getSharedInstance().getString(key);
    }

    /** The message dialog showing now (not a progress one). */
    static Dialog dialog() throws Exception {
        // Searches the shown dialogs from newest to oldest. A dialog counts only if it is still
        // showing, is not a ProgressDialog and has a standard message view, so a spinner over a
        // message dialog is passed over.
        Dialog[] found = new Dialog[1];
        assertTrue("a message dialog", Hosts.until(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // The found[0] == null guard ends the scan at the first match, which is the newest
            // qualifying dialog.
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                Dialog d = shown.get(i);
                // A non-matching dialog writes null, so found[0] holds a value only once a dialog
                // passes all three checks.
                found[0] = d.isShowing() && !(d instanceof ProgressDialog) && d.findViewById(android.R.id.message) != null ? d : null;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /** The message of the dialog showing now, which is then closed with its button, or dismissed. */
    static String message(int button) throws Exception {
        // The text is read before any click, because the click may close the dialog and detach its
        // views.
        Dialog dialog = dialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Only framework and support-library AlertDialogs have their button clicked. Any other
        // dialog is closed just by the dismiss below. getButton returns the button for the given
        // DialogInterface constant.
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        } else if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        }
        // Dismissed even after the click, so the dialog is closed whichever kind it was or however
        // its listener behaved.
        dialog.dismiss();
        // Called with a condition that is already true and its result ignored; it serves only as a
        // pause so the work the dialog's close started can run before the next step.
        Hosts.until(() -> true);
        return message;
    }

    /**
     * Defaults to the neutral button, the one the log-in and wrong-code messages are closed with
     * here; the other messages pass BUTTON_POSITIVE.
     */
    static String message() throws Exception {
        return message(DialogInterface.BUTTON_NEUTRAL);
    }

    /** The intent with which the activity started the next one of the class (other starts, such as permission requests, passed over). */
    static Intent started(Activity activity, Class<? extends Activity> next) throws Exception {
        // Pulls started intents off the shadow activity's queue until one names the class. Intents
        // it passes over are consumed, so a later call will not see them; an intent without a
        // component, such as an implicit permission request, is skipped rather than failing on
        // getComponent().
        Intent[] started = new Intent[1];
        assertTrue(next.getSimpleName() + " started", Hosts.until(() -> {
            for (Intent intent; started[0] == null && (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                // Classes are matched by full name: getComponent().getClassName() against
                // Class.getName().
                started[0] = intent.getComponent() != null && intent.getComponent().getClassName().equals(next.getName()) ? intent : null;
            }
            return started[0] != null;
        }));
        return started[0];
    }

    /**
     * Types e-mail, then password, then taps the e-mail log-in button, each step waiting until the
     * LoginFragment shows that view.
     */
    static void logIn(LoginActivity activity, String email, String password) throws Exception {
        type(activity, LoginFragment.class, R.id.login_email, email);
        type(activity, LoginFragment.class, R.id.login_email_password, password);
        on(activity, LoginFragment.class, R.id.login_email_button).performClick();
    }

    /** E-mail log-in of a verified user goes to the main screen, the user's language synced. */
    @Test
    public void logInWithEmail() throws Exception {
        // The user is stored with language "NL"; after log-in the record must read "EN", which
        // shows that the app writes its own language back to the server.
        user("u-j2", true, "NL");
        LoginActivity activity = launch(R.id.login);
        logIn(activity, "u-j2@example.com", "secret1");
        started(activity, MainActivity.class);
        assertEquals("EN", Hosts.server().get("users", "u-j2").get("language"));
    }

    /** The e-mail log-in's branches: a wrong password and an unknown account get the no-account message; an unverified phone goes to validation (verify-only: resent code, then main). */
    @Test
    public void logInBranches() throws Exception {
        // The user's phone is not verified, so the right password is expected to lead to phone
        // validation rather than the main screen.
        user("u-j2b", false, "EN");
        LoginActivity activity = launch(R.id.login);
        logIn(activity, "u-j2b@example.com", "wrong12");
        // Only the end of the message is compared; the app puts some text and ", " in front of the
        // localized no-account text.
        assertTrue(message().endsWith(", " + text("error_no_account")));
        logIn(activity, "nobody@example.com", "secret1");
        assertTrue(message().endsWith(", " + text("error_no_account")));
        logIn(activity, "u-j2b@example.com", "secret1");
        // The validate screen must show the number stored by user(), which proves it was filled
        // from the server record.
        assertEquals("+31612345678", ((TextView) on(activity, ValidatePhoneNumberFragment.class, R.id.validate_phone_number)).getText().toString());
        on(activity, ValidatePhoneNumberFragment.class, R.id.validate_resend).performClick();
        // The resend message is closed with its positive button. The code is then read from the
        // server, so it is the one the resend produced.
        assertEquals(text("sms_resend"), message(DialogInterface.BUTTON_POSITIVE));
        ((TextView) on(activity, ValidatePhoneNumberFragment.class, R.id.validate_code)).setText(Hosts.server().smsCode("u-j2b"));
        started(activity, MainActivity.class);
    }

    /** Facebook log-in of an account the backend knows goes to the main screen. */
    @Test
    public void logInWithFacebook() throws Exception {
        // The returned record is switched to a Facebook account whose facebookId, "1003", matches
        // the first field of the stub account below.
        Map<String, Object> user = user("u-j3", true, "EN");
        user.put("type", "facebook");
        user.put("facebookId", "1003");
        // The stub account is comma separated as id, token, first name, last name, e-mail, as the
        // assertions of this test and the Google one line up. Here id "1003" and token "fbtok3".
        System.setProperty("stubs.facebook.account", "1003,fbtok3,Ann,Lee,u-j3@example.com");
        LoginActivity activity = launch(R.id.login);
        on(activity, LoginFragment.class, R.id.login_facebook).performClick();
        started(activity, MainActivity.class);
        // The token from the stub account must reach the server record after log-in.
        assertEquals("fbtok3", Hosts.server().get("users", "u-j3").get("facebookToken"));
    }

    /** Google log-in of an account the backend does not know offers registration, on the validate screen. */
    @Test
    public void logInWithGoogleOffersRegistration() throws Exception {
        // Stub Google account "g4" with no matching user on the server, so log-in must fall
        // through to the registration offer.
        System.setProperty("stubs.google.account", "g4,gtok4,Bo,Berg,bo@example.com");
        LoginActivity activity = launch(R.id.login);
        on(activity, LoginFragment.class, R.id.login_google).performClick();
        Hosts.until(() -> true);
        // The sign-in screen started for a result is answered by hand with RESULT_OK, since
        // nothing in Robolectric returns from it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // The no-account message comes first; once it is closed, the Facebook-style validation
        // form must hold the Google account's first name, last name and e-mail.
        assertEquals(text("error_no_account"), message(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Bo", ((TextView) on(activity, ValidateFBFragment.class, R.id.register_firstname)).getText().toString());
        assertEquals("Berg", ((TextView) on(activity, ValidateFBFragment.class, R.id.register_lastname)).getText().toString());
        assertEquals("bo@example.com", ((TextView) on(activity, ValidateFBFragment.class, R.id.register_email)).getText().toString());
    }

    /** A Google tap while the client is disconnected, then the log-in screen left: no sign-in starts for it once the client connects. */
    @Test
    public void googleRetryEndsWithTheScreen() throws Exception {
        // Checks that a Google tap made while the API client is disconnected does not fire later,
        // after the log-in screen has gone.
        LoginActivity activity = launch(R.id.login);
        View google = on(activity, LoginFragment.class, R.id.login_google);
        // Disconnecting first makes the tap wait for a connection instead of starting sign-in at
        // once.
        activity.getGoogleApiClient().disconnect();
        google.performClick();
        // Leaving the screen must happen before the reconnect, so the waiting tap belongs to a
        // screen that is no longer shown.
        activity.onBackPressed();
        assertTrue(Hosts.until(() -> !(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment)));
        activity.getGoogleApiClient().connect();
        // Advances the main looper's clock by one second, so tasks posted with a delay after the
        // reconnect get their chance to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No activity for result may have been started; a pending Google sign-in would show up
        // here.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** Reset password; an invalid e-mail and an unknown user get their messages. */
    @Test
    public void resetPassword() throws Exception {
        // The first send goes out with the e-mail typed on the log-in screen, "u-j5@example", and
        // is expected to get the invalid e-mail message.
        user("u-j5", true, "EN");
        LoginActivity activity = launch(R.id.login);
        // Typed on the log-in screen, not the forgot-password one. Only the first send relies on
        // the log-in screen's text.
        type(activity, LoginFragment.class, R.id.login_email, "u-j5@example");
        on(activity, LoginFragment.class, R.id.login_forgot_password).performClick();
        View send = on(activity, ForgotPasswordFragment.class, R.id.forgot_password_button);
        // The same send button is reused for all three attempts; the screen stays on
        // ForgotPasswordFragment after each error message.
        send.performClick();
        assertEquals(activity.getString(R.string.error_invalid_email), message(DialogInterface.BUTTON_POSITIVE));
        type(activity, ForgotPasswordFragment.class, R.id.forgot_password_email, "nobody@example.com");
        send.performClick();
        assertEquals(text("user_not_found"), message(DialogInterface.BUTTON_POSITIVE));
        type(activity, ForgotPasswordFragment.class, R.id.forgot_password_email, "u-j5@example.com");
        send.performClick();
        assertEquals(text("pasword_reset_successful"), message(DialogInterface.BUTTON_POSITIVE));
        // After the success message the app must be back on the log-in screen; on() fails the test
        // if LoginFragment never shows.
        on(activity, LoginFragment.class, R.id.login_email);
    }

    /** Register with e-mail, stored as typed; a wrong SMS code is refused, the right one leads on to payment settings. */
    @Test
    public void registerWithEmail() throws Exception {
        // The e-mail is typed on the first register screen, and the rest of the form on
        // RegisterEmailFragment.
        LoginActivity activity = launch(R.id.register);
        type(activity, RegisterFragment.class, R.id.register_email, "cy@example.com");
        on(activity, RegisterFragment.class, R.id.register_continue).performClick();
        type(activity, RegisterEmailFragment.class, R.id.register_firstname, "Cy");
        type(activity, RegisterEmailFragment.class, R.id.register_lastname, "Cole");
        // Typed in national form, "0612345678", and expected on the server as "+31612345678".
        type(activity, RegisterEmailFragment.class, R.id.register_phone_number, "0612345678");
        type(activity, RegisterEmailFragment.class, R.id.register_password, "secret6");
        on(activity, RegisterEmailFragment.class, R.id.terms_container).performClick();
        on(activity, RegisterEmailFragment.class, R.id.register_continue).performClick();
        // Waiting for the validate screen also means registration has finished, so the current
        // user id read next belongs to the new account.
        TextView code = on(activity, ValidatePhoneNumberFragment.class, R.id.validate_code);
        String id = Backend.getDefault().getUserManager().getCurrentUserId();
        Map<String, Object> stored = Hosts.server().get("users", id);
        assertEquals("cy@example.com", stored.get("email"));
        assertEquals("secret6", stored.get("password"));
        assertEquals("+31612345678", stored.get("phoneNumber"));
        assertEquals("Cy", stored.get("fname"));
        // Picks a code that cannot be the real one: if the server's code is "0000" it types
        // "0001", otherwise "0000". Setting the text is enough to submit; no button is tapped.
        code.setText(Hosts.server().smsCode(id).equals("0000") ? "0001" : "0000");
        assertEquals(text("error_wrong_code"), message());
        // The code field is expected to be disabled while a check runs; the right code is typed
        // only once it is enabled again.
        assertTrue(Hosts.until(code::isEnabled));
        // The right code makes the app go on to payment settings, whose root view (id 0) on()
        // waits for.
        code.setText(Hosts.server().smsCode(id));
        // The phoneVerified check comes after this, so the server has already answered the
        // verification.
        on(activity, PaymentSettingsFragment.class, 0);
        assertEquals(true, Hosts.server().get("users", id).get("phoneVerified"));
    }

    /** An e-mail edited from valid to invalid offers no continue, after the test button either. */
    @Test
    public void registerEmailEditedToInvalid() throws Exception {
        LoginActivity activity = launch(R.id.register);
        type(activity, RegisterFragment.class, R.id.register_email, "cy@example.com");
        type(activity, RegisterFragment.class, R.id.register_email, "cy@example");
        // Tapping the test button after the edit must not bring the continue button back.
        on(activity, RegisterFragment.class, R.id.test_button).performClick();
        // GONE, not just INVISIBLE, is what the form must set.
        assertEquals(View.GONE, on(activity, RegisterFragment.class, R.id.register_continue).getVisibility());
    }

    /** A stored session the start could not confirm (its user not yet on the server), confirmed only once the e-mail form shows: the form registers, as it shows. */
    @Test
    public void registerWhileLoginCheckAnswersLate() throws Exception {
        // Writes a session straight into the preferences the REST adapter keeps. The token comes
        // from the server's login for "u-late", and the user id is stored as JSON array text. At
        // this point no user "u-late" exists on the server yet.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.galdano.android.loopback.RestAdapter", Context.MODE_PRIVATE).edit()
                .putString("accessToken", Hosts.server().login("u-late")).putString("currentUserId", "[\"u-late\"]").commit();
        LoginActivity activity = launch(R.id.register);
        type(activity, RegisterFragment.class, R.id.register_email, "fay@example.com");
        // endProcess() comes from Hosts and is called between typing the e-mail and creating the
        // user, before the form goes on.
        endProcess();
        // The user now exists, so the late session check can succeed while the registration form
        // is in use.
        user("u-late", true, "EN");
        on(activity, RegisterFragment.class, R.id.register_continue).performClick();
        type(activity, RegisterEmailFragment.class, R.id.register_firstname, "Fay");
        type(activity, RegisterEmailFragment.class, R.id.register_lastname, "Fox");
        type(activity, RegisterEmailFragment.class, R.id.register_phone_number, "0612345676");
        type(activity, RegisterEmailFragment.class, R.id.register_password, "secret6");
        on(activity, RegisterEmailFragment.class, R.id.terms_container).performClick();
        on(activity, RegisterEmailFragment.class, R.id.register_continue).performClick();
        on(activity, ValidatePhoneNumberFragment.class, R.id.validate_code);
        // The account registered by the form must be a new one with the typed e-mail, and "u-late"
        // must keep its own e-mail, so registering did not write into the session's user.
        assertEquals("fay@example.com", Hosts.server().get("users", Backend.getDefault().getUserManager().getCurrentUserId()).get("email"));
        assertEquals("u-late@example.com", Hosts.server().get("users", "u-late").get("email"));
    }

    /** A wrong code answered once the screen has turned (the fragment asking detached) leaves the turned screen running. */
    @Test
    public void wrongCodeAnsweredAfterTurn() throws Exception {
        // LoginActivityTest.storedUser sets up a stored session for the id; the server record is
        // then marked unverified, so the launcher opens the validate screen.
        LoginActivityTest.storedUser("u-j8t", false);
        // Sets the flag on the record the server's get returns for the id.
        Hosts.server().get("users", "u-j8t").put("phoneVerified", false);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((TextView) on(login.get(), ValidatePhoneNumberFragment.class, R.id.validate_code)).setText("0000");
        // recreate() stands in for a screen rotation. It comes right after the code is typed, so
        // the server's answer can arrive for the fragment of the old activity.
        login.recreate();
        on(login.get(), ValidatePhoneNumberFragment.class, R.id.validate_code);
        // The test has no assertion after this. It passes if the recreated validate screen shows
        // and nothing fails up to and through endProcess().
        endProcess();
    }

    /** The right code answered once the screen has turned leaves the turned screen running, the phone verified. */
    @Test
    public void rightCodeAnsweredAfterTurn() throws Exception {
        // Same setup as the wrong-code test, but a resend comes first, so the server has an SMS
        // code to read for "u-j8r".
        LoginActivityTest.storedUser("u-j8r", false);
        Hosts.server().get("users", "u-j8r").put("phoneVerified", false);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        on(login.get(), ValidatePhoneNumberFragment.class, R.id.validate_resend).performClick();
        assertEquals(text("sms_resend"), message(DialogInterface.BUTTON_POSITIVE));
        ((TextView) on(login.get(), ValidatePhoneNumberFragment.class, R.id.validate_code)).setText(Hosts.server().smsCode("u-j8r"));
        // Recreated after typing the right code, before its answer can be relied on to have
        // arrived.
        login.recreate();
        on(login.get(), ValidatePhoneNumberFragment.class, R.id.validate_code);
        endProcess();
        // The phone must end up verified on the server even though the screen that sent the code
        // was replaced.
        assertEquals(true, Hosts.server().get("users", "u-j8r").get("phoneVerified"));
    }

    /** Register from the register screen with Facebook, on the validate screen; the account is stored with its Facebook id and the typed number. */
    @Test
    public void registerWithFacebook() throws Exception {
        // Stub account with Facebook id "1007" and token "fbtok7", unknown to the server, so
        // tapping Facebook on the register screen leads to the validation form.
        System.setProperty("stubs.facebook.account", "1007,fbtok7,Di,Dale,di@example.com");
        LoginActivity activity = launch(R.id.register);
        on(activity, RegisterFragment.class, R.id.register_facebook).performClick();
        // Only the phone number is typed; name and e-mail are expected to come from the Facebook
        // account.
        type(activity, ValidateFBFragment.class, R.id.register_phone_number, "0612345677");
        on(activity, ValidateFBFragment.class, R.id.terms_container).performClick();
        on(activity, ValidateFBFragment.class, R.id.register_continue).performClick();
        on(activity, ValidatePhoneNumberFragment.class, R.id.validate_code);
        Map<String, Object> stored = Hosts.server().get("users", Backend.getDefault().getUserManager().getCurrentUserId());
        assertEquals("facebook", stored.get("type"));
        assertEquals("1007", stored.get("facebookId"));
        assertEquals("di@example.com", stored.get("email"));
        // "0612345677" typed, stored with +31 in front of the number without its leading 0.
        assertEquals("+31612345677", stored.get("phoneNumber"));
        assertEquals("Dale", stored.get("lname"));
    }

    /** The checks of the e-mail registration form, in the order the form makes them, and an e-mail already in use. */
    @Test
    public void registrationChecks() throws Exception {
        // "u-used" exists, so its e-mail passes the form's checks only to fail at the very end as
        // already in use.
        user("u-used", true, "EN");
        LoginActivity activity = launch(R.id.register);
        type(activity, RegisterFragment.class, R.id.register_email, "u-used@example.com");
        on(activity, RegisterFragment.class, R.id.register_continue).performClick();
        View register = on(activity, RegisterEmailFragment.class, R.id.register_continue);
        // The first tap, with nothing typed or accepted, must report the terms before any field
        // error.
        register.performClick();
        assertEquals(text("terms_not_accepted"), message(DialogInterface.BUTTON_POSITIVE));
        on(activity, RegisterEmailFragment.class, R.id.terms_container).performClick();
        type(activity, RegisterEmailFragment.class, R.id.register_firstname, "E");
        type(activity, RegisterEmailFragment.class, R.id.register_lastname, "Eve");
        register.performClick();
        assertEquals(text("error_invalid_name"), message(DialogInterface.BUTTON_POSITIVE));
        type(activity, RegisterEmailFragment.class, R.id.register_firstname, "Ed");
        // A German mobile number; moving focus to the password field is what brings up the region
        // message, before any tap.
        type(activity, RegisterEmailFragment.class, R.id.register_phone_number, "+4915112345678");
        type(activity, RegisterEmailFragment.class, R.id.register_password, "abc");
        // Closing this message leaves the foreign number in the field, so the next tap reports an
        // invalid phone number.
        assertEquals(text("error_invalid_phonenumber_region"), message(DialogInterface.BUTTON_POSITIVE));
        register.performClick();
        assertEquals(text("error_invalid_phonenumber"), message(DialogInterface.BUTTON_POSITIVE));
        type(activity, RegisterEmailFragment.class, R.id.register_phone_number, "0612345670");
        // The number is valid again but the e-mail is made invalid. Editing the e-mail here shows
        // it is a field of this form too, not only of the first screen.
        type(activity, RegisterEmailFragment.class, R.id.register_email, "u-used@example");
        register.performClick();
        assertEquals(text("error_invalid_email"), message(DialogInterface.BUTTON_POSITIVE));
        // The e-mail stays invalid while the number is made too short; the phone message comes
        // back, so the number is checked before the e-mail.
        type(activity, RegisterEmailFragment.class, R.id.register_phone_number, "06123");
        register.performClick();
        assertEquals(text("error_invalid_phonenumber"), message(DialogInterface.BUTTON_POSITIVE));
        type(activity, RegisterEmailFragment.class, R.id.register_phone_number, "0612345670");
        type(activity, RegisterEmailFragment.class, R.id.register_email, "u-used@example.com");
        register.performClick();
        // With e-mail and number valid, the three-letter password "abc" is the next check to fail.
        assertEquals(text("password_too_short"), message(DialogInterface.BUTTON_POSITIVE));
        type(activity, RegisterEmailFragment.class, R.id.register_password, "secret6");
        register.performClick();
        // Only once every field passes is the server asked, and it answers that the address of
        // "u-used" is taken.
        assertEquals(text("dialog_email_already_in_use"), message(DialogInterface.BUTTON_POSITIVE));
    }

    /** The main screen of a user stored as logged in, reached from the launcher. */
    static ActivityController<MainActivity> main(String id) throws Exception {
        // Creates a verified user, stores a session for it, and lets LoginActivity decide where to
        // go.
        user(id, true, "EN");
        LoginActivityTest.storedUser(id, false);
        // Takes the exact intent LoginActivity used to start MainActivity, so the main screen gets
        // the same extras.
        Intent intent = started(Robolectric.buildActivity(LoginActivity.class).setup().get(), MainActivity.class);
        // Returned as a controller so callers can pause, resume or recreate the main screen.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The profile from the drawer; changed fields and a home address picked from the suggestions are saved, and a changed phone number asks for validation again. */
    @Test
    public void editProfile() throws Exception {
        // Opens the profile through the drawer menu item, as a tap would.
        MainActivity activity = main("u-j9").get();
        ((NavigationView) activity.findViewById(R.id.drawer_nav_view)).getMenu().performIdentifierAction(R.id.nav_drawer_profile, 0);
        TextView lastName = on(activity, ProfileFragment.class, R.id.profile_last_name);
        // Typing waits until the loaded user's last name is shown, so the typed values come after
        // the form has been filled from the server.
        assertTrue(Hosts.until(() -> lastName.getText().toString().equals("Lee")));
        type(activity, ProfileFragment.class, R.id.profile_last_name, "Lang");
        type(activity, ProfileFragment.class, R.id.profile_cellnumber, "0687654321");
        AutoCompleteTextView home = on(activity, ProfileFragment.class, R.id.profile_home_adres);
        home.requestFocus();
        home.setText("Dam");
        // Advances the main looper's clock by a second after the text change, so tasks posted with
        // a delay can run before suggestions are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("suggestions", Hosts.until(() -> home.getAdapter().getCount() > 0));
        // Takes the first row that is an AutocompletePrediction; rows of other types are passed
        // over.
        int place = 0;
        while (!(home.getAdapter().getItem(place) instanceof AutocompletePrediction)) {
            place++;
        }
        // The prediction's place id is kept to check the saved address against.
        String placeId = ((AutocompletePrediction) home.getAdapter().getItem(place)).getPlaceId();
        // The row tap as the suggestion list gives it (Robolectric's drop-down does not complete by itself).
        home.getOnItemClickListener().onItemClick(null, null, place, place);
        // Looked up only after the suggestion tap, once the profile screen is still, or again, in
        // the container.
        View save = on(activity, ProfileFragment.class, R.id.profile_save);
        Hosts.until(() -> true);
        save.performClick();
        save.performClick();
        assertEquals(text("profile_updated"), message(DialogInterface.BUTTON_POSITIVE));
        // The changed number must send the user to the validate screen.
        on(activity, ValidatePhoneNumberFragment.class, R.id.validate_code);
        Map<String, Object> stored = Hosts.server().get("users", "u-j9");
        assertEquals("Lang", stored.get("lname"));
        assertEquals("+31687654321", stored.get("phoneNumber"));
        assertEquals(false, stored.get("phoneVerified"));
        assertEquals("Ann", stored.get("fname"));
        // The home address is saved as its own record, linked from the user by addressId, and its
        // placesId must be the id of the tapped suggestion.
        assertEquals(placeId, Hosts.server().get("addresses", (String) stored.get("addressId")).get("placesId"));
    }

    /** The profile's checks follow the fields: a name cleared, or a number not of the country, is refused on Save. */
    @Test
    public void profileChecks() throws Exception {
        // The profile of a verified user whose stored first name is "Ann".
        MainActivity activity = main("u-j9c").get();
        ((NavigationView) activity.findViewById(R.id.drawer_nav_view)).getMenu().performIdentifierAction(R.id.nav_drawer_profile, 0);
        TextView firstName = on(activity, ProfileFragment.class, R.id.profile_first_name);
        assertTrue(Hosts.until(() -> firstName.getText().toString().equals("Ann")));
        // Clearing the name shows no message by itself; the invalid-name message must come only
        // from Save.
        type(activity, ProfileFragment.class, R.id.profile_first_name, "");
        View save = on(activity, ProfileFragment.class, R.id.profile_save);
        save.performClick();
        assertEquals(text("error_invalid_name"), message(DialogInterface.BUTTON_POSITIVE));
        type(activity, ProfileFragment.class, R.id.profile_first_name, "Ann");
        type(activity, ProfileFragment.class, R.id.profile_cellnumber, "+4915112345678");
        type(activity, ProfileFragment.class, R.id.profile_last_name, "Lee");
        // Typing the last name moves focus off the phone field, which brings up the region message
        // with no tap.
        assertEquals(text("error_invalid_phonenumber_region"), message(DialogInterface.BUTTON_POSITIVE));
        save.performClick();
        assertEquals(text("error_invalid_phonenumber"), message(DialogInterface.BUTTON_POSITIVE));
    }

    /** Leaving the profile before its user arrives keeps the app running. */
    @Test
    public void leaveProfileBeforeItLoads() throws Exception {
        // Opens the profile, then About right away. Each executePendingTransactions commits the
        // fragment change at once, so the profile is replaced before its user's data can come
        // back.
        MainActivity activity = main("u-j9d").get();
        Menu menu = ((NavigationView) activity.findViewById(R.id.drawer_nav_view)).getMenu();
        menu.performIdentifierAction(R.id.nav_drawer_profile, 0);
        activity.getSupportFragmentManager().executePendingTransactions();
        menu.performIdentifierAction(R.id.nav_drawer_about, 0);
        activity.getSupportFragmentManager().executePendingTransactions();
        // There is no assertion; the test passes if the app is still running up to and through
        // endProcess().
        endProcess();
    }

    /** A home address no longer saved, the session ended on the server, reports it and so logs out; the screen turned meanwhile, the log-in screen still follows. */
    @Test
    public void profileSaveAfterSessionEnded() throws Exception {
        // An address record for the user, shown on the profile as "Dam 1, Amsterdam", streetName
        // and houseNumber joined with a space and the city after a comma.
        Hosts.server().put("addresses", new HashMap<>(Map.of("id", "a-j9e", "streetName", "Dam", "houseNumber", "1", "city", "Amsterdam")));
        ActivityController<MainActivity> main = main("u-j9e");
        // The user is linked to the address only after main(), on the server record, and the
        // profile must load it from there.
        Hosts.server().get("users", "u-j9e").put("addressId", "a-j9e");
        ((NavigationView) main.get().findViewById(R.id.drawer_nav_view)).getMenu().performIdentifierAction(R.id.nav_drawer_profile, 0);
        TextView home = on(main.get(), ProfileFragment.class, R.id.profile_home_adres);
        assertTrue(Hosts.until(() -> home.getText().toString().equals("Dam 1, Amsterdam")));
        // Ends the session on the server with the app's own token; 200 means the server accepted
        // the logout.
        assertEquals(200, call("POST", "/users/logout", token()));
        on(main.get(), ProfileFragment.class, R.id.profile_save).performClick();
        // Task by task, so the screen turns before the log-out answers.
        for (long end = System.currentTimeMillis() + 30000; !main.get().getLoaderView().isShowing("loggingout"); Thread.sleep(shadowOf(Looper.getMainLooper()).isIdle() ? 5 : 0)) {
            // Fails if the "loggingout" loader has not shown within 30000 ms of wall-clock time.
            assertTrue("logging out", System.currentTimeMillis() < end);
            // Runs one queued main-looper task per pass. When the looper is idle it sleeps 5 ms so
            // replies on other threads can come in.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // The screen is recreated while logging out is still in progress; the new activity must
        // still start LoginActivity.
        main.recreate();
        started(main.get(), LoginActivity.class);
    }

    /**
     * Reads the access token the REST adapter keeps in its preferences, or null when no session is
     * stored.
     */
    static String token() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.galdano.android.loopback.RestAdapter", Context.MODE_PRIVATE)
                .getString("accessToken", null);
    }

    /** The status the server answers a call made with the access token. */
    static int call(String method, String path, String token) throws Exception {
        // Builds the address from the server's base url, "/v3/api" and the path. For example
        // "/users/logout" goes to the base url followed by "/v3/api/users/logout".
        HttpURLConnection connection = (HttpURLConnection) new URL(Hosts.server().url() + "/v3/api" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Access-Token", token);
        // getResponseCode sends the request with no body and returns the status, such as 200 or
        // 401.
        return connection.getResponseCode();
    }

    /** Log out from the drawer goes to the log-in screen, the session gone on both sides. */
    @Test
    public void logOut() throws Exception {
        // The token is read before log-out, so it can be tried against the server afterwards.
        MainActivity activity = main("u-j10").get();
        String token = token();
        ((NavigationView) activity.findViewById(R.id.drawer_nav_view)).getMenu().performIdentifierAction(R.id.nav_drawer_logout, 0);
        started(activity, LoginActivity.class);
        // The user manager reports the text "null" once no user is logged in.
        assertEquals("null", Backend.getDefault().getUserManager().getCurrentUserId());
        // The old token must now be refused with 401, so the session was ended on the server too.
        assertEquals(401, call("GET", "/users/u-j10", token));
    }

    /** When the server no longer accepts the session (401), the main screen logs out as it resumes. */
    @Test
    public void logOutOnUnauthorized() throws Exception {
        // Logging out on the server first leaves the app holding a token the server no longer
        // accepts.
        ActivityController<MainActivity> main = main("u-j10b");
        assertEquals(200, call("POST", "/users/logout", token()));
        // Only the resume is expected to check the session and log out; nothing else is tapped.
        main.pause().resume();
        started(main.get(), LoginActivity.class);
    }
}
