package com.peldafen.passenger;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdano.android.remoting.adapters.RestAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import standin.StandInServer;

/**
 * The base of the app's tests: one stand-in server for the whole run, with the app's host
 * settings pointed at it, a new process for each test, and the main looper driven while the
 * app's background work comes back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Hosts {
    private static StandInServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        server();
    }

    public static synchronized StandInServer server() throws IOException {
        if (sServer == null) {
            sServer = StandInServer.start(0);
            for (String host : new String[]{"host.api", "host.web", "host.localisation", "host.google", "host.adyen"}) {
                System.setProperty(host, sServer.url());
            }
        }
        return sServer;
    }

    /**
     * The ended test's REST calls in flight come back to its own screens first (else a poll of a
     * ride screen left open would answer into the next test).
     */
    @After
    public void endProcess() throws Exception {
        Class<?> backend = Class.forName("com.peldafen.passenger.data.managers.Backend");
        Object adapter = get(backend, "mRestAdapter", get(backend, "DEFAULT", null));
        Object client = adapter == null ? null : get(RestAdapter.class, "client", adapter);
        if (client != null) {
            until(() -> ((OkHttpClient) client).dispatcher().runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
        }
    }

    /**
     * A new process for the test: the singletons the app keeps in static fields, which outlive
     * Robolectric's per-test application, are made anew once this test's application exists, so
     * that nothing left of an earlier test binds them to its own application.
     */
    @Before
    public void newProcess() throws Exception {
        Class<?> backend = Class.forName("com.peldafen.passenger.data.managers.Backend");
        Constructor<?> constructor = backend.getDeclaredConstructor(String.class, String.class);
        constructor.setAccessible(true);
        set(backend, "DEFAULT", constructor.newInstance("YOUR_API_KEY", "YOUR_COMPANY_ID"));
        set(Class.forName("com.peldafen.passenger.managers.NavigationManager"), "sInstance", null);
        for (String field : new String[]{"mAllPaymentData", "mAllPaymentMethods", "mBanks", "sharedPref"}) {
            set(Class.forName("com.peldafen.passenger.base.Application"), field, null);
        }
        set(Class.forName("com.galdano.android.loopback.PersistedModelRepository"), "globalSnappy", null);
        set(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
    }

    private static Object get(Class<?> owner, String name, Object of) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds; false after thirty seconds without it. */
    public static boolean until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** The texts of the visible text views under the view, in drawing order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
