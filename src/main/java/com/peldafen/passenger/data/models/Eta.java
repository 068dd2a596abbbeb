package com.peldafen.passenger.data.models;

import com.galdano.android.remoting.BeanUtil;

import java.util.HashMap;

/**
 * Estimated time of arrival. The duration arrives as a nested JSON object and is converted
 * through BeanUtil.objectFromMap.
 */
public class Eta extends Model {

    private Duration duration;

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(HashMap<String, Object> duration) {
        this.duration = BeanUtil.objectFromMap(duration, Duration.class);
    }

    /**
     * The duration value is in seconds.
     */
    public static class Duration {
        private Double value;

        public Double getValue() {
            return value;
        }

        public void setValue(Double value) {
            this.value = value;
        }
    }
}
