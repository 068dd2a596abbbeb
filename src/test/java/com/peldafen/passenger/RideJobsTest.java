/*
 * Follows booked rides through the ride screen, the rides overview, cancelling, contacting,
 * sharing and rating in MainActivity under Robolectric. bookedRide writes an order, a pending
 * payment and a ride straight into the server from Hosts.server(), and openRide loads that ride
 * through the app's ride repository and posts the navigation event that opens the ride screen.
 * poll advances the paused main looper thirty seconds so the screen can fetch the ride again;
 * between fetches the ride's status moves on, stepping the title through Requested, Reservation,
 * Taxi on its way, On the way and Past ride. The static server is set once per class by rideServer
 * and shared by every helper and test.
 */
package com.peldafen.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.adapters.RidesAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.MainFragment;
import com.peldafen.passenger.fragments.OrdersOverviewFragment;
import com.peldafen.passenger.fragments.RateFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** Following a booked ride, the rides overview, cancel / contact / share, and rating. */
@RunWith(RobolectricTestRunner.class)
public class RideJobsTest extends Hosts {
    /**
     * Formats instants as UTC timestamps with milliseconds and a literal Z, the form in which
     * requestedDate is stored.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private static final String TAXI = "vehicle_taxi";
    /**
     * Set once by rideServer before the tests run and used by every helper here.
     */
    private static StandInServer server;

    @BeforeClass
    public static void rideServer() throws Exception {
        server = Hosts.server();
    }

    /** A booked ride of the user, paid in cash, as the server holds it once its order was processed. */
    static String bookedRide(String userId, String vehicleType, String status, int minutesFromNow) {
        // Map.of gives immutable maps, so each record is copied into a HashMap that tests can
        // later change, as ridesWithoutAmountShowCalculatedAmountOrOnTheMeter does with put and
        // remove.
        Map<String, Object> order = new HashMap<>(Map.of("userId", userId));
        String orderId = (String) server.put("orders", order).get("id");
        // The payment id is "pay-" plus the order id; failedCanceledAndPaidRides builds the same
        // id to store a captured payment for the order.
        server.put("payments", new HashMap<>(Map.of("id", "pay-" + orderId, "orderId", orderId, "paymentMethodId", "5b5f0000000000000000000b", "status", "pending")));
        // foreignId takes the order id from index 20 on, so the id needs at least 20 characters;
        // requestedDate is now plus minutesFromNow, so -1440 dates the ride one day back.
        Map<String, Object> ride = new HashMap<>(Map.of("orderId", orderId, "userId", userId, "status", status, "vehicleType", vehicleType,
                "foreignId", "R-" + orderId.substring(20), "amount", "1850", "calculatedAmount", "1850",
                "requestedDate", DATE.format(Instant.now().plus(minutesFromNow, ChronoUnit.MINUTES))));
        ride.put("departure", address("Damrak", "1", 52.3745, 4.8979));
        ride.put("destination", address("Museumplein", "6", 52.3579, 4.8816));
        return (String) server.put("rides", ride).get("id");
    }

    private static Map<String, Object> address(String street, String number, double lat, double lng) {
        Map<String, Object> address = new HashMap<>();
        address.put("streetName", street);
        address.put("houseNumber", number);
        address.put("city", "Amsterdam");
        address.put("latitude", lat);
        address.put("longitude", lng);
        return address;
    }

