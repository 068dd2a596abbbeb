/*
 * Drives the payment set-up screens of MainActivity under Robolectric against the server from
 * Hosts.server(), using helpers shared from PaymentJobsTest such as paymentSettings, add, shown,
 * tapRow and row. Hosted-page methods go through paymentPage, which posts the set-up screen's
 * arguments as a form to the server's skipDetails page, reads the link that comes back and hands
 * it to the activity's onNewIntent as a deep link. Tests that depend on payment loop over paid
 * false, then true, so the refused branch runs first and the accepted one leaves the method listed
 * for the final checks. The server's paid flag and BraintreeBilling's are static state shared
 * across tests and are reset after each test by unpaid.
 */
package com.peldafen.passenger;

import static com.peldafen.passenger.PaymentJobsTest.add;
import static com.peldafen.passenger.PaymentJobsTest.dialogMessage;
import static com.peldafen.passenger.PaymentJobsTest.fillCard;
import static com.peldafen.passenger.PaymentJobsTest.icon;
import static com.peldafen.passenger.PaymentJobsTest.list;
import static com.peldafen.passenger.PaymentJobsTest.paymentData;
import static com.peldafen.passenger.PaymentJobsTest.paymentSettings;
import static com.peldafen.passenger.PaymentJobsTest.row;
import static com.peldafen.passenger.PaymentJobsTest.shown;
import static com.peldafen.passenger.PaymentJobsTest.tapRow;
import static com.peldafen.passenger.PaymentJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.braintreepayments.api.BraintreeBilling;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.AddPaymentDataFragment;
import com.peldafen.passenger.fragments.CreditcardFormFragment;
import com.peldafen.passenger.fragments.IdealBankSelectFragment;
import com.peldafen.passenger.fragments.IdealDetailFragment;
import com.peldafen.passenger.fragments.IdealSetupFragment;
import com.peldafen.passenger.fragments.OnAccountDetailsFragment;
import com.peldafen.passenger.fragments.OnAccountRequestFragment;
import com.peldafen.passenger.fragments.OrderSummaryFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;
import com.peldafen.passenger.fragments.PaypalDetailFragment;
import com.peldafen.passenger.fragments.PaypalSetupFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/** iDEAL (set-up, details, paying a ride), PayPal, on-account and Sign2Pay, and the Braintree card. */
@RunWith(RobolectricTestRunner.class)
public class PaymentSetupJobsTest extends Hosts {
    /**
     * Resets both paid switches so that a test which turned them on does not carry an accepted
     * payment into the next test.
     */
    @After
    public void unpaid() throws Exception {
        Hosts.server().setPaid(false);
        BraintreeBilling.paid(false, null);
    }

