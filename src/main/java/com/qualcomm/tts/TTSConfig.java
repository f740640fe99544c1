/*
 * Collects TTS settings in an untyped HashMap keyed by TtsConfigKey. The Builder writes straight
 * into the one TTSConfig it created, and build returns that same object, so later puts on the
 * Builder still change a config already built.
 */
package com.qualcomm.tts;

import java.util.HashMap;
import java.util.Map;

import unnamed.TtsConfigKey;

public class TTSConfig {
    public Map params = new HashMap<>();

    public static Map getParams(TTSConfig config) {
        return config.params;
    }

    public static class Builder {
        public TTSConfig config;

        public Builder() {
            config = new TTSConfig();
        }
        /**
         * A second put with the same key replaces the earlier value in the map.
         */
        public Builder put(TtsConfigKey key, String value) {
            TTSConfig.getParams(config).put(key, value);
            return this;
        }

        public TTSConfig build() {
            return config;
        }
    }
}
