/*
 * Drives the app's payment screens in Robolectric against the test server from Hosts: seeding
 * stored payment data, listing it, adding a card through the form, and editing or deleting a card.
 * Each test calls paymentData to seed records, then paymentSettings to log in and reach the
 * payment list. The tests then act on views through tapRow, add, type and fillCard, and read
 * results with row, icon and dialogMessage. The server's paid flag is the only state tests change
 * on purpose, and unpaid resets it after each test.
 */
package com.peldafen.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldafen.passenger.fragments.AddPaymentDataFragment;
import com.peldafen.passenger.fragments.CreditcardDetailFragment;
import com.peldafen.passenger.fragments.CreditcardFormFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** The payment settings, adding a credit card (Adyen; the form's checks) and its details. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest extends Hosts {
    static final String ADYEN_CC = "580f3fb00aa1af09650cdd01";
    static final String ON_ACCOUNT = "56a1001712f38e1bf1a800a7";

    /**
     * Resets the paid flag after every test, so a test that set it to true cannot make a later
     * test's card add succeed.
     */
    @After
    public void unpaid() throws Exception {
        Hosts.server().setPaid(false);
    }

    /** Payment data of the user on the server. */
    static Map<String, Object> paymentData(String userId, String methodId, Map<String, Object> data) throws Exception {
        // Each seeded record is already "completed" and tied to one user and one method id; the
        // list test relies on the user id to leave out another user's records.
        Map<String, Object> record = new HashMap<>();
        record.put("userId", userId);
        record.put("paymentMethodId", methodId);
        record.put("status", "completed");
        record.put("data", data);
        // The record the server returns is passed back so callers can read its "id" for later
        // updates and lookups.
        return Hosts.server().put("paymentData", record);
    }

    /**
     * Builds the data map of a card entry; "number" holds only the digits the list later shows
     * after the masked groups, e.g. "1111" as "**** **** **** 1111".
     */
    static Map<String, Object> card(String last4, String label) {
        Map<String, Object> card = new HashMap<>();
        card.put("number", last4);
        card.put("expiryMonth", "4");
        card.put("expiryYear", "2030");
        card.put("holderName", "Ann Lee");
        Map<String, Object> data = new HashMap<>();
        data.put("card", card);
        data.put("label", label);
        data.put("brand", "visa");
        return data;
    }

    /** A logged-in user's start into the main screen, then the drawer's "payment" item: the payment settings list. */
    static MainActivity paymentSettings(String userId) throws Exception {
        // The stored user lets the login screen move straight on and start the main screen, whose
        // intent is captured below.
        LoginActivityTest.storedUser(userId, false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A one-element array lets the lambda store the intent it finds, since a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        assertTrue(Hosts.until(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
        NavigationView drawer = activity.findViewById(R.id.drawer_nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_drawer_payment, 0);
        // Waits for the adapter as well as the fragment, because rows only exist once the list has
        // data.
        assertTrue(Hosts.until(() -> shown(activity) instanceof PaymentSettingsFragment && list(activity).getAdapter() != null));
        return activity;
    }

    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.payment_mothodlist);
    }

    /** Taps the list row that shows the text. */
    static void tapRow(MainActivity activity, String text) throws Exception {
        tapRow(list(activity), text);
    }

    static void tapRow(ListView list, String text) throws Exception {
        // The row is looked up twice: first until it appears, then once more for the index to
        // click, because the waiting lambda cannot hand the index out.
        assertTrue(Hosts.until(() -> row(list, text) >= 0));
        int i = row(list, text);
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
    }

    static int row(ListView list, String text) {
        // The list gets an explicit 1080x1920 measure and layout, because a ListView creates child
        // views only during layout; without this getChildCount would be 0 and every lookup would
        // return -1.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Only laid-out children are searched, so a row past the visible area is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Hosts.texts(list.getChildAt(i)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the "add" footer, then the row of the add screen and, if one comes, the dialog's "yes". */
    static void add(MainActivity activity, int row, boolean confirm) throws Exception {
        activity.findViewById(R.id.add_payment_method).performClick();
        // Waits until the chosen row is visible on the add screen, since clicking it before then
        // would act on a row that is not shown yet.
        assertTrue(Hosts.until(() -> shown(activity) instanceof AddPaymentDataFragment && activity.findViewById(row).getVisibility() == View.VISIBLE));
        activity.findViewById(row).performClick();
        if (confirm) {
            // Confirming is needed only for rows that open a dialog first; tests pass false where
            // no dialog is expected.
            assertTrue(Hosts.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        }
    }

    /** Types the text into the field one key at a time, as a keyboard would. */
    static void type(EditText field, String text) {
        // Focus first, so the field's own text handling reacts as it would to typed keys.
        field.requestFocus();
        for (char c : text.toCharArray()) {
            // Inserts at the cursor, or at the end when there is no selection (start < 0), one
            // char at a time, so formatting watchers see each key: "4111111111111111" can come out
            // grouped as "4111 1111 1111 1111".
            field.getText().insert(field.getSelectionStart() < 0 ? field.length() : field.getSelectionStart(), String.valueOf(c));
        }
    }

    /** Fills the card form with Ann Lee's card of the number, valid until 08/30. */
    static void fillCard(MainActivity activity, String number) {
        type(activity.findViewById(R.id.edit_text_card_holder), "Ann Lee");
        type(activity.findViewById(R.id.edit_text_card_number), number);
        // Typed as "0830"; the form is expected to insert the slash itself, as the form test shows
        // with "0120" becoming "01/20".
        type(activity.findViewById(R.id.edit_text_expire_date), "0830");
        type(activity.findViewById(R.id.edit_text_cvc), "737");
    }

    static String dialogMessage() throws Exception {
        // Also waits for the message view, as a dialog can be showing before its message view can
        // be found.
        assertTrue(Hosts.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissed so the next call waits for a new dialog instead of finding this one again.
        dialog.dismiss();
        return message;
    }

    /** The resource the image view of the id shows, or 0. */
    static int icon(View view, int id) {
        Drawable drawable = ((ImageView) view.findViewById(id)).getDrawable();
        // Robolectric's shadow records the resource a drawable was loaded from, so icons compare
        // as resource ids.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /** The user's card, PayPal and bank account with their icons (the bank's own, or iDEAL's when the app has none), not another user's; the add screen offers each method. */
    @Test
    public void settingsListShowTheUsersPaymentDataAndOfferTheMethods() throws Exception {
        paymentData("u-pay-list", ADYEN_CC, card("1111", "Work card"));
        // A record with empty data is seeded so the test shows it gets no row.
        paymentData("u-pay-list", ADYEN_CC, new HashMap<>());
        paymentData("u-pay-list", "5b5f00000000000000000004", Map.of("paypal", Map.of("paypalEmail", "ann@example.com"), "label", "Trips"));
        paymentData("u-pay-list", "5b5f00000000000000000006", Map.of("bank", Map.of("iban", "NL91TEST0123456789", "bankName", "Test Bank"), "label", "Salary"));
        paymentData("u-pay-other", ADYEN_CC, card("2222", "Not mine"));
        MainActivity activity = paymentSettings("u-pay-list");
        ListView list = list(activity);
        assertTrue(Hosts.until(() -> row(list, "Work card") >= 0 && row(list, "Trips") >= 0 && row(list, "Salary") >= 0));
        // Footer rows such as the "add" footer are subtracted: three seeded entries remain, with
        // the empty card and the other user's card left out.
        assertEquals(3, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertTrue(Hosts.texts(list).contains("**** **** **** 1111"));
        assertEquals(List.of(R.mipmap.ady_card_visa, R.drawable.icon_paypal, R.drawable.ideal), List.of(icon(list.getChildAt(row(list, "Work card")), R.id.paymentdata_item_icon),
                icon(list.getChildAt(row(list, "Trips")), R.id.paymentdata_item_icon), icon(list.getChildAt(row(list, "Salary")), R.id.paymentdata_item_icon)));
        // Scrolled, the PayPal row's view is reused for the card and shows its number again.
        View reused = list.getAdapter().getView(row(list, "Work card"), list.getChildAt(row(list, "Trips")), list);
        assertTrue(Hosts.texts(reused).contains("**** **** **** 1111"));
        add(activity, R.id.creditcard_container_adyen, false);
        // Every method row on the add screen must be visible, seven in all.
        for (int row : new int[]{R.id.creditcard_container_adyen, R.id.creditcard_container_braintree, R.id.ideal_container,
                R.id.paypal_adyen_container, R.id.paypal_braintree_container, R.id.on_account_container, R.id.sign2pay_container}) {
            assertEquals(View.VISIBLE, activity.findViewById(row).getVisibility());
        }
    }

    /** An on-account entry still without data shows as processing until its data come; an empty card is left out. */
    @Test
    public void pendingOnAccountEntryShowsOnceItsDataCome() throws Exception {
        paymentData("u-pay-pending", ADYEN_CC, new HashMap<>());
        // The on-account record starts with empty data, yet unlike the empty card it gets a row.
        String id = (String) paymentData("u-pay-pending", ON_ACCOUNT, new HashMap<>()).get("id");
        MainActivity activity = paymentSettings("u-pay-pending");
        assertTrue(Hosts.until(() -> row(list(activity), "Processing...") >= 0));
        // Updates the same record by id, which moves the row from "Processing..." to the debtor's
        // holder name.
        Hosts.server().put("paymentData", Map.of("id", id, "data", Map.of("debtor", Map.of("holderName", "Harbour Trading Ltd"), "status", "accepted")));
        assertTrue(OrderingJobsTest.run(() -> row(list(activity), "Harbour Trading Ltd") >= 0));
        // One row remains, the on-account entry; the empty card still has none.
        assertEquals(1, list(activity).getAdapter().getCount() - list(activity).getFooterViewsCount());
    }

    @Test
    public void creditcardFormChecksNumberExpiryAndCvc() throws Exception {
        MainActivity activity = paymentSettings("u-pay-form");
        add(activity, R.id.creditcard_container_adyen, true);
        assertTrue(Hosts.until(() -> shown(activity) instanceof CreditcardFormFragment));
        EditText number = activity.findViewById(R.id.edit_text_card_number), expiry = activity.findViewById(R.id.edit_text_expire_date),
                cvc = activity.findViewById(R.id.edit_text_cvc);
        View button = activity.findViewById(R.id.add_creditcard);
        // The dash is expected to be dropped and the digits grouped in fours.
        type(number, "4111-111111111112");
        assertEquals("4111 1111 1111 1112", number.getText().toString());
        // "13" is no valid month, so the field is expected to stay empty.
        type(expiry, "13");
        assertEquals("", expiry.getText().toString());
        type(expiry, "0120");
        assertEquals("01/20", expiry.getText().toString());
        type(cvc, "12");
        // With number, expiry and a two-digit CVC all given, the number is reported first, showing
        // the check order: number, then CVC, then expiry.
        button.performClick();
        assertEquals("The card number is not valid.", dialogMessage());
        number.setText("");
        type(number, "4111111111111111");
        cvc.requestFocus();
        button.performClick();
        assertEquals("The CVC is not valid.", dialogMessage());
        // The CVC becomes "123", so the next error is the expiry one.
        type(cvc, "3");
        button.performClick();
        assertEquals("The expiry date is not valid.", dialogMessage());
        number.setText("");
        // Same number but for the last digit, which again fails the number check.
        type(number, "4111111111111112");
        button.performClick();
        assertEquals("The card number is not valid.", dialogMessage());
    }

    @Test
    public void adyenCardIsRefusedUnlessPaidThenSaved() throws Exception {
        MainActivity activity = paymentSettings("u-pay-adyen");
        add(activity, R.id.creditcard_container_adyen, true);
        assertTrue(Hosts.until(() -> shown(activity) instanceof CreditcardFormFragment));
        fillCard(activity, "5555444433331111");
        type(activity.findViewById(R.id.description), "Travel");
        activity.findViewById(R.id.add_creditcard).performClick();
        // While the server is not paid, the add is refused and the form stays open, so the same
        // press can be retried.
        assertEquals("Your credit card was refused.", dialogMessage());
        Hosts.server().setPaid(true);
        activity.findViewById(R.id.add_creditcard).performClick();
        assertTrue(Hosts.until(() -> shown(activity) instanceof PaymentSettingsFragment && row(list(activity), "Travel") >= 0));
        assertTrue(Hosts.texts(list(activity)).contains("**** **** **** 1111"));
        add(activity, R.id.creditcard_container_adyen, true);
        assertTrue(Hosts.until(() -> shown(activity) instanceof CreditcardFormFragment));
        // An empty form fails on the number first.
        activity.findViewById(R.id.add_creditcard).performClick();
        assertEquals("The card number is not valid.", dialogMessage());
    }

    @Test
    public void creditcardDetailsSaveLabelAndDelete() throws Exception {
        String id = (String) paymentData("u-pay-detail", ADYEN_CC, card("4444", "Old label")).get("id");
        MainActivity activity = paymentSettings("u-pay-detail");
        tapRow(activity, "Old label");
        assertTrue(Hosts.until(() -> shown(activity) instanceof CreditcardDetailFragment));
        EditText description = activity.findViewById(R.id.description);
        description.setText("");
        type(description, "New label");
        // Turning on the default switch is checked below through the "Default" text in the list.
        activity.findViewById(R.id.is_default_switch).performClick();
        activity.findViewById(R.id.button2).performClick();
        assertTrue(Hosts.until(() -> shown(activity) instanceof PaymentSettingsFragment && row(list(activity), "New label") >= 0));
        assertTrue(Hosts.texts(list(activity)).contains("Default"));
        // Reads the label back from the server, so the save is checked beyond the list text.
        assertEquals("New label", ((Map<?, ?>) Hosts.server().get("paymentData", id).get("data")).get("label"));
        tapRow(activity, "New label");
        assertTrue(Hosts.until(() -> shown(activity) instanceof CreditcardDetailFragment));
        activity.findViewById(R.id.remove_container).performClick();
        assertTrue(Hosts.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Held in a local so the waiting lambda below reaches the server directly.
        StandInServer server = Hosts.server();
        // Deleting is confirmed once the server no longer returns the record for the id.
        assertTrue(Hosts.until(() -> server.get("paymentData", id) == null));
    }
}