    /** The link a page of the server leads to (GET, or POST of the form), resolved against the page. */
    static String link(String url, String form) throws IOException {
        // openConnection sends nothing yet; the request goes out when a stream is first taken, so
        // with a form the body is written before getInputStream reads the answer.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            // setDoOutput makes HttpURLConnection send the written bytes as a POST body; without a
            // form the request stays a GET.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        String page = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Only the first href in the page counts; the assertion prints the whole page when there
        // is none, so a page without a link fails here instead of at group(1).
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, m.find());
        // Resolving against the request URL turns a relative href into an absolute one on the same
        // host; an absolute href comes back unchanged.
        return URI.create(url).resolve(m.group(1)).toString();
    }

    /** Lets the main looper and the app's background work run for the time. */
    static void settle(int millis) throws InterruptedException {
        // The deadline is wall-clock time, so the wait also covers work on real background threads
        // and not only the main looper.
        long end = System.currentTimeMillis() + millis;
        // The condition turns true only after the time has passed, so until keeps running queued
        // work for the whole span.
        Hosts.until(() -> System.currentTimeMillis() > end);
    }

    /** The Adyen payment page the set-up screen posts its form to, and its result coming back through the app's deep link. */
    static void paymentPage(MainActivity activity, String brandCode) throws Exception {
        // The arguments of whichever fragment is on screen carry the reference that the hosted
        // page is given.
        Bundle args = shown(activity).getArguments();
        // When the booking flag is set the order id is used as the merchant reference, and
        // otherwise the payment-data id.
        String reference = args.getString(activity.getString(args.getBoolean(activity.getString(R.string.bundle_booking_ride)) ? R.string.bundle_orderid : R.string.bundle_paymentdata_id));
        // The issuer id is the bank chosen on the bank list; if the arguments lack it, getString
        // gives null and the concatenation writes "null".
        String form = "brandCode=" + brandCode + "&issuerId=" + args.getString(activity.getString(R.string.bundle_issuer_id))
                + "&merchantReference=" + reference + "&shopperEmail=ann@example.com&skinCode=SKIN0001";
        // The page's link is the result URL; wrapping it in an ACTION_VIEW intent imitates the
        // browser handing the app its deep link.
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse(link(Hosts.server().url() + "/hpp/skipDetails.shtml", form)));
        // onNewIntent is not public, so reflection with setAccessible is needed to call it from
        // the test.
        Method newIntent = MainActivity.class.getDeclaredMethod("onNewIntent", Intent.class);
        newIntent.setAccessible(true);
        newIntent.invoke(activity, deepLink);
        // idle runs what onNewIntent posted; idleFor then advances the paused looper two seconds
        // so that delayed callbacks fire as well.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Waits for a showing support AlertDialog and presses its positive button; the remove flows
     * here use it to accept the delete question.
     */
    static void confirm() throws Exception {
        // The latest dialog can be an older, dismissed one, so its type and isShowing are both
        // checked before the click.
        assertTrue(Hosts.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Runs the set-up twice: unpaid, the payment data created when the bank is chosen is gone
     * after the page returns; paid, it stays and is listed with the chosen bank's icon.
     */
    @Test
    public void idealSetUpIsRefusedUnlessPaidThenListed() throws Exception {
        MainActivity activity = paymentSettings("u-ideal");
        StandInServer server = Hosts.server();
        for (boolean paid : new boolean[]{false, true}) {
            server.setPaid(paid);
            add(activity, R.id.ideal_container, true);
            assertTrue(Hosts.until(() -> shown(activity) instanceof IdealBankSelectFragment));
            tapRow(activity.findViewById(R.id.ideal_banks_list), "Bank B");
            assertTrue(Hosts.until(() -> shown(activity) instanceof IdealSetupFragment));
            String id = shown(activity).getArguments().getString(activity.getString(R.string.bundle_paymentdata_id));
            // The record already exists once the set-up screen opens, before any payment; the
            // unpaid round then sees it removed.
            assertTrue(server.get("paymentData", id) != null);
            paymentPage(activity, "ideal");
            assertTrue(Hosts.until(() -> shown(activity) instanceof PaymentSettingsFragment && list(activity).getAdapter() != null));
            // Compares booleans: the unpaid round expects the record deleted, the paid round
            // expects it kept.
            assertEquals(paid, server.get("paymentData", id) != null);
        }
        // After the paid round the entry is labelled with the form's shopperEmail, and its icon
        // ties it to Bank B, chosen in both rounds.
        assertTrue(Hosts.until(() -> row(list(activity), "ann@example.com") >= 0));
        assertEquals(R.drawable.bankb, icon(list(activity).getChildAt(row(list(activity), "ann@example.com")), R.id.paymentdata_item_icon));
        tapRow(activity, "ann@example.com");
        assertTrue(Hosts.until(() -> shown(activity) instanceof IdealDetailFragment));
        assertEquals(R.drawable.bankb, icon(activity.findViewById(R.id.container), R.id.bank_icon));
    }

    /**
     * iDEAL direct for a ride, offered among the taxi's methods (none marked default): a bank
     * (each with its icon), the payment page; refused while unpaid, then paid books the ride.
     */
    @Test
    public void idealPaymentDuringBooking() throws Exception {
        // main and summary from OrderingJobsTest leave the order summary on screen with a ride id
        // in its arguments.
        MainActivity activity = OrderingJobsTest.main("u-ideal-ride");
        View screen = OrderingJobsTest.summary(activity);
        String rideId = OrderingJobsTest.top(activity, OrderSummaryFragment.class).getArguments().getString(activity.getString(R.string.bundle_rideid));
        for (boolean paid : new boolean[]{false, true}) {
            Hosts.server().setPaid(paid);
            screen.findViewById(R.id.summary_payment_methode_container).performClick();
            // The method list counts as ready once the cash row shows.
            assertTrue(OrderingJobsTest.run(() -> list(activity) != null && row(list(activity), "Cash in the taxi") >= 0));
            ListView methods = list(activity);
            // No row reads Default, so none of the taxi's methods is preselected.
            assertFalse(Hosts.texts(methods).contains("Default"));
            assertEquals(R.drawable.ideal, icon(methods.getChildAt(row(methods, "iDEAL")), R.id.paymentdata_item_icon));
            tapRow(methods, "iDEAL");
            assertTrue(OrderingJobsTest.run(() -> screen.findViewById(R.id.confirm_button) != null && Hosts.texts(screen).contains("iDEAL")));
            screen.findViewById(R.id.confirm_button).performClick();
            assertTrue(OrderingJobsTest.run(() -> shown(activity) instanceof IdealBankSelectFragment));
            ListView banks = activity.findViewById(R.id.ideal_banks_list);
            assertTrue(Hosts.until(() -> row(banks, "Bank C") >= 0));
            // The three banks come in list order A, B and C, each with its own drawable.
            assertEquals(List.of(R.drawable.banka, R.drawable.bankb, R.drawable.bankc), List.of(icon(banks.getChildAt(0), R.id.bank_icon),
                    icon(banks.getChildAt(1), R.id.bank_icon), icon(banks.getChildAt(2), R.id.bank_icon)));
            tapRow(banks, "Bank B");
            assertTrue(OrderingJobsTest.run(() -> shown(activity) instanceof IdealSetupFragment));
            paymentPage(activity, "ideal");
            // Only the unpaid round gets the failure dialog; the paid round goes on to the active
            // ride check after the loop.
            if (!paid) {
                assertEquals("The payment failed. Please try again.", dialogMessage());
            }
        }
        // The ride record gives the foreignId that the active ride screen must show once the
        // booking is made.
        Map<String, Object> ride = Hosts.server().get("rides", rideId);
        assertTrue(OrderingJobsTest.run(() -> OrderingJobsTest.top(activity, ActiveRideFragment.class) != null && Hosts.texts(screen).contains(ride.get("foreignId"))));
    }

    /**
     * Builds the fields of an iDEAL account: a nested bank map with owner and IBAN, plus the label
     * that the settings list shows.
     */
    static Map<String, Object> idealAccount(String label) {
        Map<String, Object> bank = new HashMap<>(), data = new HashMap<>();
        bank.put("ownerName", "Ann Lee");
        bank.put("iban", "NL91TEST0123456789");
        data.put("bank", bank);
        data.put("label", label);
        return data;
    }

    @Test
    public void idealDetailsSaveLabelAndDelete() throws Exception {
        // The id of the seeded record is kept to check at the end that the delete reached the
        // server.
        String id = (String) paymentData("u-ideal-detail", "59cd1209cfba2b28a8b21639", idealAccount("Savings")).get("id");
        MainActivity activity = paymentSettings("u-ideal-detail");
        tapRow(activity, "Savings");
        // The methods for an estimated price, as a ride's summary asks for them, leave iDEAL
        // direct out; its entry is still listed afterwards.
        Application.getPaymentMethods(new ListCallback<PaymentMethod>() {
            @Override
            public void onSuccess(List<PaymentMethod> methods) {
            }

            @Override
            public void onError(Throwable t) {
            }
        }, false, false);
        // The detail screen still opens while the methods request runs alongside it.
        assertTrue(Hosts.until(() -> shown(activity) instanceof IdealDetailFragment));
        // Only the last four digits of the IBAN show; the rest are masked with asterisks.
        assertTrue(Hosts.texts(activity.findViewById(R.id.container)).contains("**************6789"));
        EditText description = activity.findViewById(R.id.description);
        // The field is cleared first so that type writes into an empty box and the label becomes
        // exactly Household.
        description.setText("");
        type(description, "Household");
        activity.findViewById(R.id.button).performClick();
        assertTrue(Hosts.until(() -> shown(activity) instanceof PaymentSettingsFragment && row(list(activity), "Household") >= 0));
        tapRow(activity, "Household");
        assertTrue(Hosts.until(() -> shown(activity) instanceof IdealDetailFragment));
        // Removal asks for confirmation; the record leaves the server only after confirm presses
        // the positive button.
        activity.findViewById(R.id.remove_container).performClick();
        confirm();
        StandInServer server = Hosts.server();
        // Waits on the server rather than the list, so the check does not depend on when the list
        // reloads.
        assertTrue(Hosts.until(() -> server.get("paymentData", id) == null));
    }

    /**
     * PayPal set up through the hosted payment page while paid, then removed from its detail
     * screen.
     */
    @Test
    public void paypalThroughAdyenThenDetails() throws Exception {
        MainActivity activity = paymentSettings("u-paypal");
        Hosts.server().setPaid(true);
        add(activity, R.id.paypal_adyen_container, false);
        assertTrue(Hosts.until(() -> shown(activity) instanceof PaypalSetupFragment));
        paymentPage(activity, "paypal");
        assertTrue(Hosts.until(() -> shown(activity) instanceof PaymentSettingsFragment && row(list(activity), "ann@example.com") >= 0));
        tapRow(activity, "ann@example.com");
        assertTrue(Hosts.until(() -> shown(activity) instanceof PaypalDetailFragment));
        activity.findViewById(R.id.remove_container).performClick();
        confirm();
        // A row index below zero means the entry is no longer in the list after the delete.
        assertTrue(Hosts.until(() -> shown(activity) instanceof PaymentSettingsFragment && row(list(activity), "ann@example.com") < 0));
    }

    /**
     * BraintreeBilling.paid is set with an email before the tap; that email is the account the
     * list later shows.
     */
    @Test
    public void paypalAndCardThroughBraintree() throws Exception {
        MainActivity activity = paymentSettings("u-braintree");
        BraintreeBilling.paid(true, "ann.paypal@example.com");
        add(activity, R.id.paypal_braintree_container, false);
        // The flow goes on once the latest dialog is no longer showing.
        assertTrue(Hosts.until(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // PayPal's activity returns its result to the activity that started it.
        Method result = MainActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        // No PayPal activity runs here, so its success result is delivered by hand with the
        // request code the add screen uses.
        result.invoke(activity, AddPaymentDataFragment.PAYPAL_REQUEST_CODE, Activity.RESULT_OK, new Intent());
        // Back is pressed only after the loader named loading has closed, so saving the account is
        // not cut short.
        assertTrue(Hosts.until(() -> !activity.getLoaderView().isShowing("loading")));
        activity.onBackPressed();
        assertTrue(Hosts.until(() -> shown(activity) instanceof PaymentSettingsFragment && row(list(activity), "ann.paypal@example.com") >= 0));
        add(activity, R.id.creditcard_container_braintree, true);
        assertTrue(Hosts.until(() -> shown(activity) instanceof CreditcardFormFragment));
        // The card's last four digits give the "**** 1111" row checked at the end.
        fillCard(activity, "4111111111111111");
        // settle gives the card form's background work a real second before and after the click.
        settle(1000);
        activity.findViewById(R.id.add_creditcard).performClick();
        settle(1000);
        // Two back presses leave the card form and the add screen to return to the settings list.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(Hosts.until(() -> shown(activity) instanceof PaymentSettingsFragment && row(list(activity), "**** 1111") >= 0));
    }

    /**
     * An unknown debtor code is refused with a dialog; a known one is accepted even with spaces
     * around it, and is then listed, shown in detail and removed.
     */
    @Test
    public void onAccountNeedsAKnownDebtorCodeThenDetails() throws Exception {
        MainActivity activity = paymentSettings("u-account");
        add(activity, R.id.on_account_container, true);
        assertTrue(Hosts.until(() -> shown(activity) instanceof OnAccountRequestFragment));
        EditText code = activity.findViewById(R.id.debtor_name);
        type(code, "X-9");
        activity.findViewById(R.id.request_button).performClick();
        assertEquals("There is no account with this debtor code.", dialogMessage());
        // The field is cleared so that the second code is not appended to X-9.
        code.setText("");
        type(code, " D-1001 ");
        activity.findViewById(R.id.request_button).performClick();
        assertTrue(Hosts.until(() -> shown(activity) instanceof PaymentSettingsFragment && row(list(activity), "Harbour Trading Ltd") >= 0));
        tapRow(activity, "Harbour Trading Ltd");
        assertTrue(Hosts.until(() -> shown(activity) instanceof OnAccountDetailsFragment));
        // The account name from the server shows on the detail screen.
        assertTrue(Hosts.texts(activity.findViewById(R.id.container)).contains("Harbour Trading Ltd"));
        activity.findViewById(R.id.remove_container).performClick();
        confirm();
        assertTrue(Hosts.until(() -> shown(activity) instanceof PaymentSettingsFragment && row(list(activity), "Harbour Trading Ltd") < 0));
    }

    /** The request's answer comes after the screen was left: the app stays up. */
    @Test
    public void onAccountRequestAnsweredAfterTheScreenIsLeft() throws Exception {
        // Back is pressed right after the request, so its answer arrives with the request screen
        // gone; the add screen shows and the app keeps running.
        MainActivity activity = paymentSettings("u-account-left");
        add(activity, R.id.on_account_container, true);
        assertTrue(Hosts.until(() -> shown(activity) instanceof OnAccountRequestFragment));
        type(activity.findViewById(R.id.debtor_name), "D-1001");
        activity.findViewById(R.id.request_button).performClick();
        activity.onBackPressed();
        assertTrue(Hosts.until(() -> shown(activity) instanceof AddPaymentDataFragment));
    }

    /**
     * Each round starts the web view activity, follows the page's one link as the callback and
     * hands the web activity's result back to MainActivity by hand.
     */
    @Test
    public void sign2PaySetUpPageAndItsCallback() throws Exception {
        MainActivity activity = paymentSettings("u-s2p");
        for (boolean paid : new boolean[]{false, true}) {
            Hosts.server().setPaid(paid);
            add(activity, R.id.sign2pay_container, false);
            // getNextStartedActivity takes the intent the add screen fired off the queue, so each
            // round sees its own.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(PaymentWebviewActivity.class.getName(), started.getComponent().getClassName());
            // A separate activity is built from the same intent, as the system would start it.
            PaymentWebviewActivity web = Robolectric.buildActivity(PaymentWebviewActivity.class, started).setup().get();
            WebView view = web.findViewById(R.id.webview);
            // The setup page's link is the callback URL that the web view has to catch.
            String callback = link(shadowOf(view).getLastLoadedUrl(), null);
            // true from shouldOverrideUrlLoading means the client handles the callback itself
            // instead of loading it.
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, callback));
            assertTrue(Hosts.until(web::isFinishing));
            // receiveResult passes the web activity's result code and data back, as
            // onActivityResult would get them.
            shadowOf(activity).receiveResult(started, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
            assertTrue(Hosts.until(() -> shown(activity) instanceof PaymentSettingsFragment));
            if (!paid) {
                assertEquals("The payment has not been completed.", dialogMessage());
            }
        }
        // Either label counts, because the entry may show the bank name or the method's own name.
        assertTrue(Hosts.until(() -> row(list(activity), "Test Bank") >= 0 || row(list(activity), "sign2pay") >= 0));
    }

    /** Started with a url, the web view loads that page and stays open. */
    @Test
    public void webViewLoadsTheUrlItIsGiven() throws Exception {
        // Any server URL works; the test only checks that it is loaded as given.
        String url = Hosts.server().url() + "/v3/api/paymentMethods/sign2pay/setup";
        PaymentWebviewActivity web = Robolectric.buildActivity(PaymentWebviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PaymentWebviewActivity.class).putExtra("url", url)).setup().get();
        // Not finishing shows that a URL which is not the callback keeps the page open.
        assertFalse(web.isFinishing());
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
