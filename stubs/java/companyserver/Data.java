// Stand-in for the company server, not the real one (README: "The stand-in for the company server").
package companyserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Part of the stand-in for the company server: its data, loaded from one file, kept and changed in memory. */
public class Data {
    public final JsonObject root;
    /** Serial number (digits only) of each logged-in device, with its employee's personal number. */
    final Map<String, String> sessions = new HashMap<>();
    /** Every method called, in order, with its arguments (tests read it). */
    public final List<String> calls = new ArrayList<>();
    public final Map<String, Map<String, String>> lastCall = new HashMap<>();

    Data(File file) throws IOException {
        root = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A top-level list of the data file, e.g. list("orders"). */
    public JsonArray list(String name) {
        if (!root.has(name)) root.add(name, new JsonArray());
        return root.getAsJsonArray(name);
    }

    /** The row of a list whose field has the value (compared as text), or null. */
    public JsonObject find(String list, String field, Object value) {
        for (JsonElement row : list(list)) {
            JsonObject o = row.getAsJsonObject();
            if (o.has(field) && o.get(field).getAsString().equals(String.valueOf(value))) return o;
        }
        return null;
    }

    /** The rows of a list whose field has the value. */
    public List<JsonObject> where(String list, String field, Object value) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : list(list)) {
            JsonObject o = row.getAsJsonObject();
            if (o.has(field) && o.get(field).getAsString().equals(String.valueOf(value))) rows.add(o);
        }
        return rows;
    }

    /** One more than the highest ID of a list. */
    public long nextId(String list) {
        long max = 0;
        for (JsonElement row : list(list)) {
            JsonObject o = row.getAsJsonObject();
            if (o.has("ID")) max = Math.max(max, o.get("ID").getAsLong());
        }
        return max + 1;
    }

    public JsonObject settings() {
        return root.getAsJsonObject("settings");
    }

    static String digits(String serial) {
        return serial == null ? "" : serial.replaceAll("[^0-9]", "");
    }
}
