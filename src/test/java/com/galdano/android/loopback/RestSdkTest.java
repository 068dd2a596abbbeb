/*
 * Checks four paths through the REST adapter. The first is how a repository call becomes an HTTP
 * method, path, query and body. The second is how a JSON answer becomes a Widget that keeps
 * unknown keys. The third is how error answers become APIError or UnauthorizedException. The
 * fourth is how a persisted repository stores and reads back widgets. Each test sets status and
 * answer before calling, then waits through await, because callbacks arrive on the main looper.
 * The server handler and the test thread share the volatile fields.
 */
package com.galdano.android.loopback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;
import com.peldafen.passenger.data.models.APIError;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The SDK against a local HTTP server that records each request and answers with a set status
 * and body.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RestSdkTest {

    private HttpServer server;
    /**
     * These fields are volatile because the server handler writes them on its own thread while the
     * assertions read them on the test thread.
     */
    private volatile int status = 200;
    private volatile String answer = "{}";
    /**
     * Stored as method plus URI, for example "GET /api/widgets/w1?name=B", so one assertion checks
     * both.
     */
    private volatile String request;
    private volatile String requestBody;
    private volatile String companyHeader;
    private RestAdapter adapter;
    private WidgetRepository repository;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            // The request body is read in full before the answer is sent, so requestBody is
            // complete by the time the callback fires.
            requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            companyHeader = exchange.getRequestHeaders().getFirst("X-Company-Id");
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The declared length matches the bytes written, for example 2 for the default "{}".
            exchange.sendResponseHeaders(status, bytes.length);
            // Closing the response stream ends the exchange, so the client sees the full answer.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        // The base URL ends in "/api", so a contract path such as "/widgets/:id" is requested as
        // "/api/widgets/w1".
        adapter = new RestAdapter(context, "http://127.0.0.1:" + server.getAddress().getPort() + "/api");
        // Sent with every request; each request in the tests is expected to carry "c1".
        adapter.addHeader("X-Company-Id", "c1");
        adapter.registerErrorClass(APIError.class);
        // The repository is created last, once the header and the error class are already set on
        // the adapter.
        repository = adapter.createRepository(WidgetRepository.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void contractCallBecomesRequest() {
        // The id fills the ":id" path segment. The leftover name goes into the JSON body for POST
        // but into the query string for GET.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", "w1");
        params.put("name", "B");
        AtomicReference<Object> result = new AtomicReference<Object>();
        repository.invokeStaticMethod("rename", params, callback(result));
        await(result);
        assertEquals("POST /api/widgets/w1/rename", request);
        assertEquals("{\"name\":\"B\"}", requestBody);
        assertEquals("c1", companyHeader);

        // Clears the first answer so that await waits for the second call instead of returning at
        // once.
        result.set(null);
        repository.invokeStaticMethod("findById", params, callback(result));
        await(result);
        assertEquals("GET /api/widgets/w1?name=B", request);
    }

    @Test
    public void jsonAnswerBecomesModel() {
        // "color" is not a Widget property, so the test expects it to land in the overflow map.
        answer = "{\"id\":\"w1\",\"name\":\"A\",\"color\":\"red\"}";
        final AtomicReference<Object> result = new AtomicReference<Object>();
        repository.findById("w1", new ObjectCallback<Widget>() {
            @Override
            public void onSuccess(Widget object) {
                // Success is expected on the main looper, which is why await idles that looper.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                result.set(object);
            }

            @Override
            public void onError(Throwable t) {
                result.set(t);
            }
        });
        Widget widget = (Widget) await(result);
        assertEquals("GET /api/widgets/w1", request);
        assertEquals("w1", widget.getId());
        assertEquals("A", widget.getName());
        assertEquals("red", widget.overflow.get("color"));
        // The model keeps a reference to the repository that built it.
        assertSame(repository, widget.getRepository());
    }

    @Test
    public void errorBodyBecomesRegisteredErrorClass() {
        status = 404;
        // The fields sit inside an "error" object, and the test expects them copied onto APIError.
        answer = "{\"error\":{\"statusCode\":404,\"code\":\"MODEL_NOT_FOUND\",\"message\":\"no widget\"}}";
        AtomicReference<Object> result = new AtomicReference<Object>();
        repository.invokeStaticMethod("findById", new HashMap<String, Object>(), callback(result));
        APIError error = (APIError) await(result);
        assertEquals(Integer.valueOf(404), error.getStatusCode());
        assertEquals("MODEL_NOT_FOUND", error.getCode());
        assertEquals("no widget", error.getMessage());

        status = 401;
        // A 401 with a plain-text body is expected to produce UnauthorizedException rather than an
        // APIError.
        answer = "Unauthorized";
        result.set(null);
        repository.invokeStaticMethod("findById", new HashMap<String, Object>(), callback(result));
        assertTrue(await(result) instanceof RestAdapter.UnauthorizedException);
    }

    @Test
    public void persistedRepositoryCacheRoundTrip() throws Exception {
        DB db = DBFactory.open(RuntimeEnvironment.getApplication(), "test");
        // Persistency is bound statically before the repository is made, and unbound in finally so
        // later tests do not see this database.
        PersistedModelRepository.bindPersistency(db);
        try {
            CachedWidgetRepository cache = adapter.createRepository(CachedWidgetRepository.class);
            Map<String, Object> json = new HashMap<String, Object>();
            json.put("id", "w1");
            json.put("name", "A");
            json.put("color", "red");
            // fetchCache reads w1 straight afterwards, so the test expects createObject to have
            // stored the widget under its id.
            Widget created = cache.createObject(json);

            Widget cached = cache.fetchCache("w1");
            assertEquals("A", cached.getName());
            assertEquals("red", cached.overflow.get("color"));

            List<Widget> all = new ArrayList<Widget>();
            all.add(created);
            cache.saveAll(all);
            final AtomicReference<Object> result = new AtomicReference<Object>();
            cache.fetchCacheAll(new ListCallback<Widget>() {
                @Override
                public void onSuccess(List<Widget> objects) {
                    result.set(objects);
                }

                @Override
                public void onError(Throwable t) {
                    result.set(t);
                }
            });
            // No await here: the result is read at once, so fetchCacheAll is expected to call back
            // synchronously.
            assertEquals("w1", ((List<Widget>) result.get()).get(0).getId());
        } finally {
            PersistedModelRepository.unbindPersistency(db);
            db.close();
        }
    }

    /**
     * Stores either the raw response string or the Throwable, so await stops on the first non-null
     * value.
     */
    private static Adapter.Callback callback(final AtomicReference<Object> result) {
        return new Adapter.Callback() {
            @Override
            public void onSuccess(String response) {
                result.set(response);
            }

            @Override
            public void onError(Throwable t) {
                result.set(t);
            }
        };
    }

    /**
     * Runs the main looper until the callback has reported.
     */
    private static Object await(AtomicReference<Object> result) {
        // At most 500 passes of 10 ms, about 5 seconds. On timeout it returns null, and the
        // caller's cast or assertion then fails.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            // Runs the tasks queued on the main looper, where the adapter posts its callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return result.get();
    }

    public static class Widget extends PersistedModel {
        /**
         * The only declared property; other JSON keys end up in overflow, as the tests check.
         */
        private String name;

        public Widget() {
            super(null, null);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static class WidgetRepository extends ModelRepository<Widget> {
        public WidgetRepository() {
            // "widget" is the model name; the contract below keys its custom item as
            // "widget.rename".
            super("widget", null, Widget.class);
        }

        @Override
        public RestContract createContract() {
            // Starting from the base contract keeps default items such as findById as GET
            // /widgets/:id. The rename item is then added on top.
            RestContract contract = super.createContract();
            // This lets invokeStaticMethod("rename", ...) resolve to POST /widgets/:id/rename.
            contract.addItem(new RestContractItem("/widgets/:id/rename", "POST"), "widget.rename");
            return contract;
        }
    }

    public static class CachedWidgetRepository extends PersistedModelRepository<Widget> {
        public CachedWidgetRepository() {
            // Same model name and class as WidgetRepository, but it extends the persisted base,
            // which supplies the cache methods used in persistedRepositoryCacheRoundTrip.
            super("widget", null, Widget.class);
        }
    }
}
