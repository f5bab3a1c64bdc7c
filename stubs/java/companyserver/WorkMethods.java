// Stand-in for the company server, not the real one (README: "The stand-in for the company server").
package companyserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/** Part of the stand-in for the company server: orders, customers, cost centres, absences, operations (Auftrag-, Kunde-, Kostenstelle-, Absenz-, OperationService). */
class WorkMethods {
    /** Rows of one overview page; the app pages on when it gets this many. */
    static final int PAGE = 60;
    static final Function<JsonObject, String> ORDER_TEXT = o -> o.get("AuftragNr").getAsString() + " " + o.get("Bezeichnung").getAsString();
    static final Function<JsonObject, String> CUSTOMER_TEXT = c -> c.get("KundeNr").getAsString() + " " + c.get("Name").getAsString();
    static final Function<JsonObject, String> TEXT = r -> r.get("Text").getAsString();

    static void register(StubServer server) {
        String orders = "AuftragService";
        server.on(orders, "Auftrag_GetSecurity", call -> rights(call, "clsRetValAuftrag", "AllowMenuAdd", "AllowMenuAbsenz"));
        server.on(orders, "GetOverviewRestricted", call -> orders(call, call.person().get("IDAuftrag").getAsString()));
        server.on(orders, "GetOverviewRestrictedEdit", call -> orders(call, call.p("IDAuftrag")));
        server.on(orders, "GetOverviewNextRestricted", call -> orders(call, call.person().get("IDAuftrag").getAsString()));
        server.on(orders, "Auftrag_Change", call -> change(call, "clsRetValAuftrag", "IDAuftrag", call.l("IDAuftrag")));
        server.on(orders, "GetInfo", WorkMethods::info);
        server.on(orders, "Auftrag_GetNo", call -> new Reply("clsRetValAuftrag").set("AuftragNr", nextNumber(call, "orders", "AuftragNr", "A-")));
        server.on(orders, "Auftrag_Add", WorkMethods::addOrder);
        server.on(orders, "Kunde_GetOverviewRestricted", WorkMethods::customers);
        server.on(orders, "Kunde_GetOverviewNextRestricted", WorkMethods::customers);
        server.on(orders, "Kunde_GetByID", call -> new Reply("clsRetValKunde")
                .row("clsKunde", row(call.data.find("customers", "ID", call.l("ID")), CUSTOMER_TEXT, null)));
        server.on(orders, "Kunde_GetNo", call -> new Reply("clsRetValKunde").set("KundeNr", nextNumber(call, "customers", "KundeNr", "K-")));
        server.on(orders, "Kunde_AddNew", WorkMethods::addCustomer);

        String costCentres = "KostenstelleService";
        server.on(costCentres, "GetOverviewSearch", call -> costCentres(call, call.person().get("IDKostenstelle").getAsString()));
        server.on(costCentres, "GetOverviewEdit", call -> costCentres(call, call.p("IDKostenstelle")));
        server.on(costCentres, "Kostenstelle_Change", call -> change(call, "clsRetValKostenstelle", "IDKostenstelle", call.l("IDKostenstelle")));

        String absences = "AbsenzService";
        server.on(absences, "GetOverview", WorkMethods::absences);
        server.on(absences, "GetOverviewEdit", WorkMethods::absences);
        server.on(absences, "Absenz_Change", call -> change(call, "clsRetValAbsenz", "IDAbsenz", call.l("AbsenzID")));
        server.on(absences, "KommenGehenWithAbsenz", call -> MainMethods.kommenGehen(call, call.l("AbsenzID")));

        String operations = "OperationService";
        server.on(operations, "Operation_GetActivityData_V36", WorkMethods::operations);
        server.on(operations, "Operation_Change", call -> change(call, "clsRetValOperation", "Operation",
                call.data.find("operations", "ID", call.l("OperationID")).get("Text").getAsString()));
        server.on(operations, "Operation_AddNew", call -> change(call, "clsRetValOperation", "Operation", call.p("Operation")));
    }

    /** Settings of the rights list, e.g. AllowMenuAdd. */
    private static Reply rights(Call call, String root, String... names) {
        Reply reply = new Reply(root);
        for (String name : names) reply.set(name, call.data.root.getAsJsonObject("workRights").get(name).getAsBoolean());
        return reply;
    }

    private static Reply change(Call call, String root, String field, Object value) {
        MainMethods.change(call, call.person(), field, value);
        return new Reply(root).set("Successfull", true);
    }

    /** A row {ID, Text[, Active]}: Active marks the current one, where the screen reads it. */
    private static JsonObject row(JsonObject item, Function<JsonObject, String> text, String current) {
        JsonObject row = new JsonObject();
        row.addProperty("ID", item.get("ID").getAsLong());
        row.addProperty("Text", text.apply(item));
        if (current != null) row.addProperty("Active", item.get("ID").getAsString().equals(current));
        return row;
    }

