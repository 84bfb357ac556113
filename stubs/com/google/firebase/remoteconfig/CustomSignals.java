/*
 * Stand-in for Firebase Remote Config's CustomSignals (outside code, not served here): the
 * signals put into its builder, in order; a null value asks Remote Config to drop that key.
 */
package com.google.firebase.remoteconfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CustomSignals {
    final Map<String, Object> signals;

    private CustomSignals(Map<String, Object> signals) {
        this.signals = Collections.unmodifiableMap(signals);
    }

    public static class Builder {
        private final Map<String, Object> signals = new LinkedHashMap<>();

        public Builder put(String key, String value) {
            signals.put(key, value);
            return this;
        }

        public Builder put(String key, long value) {
            signals.put(key, value);
            return this;
        }

        public Builder put(String key, double value) {
            signals.put(key, value);
            return this;
        }

        public CustomSignals build() {
            return new CustomSignals(new LinkedHashMap<>(signals));
        }
    }
}
