/*
 * Stores a string-to-string preset map as one JSON document in shared preferences under the
 * presets key, through a single shared instance. Every read and each add or remove parses the
 * stored JSON again, changes the map and writes it all back. cachedPresets keeps the last map
 * loaded or saved, for callers that can skip the read.
 */
package com.evrorex.service.util;

import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Map;

public class PresetHelper {
    private HashMap<String, String> cachedPresets = null;

    public final static String PRESETS = "presets".intern();

    private static PresetHelper instance = new PresetHelper();

    private PresetHelper() {
    }

    public static PresetHelper getInstance() {
        return instance;
    }

    /**
     * On any parse failure the stored value is overwritten with an empty map, and an empty map is
     * returned while the cache keeps its old value.
     */
    public HashMap<String, String> getPresets() {
        String presetData = IOHelper.getSharedPreferences(PRESETS, "");
        HashMap<String, String> presets = new HashMap<String, String>();
        try {
            presets = ParserHelper.getObjectMapper().readValue(presetData, new TypeReference<HashMap<String, String>>() {
            });
            cachedPresets = presets;
        } catch (Throwable ex) {
            Log.e("PresetHelper", "Cannot deserialize presets.");
            savePresets(new HashMap<String, String>());
        }

        return presets;
    }

    public void savePresets(HashMap<String, String> presets) {
        try {
            // The cache is set before serializing, so it holds the new map even when the write
            // fails.
            cachedPresets = presets;
            String presetData = ParserHelper.getObjectMapper().writeValueAsString(presets);
            IOHelper.writeSharedPreferences(PRESETS, presetData);
        } catch (Throwable ex) {
            Log.e("PresetHelper", "Cannot serialize presets.");
        }
    }

    public void addPresetMap(Map<String, String> valueMap) {
        if (valueMap != null) {
            HashMap<String, String> presets = getPresets();
            presets.putAll(valueMap);
            savePresets(presets);
        }
    }

    public void addPreset(String name, String value) {
        if (name != null && value != null) {
            HashMap<String, String> presets = getPresets();
            presets.put(name, value);
            savePresets(presets);
        }
    }

    public void removePreset(String name) {
        HashMap<String, String> presets = getPresets();
        presets.remove(name);
        savePresets(presets);
    }

    public String getPreset(String name) {
        return getPresets().get(name);
    }

    /**
     * Returns the map last loaded or saved without rereading storage, loading it once if nothing
     * is cached yet.
     */
    public HashMap<String, String> getCachedPresets() {
        if (cachedPresets == null) {
            return getPresets();
        }

        return cachedPresets;

    }

}