    /** The rows of a list whose text holds the search; with FromID a page after (ScrollDown) or before it, nearest first. */
    private static List<JsonObject> page(Call call, String list, Function<JsonObject, String> text, String current) {
        String search = call.p("Search").toLowerCase();
        List<JsonObject> rows = new ArrayList<>();
        int from = -1;
        for (JsonElement e : call.data.list(list)) {
            JsonObject item = e.getAsJsonObject();
            if (item.has("Active") && !item.get("Active").getAsBoolean()) continue;
            if (!text.apply(item).toLowerCase().contains(search)) continue;
            if (item.get("ID").getAsString().equals(call.p("FromID"))) from = rows.size();
            rows.add(row(item, text, current));
        }
        if (!call.params.containsKey("FromID")) return rows.subList(0, Math.min(PAGE, rows.size()));
        if (from < 0) return new ArrayList<>();
        if (Boolean.parseBoolean(call.p("ScrollDown"))) return rows.subList(from + 1, Math.min(from + 1 + PAGE, rows.size()));
        List<JsonObject> before = new ArrayList<>(rows.subList(Math.max(0, from - PAGE), from));
        Collections.reverse(before);
        return before;
    }

    private static Reply orders(Call call, String current) {
        return new Reply("clsRetValAuftrag").rows("clsAuftrag", page(call, "orders", ORDER_TEXT, current));
    }

    private static Reply customers(Call call) {
        return new Reply("clsRetValKunde").rows("clsKunde", page(call, "customers", CUSTOMER_TEXT, null));
    }

    private static Reply costCentres(Call call, String current) {
        return new Reply("clsRetValKostenstelle").rows("clsKostenstelle", page(call, "costCentres", TEXT, current));
    }

    private static Reply absences(Call call) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : call.data.list("absences")) rows.add(row(e.getAsJsonObject(), TEXT, null));
        return new Reply("clsRetValAbsenz").rows("clsAbsenz", rows);
    }

    /** The operations, the current one (of the call, else of the employee) active; Redirect to the free text when there are none. */
    private static Reply operations(Call call) {
        String current = call.p("Operation").isEmpty() ? call.person().get("Operation").getAsString() : call.p("Operation");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : call.data.list("operations")) {
            JsonObject row = row(e.getAsJsonObject(), TEXT, null);
            row.addProperty("Active", row.get("Text").getAsString().equals(current));
            rows.add(row);
        }
        return rights(call, "clsRetValOperation", "AllowMenuAdd").set("Redirect", rows.isEmpty()).rows("clsOperation", rows);
    }

    private static Reply info(Call call) {
        JsonObject order = call.data.find("orders", "ID", call.l("IDAuftrag"));
        JsonObject customer = call.data.find("customers", "ID", order.get("IDKunde").getAsLong());
        JsonObject info = new JsonObject();
        for (String field : new String[]{"Projekt", "Termin1", "Termin2", "Termin3"}) {
            if (order.has(field)) info.add(field, order.get(field));
        }
        info.addProperty("Auftrag", order.get("AuftragNr").getAsString());
        info.addProperty("AuftragBezeichnung", order.get("Bezeichnung").getAsString());
        info.addProperty("Kunde", customer == null ? "" : customer.get("Name").getAsString());
        return rights(call, "clsRetValAuftragInfo", "AllowMenuVerkehr", "AllowMenuDocuments").row("clsAuftragInfo", info);
    }

    /** The prefix and one more than the highest number of a list, e.g. A-1003. */
    private static String nextNumber(Call call, String list, String field, String prefix) {
        long max = 0;
        for (JsonElement e : call.data.list(list)) {
            String digits = e.getAsJsonObject().get(field).getAsString().replaceAll("[^0-9]", "");
            if (!digits.isEmpty()) max = Math.max(max, Long.parseLong(digits));
        }
        return prefix + (max + 1);
    }

    private static Reply addOrder(Call call) {
        JsonObject order = new JsonObject();
        order.addProperty("ID", call.data.nextId("orders"));
        order.addProperty("AuftragNr", call.p("AuftragNr"));
        order.addProperty("Bezeichnung", call.p("Bezeichnung"));
        order.addProperty("Bezeichnung2", call.p("Bezeichnung2"));
        order.addProperty("IDKunde", call.l("IDKunde"));
        order.addProperty("Active", true);
        call.data.list("orders").add(order);
        return new Reply("clsRetValAuftrag").set("Successfull", true);
    }

    /** A private customer is named after the contact (the app hides the company name). */
    private static Reply addCustomer(Call call) {
        boolean isPrivate = Boolean.parseBoolean(call.p("IsPrivate"));
        JsonObject customer = new JsonObject();
        customer.addProperty("ID", call.data.nextId("customers"));
        customer.addProperty("KundeNr", call.p("KundeNr"));
        customer.addProperty("Name", isPrivate ? (call.p("KontaktVorname") + " " + call.p("KontaktName")).trim() : call.p("Name"));
        customer.addProperty("IsPrivate", isPrivate);
        call.data.list("customers").add(customer);
        return new Reply("clsRetValKunde").set("IDKunde", customer.get("ID").getAsLong());
    }
}
