/*
 * Holds app-wide state in static fields: a SharedPreferences handle opened on first use, cached
 * lists of payment methods, stored payment data and banks, and a translation lookup.
 * getPaymentMethods fills the payment-method cache from the backend and filters it against the
 * bundled raw/payment_methods JSON. getAllPaymentData, checkPaymentData, getPaymentMethodTag and
 * getCouponPaymentMethod then read that cache, so getPaymentMethods has to run first. Every static
 * helper reaches resources through sSharedInstance, which onCreate sets, so none of them works
 * before the application has been created.
 */
package com.peldafen.passenger.base;

import adyen.com.adyenpaysdk.controllers.NetworkController;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.stetho.Stetho;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.managers.ManagerTranslations;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.data.models.Translation;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Application extends NetworkController {

	/** Root application context object */
	static Application sSharedInstance;

	public static int SIGN_2_PAY_SETUP = 6006; //for sign 2 pay
	/**
	 * Cached stored payment entries; null until the first backend fetch in getAllPaymentData or
	 * the first addPaymentData call.
	 */
	private static ArrayList<PaymentData> mAllPaymentData;
	/**
	 * Cache of payment methods; onCreate resets it to null and getPaymentMethods fills it, and
	 * lookups that find it null return false or null.
	 */
	private static List<PaymentMethod> mAllPaymentMethods;
	/**
	 * Banks parsed from raw/banks; getBanks builds it and returns this same list object, so a
	 * caller that changes the returned list changes the cache.
	 */
	private static ArrayList<HashMap<String,String>> mBanks;

	/**
	 * Opened by whichever preference helper runs first, using the file name in
	 * R.string.shared_preferences_key, and reused after that.
	 */
	static private SharedPreferences sharedPref = null ;

	public static boolean APP_ON_BACKGROUND = false;

	/** @return root application object */
	public static Application getSharedInstance(){
		return sSharedInstance;
	}

	/**
	 * Keys are passed as string resource ids and resolved to their text, so each id always reads
	 * and writes the same stored key.
	 */
	public static String getPrefString(int strId, String defaultValue) {
		if (sharedPref == null) {
			sharedPref = getSharedInstance().getSharedPreferences(
					getSharedInstance().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
		}
		return sharedPref.getString(getSharedInstance().getString(strId), defaultValue);
	}

	public static void removePref(int strId) {
		if (sharedPref == null) {
			sharedPref = getSharedInstance().getSharedPreferences(
					getSharedInstance().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
		}
		// commit writes synchronously before returning, unlike clearPrefs, which uses apply.
		sharedPref.edit().remove(getSharedInstance().getString(strId)).commit();
	}

	public static void setPrefString(int strId, String value) {
		if (sharedPref == null) {
			sharedPref = getSharedInstance().getSharedPreferences(
					getSharedInstance().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
		}
		sharedPref.edit().putString(getSharedInstance().getString(strId), value).commit();
	}

	public static void setPrefBoolean(int strId, boolean value) {
		if (sharedPref == null) {
			sharedPref = getSharedInstance().getSharedPreferences(
					getSharedInstance().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
		}
		sharedPref.edit().putBoolean(getSharedInstance().getString(strId), value).commit();
	}

	public static boolean getPrefBool(int strId, boolean defValue) {
		if (sharedPref == null) {
			sharedPref = getSharedInstance().getSharedPreferences(
					getSharedInstance().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
		}

		return sharedPref.getBoolean(getSharedInstance().getString(strId), defValue);
	}

	@Override
	public void onCreate() {
		// Assigned before anything else so the static helpers can reach resources from here on;
		// nulling the payment-method cache makes the first getPaymentMethods call go to the
		// backend.
		sSharedInstance = this;
		mAllPaymentMethods = null;

		super.onCreate();

		Stetho.initializeWithDefaults(this);

		//for error loging
		Fabric.with(this, new Crashlytics());
	}

	public static void clearPrefs(){
		if (sharedPref == null) {
			sharedPref = getSharedInstance().getSharedPreferences(
					getSharedInstance().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
		}
		// apply updates the in-memory preferences at once and writes to disk in the background.
		sharedPref.edit().clear().apply();
	}

	/**
	 * The first call fetches from the backend. Later calls work on the cached list. Only methods
	 * whose tag appears in raw/payment_methods are kept, and only those with allow_estimated set
	 * to 1 unless isFixed is true. The first result replaces the cache; later results leave it as
	 * it is, so a method one call leaves out is still there for the next.
	 */
	public static void getPaymentMethods(final ListCallback<PaymentMethod> callback, final boolean isFixed, final boolean allowSimplePayment) {

		// A null cache means no successful fetch has happened yet; only this branch contacts the
		// backend.
		if (mAllPaymentMethods == null)
			Backend.getDefault().getPaymentManager().getAllPaymentMethods(new ListCallback<PaymentMethod>() {
				@Override
				public void onSuccess(List<PaymentMethod> list) {
					// An empty backend list leaves the cache null and invokes neither callback
					// method, so the next call fetches again.
					if (list.size() > 0) {
						// The full list is cached first; it stays the cache when callback is null
						// or the raw file fails to parse, and the filtered list replaces it only
						// on success.
						mAllPaymentMethods = list;

						if(callback != null) {
							ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
							InputStream is = null;
							try {
								is = getSharedInstance().getResources().openRawResource(R.raw.payment_methods);
								// Reads the whole raw file 4096 chars at a time until read returns
								// -1.
								char[] buffer = new char[0x1000];
								StringBuilder out = new StringBuilder();
								Reader in = new InputStreamReader(is, "UTF-8");
								for (; ; ) {
									int rsz = in.read(buffer, 0, buffer.length);
									if (rsz < 0)
										break;
									out.append(buffer, 0, rsz);
								}
								String json = out.toString();
								Log.d("JSON", json);
								JSONTokener tokener = new JSONTokener(json);
								// The raw file must hold a JSON object keyed by method tag; any
								// other top-level value throws here and is reported through
								// onError.
								JSONObject object = (JSONObject) tokener.nextValue();

								for (int i = 0; i < object.names().length(); i++) {
									String tag = object.names().getString(i);
									JSONObject jsonObject = object.getJSONObject(tag);
									// A missing allow_estimated reads as 0, so that method is kept
									// only when isFixed is true. Example:
									// {"card":{"allow_estimated":1}} keeps methods tagged card
									// with isFixed false; with 0 they are dropped.
									boolean allowEstimated = jsonObject.optInt("allow_estimated") == 1 ? true : false;

									if (!isFixed && allowEstimated) {
										for (PaymentMethod paymentMethod : list) {
											if (tag.equals(paymentMethod.getTag())) {
												// Costs are written onto the shared PaymentMethod
												// objects themselves, so every holder of the cached
												// list sees the latest values; missing fields become
												// 0.
												paymentMethod.setTransactionCosts(jsonObject.optLong("transaction_costs"));
												paymentMethod.setTransactionPercentage(jsonObject.optLong("transaction_percentage"));
												paymentMethods.add(paymentMethod);
											}
										}
									} else if (isFixed) {
										for (PaymentMethod paymentMethod : list) {
											if (tag.equals(paymentMethod.getTag())) {
												paymentMethod.setTransactionCosts(jsonObject.optLong("transaction_costs"));
												paymentMethod.setTransactionPercentage(jsonObject.optLong("transaction_percentage"));
												paymentMethods.add(paymentMethod);
											}
										}
									}

								}
								is.close();
							} catch (Exception e) {
								// Any read or parse failure goes to onError and no partial list is
								// delivered.
								callback.onError(e);
								return;
							} finally {
								if (is != null) {
									try {
										is.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}

							// The cache now holds only what this first call kept. Example: a first
							// call with isFixed false drops methods whose allow_estimated is 0,
							// and a later isFixed true call cannot return them until onCreate
							// resets the cache.
							mAllPaymentMethods = paymentMethods;
							callback.onSuccess(paymentMethods);
						}
					}
				}

				@Override
				public void onError(Throwable throwable) {
					if(callback != null) {
						callback.onError(throwable);
					}
				}
			});
		else {
			// Works on the cache without fetching; results follow the order of object.names(),
			// with every matching method added on each tag's pass.
			ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
			InputStream is = null;
			try {
				is = getSharedInstance().getResources().openRawResource(R.raw.payment_methods);
				char[] buffer = new char[0x1000];
				StringBuilder out = new StringBuilder();
				Reader in = new InputStreamReader(is, "UTF-8");
				for (; ; ) {
					int rsz = in.read(buffer, 0, buffer.length);
					if (rsz < 0)
						break;
					out.append(buffer, 0, rsz);
				}
				String json = out.toString();
				Log.d("JSON", json);
				JSONTokener tokener = new JSONTokener(json);
				JSONObject object = (JSONObject) tokener.nextValue();

				for (int i = 0; i < object.names().length(); i++) {
					String tag = object.names().getString(i);
					JSONObject jsonObject = object.getJSONObject(tag);
					boolean allowEstimated = jsonObject.optInt("allow_estimated") == 1 ? true : false;

					if (!isFixed && allowEstimated) {
						for (PaymentMethod paymentMethod : mAllPaymentMethods) {
							if (tag.equals(paymentMethod.getTag())) {
								paymentMethod.setTransactionCosts(jsonObject.optLong("transaction_costs"));
								paymentMethod.setTransactionPercentage(jsonObject.optLong("transaction_percentage"));
								// getLibrary() is called on every matched method, and a null
								// library throws, which reaches callback.onError.
								if (!paymentMethod.getLibrary().equals("simple-payment") && allowSimplePayment) {
									paymentMethods.add(paymentMethod);
								} else if (!allowSimplePayment) {
									paymentMethods.add(paymentMethod);
								} else {
									if (paymentMethod.getLibrary().equals("simple-payment")) {
										paymentMethods.add(paymentMethod);
									}
								}
							}
						}
					} else if (isFixed) {
						for (PaymentMethod paymentMethod : mAllPaymentMethods) {
							if (tag.equals(paymentMethod.getTag())) {
								paymentMethod.setTransactionCosts(jsonObject.optLong("transaction_costs"));
								paymentMethod.setTransactionPercentage(jsonObject.optLong("transaction_percentage"));
								if (!paymentMethod.getLibrary().equals("simple-payment") && allowSimplePayment) {
									paymentMethods.add(paymentMethod);
								} else if (!allowSimplePayment) {
									paymentMethods.add(paymentMethod);
								} else {
									if (paymentMethod.getLibrary().equals("simple-payment")) {
										paymentMethods.add(paymentMethod);
									}
								}
							}
						}
					}

				}
				is.close();
			} catch (Exception e) {
				callback.onError(e);
				return;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			callback.onSuccess(paymentMethods);
		}
	}

	/**
	 * reload forces a new backend fetch even when a cached list exists; without it the cached list
	 * is handed back synchronously.
	 */
	public static void getAllPaymentData(final ListCallback<PaymentData> callback, boolean reload) {

		try {
			InputStream is = getSharedInstance().getResources().openRawResource(R.raw.payment_methods);
			char [] buffer = new char[0x1000];
			StringBuilder out = new StringBuilder();
			Reader in = new InputStreamReader(is, "UTF-8");
			for (;;) {
				int rsz = in.read(buffer, 0, buffer.length);
				if (rsz < 0)
					break;
				out.append(buffer, 0, rsz);
			}
			out.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


		if (mAllPaymentData == null) {
			Backend.getDefault().getPaymentManager().getAllPaymentData(new ListCallback<PaymentData>() {
				@Override
				public void onSuccess(List<PaymentData> list) {
					// Walks backwards so removing index i does not shift entries still to be
					// checked. Example: with size 3 and entries 2 and 0 unknown, it removes 2,
					// checks 1, then removes 0. With the payment-method cache null every entry is
					// dropped.
					for (int i = list.size()-1; i >=0; i--){
						if(!checkPaymentData(list.get(i).getPaymentMethodId())){
							list.remove(i);
						}
					}
					// The backend list itself becomes the cache, so the callback receives the same
					// object stored here.
					mAllPaymentData = (ArrayList<PaymentData>) list;
					callback.onSuccess(mAllPaymentData);
				}

				@Override
				public void onError(Throwable throwable) {
					callback.onError(throwable);
				}
			});
		} else if (reload) {
			Backend.getDefault().getPaymentManager().getAllPaymentData(new ListCallback<PaymentData>() {
				@Override
				public void onSuccess(List<PaymentData> list) {
					for (int i = list.size()-1; i >=0; i--){
						if(!checkPaymentData(list.get(i).getPaymentMethodId())){
							list.remove(i);
						}
					}
					mAllPaymentData = (ArrayList<PaymentData>) list;
					callback.onSuccess(mAllPaymentData);
				}

				@Override
				public void onError(Throwable throwable) {
					callback.onError(throwable);
				}
			});
		} else {
			// Served from the cache, which can be a list addPaymentData started before any fetch;
			// that list blocks a fetch unless reload is true.
			callback.onSuccess(mAllPaymentData);
		}
	}

	/**
	 * Returns false both for an unknown id and while the payment-method cache is still null.
	 */
	public static boolean checkPaymentData(String id) {
		if (mAllPaymentMethods != null) {
			for (PaymentMethod paymentMethod : mAllPaymentMethods) {
				if (paymentMethod.getId().equals(id)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Linear search by id; null when nothing is cached or no entry matches.
	 */
	public static PaymentData getPaymentData(String id) {
		if (mAllPaymentData != null) {
			for (PaymentData paymentData : mAllPaymentData){
				if (paymentData.getId().equals(id))
					return paymentData;
			}
			return null;
		}
		return null;
	}

	/**
	 * Expects the payment-method cache to be filled; returns the first method tagged coupon, or
	 * null when the filtered cache holds none.
	 */
	public PaymentMethod getCouponPaymentMethod(){
		PaymentMethod couponPayment = null;
		for(PaymentMethod payment: mAllPaymentMethods){
			if("coupon".equals(payment.getTag())){
				couponPayment = payment;
				break;
			}
		}
		return couponPayment;
	}

	public static void addPaymentData(PaymentData paymentData) {
		// contains and remove rely on PaymentData equality; a matching entry is replaced and moved
		// to the end of the list.
		if (mAllPaymentData != null && !mAllPaymentData.contains(paymentData)) {
			mAllPaymentData.add(paymentData);
		} else if (mAllPaymentData != null && mAllPaymentData.contains(paymentData)) {
			mAllPaymentData.remove(paymentData);
			mAllPaymentData.add(paymentData);
		} else {
			mAllPaymentData = new ArrayList<PaymentData>();
			mAllPaymentData.add(paymentData);
		}

		// The first payment data added while no default is stored becomes the default payment
		// method.
		String pref = getPrefString(R.string.shared_pref_default_paymentmethod, "");
		if (pref.isEmpty()) {
			setPrefString(R.string.shared_pref_default_paymentmethod, paymentData.getId());
		}
	}

		/**
		 * Names are lowercased, and mipmap names also go through checkName. getIdentifier returns
		 * 0 for an unknown name rather than throwing, so the fallbacks below apply only when an
		 * exception is raised.
		 */
		public int getResId(String resName, String resType) {

		int id;
		try {
			if (resName != null) {
				resName = resName.toLowerCase();
			}
			if ("mipmap".equals(resType)) {
				resName = checkName(resName);
			}
			id = getResources().getIdentifier(resName, resType,
					getPackageName());
		} catch (Exception ex) {
			ex.printStackTrace();
			if ("drawable".equalsIgnoreCase(resType)) {
				Log.d("APPLICATION", "getResId: default car");
				return R.drawable.car;
			} else if ("string".equalsIgnoreCase(resType)) {
				Log.d("APPLICATION", "getResId: default error title");
				return R.string.error_title;
			} else if ("mipmap".equalsIgnoreCase(resType)) {
				Log.d("APPLICATION", "getResId: default creditcard");
				// The mipmap fallback returns a drawable id.
				return R.drawable.creditcard;
			}
			// Any other resource type rethrows the original exception.
			throw ex;
		}
		return id;
	}

	/**
	 * Only ady_card_mc and ady_card_bijcard are renamed, both to ady_card_mastercard; the other
	 * listed names map to themselves, and unlisted names pass through unchanged.
	 */
	private String checkName(String resName) {
		if("ady_card_mc".equals(resName)) {
			resName = "ady_card_mastercard";
		} else if("ady_card_bijcard".equals(resName)) {
			resName = "ady_card_mastercard";
		} else if ("ady_card_jcb".equals(resName)) {
			resName = "ady_card_jcb";
		} else if ("ady_card_amex".equals(resName)) {
			resName = "ady_card_amex";
		} else if ("ady_card_diners".equals(resName)) {
			resName = "ady_card_diners";
		} else if ("ady_card_discover".equals(resName)) {
			resName = "ady_card_discover";
		}

		return resName;
	}

	/**
	 * A refresh re-reads raw/banks into a new list. On failure it returns null. Entries added
	 * before the failure stay cached and are returned by later calls that do not refresh.
	 */
	public static ArrayList<HashMap<String, String>> getBanks(boolean refresh) {
		if ((mBanks != null) && !refresh) {
			return mBanks;
		}

		// Reaching this line means a refresh or an empty cache, so a new list always replaces the
		// old one before parsing.
		if (mBanks == null || refresh){
			mBanks = new ArrayList<>();
		}

		InputStream is = null;
		try {
			is = getSharedInstance().getResources().openRawResource(R.raw.banks);
			char [] buffer = new char[0x1000];
			StringBuilder out = new StringBuilder();
			Reader in = new InputStreamReader(is, "UTF-8");
			for (;;) {
				int rsz = in.read(buffer, 0, buffer.length);
				if (rsz < 0)
					break;
				out.append(buffer, 0, rsz);
			}
			String json = out.toString();
			Log.d("JSON", json);
			JSONTokener tokener = new JSONTokener(json);
			// raw/banks must be a JSON array of objects with string issuer_id and issuer_name; a
			// missing field throws and stops parsing, and the banks already added stay in the
			// list.
			JSONArray array = (JSONArray) tokener.nextValue();

			for(int i = 0; i < array.length(); i ++){
				JSONObject object = array.getJSONObject(i);
				HashMap<String, String> hashMapBank = new HashMap<String,String>();
				hashMapBank.put("issuer_id", object.getString("issuer_id"));
				hashMapBank.put("issuer_name", object.getString("issuer_name"));
				mBanks.add(hashMapBank);

			}
			is.close();
			return mBanks;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public void deletePaymentData(PaymentData payment){
		// Matches by id rather than equality, scans from the end and removes at most one entry;
		// the cache must be non-null.
		for (int i = mAllPaymentData.size()-1; i>= 0; i--){
			if (mAllPaymentData.get(i).getId().equals(payment.getId())){
				mAllPaymentData.remove(i);
				break;
			}
		}
	}

	/**
	 * Returns null when the payment-method cache is null or no method has this id.
	 */
	public String getPaymentMethodTag(String id) {
		if (mAllPaymentMethods != null) {
			for (PaymentMethod paymentMethod : mAllPaymentMethods) {
				if (paymentMethod.getId().equals(id))
					return paymentMethod.getTag();
			}
			return null;
		}
		return null;
	}

	/**
	 * Looks up the lowercased key first in the translation for the device language, then in the
	 * default translation. If neither has it, the key comes back uppercased, so "pay_now" becomes
	 * "PAY_NOW". A null key returns null.
	 */
	public String getString(String key) {
		String currentLanguage = Locale.getDefault().getLanguage();

		Translation translation =
				ManagerTranslations.getInstance().getTranslation(currentLanguage);
		Translation defaultTranslation =
				ManagerTranslations.getInstance().getTranslation("default");

		if (key != null) {
			if (translation != null && translation.contains(key.toLowerCase())) {
				return translation.get(key.toLowerCase());

			} else if (defaultTranslation != null && defaultTranslation.contains(key.toLowerCase())) {
				return defaultTranslation.get(key.toLowerCase());

			} else {
				return key.toUpperCase();
			}
		}
		return key;
	}

}
