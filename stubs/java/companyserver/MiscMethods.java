// Stand-in for the company server, not the real one (README: "The stand-in for the company server").
package companyserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Part of the stand-in for the company server: material, expenses, travel (MiscellaneousService) and the directions stand-in. */
class MiscMethods {
    static final String SERVICE = "MiscellaneousService";
    /** Rows of one catalogue page. */
    static final int PAGE = 60;

    static void register(StubServer server) {
        server.path("maps/api/directions/xml", query -> directions(server.data, query));
        server.on(SERVICE, "Material_GetOverview", call -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject m : call.data.where("materials", "PersonalNumber", call.personalNumber())) {
                rows.add(line(m, s(m, "Datum") + " " + s(m, "Anzahl") + " " + s(m, "Einheit") + " " + s(m, "Bezeichnung")));
            }
            return new Reply("clsRetValMiscellaneous").set("AllowMenuBarcode", true).set("AllowMenuKatalog", true).rows("clsMiscellaneous", rows);
        });
        server.on(SERVICE, "Material_GetByID", call -> {
            JsonObject m = own(call, "materials", call.l("IDMaterial"));
            if (m == null) return new Reply("clsRetValMaterial").error(50020, "Das Material ist unbekannt.");
            return material(m, true);
        });
        server.on(SERVICE, "Material_GetByBarcode", call -> catalogMaterial(call.data.find("materialCatalog", "Barcode", barcode(call))));
        server.on(SERVICE, "Material_GetByCatalogID", call -> catalogMaterial(call.data.find("materialCatalog", "ID", call.l("IDMaterialCatalog"))));
        server.on(SERVICE, "Material_Save", call -> {
            JsonObject m = call.l("IDMaterial") == 0 ? created(call, "materials") : own(call, "materials", call.l("IDMaterial"));
            if (m == null) return new Reply("clsRetValMaterial").error(50020, "Das Material ist unbekannt.");
            m.addProperty("Nr", call.p("MaterialNr"));
            for (String field : new String[]{"Datum", "Bezeichnung", "Anzahl", "Einheit", "Preis"}) m.addProperty(field, call.p(field));
            return new Reply("clsRetValMaterial").set("Successfull", true);
        });
        server.on(SERVICE, "Material_Delete", call -> deleted(call, "materials", call.l("IDMaterial"), "clsRetValMaterial"));
        server.on(SERVICE, "MaterialCatalog_GetOverviewRestricted", call -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject item : items(call, call.l("IDGruppe"))) if (rows.size() < PAGE) rows.add(item(item));
            return new Reply("clsRetValMiscellaneous").set("Successfull", true).rows("clsMiscellaneous", rows);
        });
        server.on(SERVICE, "MaterialCatalog_GetOverviewNextRestricted", call -> {
            // the page after (or before) the row FromID, within its group and the search
            JsonObject from = call.data.find("materialCatalog", "ID", call.l("FromID"));
            List<JsonObject> items = from == null ? new ArrayList<>() : items(call, from.get("IDGruppe").getAsLong());
            int at = items.indexOf(from);
            boolean down = Boolean.parseBoolean(call.p("ScrollDown"));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject item : down ? items.subList(at + 1, Math.min(items.size(), at + 1 + PAGE)) : items.subList(Math.max(0, at - PAGE), Math.max(0, at))) {
                rows.add(item(item));
            }
            return new Reply("clsRetValMiscellaneous").set("Successfull", true).rows("clsMiscellaneous", rows);
        });
        server.on(SERVICE, "MaterialCatalog_GetGruppen", call -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject g : call.data.where("materialGroups", "IDParent", call.l("IDParent"))) {
                JsonObject row = line(g, s(g, "Text"));
                row.addProperty("Line2", "Gruppe");
                rows.add(row);
            }
            return new Reply("clsRetValMiscellaneous").set("Successfull", true).rows("clsMiscellaneous", rows);
        });
        server.on(SERVICE, "MaterialCatalog_GetGruppenBack", call -> {
            JsonObject group = call.data.find("materialGroups", "ID", call.l("IDParent"));
            JsonObject parent = group == null ? null : call.data.find("materialGroups", "ID", group.get("IDParent").getAsLong());
            JsonObject row = new JsonObject();
            row.addProperty("ID", parent == null ? 0 : parent.get("ID").getAsLong());
            row.addProperty("Line1", parent == null ? "" : s(parent, "Text"));
            return new Reply("clsRetValMiscellaneous").set("Successfull", true).row("clsMiscellaneous", row);
        });

        server.on(SERVICE, "Spesen_GetOverview_V36", MiscMethods::expenses);
        server.on(SERVICE, "Spesen_GetByID_V36", call -> {
            if (call.l("IDSpesen") == 0) return expense(call, draft(null), true);
            JsonObject e = own(call, "expenses", call.l("IDSpesen"));
            if (e == null) return new Reply("clsRetValSpesen").error(50021, "Die Spese ist unbekannt.");
            return expense(call, e, !e.get("IsBezahlt").getAsBoolean());
        });
        server.on(SERVICE, "Spesen_GetByBarcode", call -> {
            JsonObject item = barcode(call).isEmpty() ? null : call.data.find("expenseCatalog", "Barcode", barcode(call));
            return expense(call, draft(item), true).set("FoundTuppel", item != null);
        });
        server.on(SERVICE, "Spesen_GetByCatalogID_v23_15", call -> {
            JsonObject item = call.data.find("expenseCatalog", "ID", call.l("IDSpesenCatalog"));
            if (item == null) return new Reply("clsRetValSpesen").error(50021, "Der Katalogeintrag ist unbekannt.");
            return expense(call, draft(item), true);
        });
        server.on(SERVICE, "Spesen_GetFahrspesen2", call -> {
            boolean km = Double.parseDouble(call.p("DistanceInKm")) > 0;
            JsonObject e = draft(call.data.find("expenseCatalog", "Fahrspesen", km ? "km" : "h"));
            e.addProperty("Anzahl", call.p(km ? "DistanceInKm" : "DurationInH"));
            return expense(call, e, true);
        });
        server.on(SERVICE, "Spesen_GetByScan_v23_15", call -> {
            // reading the receipt is beyond the stand-in: it keeps the photo and fills the draft from the catalogue item named
            JsonObject receipt = new JsonObject();
            long id = call.data.nextId("receipts");
            receipt.addProperty("ID", id);
            receipt.addProperty("Path", "Beleg-" + id + "." + call.p("PictureFormat").toLowerCase(Locale.ROOT));
            receipt.addProperty("Photo", call.p("Photo"));
            call.data.list("receipts").add(receipt);
            boolean named = Boolean.parseBoolean(call.p("SpesenCatalogItemScan"));
            JsonObject e = draft(named ? call.data.find("expenseCatalog", "Nr", call.p("SpesenCatalogNummer")) : null);
            e.addProperty("BelegePath", s(receipt, "Path"));
            e.addProperty("TransactionDate", MainMethods.date(new Date()));
            return expense(call, e, true);
        });
        server.on(SERVICE, "Spesen_Save_V230", call -> {
            JsonObject e = call.l("IDSpesen") == 0 ? created(call, "expenses") : own(call, "expenses", call.l("IDSpesen"));
            if (e == null) return new Reply("clsRetValSpesen").error(50021, "Die Spese ist unbekannt.");
            if (e.has("IsBezahlt") && e.get("IsBezahlt").getAsBoolean()) return new Reply("clsRetValSpesen").error(50022, "Die Spese ist bereits bezahlt.");
            e.addProperty("Nr", call.p("SpesenNr"));
            e.addProperty("IDAuftrag", call.l("IDAuftrag"));
            e.addProperty("BelegePath", call.p("Photo"));
            e.addProperty("IsBezahlt", false);
            for (String field : new String[]{"Datum", "Bezeichnung", "Bezeichnung2", "Anzahl", "Einheit", "Preis", "MerchantAddress",
                    "MerchantName", "TransactionDate", "TaxDetails", "ScanResultJSON", "Note"}) {
                e.addProperty(field, call.p(field));
            }
            return new Reply("clsRetValSpesen").set("Successfull", true);
        });
        server.on(SERVICE, "Spesen_Delete", call -> deleted(call, "expenses", call.l("IDSpesen"), "clsRetValSpesen"));
        server.on(SERVICE, "SpesenCatalog_GetOverviewRestricted", call -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement i : call.data.list("expenseCatalog")) {
                JsonObject item = i.getAsJsonObject();
                if (matches(item, call.p("Search"))) rows.add(line(item, s(item, "Nr") + " " + s(item, "Text")));
            }
            return new Reply("clsRetValMiscellaneous").set("Successfull", true).rows("clsMiscellaneous", rows);
        });
        server.on(SERVICE, "Spesen_GetFilter_V36", call -> {
            JsonObject f = filter(call);
            String today = MainMethods.date(new Date());
            JsonObject time = filterRow("Zeit", f.get("Selection").getAsInt() > 0);
            time.addProperty("Selection", f.get("Selection").getAsInt());
            time.addProperty("Offset", 0);
            time.addProperty("FromDate", s(f, "FromDate").isEmpty() ? today : s(f, "FromDate"));
            time.addProperty("ToDate", s(f, "ToDate").isEmpty() ? today : s(f, "ToDate"));
            return new Reply("AnswerBaseOfFilterData").row("FilterData", time)
                    .row("FilterData", filterRow("OrderOnly", f.get("OnlyAuftrag").getAsBoolean()))
                    .row("FilterData", filterRow("Bezahlt", f.get("Bezahlt").getAsBoolean()));
        });
        server.on(SERVICE, "Spesen_SetFilter_V36", call -> {
            int selection = (int) call.l("Selection");
            LocalDate from = day(call.p("FromDate"));
            LocalDate to = day(call.p("ToDate"));
            if (selection > 0 && from == null || selection == 3 && (to == null || to.isBefore(from))) {
                return new Reply("AnswerBaseOfFilterData").set("Successfull", false);
            }
            JsonObject f = filter(call);
            f.addProperty("Selection", selection);
            f.addProperty("FromDate", call.p("FromDate"));
            f.addProperty("ToDate", call.p("ToDate"));
            f.addProperty("OnlyAuftrag", call.p("OnlyAuftrag").equals("1"));
            f.addProperty("Bezahlt", call.p("Bezahlt").equals("1"));
            return new Reply("AnswerBaseOfFilterData").set("Successfull", true);
        });

        server.on(SERVICE, "Verkehr_GetRoutePositions", call -> {
            JsonObject order = call.data.find("orders", "ID", call.l("IDAuftrag"));
            JsonObject place = order == null ? null : call.data.find("places", "IDKunde", order.get("IDKunde").getAsLong());
            Reply reply = new Reply("clsRetValMiscellaneous").set("HasDestination", place != null);
            if (place == null) return reply;
            return reply.set("Start", s(call.data.find("places", "IDKunde", 0), "Address")).set("Destination", s(place, "Address"));
        });
    }


    private static String s(JsonObject o, String field) {
        return o != null && o.has(field) ? o.get(field).getAsString() : "";
    }

    /** The barcode as scanned (the app escapes %, $ and # as /E, /D and /C). */
    private static String barcode(Call call) {
        return call.p("Barcode").replace("/C", "#").replace("/D", "$").replace("/E", "%");
    }

    private static JsonObject line(JsonObject o, String text) {
        JsonObject row = new JsonObject();
        row.addProperty("ID", o.get("ID").getAsLong());
        row.addProperty("Line1", text);
        return row;
    }

    /** The calling employee's row of a list, or null. */
    private static JsonObject own(Call call, String list, long id) {
        JsonObject row = call.data.find(list, "ID", id);
        return row != null && s(row, "PersonalNumber").equals(call.personalNumber()) ? row : null;
    }

    private static JsonObject created(Call call, String list) {
        JsonObject row = new JsonObject();
        row.addProperty("ID", call.data.nextId(list));
        row.addProperty("PersonalNumber", call.personalNumber());
        row.addProperty("IDAuftrag", call.person().get("IDAuftrag").getAsLong());
        call.data.list(list).add(row);
        return row;
    }

    private static Reply deleted(Call call, String list, long id, String root) {
        JsonObject row = own(call, list, id);
        if (row == null) return new Reply(root).error(50020, "Der Eintrag ist unbekannt.");
        call.data.list(list).remove(row);
        return new Reply(root).set("Successfull", true);
    }

    private static Reply material(JsonObject m, boolean stored) {
        JsonObject row = new JsonObject();
        for (String field : new String[]{"ID", "Nr", "Datum", "Bezeichnung", "Anzahl", "Einheit", "Preis"}) row.add(field, m.get(field));
        return new Reply("clsRetValMaterial").set("AllowMenuSave", true).set("AllowMenuDelete", stored).row("clsMaterial", row);
    }

    private static Reply catalogMaterial(JsonObject item) {
        if (item == null) return new Reply("clsRetValMaterial").set("FoundTuppel", false).set("AllowMenuSave", true).set("AllowMenuDelete", false);
        JsonObject m = new JsonObject();
        m.addProperty("ID", 0);
        m.addProperty("Nr", s(item, "Nr"));
        m.addProperty("Datum", MainMethods.date(new Date()));
        m.addProperty("Bezeichnung", s(item, "Text"));
        m.addProperty("Anzahl", 1);
        m.addProperty("Einheit", s(item, "Einheit"));
        m.add("Preis", item.get("Preis"));
        return material(m, false).set("FoundTuppel", true);
    }

    /** The catalogue items of a group that match the search. */
    private static List<JsonObject> items(Call call, long group) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject item : call.data.where("materialCatalog", "IDGruppe", group)) {
            if (matches(item, call.p("Search"))) items.add(item);
        }
        return items;
    }

    private static JsonObject item(JsonObject item) {
        JsonObject row = line(item, s(item, "Text"));
        row.addProperty("Line2", s(item, "Nr"));
        return row;
    }

    private static boolean matches(JsonObject item, String search) {
        String text = (s(item, "Nr") + " " + s(item, "Text")).toLowerCase(Locale.ROOT);
        return text.contains(search.trim().toLowerCase(Locale.ROOT));
    }

    /** A new expense, from a catalogue item when one is given. */
    private static JsonObject draft(JsonObject item) {
        JsonObject e = new JsonObject();
        e.addProperty("ID", 0);
        e.addProperty("Datum", MainMethods.date(new Date()));
        if (item == null) return e;
        e.addProperty("Nr", s(item, "Nr"));
        e.addProperty("Bezeichnung", s(item, "Text"));
        e.addProperty("Bezeichnung2", s(item, "Bezeichnung2"));
        e.addProperty("Anzahl", 1);
        e.addProperty("Einheit", s(item, "Einheit"));
        e.add("Preis", item.get("Preis"));
        return e;
    }

    private static Reply expense(Call call, JsonObject e, boolean changeable) {
        JsonObject row = new JsonObject();
        for (String field : new String[]{"ID", "Datum", "Nr", "Bezeichnung", "Bezeichnung2", "Anzahl", "Einheit", "Preis", "BelegePath",
                "IDAuftrag", "MerchantAddress", "MerchantName", "TransactionDate", "TaxDetails", "ScanResultJSON", "Note"}) {
            if (e.has(field)) row.add(field, e.get(field));
        }
        JsonObject receipt = call.data.find("receipts", "Path", s(e, "BelegePath"));
        row.addProperty("Beleg", receipt != null);
        if (receipt != null) {
            row.addProperty("BelegNr", receipt.get("ID").getAsLong());
            row.addProperty("BelegImage", s(receipt, "Photo"));
        }
        JsonObject order = call.data.find("orders", "ID", e.has("IDAuftrag") ? e.get("IDAuftrag").getAsLong() : 0);
        if (order != null) row.addProperty("OrderText", s(order, "AuftragNr") + " " + s(order, "Bezeichnung"));
        return new Reply("clsRetValSpesen").set("AllowMenuSave", changeable).set("AllowMenuDelete", changeable && e.get("ID").getAsLong() != 0)
                .set("AllowMenuCamera", changeable).set("Ask4DeleteVisum", false).row("clsSpesen", row);
    }

    /** The employee's expenses, as far as the filter lets them through. */
    private static Reply expenses(Call call) {
        JsonObject f = filter(call);
        int selection = f.get("Selection").getAsInt();
        LocalDate from = day(s(f, "FromDate"));
        LocalDate to = selection == 1 ? from.withDayOfMonth(from.lengthOfMonth())
                : selection == 2 ? from.with(DayOfWeek.MONDAY).plusDays(6) : day(s(f, "ToDate"));
        if (selection == 1) from = from.withDayOfMonth(1);
        if (selection == 2) from = from.with(DayOfWeek.MONDAY);
        boolean onlyOrder = f.get("OnlyAuftrag").getAsBoolean();
        boolean paid = f.get("Bezahlt").getAsBoolean();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject e : call.data.where("expenses", "PersonalNumber", call.personalNumber())) {
            LocalDate date = day(s(e, "Datum"));
            if (selection > 0 && (date.isBefore(from) || date.isAfter(to))) continue;
            if (onlyOrder && e.get("IDAuftrag").getAsLong() != call.person().get("IDAuftrag").getAsLong()) continue;
            if (paid && !e.get("IsBezahlt").getAsBoolean()) continue;
            JsonObject row = line(e, s(e, "Datum") + " " + s(e, "Bezeichnung") + " " + s(e, "Anzahl") + " " + s(e, "Einheit") + " à " + s(e, "Preis"));
            row.addProperty("IsBezahlt", e.get("IsBezahlt").getAsBoolean());
            rows.add(row);
        }
        List<String> text = new ArrayList<>();
        if (selection > 0) text.add(from.format(TimeMethods.DAY) + " - " + to.format(TimeMethods.DAY));
        if (onlyOrder) text.add("nur aktueller Auftrag");
        if (paid) text.add("nur bezahlte");
        // from 3.7 on the app shows the filter's description from the page texts, below it from FilterText
        String description = String.join(", ", text);
        return new Reply("clsRetValSpesen").set("AllowMenuAdd", true).set("AllowMenuFilter", true).set("AllowMenuKatalog", true)
                .set("AllowMenuBarcode", true).set("HasFilter", !text.isEmpty()).set("FilterText", description)
                .uiText("Spesen", "lblSpesenFilterContent", description).rows("clsMiscellaneous", rows);
    }

    /** The employee's expense filter (none set: all expenses). */
    private static JsonObject filter(Call call) {
        JsonObject f = call.data.find("expenseFilters", "PersonalNumber", call.personalNumber());
        if (f == null) {
            f = new JsonObject();
            f.addProperty("PersonalNumber", call.personalNumber());
            f.addProperty("Selection", 0);
            f.addProperty("OnlyAuftrag", false);
            f.addProperty("Bezahlt", false);
            call.data.list("expenseFilters").add(f);
        }
        return f;
    }

    private static JsonObject filterRow(String name, boolean active) {
        JsonObject row = new JsonObject();
        row.addProperty("Text", name);
        row.addProperty("IsChangeable", true);
        row.addProperty("IsActive", active);
        return row;
    }

    private static LocalDate day(String date) {
        return date.isEmpty() ? null : LocalDate.parse(date, TimeMethods.DAY);
    }

    /**
     * The directions stand-in: maps/api/directions/xml?origin=…&destination=… (an address of
     * "places" or "lat,lon") answers a DirectionsResponse with the straight-line distance and its
     * time at 50 km/h, NOT_FOUND for a place it does not know.
     */
    private static String directions(Data data, Map<String, String> query) {
        // Only origin and destination are read from the query. The Google Directions API also
        // requires a key and honours parameters such as mode, language and waypoints, which are
        // all ignored here.
        return route(position(data, query.get("origin")), position(data, query.get("destination")));
    }

    private static double[] position(Data data, String place) {
        if (place == null) return null;
        // Like the Google Directions API, "lat,lon" text is read as coordinates, but any other
        // text is matched only against the exact addresses in "places" rather than geocoded as the
        // API does, so an address not listed there gives null and then NOT_FOUND.
        if (place.matches("-?[0-9.]+,-?[0-9.]+")) {
            String[] latLon = place.split(",");
            return new double[]{Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1])};
        }
        JsonObject known = data.find("places", "Address", place);
        return known == null ? null : new double[]{known.get("Lat").getAsDouble(), known.get("Lon").getAsDouble()};
    }

    private static String route(double[] from, double[] to) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse><status>";
        if (from == null || to == null) return xml + "NOT_FOUND</status></DirectionsResponse>";
        double dLat = Math.toRadians(to[0] - from[0]);
        double dLon = Math.toRadians(to[1] - from[1]);
        // Haversine formula on a sphere of radius 6371 km, giving the distance as the crow flies,
        // whereas the Google Directions API reports the length of a route along roads.
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLon / 2), 2);
        long metres = Math.round(6371000 * 2 * Math.asin(Math.sqrt(a)));
        // Duration comes from a constant 50 km/h (about 13.89 m/s) rather than the API's
        // travel-time estimate. For example, 10000 m gives 720 s, shown as "12 Minuten" and "10.0
        // km".
        long seconds = Math.round(metres / (50000 / 3600.0));
        // The reply has one route with one leg that holds only duration and distance. The API's
        // response also carries steps, start and end addresses and locations, a summary and an
        // overview polyline, none of which are written here.
        return xml + "OK</status><route><leg><duration><value>" + seconds + "</value><text>" + Math.round(seconds / 60.0)
                + " Minuten</text></duration><distance><value>" + metres + "</value><text>"
                + String.format(Locale.ROOT, "%.1f km", metres / 1000.0) + "</text></distance></leg></route></DirectionsResponse>";
    }
}
