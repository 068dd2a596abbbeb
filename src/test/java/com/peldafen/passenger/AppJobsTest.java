/*
 * Exercises app-wide behaviour of the main screen and its services under Robolectric: push
 * messages while the app is in front or in the background, push registration with the server, the
 * About screen, back and close, connectivity changes and location checks. Rides and orders are put
 * on the server from Hosts.server() first, and pushes are delivered by starting
 * MyGcmListenerService with a messaging intent. Most tests first store a logged-in user through
 * LoginActivityTest.storedUser, then build MainActivity and poll with Hosts.until for the screen,
 * dialog, notification or started activity they expect.
 */
package com.peldafen.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galdano.android.loopback.LocalInstallation;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.managers.OrderManager;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.PushNotificationEvent;
import com.peldafen.passenger.events.ToolbarEvent;
import com.peldafen.passenger.fragments.AboutFragment;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.MainFragment;
import com.peldafen.passenger.fragments.OrdersOverviewFragment;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.StandInServer;

/** Pushes, push registration, about, back and close, network change, location. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest extends Hosts {
    /** A ride of the user on the server, as the push server would announce it. */
    private static String ride(String userId) throws Exception {
        // The order is created first, because the ride refers to its generated id.
        Map<String, Object> order = new HashMap<>();
        order.put("userId", userId);
        String orderId = (String) Hosts.server().put("orders", order).get("id");
        Map<String, Object> ride = new HashMap<>();
        // The ride carries both the order id and the user id, with status "matching".
        ride.put("orderId", orderId);
        ride.put("userId", userId);
        ride.put("status", "matching");
        // Requested one hour from now in UTC, written in Joda's ISO text form.
        ride.put("requestedDate", DateTime.now(DateTimeZone.UTC).plusHours(1).toString());
        // Returns the id the server generated for the ride.
        return (String) Hosts.server().put("rides", ride).get("id");
    }

    /** The push server's start of the messaging service with a status update for the ride. */
    private static void push(String rideId) {
        // The intent carries the push's sender, title, message, type and ride id as extras, as the
        // messaging service would receive them.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "sender-1")
                .putExtra("title", "Ride")
                .putExtra("message", "Your taxi is on its way")
                .putExtra("type", "status_update")
                .putExtra("rideId", rideId);
        // create() and then startCommand with flags 0 and start id 1 deliver the message like one
        // service start.
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
    }

    /** The main screen's start from a tap on the notification of a push of that type. */
    private static Intent tapped(String type, String rideId) {
        // Builds the intent a notification tap would give MainActivity, with the push data wrapped
        // in a PushNotificationEvent under the "notification" extra. Type and ride id may be null,
        // as notificationIsNotShownAgainWhenScreenIsRecreated passes them.
        Bundle data = new Bundle();
        data.putString("title", "News");
        data.putString("message", "Ten percent off today");
        data.putString("type", type);
        data.putString("rideId", rideId);
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("notification", new PushNotificationEvent(data));
    }

    private static boolean showsRide(MainActivity activity, String rideId) {
        // True only when the container shows ActiveRideFragment and the Ride in its arguments,
        // under the bundle_ride key, has the given id.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        return shown instanceof ActiveRideFragment
                && rideId.equals(((Ride) shown.getArguments().getSerializable(activity.getString(R.string.bundle_ride))).getId());
    }

    /**
     * With the main screen in front, a push shows an in-app dialog instead of a notification, and
     * its negative button opens the ride.
     */
    @Test
    public void pushWithMainInFrontShowsDialogThatOpensTheRide() throws Exception {
        LoginActivityTest.storedUser("u-push1", false);
        String rideId = ride("u-push1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        push(rideId);
        assertTrue(Hosts.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your taxi is on its way", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The button's label is compared as shown; the negative button is the one that leads to
        // the ride.
        assertEquals("To the ride", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Hosts.until(() -> showsRide(activity, rideId)));
    }

    /**
     * No activity is running, so the push must become a single system notification.
     */
    @Test
    public void pushInBackgroundPostsNotificationThatOpensTheRide() throws Exception {
        LoginActivityTest.storedUser("u-push2", false);
        String rideId = ride("u-push2");
        push(rideId);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected for one push.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ride", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The saved intent of the notification's PendingIntent is what a tap would deliver;
        // starting MainActivity with it must open the ride.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertTrue(Hosts.until(() -> showsRide(activity, rideId)));
    }

    /**
     * Two pushes for two rides of one user must give two notifications, each opening its own ride.
     */
    @Test
    public void twoNotificationsEachOpenTheirOwnRide() throws Exception {
        LoginActivityTest.storedUser("u-push3", false);
        // Both rides belong to "u-push3", so only the ride id tells the notifications apart.
        String first = ride("u-push3"), second = ride("u-push3");
        push(first);
        Thread.sleep(5); // the notification id is the millisecond of the day the push arrived
        push(second);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Set<String> opened = new HashSet<>();
        // Reads the ride id from each notification's tap intent.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            opened.add(((PushNotificationEvent) tap.getParcelableExtra("notification")).getRideId());
        }
        // Compared as sets, so both ride ids must be present. If one notification had replaced the
        // other, or both carried the same ride, the set would differ.
        assertEquals(new HashSet<>(Arrays.asList(first, second)), opened);
    }

    /**
     * Ride id "gone" has no record on the server, so fetching it fails.
     */
    @Test
    public void notificationOfRideThatCannotBeFetchedShowsMainScreen() throws Exception {
        LoginActivityTest.storedUser("u-push4", false);
        // The app must fall back to MainFragment rather than staying on a broken ride screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tapped("status_update", "gone")).setup().get();
        assertTrue(Hosts.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment));
    }

    /**
     * A tapped notification's dialog must not come back when the activity is recreated.
     */
    @Test
    public void notificationIsNotShownAgainWhenScreenIsRecreated() throws Exception {
        LoginActivityTest.storedUser("u-push5", false);
        // With a null type and ride id, the tapped notification shows only its dialog.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tapped(null, null)).setup();
        assertTrue(Hosts.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ShadowDialog.getLatestDialog().dismiss();
        // Counts the dialogs shown so far, so the check after recreate looks only at dialogs shown
        // since.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.recreate();
        Hosts.until(() -> true);
        // Any AlertDialog among the newer dialogs would mean the notification was handled again.
        assertTrue(ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()).stream().noneMatch(d -> d instanceof AlertDialog));
    }

    /**
     * Registration must create an installation on the server for the device, update the same one
     * on later runs, and create a new one when the server no longer has it.
     */
    @Test
    public void pushRegistrationCreatesThenUpdatesInstallation() throws Exception {
        LoginActivityTest.storedUser("u-reg", false);
        Context app = RuntimeEnvironment.getApplication();
        // The instance-ID service is started first, before the main screen.
        Robolectric.buildService(MyInstanceIDListenerService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen's first started service must be RegistrationIntentService; it is then
        // run here by hand with that intent.
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), start.getComponent().getClassName());
        SharedPreferences installation = app.getSharedPreferences(LocalInstallation.class.getCanonicalName(), Context.MODE_PRIVATE);
        // The controller is kept so the same service instance can be started again with start ids
        // 2 and 3.
        ServiceController<RegistrationIntentService> service = Robolectric.buildService(RegistrationIntentService.class, start).create();
        service.startCommand(0, 1);
        // The installation id appears in preferences named by LocalInstallation's canonical class
        // name once the server has answered.
        assertTrue(Hosts.until(() -> installation.getString("id", null) != null));
        String id = installation.getString("id", null);
        StandInServer server = Hosts.server();
        Map<String, Object> stored = server.get("installations", id);
        // The installation's device token must equal the push token kept in default preferences
        // under the pushtoken key.
        assertEquals(PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pushtoken), null), stored.get("deviceToken"));
        assertEquals("u-reg", stored.get("userId"));
        // Reads FirebaseMessaging's private topics field by reflection, so this check depends on
        // that field existing in the class on the test class path.
        Field topics = FirebaseMessaging.class.getDeclaredField("topics");
        topics.setAccessible(true);
        // The device must be subscribed to the global topic.
        assertTrue(((Set<?>) topics.get(FirebaseMessaging.getInstance())).contains("/topics/global"));

        // The next start of the main screen updates the same installation.
        stored.put("userId", "other");
        // The server record's user was changed to "other"; the second start must set it back to
        // "u-reg" and keep the installation id.
        service.startCommand(0, 2);
        assertTrue(Hosts.until(() -> "u-reg".equals(server.get("installations", id).get("userId"))));
        assertEquals(id, installation.getString("id", null));

        // An installation the server no longer has is created again.
        installation.edit().putString("id", "gone").commit();
        // "gone" is not a stored installation id, so the third start must make a new one, owned by
        // "u-reg".
        service.startCommand(0, 3);
        assertTrue(Hosts.until(() -> !"gone".equals(installation.getString("id", null))));
        assertEquals("u-reg", server.get("installations", installation.getString("id", null)).get("userId"));
    }

    /**
     * The service must broadcast REGISTRATION_COMPLETE even when it sends nothing to the server.
     */
    @Test
    public void pushRegistrationAnnouncesItsEndWhenNothingIsSent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous receiver count broadcasts.
        int[] ended = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ended[0]++;
            }
        }, new IntentFilter(RegistrationIntentService.REGISTRATION_COMPLETE));
        // Built without an intent and with no user stored.
        ServiceController<RegistrationIntentService> service = Robolectric.buildService(RegistrationIntentService.class).create();
        // No push token yet.
        service.startCommand(0, 1);
        // The first end is announced when no push token is stored at all.
        assertTrue(Hosts.until(() -> ended[0] == 1));
        // A stored installation that the server, without a session, refuses to look up.
        app.getSharedPreferences(LocalInstallation.class.getCanonicalName(), Context.MODE_PRIVATE).edit()
                .putString("id", "i-1").putString("deviceToken", "token-1").commit();
        // The second start has an installation and a device token stored, but no session to look
        // the installation up with, and must still announce its end.
        service.startCommand(0, 2);
        assertTrue(Hosts.until(() -> ended[0] == 2));
    }

    /**
     * Restoring the cached list must not replace an entry that is newer in memory.
     */
    @Test
    public void restoringCachedListKeepsNewerEntries() throws Exception {
        // Binds the backend to the application before the repository is used.
        Backend.getDefault().bind(RuntimeEnvironment.getApplication());
        OrderManager.RideRepository rides = Backend.getDefault().getOrderManager().getRideRepository();
        Map<String, Object> ride = new HashMap<>();
        ride.put("id", "r-cache");
        ride.put("status", "matching");
        // The saved cache holds the ride "r-cache" with status "matching".
        rides.saveAll(Collections.singletonList(rides.createObject(ride)));
        ride.put("status", "started");
        // A second object with the same id is made with status "started", not saved.
        rides.createObject(ride);
        // The callbacks are left empty; only the state of the repository afterwards is checked.
        rides.fetchCacheAll(new ListCallback<Ride>() {
            @Override
            public void onSuccess(List<Ride> objects) {
            }

            @Override
            public void onError(Throwable t) {
            }
        });
        // After the restore, the lookup by id must give the newer "started", not the saved
        // "matching".
        assertEquals("started", rides.fetchCache("r-cache").getStatus());
    }

    /**
     * A connectivity broadcast shows the no-connection toast only when no network is connected.
     */
    @Test
    public void lostNetworkShowsMessage() throws Exception {
        LoginActivityTest.storedUser("u-net", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With Robolectric's default network state, the broadcast must not show any toast.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Hosts.until(() -> true);
        assertNull(ShadowToast.getLatestToast());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are set disconnected, so no network type is left up.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        // The same broadcast now has to produce the toast.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Hosts.until(() -> ShadowToast.getLatestToast() != null));
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks the version entry in the drawer, the About text and its first link.
     */
    @Test
    public void aboutShowsTextLinksAndVersion() throws Exception {
        LoginActivityTest.storedUser("u-about", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.drawer_nav_view);
        // The drawer's version item must read "V1.1.36".
        assertEquals("V1.1.36", drawer.getMenu().findItem(R.id.nav_drawer_version).getTitle().toString());
        drawer.getMenu().performIdentifierAction(R.id.nav_drawer_about, 0);
        assertTrue(Hosts.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AboutFragment));
        TextView text = activity.findViewById(R.id.about_text);
        TextView links = activity.findViewById(R.id.about_links_text);
        assertTrue(text.getText().toString().startsWith("City Taxi"));
        // The links text must be Spanned with URLSpans; the first span's URL is the terms page.
        URLSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), URLSpan.class);
        assertEquals("https://city-taxi.example/terms", spans[0].getURL());
    }

    /**
     * Destroying the main screen must unregister every ToolbarEvent subscriber from the default
     * EventBus.
     */
    @Test
    public void closedScreenLeavesNoToolbarOnEventBus() throws Exception {
        LoginActivityTest.storedUser("u-close", false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationView drawer = controller.get().findViewById(R.id.drawer_nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_drawer_about, 0);
        // Opening About adds a ToolbarEvent subscriber, confirmed before the screen is closed.
        assertTrue(Hosts.until(() -> EventBus.getDefault().hasSubscriberForEvent(ToolbarEvent.class)));
        // Goes through pause, stop and destroy in order; the bus must hold no subscriber
        // afterwards.
        controller.pause().stop().destroy();
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(ToolbarEvent.class));
    }

    /**
     * Back goes from a ride to the reservations list, and from there asks whether to close the
     * app.
     */
    @Test
    public void backWalksBackThenAsksToClose() throws Exception {
        LoginActivityTest.storedUser("u-back", false);
        // Gives the user a ride in "matching" state so the reservations list has an entry.
        ride("u-back");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.drawer_nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_drawer_reservations, 0);
        assertTrue(Hosts.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OrdersOverviewFragment));
        ExpandableListView list = activity.findViewById(R.id.orders_overview_list);
        // The ride, still being matched, is the first of the reserved rides.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        // getChildAt counts only the visible rows, so the first visible position is subtracted.
        // For example, flat 3 with row 1 first visible is child 2. The wait covers both the
        // adapter's children and the row view.
        assertTrue(Hosts.until(() -> list.getExpandableListAdapter().getChildrenCount(1) > 0 && list.getChildAt(flat - list.getFirstVisiblePosition()) != null));
        // performItemClick with the row's view, flat position and item id acts as a tap on that
        // row.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
        assertTrue(Hosts.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ActiveRideFragment));
        activity.onBackPressed();
        assertTrue(Hosts.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OrdersOverviewFragment));
        // On the reservations list, back must ask to close instead of leaving.
        activity.onBackPressed();
        assertTrue(Hosts.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to close the app?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button must finish the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Hosts.until(activity::isFinishing));
    }

    /**
     * With location off, the main screen must ask for both the permission and the location
     * settings. Declining settings shows a message, and turning everything on moves the map to the
     * fix.
     */
    @Test
    public void locationChecksAskForSettingsAndPermission() throws Exception {
        LoginActivityTest.storedUser("u-loc", false);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location disabled before the screen starts, so the settings request is made at start.
        shadowOf(manager).setLocationEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The system's permission dialog, asked for by the map, and the location settings screen.
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        // Collects every activity started for a result until exactly two have been seen.
        assertTrue(Hosts.until(() -> {
            for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                started.add(next);
            }
            return started.size() == 2;
        }));
        // The two starts can come in either order, so they are sorted by action.
        // "android.content.pm.action.REQUEST_PERMISSIONS" sorts before
        // "android.settings.LOCATION_SOURCE_SETTINGS", because 'c' comes before 's', so the
        // permission request lands first.
        started.sort(Comparator.comparing(next -> next.intent.getAction()));
        // The first entry is taken as the permission request; only the second is checked by its
        // action.
        ShadowActivity.IntentForResult permissions = started.get(0), settings = started.get(1);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // Cancelling the settings screen must bring up the dialog asking to turn location on.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        AlertDialog declined = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Turn on location services so the taxi can find you.", ((TextView) declined.findViewById(android.R.id.message)).getText().toString());

        // Location turned on and the permission allowed: the map goes to the fix.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // A GPS fix at 52.37, 4.89, delivered once location and the GPS provider are on.
        fix.setLatitude(52.37);
        fix.setLongitude(4.89);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
        // The permissions asked for are read from the request intent and must include fine
        // location.
        String[] asked = permissions.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Granted in the shadow application before the result is delivered, so permission checks
        // after the result pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The result carries the asked names and two GRANTED results, as the system's permission
        // dialog would return them.
        shadowOf(activity).receiveResult(permissions.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}));
        // A one-element array lets the async map callback hand back the GoogleMap.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.map_container)).getMapAsync(m -> map[0] = m);
        // The camera's target latitude must come within 0.001 of the fix, showing that the map
        // moved to it.
        assertTrue(Hosts.until(() -> map[0] != null && Math.abs(map[0].getCameraPosition().target.latitude - 52.37) < 0.001));
    }

    /**
     * A paused and resumed screen must go on asking for the location settings.
     */
    @Test
    public void locationCheckGoesOnAfterPause() throws Exception {
        LoginActivityTest.storedUser("u-loc2", false);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The first settings request comes at start, with location off.
        assertTrue(Hosts.until(() -> asksForSettings(controller.get())));
        // Pause and resume, then five minutes of looper time so delayed tasks can run.
        controller.pause().resume();
        // Advances only the main looper's clock; nothing real waits five minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(Hosts.until(() -> asksForSettings(controller.get())));
    }

    /** Whether the activity started the location settings screen since last asked. */
    private static boolean asksForSettings(Activity activity) {
        // Drains the queue of activities started for a result, so each call sees only starts made
        // since the last one. Starts of other kinds are consumed too.
        boolean asked = false;
        // The result is true if any drained intent had the location settings action.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            asked |= Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(next.intent.getAction());
        }
        return asked;
    }
}
