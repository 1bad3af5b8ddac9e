// Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics), which is not
// served here: a screen view hit is a Map with its hit type.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
