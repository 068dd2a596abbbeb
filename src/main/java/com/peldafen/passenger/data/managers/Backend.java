/*
 * Central entry point to the dispatch backend. It lazily builds one REST adapter that carries the
 * API key and company id headers, and lazily builds each manager, passing itself so that every
 * manager creates its repositories from that same adapter. Separately, bind and unbind keep a
 * reference count that opens a local key-value store named "persistence" and attaches it to the
 * persisted-model repositories, then detaches and closes it. Callers must pair each bind with an
 * unbind for the store to open and close correctly.
 */
package com.peldafen.passenger.data.managers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;
import com.galdano.android.loopback.PersistedModelRepository;
import com.galdano.android.loopback.RestAdapter;
import com.galdano.android.remoting.adapters.Adapter;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.APIError;

import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

@SuppressWarnings("WeakerAccess")
public class Backend {
    private final String apiKey;
    private final String companyId;
    private DispatchApiRestAdapter mRestAdapter;
    private DB db;
    private OrderManager mOrderManager;
    private UserManager mUserManager;
    private PaymentManager mPaymentManager;
    private CompanyManager mCompanyManager;
    private ETAManager mEtaManager;
    private OkHttpClient mClient;
    private CouponManager mCouponManager;
    private VehicleManager mVehicleManager;
    private DriverManager mDriverManager;
    private int mBindCount = 0;

    /**
     * Shared instance returned by getDefault, created when the class loads with fixed key and
     * company id strings.
     */
    static Backend DEFAULT = new Backend("YOUR_API_KEY", "YOUR_COMPANY_ID");

    Backend(String apiKey, String companyId) {
        this.apiKey = apiKey;
        this.companyId = companyId;
    }

    public static Backend getDefault() {
        return DEFAULT;
    }

    public DispatchApiRestAdapter getRestAdapter() {
        if (mRestAdapter == null) {
            mRestAdapter = new DispatchApiRestAdapter(Application.getSharedInstance(), System.getProperty("host.api", "https://passengerapp.dispatch.example") + "/v3/api", apiKey, companyId);
            Log.d("API", "API URL https://passengerapp.dispatch.example/v3/api");
        }
        return mRestAdapter;
    }

    /**
     * Each manager getter builds its manager on the first call and returns that same instance
     * afterwards. Manager constructors call getRestAdapter, so the first manager requested also
     * creates the adapter.
     */
    public OrderManager getOrderManager() {
        if (mOrderManager == null) {
            mOrderManager = new OrderManager(this);
        }
        return mOrderManager;
    }

    public UserManager getUserManager() {
        if (mUserManager == null) {
            mUserManager = new UserManager(this);
        }
        return mUserManager;
    }

    public PaymentManager getPaymentManager() {
        if (mPaymentManager == null) {
            mPaymentManager = new PaymentManager(this);
        }
        return mPaymentManager;
    }

    public CompanyManager getCompanyManager() {
        if (mCompanyManager == null) {
            mCompanyManager = new CompanyManager(this);
        }
        return mCompanyManager;
    }

    public ETAManager getEtaManager() {
        if (mEtaManager == null) {
            mEtaManager = new ETAManager(this);
        }
        return mEtaManager;
    }

    public CouponManager getCouponManager() {
        if (mCouponManager == null) {
            mCouponManager = new CouponManager(this);
        }
        return mCouponManager;
    }

    public VehicleManager getVehicleManager() {
        if (mVehicleManager == null) {
            mVehicleManager = new VehicleManager(this);
        }
        return mVehicleManager;
    }

    public DriverManager getDriverManager() {
        if (mDriverManager == null) {
            mDriverManager = new DriverManager(this);
        }
        return mDriverManager;
    }

    /**
     * Only the bind that moves the count from 0 to 1 opens the store; nested binds just increment
     * it. If opening fails, the exception is printed and db stays null, but the count is still
     * incremented.
     */
    public void bind(Context context) {
        mBindCount++;
        if (mBindCount == 1) {
            try {
                db = DBFactory.open(context, "persistence");
                PersistedModelRepository.bindPersistency(db);
            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }
    }

    public void unbind(Context context) {
        // The count is decremented first, and teardown runs only when it reaches exactly zero. The
        // db null check covers the case where the open in bind failed.
        if (--mBindCount == 0) {
            try {
                PersistedModelRepository.unbindPersistency(db);
                if (db != null)
                    db.close();
                db = null;
            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an OkHttp client with a Stetho network interceptor and a BASIC-level logging
     * interceptor. It also turns off retry on connection failure and sets 30-second connect and
     * read timeouts.
     */
    public OkHttpClient createClient() {
        if (mClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // A network interceptor sees the requests as they go over the wire, while the logging
            // interceptor is added at the application level.
            builder.addNetworkInterceptor(new StethoInterceptor());
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            builder.addInterceptor(loggingInterceptor);
            builder.retryOnConnectionFailure(false);
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            return builder.build();
        }
        return mClient;
    }

    /**
     * REST adapter that attaches the company id and API key headers to its requests. It registers
     * APIError with the base adapter as the error class and mirrors the access token into an
     * X-Access-Token header.
     */
    public static class DispatchApiRestAdapter extends RestAdapter {
        private final String apiKey;
        private String mAccessToken;
        private final String companyId;

        public DispatchApiRestAdapter(Context context, String url, String apiKey, String companyId) {
            super(context, url);
            setLoggingEnabled(false);
            this.apiKey = apiKey;
            this.companyId = companyId;
            addHeader("X-Company-Id", this.companyId);
            addHeader("X-Api-Key", this.apiKey);
            registerErrorClass(APIError.class);
        }

        @Override
        public OkHttpClient createClient(Context context) {
            // Adds a disk cache in the app's cache directory of 1024 * 1024 * 10 = 10,485,760
            // bytes (10 MiB) on top of the base client's settings.
            return super.createClient(context).newBuilder()
                    .cache(new Cache(context.getCacheDir(), 1024 * 1024 * 10))
                    .build();
        }

        /**
         * The cast routes the JsonCallback overload to the Callback overload below, rather than
         * calling itself again.
         */
        public void callCustomUrl(String url, Adapter.JsonCallback cb) {
            callCustomUrl(url, (Adapter.Callback) cb);
        }

        public void callCustomUrl(String url, Adapter.Callback cb) {
            // Sends a GET to any absolute URL with no parameters, using JSON encoding; the handler
            // only delegates to the base handler.
            request(Uri.parse(url), "GET", null, ParameterEncoding.JSON, new RestAdapter.CallbackHandler(cb) {
                @Override
                public void onResponse(Call call, Response response) {
                    super.onResponse(call, response);
                }
            });
        }

        @Override
        public void clearAccessToken() {
            // Clearing resets the base adapter's token, the local copy and the X-Access-Token
            // header value, in that order.
            super.clearAccessToken();
            mAccessToken = null;
            addHeader("X-Access-Token", null);
        }

        public String getAccessToken() {
            return mAccessToken;
        }

        @Override
        public void setAccessToken(String accessToken) {
            this.mAccessToken = accessToken;
            super.setAccessToken(accessToken);
            // A null token updates both stored copies but leaves the header untouched;
            // clearAccessToken is what resets the header.
            if (this.mAccessToken != null) {
                addHeader("X-Access-Token", accessToken);
            }
        }
    }
}
