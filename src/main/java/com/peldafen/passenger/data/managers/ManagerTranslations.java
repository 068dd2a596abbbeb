/*
 * Loads per-section translations that are stored as JSON strings in the private "translations"
 * shared preferences, using Gson to turn them into Translation objects. getInstance lazily creates
 * one shared instance, but the constructor is also public.
 */
package com.peldafen.passenger.data.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Translation;

public class ManagerTranslations {

    private static ManagerTranslations sManagerTranslation;

    public ManagerTranslations() {
    }

    public static ManagerTranslations getInstance() {
        if (sManagerTranslation != null) {
            return sManagerTranslation;
        }
        sManagerTranslation = new ManagerTranslations();
        return sManagerTranslation;
    }

    public Translation getTranslation(String section) {
        SharedPreferences sharedPreferences = Application.getSharedInstance().getSharedPreferences("translations", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // A section with no stored entry returns a new empty Translation, never null. A stored
        // entry is read from preferences and parsed again on every call.
        if (sharedPreferences.contains(section)) {
            return gson.fromJson(sharedPreferences.getString(section, ""), Translation.class);
        }
        return new Translation();
    }
}
