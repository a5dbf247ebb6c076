/*
 * Keeps string settings in a HashMap; typed getters parse the stored string on every call, and
 * setting a key again replaces its value.
 */
package com.alibaba.blink.store.core.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * String settings by key. Each getter returns the given default when the key is unset.
 */
public class Configuration {
    private final Map<String, String> settings = new HashMap<>();

    public void setString(String key, String value) {
        settings.put(key, value);
    }

    public String getString(String key, String defaultValue) {
        return settings.getOrDefault(key, defaultValue);
    }

    /**
     * Surrounding spaces are trimmed before parsing, so " 10 " gives 10; text that is not an
     * integer throws NumberFormatException.
     */
    public int getInteger(String key, int defaultValue) {
        String value = settings.get(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    /**
     * A set value other than true in any case reads as false, not as the default.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = settings.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
