/*
 * Exercises the ride order flow end to end on MainActivity. main logs in a stored user through
 * LoginActivity and waits for the map. vehicleStep sets the pickup, time and destination, summary
 * picks the taxi and opens the order summary, and choosePayment swaps the payment method there.
 * Tests build on these helpers in that order, then read both the screen, through Hosts.texts and
 * the latest dialog, and the records on the shared test server. Tests that change server records
 * put them back in finally, because the server lives for the whole run.
 */
package com.peldafen.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.maps.model.LatLng;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.adapters.VehicleAdapter;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.data.models.Payment;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.Supplier;
import com.peldafen.passenger.data.models.VehicleType;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.CouponFragment;
import com.peldafen.passenger.fragments.MapFragment;
import com.peldafen.passenger.fragments.OrderFragment;
import com.peldafen.passenger.fragments.OrderSummaryFragment;
import com.peldafen.passenger.views.PickTimeDialog;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Ordering a ride from the pickup to the active ride, a coupon, the payment method for it, a call to the company. */
@RunWith(RobolectricTestRunner.class)
public class OrderingJobsTest extends Hosts {
    /** As Hosts.until, with the clock moving on, so that delays and animations run. */
    static boolean run(BooleanSupplier done) throws InterruptedException {
        // Each round advances the main looper's clock by 100 ms before checking, so posted delays
        // fire without real waiting. Hosts.until still gives up after thirty seconds of wall time.
        return Hosts.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    /** The controller of the main screen that main() started last. */
    static ActivityController<MainActivity> controller;

    /** The main screen of a logged-in user, started as the launcher starts it. */
    static MainActivity main(String userId) throws Exception {
        LoginActivityTest.storedUser(userId, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so once captured the intent is
        // kept. The wait also holds until the company preference is non-empty, and only then is
        // MainActivity built from the login's intent.
        assertTrue(Hosts.until(() -> (started[0] != null || (started[0] = shadowOf(login).getNextStartedActivity()) != null)
                && !Application.getPrefString(R.string.shared_pref_company, "").isEmpty()));
        // The controller is kept in the static field so that searchReleasedWhenTurned can recreate
        // this same activity.
        controller = Robolectric.buildActivity(MainActivity.class, started[0]).setup();
        MainActivity activity = controller.get();
        // Both the map fragment and its map object must exist before any helper moves the camera
        // or sets up geocoder answers.
        assertTrue(run(() -> map(activity) != null && map(activity).getMap() != null));
        return activity;
    }

    /**
     * The map fragment is a child of whatever fragment sits in R.id.container, found by the tag
     * "map". It is null until that fragment is attached.
     */
    static MapFragment map(MainActivity activity) {
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        return main == null ? null : (MapFragment) main.getChildFragmentManager().findFragmentByTag("map");
    }

    /**
     * Only the last fragment in the activity's manager counts, and only once its view exists, so a
     * wait on top(...) != null passes only after that screen is drawn.
     */
    static <T extends Fragment> T top(MainActivity activity, Class<T> type) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        Fragment last = fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
        return type.isInstance(last) && last.getView() != null ? type.cast(last) : null;
    }

    /** The message of the dialog on top, or "". */
    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that exists but has been dismissed counts as none, so message() returns ""
        // after a dismiss and a wait for a new message can't match an old one.
        View text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return text instanceof TextView ? ((TextView) text).getText().toString() : "";
    }

    /** Gives the host's geocoder one answer for the map's next look-up. */
    static LatLng geocodes(MainActivity activity, double lat, double lng, String street, String number) throws Exception {
        Address address = new Address(Locale.ENGLISH);
        address.setLatitude(lat);
        address.setLongitude(lng);
        address.setLocality("Amsterdam");
        address.setThoroughfare(street);
        address.setSubThoroughfare(number);
        address.setCountryCode("NL");
        address.setAddressLine(0, street + " " + number + ", Amsterdam");
        // The geocoder is the map fragment's own instance, read by reflection, so its shadow
        // answers the look-ups that fragment makes. setFromLocation replaces the answer list, here
        // with a single address.
        Field field = MapFragment.class.getDeclaredField("mGeocoder");
        field.setAccessible(true);
        shadowOf((Geocoder) field.get(map(activity))).setFromLocation(List.of(address));
        return new LatLng(lat, lng);
    }

