/*
 * Keeps one small JSON object in the file store.json inside an AssetStore named store. Every
 * reader or writer loads its own copy from the file when it is opened, and a missing or unparsable
 * file gives an empty object. A writer's puts reach the file only on commit, which overwrites the
 * whole file. So when two writers are open at once, only the last commit survives.
 */
package me.lorlato.sdk.api;

import android.content.Context;

import me.lorlato.sdk.cache.AssetStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small JSON object kept in one file of the app's private storage.
 */
final class JsonStore {

    private static final String FILE = "store.json";

    private final AssetStore files;

    JsonStore(Context context) {
        files = new AssetStore(context, "store");
    }

    /** A missing or unreadable file reads as an empty object. */
    private JSONObject load() {
        String text = files.readString(FILE);
        try {
            return text == null ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Each open reads the file anew, so a reader sees only what was committed before it was
     * opened.
     */
    final Reader openReader() {
        return new Reader(load());
    }

    final Writer openWriter() {
        return new Writer(load());
    }

    static final class Reader {

        private JSONObject json;

        Reader(JSONObject json) {
            this.json = json;
        }

        final String optString(String key, String fallback) {
            return json.optString(key, fallback);
        }

        final void close() {
            // After close the object is gone, so optString on a closed reader throws a
            // NullPointerException.
            json = null;
        }
    }

    /**
     * Not static, because commit writes through the outer store's files.
     */
    final class Writer {

        private final JSONObject json;

        Writer(JSONObject json) {
            this.json = json;
        }

        final void put(String key, String value) throws JSONException {
            json.put(key, value);
        }

        final void commit() {
            files.writeString(FILE, json.toString());
        }
    }
}
