/*
 * Stores translated texts keyed by tag name, plus the time they were last updated, which is kept
 * as a string and turned into a DateTime by Utils.getReadableTime on each read.
 */
package com.peldafen.passenger.data.models;

import com.peldafen.passenger.data.Utils;

import java.util.HashMap;

import org.joda.time.DateTime;

public class Translation {
    private HashMap<String,String> tags;
    public HashMap<String, String> getTags() {
        return tags;
    }
    public void setTags(HashMap<String, String> tag) {
        this.tags = tag;
    }

    private String updated;

    public boolean contains(String tagName) {
        // Reports false rather than failing when no tag map has been set.
        if (tags != null)
            return tags.containsKey(tagName);
        else
            return false;
    }

    public String get(String tagName) {
        return tags.get(tagName);
    }

    public DateTime getUpdated() {
        if (updated != null)
            return Utils.getReadableTime(updated);
        else
            return null;
    }

    public void setUpdated(DateTime updated) {
        this.updated = updated.toString();
    }
}
