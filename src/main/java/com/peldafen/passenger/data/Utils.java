package com.peldafen.passenger.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.peldafen.passenger.BuildConfig;
import com.peldafen.passenger.events.EventGotTranslations;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * True for null and for a value whose text is empty or "null", as String.valueOf gives for a
     * missing value.
     */
    public static boolean isNull(Object object) {
        return object == null || object.toString().isEmpty() || "null".equals(object.toString());
    }

    /** True for a resource id of 0, which Application.getResId gives when there is no such resource. */
    public static boolean isNull(int resId) {
        return resId == 0;
    }

    public static DateTime getNow() {
        return DateTime.now();
    }

    /**
     * Parses the ISO text that DateTime.toString() writes.
     */
    public static DateTime getReadableTime(String time) {
        return DateTime.parse(time);
    }

    /**
     * Fetches the app's translations without blocking the caller. The response is a JSON object
     * keyed by language code (and "default"), each value a Translation ({"tags":{…},"updated":…});
     * each is stored as is under its key in the private "translations" preferences. A sticky
     * EventGotTranslations tells whether it worked.
     */
    public static void getTranslation(Context context, OkHttpClient client) {
        Request request = new Request.Builder()
                .url(String.format(BuildConfig.LOCALISATION_URL, BuildConfig.APPLICATION_ID))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                EventBus.getDefault().postSticky(new EventGotTranslations(false));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                boolean success = false;
                try {
                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(response.body().string());
                        SharedPreferences.Editor editor = context.getSharedPreferences("translations", Context.MODE_PRIVATE).edit();
                        for (Iterator<String> languages = json.keys(); languages.hasNext(); ) {
                            String language = languages.next();
                            editor.putString(language, json.getJSONObject(language).toString());
                        }
                        success = editor.commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    response.close();
                }
                EventBus.getDefault().postSticky(new EventGotTranslations(success));
            }
        });
    }
}
