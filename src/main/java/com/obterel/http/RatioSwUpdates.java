/*
 * The update descriptor: the newest application release and the newest firmware of each model,
 * read as JSON from the URL in the updatesUrl system property or UPDATES_URL environment variable:
 *   {"software": {"version": "1.9.0", "url": "..."},
 *    "firmware": [{"model": 33, "version": "50200000", "url": "..."}]}
 * A firmware url is resolved against the descriptor's own URL.
 */
package com.obterel.http;

import com.obterel.dc.DcModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

import org.jetbrains.annotations.Nullable;

public final class RatioSwUpdates {

    public static final class Info {
        public final String version;
        public final String url;

        Info(String version, String url) {
            this.version = version;
            this.url = url;
        }
    }

    /** The application's release. */
    public static final class Software {
        private final Info info;

        Software(Info info) {
            this.info = info;
        }

        @Nullable
        public Info getInfo() {
            return info;
        }
    }

    public final Software software;
    private final Map<Integer, Info> firmware = new HashMap<>();

    private RatioSwUpdates(JsonObject json, URL base) throws IOException {
        JsonObject sw = json.getJsonObject("software");
        software = new Software(sw == null ? null : new Info(sw.getString("version"), sw.getString("url")));
        if (json.containsKey("firmware"))
            for (JsonValue v : json.getJsonArray("firmware")) {
                JsonObject f = v.asJsonObject();
                firmware.put(f.getInt("model"), new Info(f.getString("version"), new URL(base, f.getString("url")).toString()));
            }
    }

    /** The descriptor's URL from the settings, or null when none is set. */
    @Nullable
    public static String configuredUrl() {
        return System.getProperty("updatesUrl", System.getenv("UPDATES_URL"));
    }

    public static RatioSwUpdates load(String url) throws IOException {
        URL u = new URL(url);
        try (InputStream in = u.openStream(); JsonReader r = Json.createReader(in)) {
            return new RatioSwUpdates(r.readObject(), u);
        } catch (RuntimeException e) {
            throw new IOException("bad update descriptor: " + e.getMessage(), e);
        }
    }

    /** The newest firmware for a model, or null when the descriptor has none. */
    @Nullable
    public Info getFirmware(DcModel model) {
        return firmware.get(model.id);
    }

    public static byte[] download(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
