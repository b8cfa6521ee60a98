// Stand-in for Google Analytics v4's HitBuilders: the event and screen-view builders the app uses; build() gives the hit's fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Keys here lack the leading & that the library's hit fields carry, so an event has "ec" where the
 * library builds "&ec".
 */
public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("t", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            hit.put("ev", String.valueOf(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class AppViewBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public AppViewBuilder() {
            hit.put("t", "screenview");
        }

        public AppViewBuilder setCustomDimension(int index, String dimension) {
            hit.put("cd" + index, dimension);
            return this;
        }

        public AppViewBuilder setNewSession() {
            hit.put("sc", "start");
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