    /** Drags the map so that the pin stands on the place (a first move sets the zoom, a pan then looks the place up). */
    static void drag(MainActivity activity, LatLng to) {
        GoogleMap googleMap = (GoogleMap) map(activity).getMap();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(to, 15));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(to, 15));
    }

    /**
     * Pickup by my location and then by the map pin, a pickup time an hour on (or, if asked, an
     * earlier one and then the minimal one), the destination by searching for a place (a
     * prediction) and then for a POI (the airport), and the route.
     */
    static View vehicleStep(MainActivity activity, boolean earlier) throws Exception {
        View screen = activity.getWindow().getDecorView();
        TextView search = screen.findViewById(R.id.search_location);
        // The GPS last-known location and the geocoder answer share the same coordinates, so the
        // my-location button resolves to "Amsterdam, Dam 1" in the search field.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.3731);
        here.setLongitude(4.8926);
        here.setTime(System.currentTimeMillis());
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        geocodes(activity, 52.3731, 4.8926, "Dam", "1");
        screen.findViewById(R.id.my_location_button).performClick();
        assertTrue(run(() -> search.getText().toString().equals("Amsterdam, Dam 1")));
        // The pin then moves to a second place with its own geocoder answer, so the pickup must
        // follow the map rather than keep the location fix.
        drag(activity, geocodes(activity, 52.3763, 4.8966, "Damrak", "1"));
        assertTrue(run(() -> search.getText().toString().equals("Amsterdam, Damrak 1")));
        TextView arrival = screen.findViewById(R.id.arrival_time);
        // The arrival text is matched by its form only, with any number of minutes.
        assertTrue(run(() -> arrival.getText().toString().matches("Arrival in \\d+ min")));
        TextView button = screen.findViewById(R.id.prebook_button);
        button.performClick();

        // The wait needs the picker page as well as the dialog, because the next lines read the
        // picker's hour.
        assertTrue(run(() -> ShadowDialog.getLatestDialog() instanceof PickTimeDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.page_time_picker) != null));
        Dialog time = ShadowDialog.getLatestDialog();
        TimePicker picker = time.findViewById(R.id.page_time_picker);
        // The picker opens at the minimal time, in Zurich time; its day is the first on which that time is still to come.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Europe/Zurich")), at = now.withHour(picker.getHour()).withMinute(picker.getMinute());
        LocalDate day = (at.isBefore(now) ? at.plusDays(1) : at).toLocalDate();
        if (earlier) {
            // With earlier set, the hour goes back one, possibly into the previous day. The app
            // turns this down with a message dialog over the time dialog, and the time dialog must
            // still be open after that message is dismissed.
            day = hourOn((PickTimeDialog) time, day, -1);
            time.findViewById(R.id.time_continue_order).performClick();
            assertTrue(run(() -> !(ShadowDialog.getLatestDialog() instanceof PickTimeDialog)));
            assertEquals("Please choose a date in the future.", message());
            ShadowDialog.getLatestDialog().dismiss();
            assertTrue(time.isShowing());
        }
        // Moves one hour on from the picker's current hour. Without earlier, that is an hour past
        // the minimal time. With earlier, it undoes the step back and lands on the minimal time
        // itself, both hour and day.
        hourOn((PickTimeDialog) time, day, 1);
        time.findViewById(R.id.time_continue_order).performClick();
        // The button's label changing to "Confirm destination" marks the switch from choosing the
        // pickup to choosing the destination.
        assertTrue(run(() -> !time.isShowing() && button.getText().toString().equals("Confirm destination")));

        // Focus comes first so the text change filters the AutoCompleteTextView and can open its
        // popup, which the wait requires before a row is chosen.
        search.requestFocus();
        AutoCompleteTextView complete = (AutoCompleteTextView) search;
        search.setText("rijksmuseum");
        // The first suggestion must be a place prediction with the expected place id rather than a
        // POI, so this search goes through the place look-up path.
        assertTrue(run(() -> complete.getAdapter().getCount() > 0 && complete.getAdapter().getItem(0) instanceof AutocompletePrediction
                && "place-rijksmuseum".equals(((AutocompletePrediction) complete.getAdapter().getItem(0)).getPlaceId()) && complete.isPopupShowing()));
        complete.setListSelection(0);
        complete.performCompletion();
        assertTrue(run(() -> search.getText().toString().endsWith(", Museumstraat 1")));
        search.requestFocus();
        // A second search replaces the destination. This time the first row is a POI, whose name
        // fills the field exactly.
        search.setText("schiphol");
        assertTrue(run(() -> complete.getAdapter().getCount() > 0 && complete.getAdapter().getItem(0) instanceof POI && complete.isPopupShowing()));
        complete.setListSelection(0);
        complete.performCompletion();
        assertEquals("Schiphol Airport", search.getText().toString());
        button.performClick();
        assertTrue(run(() -> button.getText().toString().equals("Select vehicle")));
        // The drawn route is checked as exactly one polyline in the map fragment's private list,
        // read by reflection inside the wait, which rethrows access errors as AssertionError.
        Field lines = MapFragment.class.getDeclaredField("mPolyLineList");
        lines.setAccessible(true);
        assertTrue(run(() -> {
            try {
                return ((List<?>) lines.get(map(activity))).size() == 1;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
        return screen;
    }

    /**
     * Moves the time picker's hour one on or back and, where that passes midnight, also picks the
     * next or previous day on the date page (as the calendar reports a tapped day); returns the day.
     */
    static LocalDate hourOn(PickTimeDialog time, LocalDate day, int hours) {
        TimePicker picker = time.findViewById(R.id.page_time_picker);
        // The hour may leave 0–23, and (hour + 24) % 24 folds it back. For example, 23 + 1 = 24
        // becomes 0 with the day plus one, and 0 - 1 = -1 becomes 23 with the day minus one.
        // Callers pass +1 or -1, since plusDays(hours) moves the day by the hour step itself.
        int hour = picker.getHour() + hours;
        picker.setHour((hour + 24) % 24);
        if (hour < 0 || hour > 23) {
            day = day.plusDays(hours);
            // The date page is opened with the date button and checked to be the pager's second
            // page before the day is reported. onSelectedDayChange takes a zero-based month, so
            // the code subtracts one from the month value.
            time.findViewById(R.id.date_button).performClick();
            assertTrue(time.mPager.getCurrentItem() == 1 && time.findViewById(R.id.page_date_picker) != null);
            time.onSelectedDayChange(time.findViewById(R.id.page_date_picker), day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        }
        return day;
    }

    /** The vehicle list of the vehicle step; the taxi opens the summary. */
    static View summary(MainActivity activity) throws Exception {
        View screen = vehicleStep(activity, false);
        screen.findViewById(R.id.prebook_button).performClick();
        // Three rows must be drawn: row 0 is the taxi at a fixed €36.00, and row 2 is unavailable.
        assertTrue(run(() -> screen.findViewById(R.id.vehicle_list) != null && ((ListView) screen.findViewById(R.id.vehicle_list)).getChildCount() == 3));
        ListView vehicles = screen.findViewById(R.id.vehicle_list);
        assertTrue(Hosts.texts(vehicles.getChildAt(0)).containsAll(List.of("Taxi", "Fixed price", "€36.00")));
        assertTrue(Hosts.texts(vehicles.getChildAt(2)).contains("Not available"));
        // Tapping the taxi opens OrderSummaryFragment. The wait also needs the flight-number field
        // visible, since the tests type into it afterwards.
        vehicles.performItemClick(vehicles.getChildAt(0), 0, 0);
        assertTrue(run(() -> top(activity, OrderSummaryFragment.class) != null
                && screen.findViewById(R.id.flight_number_container).getVisibility() == View.VISIBLE));
        return screen;
    }

    /** Picks the row with the text in the payment settings list opened from the summary. */
    static void choosePayment(View screen, String text) throws Exception {
        screen.findViewById(R.id.summary_payment_methode_container).performClick();
        // More than one row must be drawn before the search, because the list fills in after the
        // click.
        assertTrue(run(() -> screen.findViewById(R.id.payment_mothodlist) != null && ((ListView) screen.findViewById(R.id.payment_mothodlist)).getChildCount() > 1));
        ListView methods = screen.findViewById(R.id.payment_mothodlist);
        // Every row whose texts include the label is clicked, with no break, so duplicate labels
        // would each get a click.
        for (int i = 0; i < methods.getChildCount(); i++) {
            if (Hosts.texts(methods.getChildAt(i)).contains(text)) {
                methods.performItemClick(methods.getChildAt(i), i, 0);
            }
        }
        // The wait ends back on the summary, where the confirm button exists and the chosen label
        // is shown.
        assertTrue(run(() -> screen.findViewById(R.id.confirm_button) != null && Hosts.texts(screen).contains(text)));
    }

    @Test
    public void orderRide() throws Exception {
        MainActivity activity = main("u-order");
        View screen = summary(activity);
        OrderSummaryFragment summary = top(activity, OrderSummaryFragment.class);
        // The ride id travels in the summary's arguments under the bundle_rideid key and names the
        // server record checked after booking.
        String rideId = summary.getArguments().getString(activity.getString(R.string.bundle_rideid));
        assertTrue(Hosts.texts(screen).containsAll(List.of("Schiphol Airport", "Select payment method", "€ 36.00")));
        choosePayment(screen, "Cash in the taxi");
        ((TextView) screen.findViewById(R.id.summary_flight_number)).setText("KL1234");
        ((TextView) screen.findViewById(R.id.summary_driver_note)).setText("At the flower stall");
        screen.findViewById(R.id.confirm_button).performClick();
        Map<String, Object> ride = Hosts.server().get("rides", rideId);
        assertTrue(run(() -> top(activity, ActiveRideFragment.class) != null && Hosts.texts(screen).contains(ride.get("foreignId"))));
        // Either of the two statuses is accepted as a booked ride.
        assertTrue(List.of("processing", "accepted").contains(ride.get("status")));
        // The amount is in cents, so €36.00 appears as "3600". The destination's POI code comes
        // from the Schiphol POI chosen in vehicleStep.
        assertEquals(List.of("KL1234", "At the flower stall", "3600", "vehicle_taxi", "AMS"), List.of(ride.get("flightNumber"),
                ride.get("note"), ride.get("amount"), ride.get("vehicleType"), ((Map<?, ?>) ride.get("destination")).get("poiCode")));
    }

    @Test
    public void couponResults() throws Exception {
        MainActivity activity = main("u-coupon");
        View screen = summary(activity);
        screen.findViewById(R.id.coupon_container).performClick();
        assertTrue(run(() -> top(activity, CouponFragment.class) != null));
        View coupon = top(activity, CouponFragment.class).getView();
        TextView code = coupon.findViewById(R.id.code);
        // Each pair is a code and the text expected after validating it. For a refused code, that
        // text is the hint of the emptied field. For the accepted one, it is the discounted price,
        // and the code with surrounding spaces must still be accepted.
        for (String[] tried : new String[][]{{"nope", "This coupon is not valid"}, {"usedonce", "This coupon has already been used"},
                {"summer2020", "This coupon has expired"}, {" fiveoff ", "€ 31."}}) {
            code.requestFocus();
            code.setText(tried[0]);
            coupon.findViewById(R.id.button_validate).performClick();
            // Since && binds tighter than ||, the error hint and the empty field count together as
            // one outcome, and the discounted price as the other.
            assertTrue(tried[0], run(() -> tried[1].equals(code.getHint().toString()) && code.getText().length() == 0
                    || tried[1].equals(((TextView) coupon.findViewById(R.id.discounted_price)).getText().toString())));
        }
        // Using the coupon returns to the summary at €31.00 with a remove action. Tapping the
        // container again removes the coupon at once, back to €36.00 with no wait.
        coupon.findViewById(R.id.button_use).performClick();
        assertTrue(run(() -> top(activity, OrderSummaryFragment.class) != null && Hosts.texts(screen).containsAll(List.of("Remove coupon", "€ 31.00"))));
        screen.findViewById(R.id.coupon_container).performClick();
        assertTrue(Hosts.texts(screen).containsAll(List.of("Add coupon", "€ 36.00")));
    }

    /**
     * Each method's fee (2 % + € 0.25, € 0.50, none) is added once to the price shown and
     * sent, however often the list is opened; a refused card, then cash books the ride.
     */
    @Test
    public void paymentMethodForRide() throws Exception {
        // The payment data is stored on the server before main runs, so it is in the list the app
        // loads for this user.
        Hosts.server().put("paymentData", Map.of("id", "pd-u-pay", "userId", "u-pay", "paymentMethodId", "580f3fb00aa1af09650cdd01", "status", "completed",
                "data", Map.of("card", Map.of("number", "1111"), "label", "Visa", "brand", "visa")));
        MainActivity activity = main("u-pay");
        View screen = summary(activity);
        OrderSummaryFragment summary = top(activity, OrderSummaryFragment.class);
        String rideId = summary.getArguments().getString(activity.getString(R.string.bundle_rideid));
        // Worked fees: Visa is 36.00 + 2 % (0.72) + 0.25 = 36.97, and card in the taxi is 36.00 +
        // 0.50 = 36.50. Choosing Visa twice in a row, and again after the other method, shows the
        // fee is swapped and never stacked.
        for (String[] step : new String[][]{{"Visa", "€ 36.97"}, {"Visa", "€ 36.97"}, {"Credit card in the taxi", "€ 36.50"}, {"Visa", "€ 36.97"}}) {
            choosePayment(screen, step[0]);
            assertTrue(step[0] + Hosts.texts(screen), Hosts.texts(screen).contains(step[1]));
        }
        assertTrue(Hosts.texts(screen).contains("**** **** **** 1111"));
        screen.findViewById(R.id.confirm_button).performClick();
        assertTrue(run(() -> "The payment has not been completed.".equals(message())));
        ShadowDialog.getLatestDialog().dismiss();
        // The payment id is read from the fragment's private mPayment by reflection, to look up
        // the server record, which holds 3697 cents for €36.97.
        Field field = OrderSummaryFragment.class.getDeclaredField("mPayment");
        field.setAccessible(true);
        String paymentId = ((Payment) field.get(summary)).getId();
        assertEquals("3697", Hosts.server().get("payments", paymentId).get("amount"));
        // Switching to cash drops the fee to €36.00. After booking, the same payment record shows
        // 3600 and authorised.
        choosePayment(screen, "Cash in the taxi");
        assertTrue(Hosts.texts(screen).contains("€ 36.00"));
        screen.findViewById(R.id.confirm_button).performClick();
        assertTrue(run(() -> top(activity, ActiveRideFragment.class) != null));
        assertEquals(List.of("3600", "3600", "authorised"), List.of(Hosts.server().get("rides", rideId).get("amount"),
                Hosts.server().get("payments", paymentId).get("amount"), Hosts.server().get("payments", paymentId).get("status")));
    }

    /**
     * A card the bank refuses leaves the ride unbooked with a message; a booking the server turns
     * down (the taxi switched off meanwhile) can be tried again, and then books in cash.
     */
    @Test
    public void refusedPaymentAndBooking() throws Exception {
        // Same setup as the paid card, but with status refused and a card ending 3333.
        Hosts.server().put("paymentData", Map.of("id", "pd-u-refused", "userId", "u-refused", "paymentMethodId", "580f3fb00aa1af09650cdd01", "status", "refused",
                "data", Map.of("card", Map.of("number", "3333"), "label", "Visa", "brand", "visa")));
        MainActivity activity = main("u-refused");
        View screen = summary(activity);
        String rideId = top(activity, OrderSummaryFragment.class).getArguments().getString(activity.getString(R.string.bundle_rideid));
        choosePayment(screen, "Visa");
        screen.findViewById(R.id.confirm_button).performClick();
        assertTrue(run(() -> "The payment failed. Please try again.".equals(message())));
        ShadowDialog.getLatestDialog().dismiss();
        // The refused payment leaves the ride as a draft on the server.
        assertEquals("draft", Hosts.server().get("rides", rideId).get("status"));
        choosePayment(screen, "Cash in the taxi");
        String taxi = "5b1f00000000000000000001";
        try {
            // The taxi type is switched off on the server for one booking attempt only. finally
            // turns it back on even if the assertion fails, since later tests share the server.
            Hosts.server().put("vehicleTypes", Map.of("id", taxi, "active", false));
            screen.findViewById(R.id.confirm_button).performClick();
            assertTrue(run(() -> "This vehicle is no longer available.".equals(message())));
            ShadowDialog.getLatestDialog().dismiss();
        } finally {
            Hosts.server().put("vehicleTypes", Map.of("id", taxi, "active", true));
        }
        // The retry books once the type is active again, so the turned-down booking left the
        // summary usable.
        screen.findViewById(R.id.confirm_button).performClick();
        assertTrue(run(() -> top(activity, ActiveRideFragment.class) != null));
    }

    /**
     * The minimal request date turns an earlier pickup time away; at the minimal time the van is
     * only for later and takes its first possible time; a default card adds its transaction fee
     * (2 % + € 0.25) to the price.
     */
    @Test
    public void minimalDateLaterVehicleAndFee() throws Exception {
        Hosts.server().put("paymentData", Map.of("id", "pd-u-fee", "userId", "u-fee", "paymentMethodId", "580f3fb00aa1af09650cdd01", "status", "completed",
                "data", Map.of("card", Map.of("number", "2222"), "label", "Visa", "brand", "visa")));
        MainActivity activity = main("u-fee");
        // The default method preference names the payment data id put on the server above.
        Application.setPrefString(R.string.shared_pref_default_paymentmethod, "pd-u-fee");
        // The start asks for the methods and the payment data at once; data that come first are
        // all dropped as of no known method, so they are asked for again once the methods are in.
        Application.getAllPaymentData(new ListCallback<PaymentData>() {
            @Override
            public void onSuccess(List<PaymentData> list) {
            }

            @Override
            public void onError(Throwable t) {
            }
        }, true);
        // Waits until the refetched list holds that record, so the default card is known before
        // the price is drawn.
        assertTrue(run(() -> Application.getPaymentData("pd-u-fee") != null));
        // earlier is true, so the time picker first goes back an hour and the refusal of a time
        // before the minimal date is part of this run.
        View screen = vehicleStep(activity, true);
        screen.findViewById(R.id.prebook_button).performClick();
        // getCount is used rather than getChildCount because all four rows may not be drawn, and
        // the rows below are built through the adapter directly.
        assertTrue(run(() -> screen.findViewById(R.id.vehicle_list) != null && ((ListView) screen.findViewById(R.id.vehicle_list)).getCount() == 4));
        ListView vehicles = screen.findViewById(R.id.vehicle_list);
        View van = vehicles.getAdapter().getView(3, null, vehicles);
        assertEquals("Only for later", Hosts.texts(vehicles.getAdapter().getView(2, null, vehicles)).get(0));
        // The van row's fourth text is its availability line.
        String from = Hosts.texts(van).get(3);
        // From 23:15 (local time) the van's first time is tomorrow, which shows as its date; hour 0 too, for a list drawn just before midnight.
        assertTrue(from, from.matches("Available from " + (List.of(23, 0).contains(LocalTime.now().getHour()) ? "(Today|\\d\\d-\\d\\d-\\d{4})" : "Today") + " at \\d\\d:\\d\\d"));
        vehicles.performItemClick(van, 3, 0);
        assertTrue(run(() -> top(activity, OrderSummaryFragment.class) != null && Hosts.texts(screen).contains("Visa")));
        // The default card is preselected, with its fee already in the shown price.
        assertTrue(Hosts.texts(screen).containsAll(List.of("**** **** **** 2222", "€ 51.65")));
        String rideId = top(activity, OrderSummaryFragment.class).getArguments().getString(activity.getString(R.string.bundle_rideid));
        // The time is the last five characters of the availability text. For example, "Available
        // from Today at 14:30" requires "T14:30:00" in the stored requested date.
        assertTrue(Hosts.server().get("rides", rideId).get("requestedDate").toString().contains("T" + from.substring(from.length() - 5) + ":00"));
    }

    /**
     * Builds a taxi VehicleType for the adapter tests. A null amount means no fixed price, normal
     * is only set together with an amount, and etp is now plus etpMinutes.
     */
    static VehicleType vehicle(String availability, Integer amount, Integer normal, String suitcases, int etpMinutes, Supplier... suppliers) {
        VehicleType vehicle = new VehicleType();
        vehicle.setTag("vehicle_taxi");
        vehicle.setIcon("taxi");
        vehicle.setMaxPeople("4");
        vehicle.setAvailability(availability);
        vehicle.setFixedAmount(amount != null);
        if (amount != null) {
            vehicle.setAmount(amount);
            vehicle.setDefaultAmount(normal);
        }
        vehicle.setMaxSuitcases(suitcases);
        vehicle.setEtp(DateTime.now().plusMinutes(etpMinutes));
        // The varargs array becomes the list's elements, so passing no suppliers gives an empty
        // list.
        vehicle.setSupplier(List.of((Object[]) suppliers));
        return vehicle;
    }

    /** A supplier of another company whose amount in cents is a hundred times its wait in minutes. */
    static Supplier supplier(String company, int etpMinutes) {
        Supplier supplier = new Supplier();
        supplier.setCompanyId(company);
        // For example, 20 minutes gives 2000 cents, so a test can read the wait back from an
        // alternative's amount.
        supplier.setAmount(100 * etpMinutes);
        supplier.setEtp(DateTime.now().plusMinutes(etpMinutes).toString());
        return supplier;
    }

    /**
     * A row drawn again for another vehicle shows that vehicle's price, normal price and luggage,
     * and its wait in whole minutes however far off; each supplier's alternative its own wait, and
     * its own supplier first (VehicleFragment books it with the first supplier's company).
     */
    @Test
    public void vehicleRows() throws Exception {
        MainActivity activity = main("u-rows");
        // Four vehicles are built. The first has no fixed price and a 90-minute wait, the second
        // is fixed at €30.00 with a normal €36.00 and 3 suitcases, and the last two are
        // unavailable with one and two suppliers.
        VehicleAdapter adapter = new VehicleAdapter(activity, List.of(vehicle("available", null, null, null, 90), vehicle("available", 3000, 3600, "3", 5),
                vehicle("UNAVAILABLE", 3000, 3000, "3", 60, supplier("c1", 20)), vehicle("UNAVAILABLE", 3000, 3000, "3", 60, supplier("c1", 40), supplier("c2", 50))));
        ViewGroup parent = new FrameLayout(activity);
        View row = adapter.getView(0, null, parent);
        // The 90-minute etp is expected to show as 91 or 92 minutes.
        assertTrue(Hosts.texts(row).toString(), Hosts.texts(row).stream().anyMatch(text -> text.matches("Here in 9[12] min")));
        // Row 0's view is passed back as convertView for position 1, so it must be redrawn with
        // vehicle 1's price, normal price and luggage.
        assertTrue(Hosts.texts(adapter.getView(1, row, parent)).containsAll(List.of("€30.00", "€36.00", "3")));
        // The adapter shows nine items for the four vehicles. The positions from 4 on that hold a
        // VehicleType are the alternatives checked below.
        assertEquals(9, adapter.getCount());
        for (int i = 4; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof VehicleType) {
                VehicleType alternative = (VehicleType) adapter.getItem(i);
                // The amount is the first supplier's, a hundred cents per minute of wait, so
                // dividing by 100 recovers the minutes. For example, 4000 gives 40 and accepts
                // "Here in 41 min" or "Here in 42 min".
                long minutes = alternative.getAmount() / 100;
                assertEquals(alternative.getAmount(), Long.valueOf(alternative.getSupplier().get(0).getAmount()));
                assertTrue(Hosts.texts(adapter.getView(i, null, parent)).stream().anyMatch(text -> text.matches("Here in (" + (minutes + 1) + "|" + (minutes + 2) + ") min")));
            }
        }
    }

    /** The 29th of February of a leap year can be picked while the picked date lies in another year. */
    @Test
    public void leapDay() throws Exception {
        MainActivity activity = main("u-leap");
        PickTimeDialog time = new PickTimeDialog(activity);
        time.setmMinimalDate(DateTime.now());
        time.show();
        // For example, 2025 / 4 * 4 + 4 = 2028, and 2024 also gives 2028.
        int leap = LocalDate.now().getYear() / 4 * 4 + 4;
        // Months are zero-based here. The first call picks 1 March of the year before, then the
        // next picks 29 February (month 1) of the leap year, so the change crosses years.
        time.onSelectedDayChange(null, leap - 1, 2, 1);
        time.onSelectedDayChange(null, leap, 1, 29);
        assertEquals("29 Feb " + leap, ((TextView) time.findViewById(R.id.date_button)).getText().toString());
    }

    /** One vehicle type left: unavailable in the area, none at all, or available and straight to the summary. */
    @Test
    public void singleVehicleType() throws Exception {
        MainActivity activity = main("u-vehicle");
        View screen = vehicleStep(activity, false);
        String taxi = "5b1f00000000000000000001";
        try {
            // The two other types are switched off so the taxi is the only type left.
            for (String other : new String[]{"5b1f00000000000000000002", "5b1f00000000000000000003"}) {
                Hosts.server().put("vehicleTypes", Map.of("id", other, "active", false));
            }
            // Each step changes the taxi record, taps the button and expects its message. A 1 km
            // radius leaves the pickup outside the area, and inactive leaves no vehicle at all.
            for (Object[] step : new Object[][]{{Map.of("id", taxi, "radiusKm", 1.0), "This vehicle is not available in this area."},
                    {Map.of("id", taxi, "active", false), "There are no vehicles available for this ride."}}) {
                Hosts.server().put("vehicleTypes", (Map<String, Object>) step[0]);
                screen.findViewById(R.id.prebook_button).performClick();
                assertTrue(run(() -> step[1].equals(message())));
                ShadowDialog.getLatestDialog().dismiss();
            }
            // With one active type in range, the list is skipped and the summary opens at €36.00.
            Hosts.server().put("vehicleTypes", Map.of("id", taxi, "active", true, "radiusKm", 60.0));
            screen.findViewById(R.id.prebook_button).performClick();
            assertTrue(run(() -> top(activity, OrderSummaryFragment.class) != null && Hosts.texts(screen).contains("€ 36.00")));
        } finally {
            // Sets all three types active again and the taxi's radius back to 60 km on the shared
            // server.
            for (String type : new String[]{taxi, "5b1f00000000000000000002", "5b1f00000000000000000003"}) {
                Hosts.server().put("vehicleTypes", Map.of("id", type, "active", true));
            }
            Hosts.server().put("vehicleTypes", Map.of("id", taxi, "radiusKm", 60.0));
        }
    }

    /** A turned phone makes the order screen anew with the order so far; the old screen's place search stops listening on the bus. */
    @Test
    public void searchReleasedWhenTurned() throws Exception {
        MainActivity activity = main("u-turn");
        vehicleStep(activity, false);
        // The order fragment is a sibling of the map fragment under the same parent, found by the
        // tag "order".
        Fragment order = map(activity).getParentFragment().getChildFragmentManager().findFragmentByTag("order");
        List<String> texts = Hosts.texts(order.getView());
        Field field = OrderFragment.class.getDeclaredField("mAdapter");
        field.setAccessible(true);
        // The old order fragment's search adapter is kept so its EventBus registration can be
        // checked after the activity is recreated.
        Object search = field.get(order);
        // Recreates through the controller main() stored, as a configuration change would.
        MainActivity turned = controller.recreate().get();
        assertTrue(run(() -> !EventBus.getDefault().isRegistered(search)));
        // The new order screen must show the same texts as the old one.
        assertEquals(texts, Hosts.texts(map(turned).getParentFragment().getChildFragmentManager().findFragmentByTag("order").getView()));
    }

    @Test
    public void callCompany() throws Exception {
        MainActivity activity = main("u-call");
        // The call button sits in the order fragment's toolbar and must be visible to a logged-in
        // user.
        View call = map(activity).getParentFragment().getChildFragmentManager().findFragmentByTag("order").getView().findViewById(R.id.toolbar_call);
        assertEquals(View.VISIBLE, call.getVisibility());
        call.performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the company's number as a tel: URI and is only opened in the
        // dialer, not called.
        assertEquals("tel:020-555-0123", dial.getDataString());
    }
}
