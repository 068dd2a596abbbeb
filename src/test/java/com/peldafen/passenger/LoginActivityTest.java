/*
 * Drives LoginActivity under Robolectric against the shared test server and checks where a start
 * leads. With no stored session it leads to the login and register buttons, with a stored
 * unblocked user to MainActivity, and with a blocked one to a dialog. storedUser seeds both sides
 * of a former log-in, the user record on the server and the session in the app's preferences,
 * before the activity is built, so the activity finds them on its first start. Every wait goes
 * through Hosts.until, because the answers come back on background threads.
 */
package com.peldafen.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.peldafen.passenger.data.managers.Backend;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The start, from the splash to the login buttons, the main screen or the blocked dialog. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends Hosts {
    /** Stores a user on the server and, as a former log-in would, its id and token in the app. */
    static void storedUser(String id, boolean blocked) throws Exception {
        Map<String, Object> user = new HashMap<>();
        user.put("id", id);
        user.put("email", id + "@example.com");
        user.put("fname", "Ann");
        user.put("lname", "Lee");
        user.put("phoneVerified", true);
        // The blocked flag decides whether the start ends in the blocked dialog or goes on to the
        // main screen.
        user.put("blocked", blocked);
        user.put("language", "EN");
        Hosts.server().put("users", user);
        // The session goes into the preferences file named after the REST adapter, with the id
        // wrapped in a one-element JSON array, so "u-main" is stored as ["u-main"].
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.galdano.android.loopback.RestAdapter", Context.MODE_PRIVATE).edit()
                .putString("accessToken", Hosts.server().login(id))
                .putString("currentUserId", new JSONArray().put(id).toString())
                .commit();
    }

    @Test
    public void freshStartShowsLoginAndRegister() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView login = activity.findViewById(R.id.login);
        // The wait needs the button both shown and labelled, so the assertions below read its
        // final text.
        assertTrue(Hosts.until(() -> login.isShown() && login.getText().length() > 0));
        assertEquals("Log in", login.getText().toString());
        assertEquals("Register", ((TextView) activity.findViewById(R.id.register)).getText().toString());
    }

    @Test
    public void storedVerifiedUserGoesToMain() throws Exception {
        storedUser("u-main", false);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent[] started = new Intent[1];
        // getNextStartedActivity hands each intent out only once, so the lambda keeps it in a
        // one-slot array for the check after the wait.
        assertTrue(Hosts.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
    }

    /** A start after a log-out, which stored the id as JSON null, has no user logged in. */
    @Test
    public void startAfterLogOutHasNoUser() throws Exception {
        // The stored list holds a JSON null, as in [null], and this must come out as no current
        // user rather than as an id.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.galdano.android.loopback.RestAdapter", Context.MODE_PRIVATE).edit()
                .putString("currentUserId", new JSONArray().put(null).toString()).commit();
        freshStartShowsLoginAndRegister();
        assertNull(Backend.getDefault().getUserManager().getUserRepository().getCurrentUserId());
    }

    /** A stored user whose device language differs goes on to main even when the language update fails (its session ended since the last start). */
    @Test
    public void storedUserGoesToMainWhenLanguageUpdateFails() throws Exception {
        // This leaves a stored session, and the server-side log-out then ends it, so the token the
        // app still holds is refused on the next start.
        storedVerifiedUserGoesToMain();
        AccountJobsTest.call("POST", "/users/logout", AccountJobsTest.token());
        Locale device = Locale.getDefault();
        // German differs from the stored "EN", so the start tries to update the user's language.
        // The default locale is JVM-wide and is put back in finally for the tests that follow.
        Locale.setDefault(Locale.GERMAN);
        try {
            AccountJobsTest.started(Robolectric.buildActivity(LoginActivity.class).setup().get(), MainActivity.class);
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void blockedUserGetsBlockedDialog() throws Exception {
        storedUser("u-blocked", true);
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(Hosts.until(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Your account has been blocked. Please contact us.", message.getText().toString());
    }
}
