// Stand-in for the company server, not the real one (README: "The stand-in for the company server").
package companyserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Part of the stand-in for the company server: one reply, written as the .asmx XML the app reads. */
public class Reply {
    private static final String NAMESPACES = " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"http://tempuri.org/\"";

    private final String root;
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final StringBuilder data = new StringBuilder();
    private final StringBuilder messages = new StringBuilder();
    private final Map<String, Map<String, String>> uiTexts = new LinkedHashMap<>();
    private boolean pause;
    private String bool;

    public Reply(String root) {
        this.root = root;
    }

    /** A {@code <boolean>} reply. */
    public static Reply bool(boolean value) {
        Reply reply = new Reply("boolean");
        reply.bool = String.valueOf(value);
        return reply;
    }

    /** An empty body (LogOut, DeleteMail, CloseCostOper, LogMobileException). */
    public static Reply empty() {
        return new Reply(null);
    }

    public Reply set(String name, Object value) {
        settings.put(name, value == null ? "" : String.valueOf(value));
        return this;
    }

    /** A row under Data, e.g. row("clsAuftrag", auftrag). */
    public Reply row(String element, JsonObject fields) {
        data.append(element(element, fields));
        return this;
    }

    public Reply rows(String element, List<JsonObject> rows) {
        for (JsonObject row : rows) row(element, row);
        return this;
    }

    public Reply error(int number, String text) {
        return error(number, text, "ErrorImportance_Exclamation");
    }

    public Reply error(int number, String text, String importance) {
        messages.append("<clsError><Number>").append(number).append("</Number><Text>").append(escape(text))
                .append("</Text><Importance>").append(importance).append("</Importance></clsError>");
        return this;
    }

    public Reply uiText(String page, String key, String text) {
        uiTexts.computeIfAbsent(page, p -> new LinkedHashMap<>()).put(key, text);
        return this;
    }

    public Reply pause() {
        pause = true;
        return this;
    }

    public String toXml() {
        if (root == null) return "";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<").append(root).append(NAMESPACES).append(">");
        if (bool != null) return xml.append(bool).append("</boolean>").toString();
        if (!settings.isEmpty()) {
            xml.append("<Settings>");
            for (Map.Entry<String, String> s : settings.entrySet()) {
                xml.append("<clsSettings><Name>").append(escape(s.getKey())).append("</Name><Value xsi:type=\"xsd:string\">")
                        .append(escape(s.getValue())).append("</Value></clsSettings>");
            }
            xml.append("</Settings>");
        }
        if (!uiTexts.isEmpty()) {
            xml.append("<UITexts>");
            for (Map.Entry<String, Map<String, String>> page : uiTexts.entrySet()) {
                xml.append("<UIText><Page>").append(page.getKey()).append("</Page><Values>");
                for (Map.Entry<String, String> t : page.getValue().entrySet()) {
                    xml.append("<SerializableNameValue><Name>").append(escape(t.getKey())).append("</Name><Value>")
                            .append(escape(t.getValue())).append("</Value></SerializableNameValue>");
                }
                xml.append("</Values></UIText>");
            }
            xml.append("</UITexts>");
        }
        if (pause) xml.append("<ServicePause><Active>true</Active></ServicePause>");
        if (messages.length() > 0) xml.append("<Message>").append(messages).append("</Message>");
        if (data.length() > 0) xml.append("<Data>").append(data).append("</Data>");
        return xml.append("</").append(root).append(">").toString();
    }

    private static String element(String name, JsonElement value) {
        StringBuilder xml = new StringBuilder();
        if (value == null || value.isJsonNull()) return "";
        if (value.isJsonArray()) {
            for (JsonElement item : (JsonArray) value) xml.append(element(name, item));
            return xml.toString();
        }
        xml.append('<').append(name).append('>');
        if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> field : value.getAsJsonObject().entrySet()) {
                xml.append(element(field.getKey(), field.getValue()));
            }
        } else {
            xml.append(escape(value.getAsString()));
        }
        return xml.append("</").append(name).append('>').toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Rows of a list as a new list, e.g. for paging. */
    public static List<JsonObject> list(Iterable<JsonElement> rows) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement row : rows) list.add(row.getAsJsonObject());
        return list;
    }
}