    /** The driver the stand-in dispatch gave the ride. */
    static Map<String, Object> driver(String rideId) {
        // Reads the ride's driverId, then that driver; the tests call it only after the ride has
        // reached the Taxi on its way stage.
        return server.get("drivers", (String) server.get("rides", rideId).get("driverId"));
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the ride screen as the order summary does once the order is processed. */
    static void openRide(MainActivity activity, String rideId) throws Exception {
        // A one-element array lets the anonymous callback hand its ride to the waiting test code.
        Ride[] found = new Ride[1];
        Backend.getDefault().getOrderManager().getRideRepository().findById(rideId, new ObjectCallback<Ride>() {
            @Override
            public void onSuccess(Ride ride) {
                found[0] = ride;
            }

            @Override
            public void onError(Throwable t) {
                // A failed lookup is turned into an AssertionError.
                throw new AssertionError(t);
            }
        });
        assertTrue(Hosts.until(() -> found[0] != null));
        // The loaded ride is given cash_in_cab as its payment method before it goes into the
        // bundle.
        found[0].setPaymentMethod("cash_in_cab");
        Bundle args = new Bundle();
        args.putSerializable(activity.getString(R.string.bundle_ride), found[0]);
        // The ride travels as a Serializable under the bundle_ride key, together with the active
        // ride screen's navigation id.
        EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU, R.string.nav_active_ride_fragment, R.id.container, null, false, args));
        // Both the fragment and its title view are awaited, so later title lookups do not hit a
        // null view.
        assertTrue(Hosts.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ActiveRideFragment
                && activity.findViewById(R.id.active_ride_title) != null));
    }

    private static String title(MainActivity activity) {
        // The title is looked up inside the container so that a toolbar title elsewhere in the
        // activity is not read.
        return ((TextView) activity.findViewById(R.id.container).findViewById(R.id.toolbar_title)).getText().toString();
    }

    /** Waits until the screen shows the text. */
    static void shows(View screen, String text) throws InterruptedException {
        // The failure message lists every text on screen, showing what was there when the wait ran
        // out.
        assertTrue(text + " not in " + Hosts.texts(screen), Hosts.until(() -> Hosts.texts(screen).contains(text)));
    }

    /** Waits until the latest dialog shows the text; returns it. */
    static Dialog dialogShows(String text) throws InterruptedException {
        // Checks the texts of the decor view, so both the title and the message of the dialog
        // count.
        assertTrue(text, Hosts.until(() -> ShadowDialog.getLatestDialog() != null
                && Hosts.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text)));
        return ShadowDialog.getLatestDialog();
    }

    private static void poll() {
        // Thirty seconds of looper time lets the screen's timed refresh run, so a changed ride
        // status is fetched and shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    /**
     * Walks one ride through every stage by polling, checking arrival, driver and vehicle while
     * the taxi is on its way, share and rate while riding, and the rating form once the ride is
     * past.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void followRideToCompletionOpensRating() throws Exception {
        LoginActivityTest.storedUser("u-follow", false);
        MainActivity activity = main();
        String rideId = bookedRide("u-follow", "vehicle_bike", "requested", 0);
        openRide(activity, rideId);
        View screen = activity.findViewById(R.id.container);
        assertTrue(Hosts.until(() -> title(activity).equals("Requested")));
        poll();
        assertTrue(Hosts.until(() -> title(activity).equals("Reservation")));
        poll();
        // The arrival text is matched by pattern, because the number of minutes varies.
        assertTrue(Hosts.until(() -> Hosts.texts(screen).stream().anyMatch(text -> text.matches("Arrival in \\d+ min"))));
        assertEquals("Taxi on its way", title(activity));
        Map<String, Object> driver = driver(rideId), vehicle = (Map<String, Object>) driver.get("vehicle");
        // The driver line joins first and last name; the vehicle line is brand, model and plate,
        // all read from the driver record on the server.
        assertTrue(Hosts.until(() -> Hosts.texts(screen).containsAll(List.of(driver.get("fname") + " " + driver.get("lname"),
                vehicle.get("brand") + " " + vehicle.get("model") + " " + vehicle.get("licensePlate"), "Contact", "Cancel order"))));
        poll();
        assertTrue(Hosts.until(() -> title(activity).equals("On the way")));
        for (String text : List.of("On the way to destination", "Share", "Rate ride")) {
            shows(screen, text);
        }
        poll();
        assertTrue(Hosts.until(() -> title(activity).equals("Past ride")));
        Fragment ride = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(Hosts.until(() -> {
            // Each check advances the looper half a second so that the transaction of the child
            // rating fragment can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return ride.getChildFragmentManager().findFragmentById(R.id.data_container) instanceof RateFragment;
        }));
        shows(screen, "How was your ride?");
    }

    /**
     * Seeds one started, one accepted, one processing, five completed and one driver-cancelled
     * ride; the overview shows groups of 1, 2 and 6, the last filled over two loads.
     */
    @Test
    public void overviewGroupsRidesLoadsNextPageAndOpensRide() throws Exception {
        LoginActivityTest.storedUser("u-list", false);
        bookedRide("u-list", TAXI, "started", -20);
        String reserved = bookedRide("u-list", TAXI, "accepted", 60);
        bookedRide("u-list", TAXI, "processing", 120);
        // Each day goes 1440 minutes further back; day 6 is the cancelled ride and so the oldest.
        for (int day = 1; day <= 6; day++) {
            bookedRide("u-list", TAXI, day == 6 ? "canceled_driver" : "completed", -day * 1440);
        }
        MainActivity activity = main();
        NavigationView drawer = activity.findViewById(R.id.drawer_nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_drawer_reservations, 0);
        assertTrue(Hosts.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OrdersOverviewFragment));
        ExpandableListView list = activity.findViewById(R.id.orders_overview_list);
        // Only five of the six past rides arrive in the first load.
        assertTrue(Hosts.until(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getChildrenCount(2) == 5));
        RidesAdapter rides = (RidesAdapter) list.getExpandableListAdapter();
        assertEquals(List.of(1, 2), List.of(rides.getChildrenCount(0), rides.getChildrenCount(1)));
        // The accepted ride, one hour ahead, comes before the processing one two hours ahead.
        assertEquals(reserved, rides.getChild(1, 0).getId());
        // Selecting the last row scrolls to the end, after which the sixth past ride arrives.
        list.setSelection(list.getCount() - 1);
        assertTrue(Hosts.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return rides.getChildrenCount(2) == 6;
        }));
        // The sixth past ride, the oldest one, is the cancelled one, so past rides run newest
        // first.
        assertEquals("canceled_driver", rides.getChild(2, 5).getStatus());
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Child 0 of group 1 becomes a flat list position, and then an index among the visible
        // children for the click.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        assertTrue(Hosts.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ActiveRideFragment));
        assertTrue(Hosts.until(() -> title(activity).equals("Reservation")));
    }

    /**
     * Rides with an empty amount: the one with a calculatedAmount shows that figure in the list
     * and on its screen, the one without shows On the meter.
     */
    @Test
    public void ridesWithoutAmountShowCalculatedAmountOrOnTheMeter() throws Exception {
        // The stand-in gives an absent amount as "0"; an empty one the app takes as missing all the same.
        LoginActivityTest.storedUser("u-amount", false);
        String estimated = bookedRide("u-amount", TAXI, "completed", -60), onMeter = bookedRide("u-amount", TAXI, "completed", -120);
        server.get("rides", estimated).put("amount", "");
        server.get("rides", onMeter).put("amount", "");
        // With calculatedAmount removed as well there is no figure to show, which gives the On the
        // meter text.
        server.get("rides", onMeter).remove("calculatedAmount");
        MainActivity activity = main();
        ((NavigationView) activity.findViewById(R.id.drawer_nav_view)).getMenu().performIdentifierAction(R.id.nav_drawer_reservations, 0);
        assertTrue(Hosts.until(() -> activity.findViewById(R.id.orders_overview_list) != null));
        // The list writes the figure with no space after the euro sign, the ride screen with one;
        // both checks are prefixes, so any decimals after them pass.
        shows(activity.findViewById(R.id.orders_overview_list), "€18.");
        openRide(activity, estimated);
        shows(activity.findViewById(R.id.container), "€ 18.");
        openRide(activity, onMeter);
        shows(activity.findViewById(R.id.container), "On the meter");
    }

    /**
     * Contact dials the company number before the driver stage and the driver's number after it;
     * cancel is confirmed on the server; share sends a link to a running ride.
     */
    @Test
    public void cancelContactAndShare() throws Exception {
        LoginActivityTest.storedUser("u-cancel", false);
        // The company is stored as a JSON string in preferences; its phoneNumber is what Contact
        // dials in the Requested stage.
        Application.setPrefString(R.string.shared_pref_company, "{\"name\":\"City Taxi\",\"phoneNumber\":\"020-555-0123\"}");
        MainActivity activity = main();
        String rideId = bookedRide("u-cancel", "vehicle_van", "requested", 0);
        openRide(activity, rideId);
        assertTrue(Hosts.until(() -> title(activity).equals("Requested")));
        activity.findViewById(R.id.active_ride_contact).performClick();
        // The dial intent is recorded by the application's shadow rather than the activity's.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:020-555-0123", dial.getAction() + " " + dial.getDataString());
        poll();
        assertTrue(Hosts.until(() -> title(activity).equals("Reservation")));
        poll();
        assertTrue(Hosts.until(() -> title(activity).equals("Taxi on its way")));
        activity.findViewById(R.id.active_ride_contact).performClick();
        dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("tel:" + driver(rideId).get("phoneNumber"), dial.getDataString());

        activity.findViewById(R.id.active_ride_cancel).performClick();
        ((AlertDialog) dialogShows("Do you want to cancel this ride?")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server records the ride as canceled_passenger once the dialog is confirmed.
        assertTrue(Hosts.until(() -> "canceled_passenger".equals(server.get("rides", rideId).get("status"))));
        poll();
        poll();
        // After two more polls the title still reads Taxi on its way.
        assertEquals("Taxi on its way", title(activity));

        String started = bookedRide("u-cancel", TAXI, "active", 0);
        openRide(activity, started);
        assertTrue(Hosts.until(() -> title(activity).equals("On the way")));
        activity.findViewById(R.id.active_ride_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text carries the ride id between /v3/ and a trailing slash.
        assertEquals("Follow my taxi ride: https://rides.example/v3/" + started + "/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * A press with no stars is refused; four stars with a note is saved, reopening fills the form
     * from the saved rating, and two stars then updates that same record.
     */
    @Test
    public void rateWithoutStarsThenRateAndChange() throws Exception {
        LoginActivityTest.storedUser("u-rate", false);
        MainActivity activity = main();
        openRide(activity, bookedRide("u-rate", TAXI, "completed", -60));
        Fragment ride = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(Hosts.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return ride.getChildFragmentManager().findFragmentById(R.id.data_container) instanceof RateFragment;
        }));
        activity.findViewById(R.id.rate_ride_button).performClick();
        dialogShows("Please give a rating of at least one star.").dismiss();
        ((RatingBar) activity.findViewById(R.id.rate_ride_ratebar)).setRating(4);
        ((EditText) activity.findViewById(R.id.rate_ride_note)).setText("Friendly driver");
        activity.findViewById(R.id.rate_ride_button).performClick();
        dialogShows("Thank you for your rating!").dismiss();
        assertTrue(Hosts.until(() -> activity.findViewById(R.id.active_ride_rated) != null && activity.findViewById(R.id.active_ride_rated).isShown()));
        activity.findViewById(R.id.active_ride_rate).performClick();
        assertTrue(Hosts.until(() -> ride.getChildFragmentManager().findFragmentById(R.id.data_container) instanceof RateFragment
                && activity.findViewById(R.id.rate_ride_note) != null));
        // The fragment is kept so that the rating id can be read from its arguments after the
        // update.
        RateFragment rate = (RateFragment) ride.getChildFragmentManager().findFragmentById(R.id.data_container);
        assertEquals(4f, ((RatingBar) activity.findViewById(R.id.rate_ride_ratebar)).getRating(), 0f);
        assertEquals("Friendly driver", ((EditText) activity.findViewById(R.id.rate_ride_note)).getText().toString());
        ((RatingBar) activity.findViewById(R.id.rate_ride_ratebar)).setRating(2);
        activity.findViewById(R.id.rate_ride_button).performClick();
        String ratingId = rate.getArguments().getString(activity.getString(R.string.rating_id));
        dialogShows("Your rating has been updated.");
        // score comes back as a Number, so intValue compares it whatever numeric type the server
        // holds.
        assertEquals(2, ((Number) server.get("ratings", ratingId).get("score")).intValue());
        assertEquals("Friendly driver", server.get("ratings", ratingId).get("comment"));
    }

    /**
     * Rate is pressed before the check for an existing rating has answered, five stars are sent,
     * and the screen is left before the answer; reopening the ride still shows it rated.
     */
    @Test
    public void rateBeforeTheRatingCheckThenLeaveBeforeTheAnswer() throws Exception {
        LoginActivityTest.storedUser("u-leave", false);
        MainActivity activity = main();
        String rideId = bookedRide("u-leave", TAXI, "completed", -60);
        openRide(activity, rideId);
        Fragment ride = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        activity.findViewById(R.id.active_ride_rate).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One back stack entry shows that the rating form was added once on the child manager.
        assertEquals(1, ride.getChildFragmentManager().getBackStackEntryCount());
        ((RatingBar) activity.findViewById(R.id.rate_ride_ratebar)).setRating(5);
        activity.findViewById(R.id.rate_ride_button).performClick();
        EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU, R.string.nav_main_fragment, R.id.container, null, false));
        // Applying the navigation at once means the rating's answer arrives after the ride screen
        // is gone.
        activity.getSupportFragmentManager().executePendingTransactions();
        openRide(activity, rideId);
        assertTrue(Hosts.until(() -> activity.findViewById(R.id.active_ride_rated).isShown()));
    }

    /**
     * A processing ride with no requestedDate still opens and offers Cancel order.
     */
    @Test
    public void processingRideWithoutRequestedDate() throws Exception {
        LoginActivityTest.storedUser("u-undated", false);
        MainActivity activity = main();
        String rideId = bookedRide("u-undated", TAXI, "processing", 60);
        server.get("rides", rideId).remove("requestedDate");
        openRide(activity, rideId);
        shows(activity.findViewById(R.id.container), "Cancel order");
    }

    /**
     * Three branches: a failed ride whose close button returns to the main screen, a
     * driver-cancelled ride with no action buttons showing, and a captured payment that blocks
     * cancelling.
     */
    @Test
    public void failedCanceledAndPaidRides() throws Exception {
        LoginActivityTest.storedUser("u-branches", false);
        MainActivity activity = main();
        View screen = activity.findViewById(R.id.container);
        openRide(activity, bookedRide("u-branches", TAXI, "failed", 0));
        assertTrue(Hosts.until(() -> title(activity).equals("Request failed")));
        shows(screen, "No taxi could be found. Please try again.");
        activity.findViewById(R.id.active_ride_close).performClick();
        assertTrue(Hosts.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment));

        openRide(activity, bookedRide("u-branches", TAXI, "canceled_driver", -60));
        assertTrue(Hosts.until(() -> title(activity).equals("Cancelled")));
        for (int button : new int[]{R.id.active_ride_contact, R.id.active_ride_cancel, R.id.active_ride_share, R.id.active_ride_rate}) {
            assertFalse(activity.findViewById(button).isShown());
        }

        String paid = bookedRide("u-branches", TAXI, "accepted", 60);
        // Uses the same payment id bookedRide gave this order, now with a captured status and
        // another method id.
        server.put("payments", new HashMap<>(Map.of("id", "pay-" + server.get("rides", paid).get("orderId"), "paymentMethodId", "580f3fb00aa1af09650cdd01", "status", "captured")));
        openRide(activity, paid);
        assertTrue(Hosts.until(() -> title(activity).equals("Reservation")));
        activity.findViewById(R.id.active_ride_cancel).performClick();
        ((AlertDialog) dialogShows("Do you want to cancel this ride?")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialogShows("This ride has already been paid and cannot be cancelled.");
        // The refusal leaves the ride's status on the server unchanged.
        assertEquals("accepted", server.get("rides", paid).get("status"));
    }
}
