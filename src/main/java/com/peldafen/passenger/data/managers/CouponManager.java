/*
 * Looks up a coupon by its code through a repository built from the backend's shared REST adapter.
 * The repository adds a GET "/coupon" route to its contract. getCoupon sends the code under the
 * key "couponCode", turns the JSON reply into a Coupon and hands it to the caller's callback.
 * Errors go to the callback unchanged.
 */
package com.peldafen.passenger.data.managers;

import com.galdano.android.loopback.PersistedModelRepository;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;
import com.peldafen.passenger.data.models.Coupon;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CouponManager {

    private final CouponRepository mCouponRepository;

    CouponManager(Backend backend) {
        mCouponRepository = backend.getRestAdapter().createRepository(CouponRepository.class);
    }


    public CouponRepository getCouponRepository() {
        return mCouponRepository;
    }

    public static class CouponRepository extends PersistedModelRepository<Coupon> {
        public CouponRepository() {
            super("coupon", "coupon", Coupon.class);
        }

        @Override
        public RestContract createContract() {
            final RestContract contract = super.createContract();
            // The route is registered under "<class name>.getCoupon", which is how
            // invokeStaticMethod("getCoupon", ...) finds this GET; it has to be added here because
            // the base class builds the contract.
            contract.addItem(new RestContractItem("/coupon", "GET"), getClassName() + ".getCoupon");
            return contract;
        }

        public void getCoupon(String couponCode, final ObjectCallback<Coupon> callback) {
            final Map<String, Object> params = new HashMap<>();
            params.put("couponCode", couponCode);

            invokeStaticMethod("getCoupon", params, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // The conversion takes two steps: JsonUtil turns the JSON object into a map,
                    // then BeanUtil fills a Coupon from that map.
                    Map<String, Object> map = JsonUtil.fromJson(jsonObject);
                    callback.onSuccess(BeanUtil.objectFromMap(map, Coupon.class));
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }
    }
}
