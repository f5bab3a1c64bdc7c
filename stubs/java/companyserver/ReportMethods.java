// Stand-in for the company server, not the real one (README: "The stand-in for the company server").
package companyserver;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Part of the stand-in for the company server: report checklist, filter, overview, close, signatures, send (AuftragService). */
class ReportMethods {
    static final String SERVICE = "AuftragService";
    /** The filter rows, in the order of Rapport_SetFilter's Sektion flags after person and time. */
    private static final String[] SECTIONS = {"Arbeit", "Spesen", "Material", "Notizen"};

    static void register(StubServer server) {
        server.on(SERVICE, "Rapport_GetCheckListNew", ReportMethods::checklist);
        server.on(SERVICE, "Notiz_SaveChecklist", ReportMethods::saveChecklist);
        server.on(SERVICE, "Rapport_GetFilterDefault", call -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject row : Reply.list(call.data.list("reportFilter"))) {
                JsonObject copy = row.deepCopy();
                copy.remove("Dates");
                rows.add(copy);
            }
            return new Reply("clsRetValEMail").rows("clsEMail", rows);
        });
        server.on(SERVICE, "Rapport_SetFilter", ReportMethods::setFilter);
        server.on(SERVICE, "Auswertung_GetOverview", ReportMethods::overview);
        server.on(SERVICE, "Rapport_CloseAuftrag", call -> {
            JsonObject order = order(call);
            if (order == null) return noOrder();
            order.addProperty("Closed", MainMethods.date(new Date()));
            return new Reply("clsRetValAuswertung").set("Successfull", true);
        });
        server.on(SERVICE, "Rapport_GetSettingForSign", call -> {
            JsonObject sign = call.data.root.getAsJsonObject("reportSign");
            return new Reply("clsRetValAuswertung").set("SignEmployee", sign.get("SignEmployee").getAsInt())
                    .set("Title", sign.get("Title").getAsString());
        });
        server.on(SERVICE, "Rapport_SaveSignEmployee", call -> saveSign(call, "Employee"));
        server.on(SERVICE, "Rapport_SaveSignClient", call -> saveSign(call, "Client"));
        server.on(SERVICE, "Rapport_GetKundeName", call -> {
            JsonObject order = order(call);
            if (order == null) return noOrder();
            JsonObject customer = call.data.find("customers", "ID", order.get("IDKunde").getAsLong());
            JsonObject info = new JsonObject();
            info.addProperty("Kunde", customer == null ? "" : customer.get("Name").getAsString());
            return new Reply("clsRetValAuftragInfo").row("clsAuftragInfo", info);
        });
        server.on(SERVICE, "Rapport_GetEMailList", ReportMethods::eMailList);
        server.on(SERVICE, "Rapport_SaveAndSendAsync", ReportMethods::send);
    }

    /** The order the calling employee works on, or null (none, or an absence). */
    private static JsonObject order(Call call) {
        JsonObject person = call.person();
        if (person.get("IDAbsenz").getAsLong() != 0) return null;
        return call.data.find("orders", "ID", person.get("IDAuftrag").getAsLong());
    }

    private static Reply noOrder() {
        return new Reply("clsRetValAuswertung").error(50020, "Es ist kein Auftrag gewählt.");
    }

    /** The checklist of the current order: the rows of "checklist" with the values saved for the order. */
    private static Reply checklist(Call call) {
        JsonObject person = call.person();
        boolean absent = person.get("IDAbsenz").getAsLong() != 0;
        Reply reply = new Reply("clsRetValChecklist").set("IsAbsenz", absent);
        if (absent) return reply;
        for (JsonObject row : Reply.list(call.data.list("checklist"))) {
            JsonObject entry = row.deepCopy();
            for (JsonObject saved : call.data.where("checklistValues", "IDAuftrag", person.get("IDAuftrag").getAsLong())) {
                if (saved.get("Tag").getAsString().equals(row.get("Tag").getAsString())) entry.add("Value", saved.get("Value"));
            }
            String value = entry.get("Value").getAsString();
            entry.addProperty("Active", row.get("Control").getAsString().equals("chk") ? value.equalsIgnoreCase("true") : !value.isEmpty());
            reply.row("clsChecklist", entry);
        }
        return reply;
    }

    /** Keeps one checklist value of the current order, by its tag. */
    private static Reply saveChecklist(Call call) {
        JsonObject person = call.person();
        long order = person.get("IDAuftrag").getAsLong();
        JsonObject saved = null;
        for (JsonObject row : call.data.where("checklistValues", "IDAuftrag", order)) {
            if (row.get("Tag").getAsString().equals(call.p("TagValue"))) saved = row;
        }
        if (saved == null) {
            saved = new JsonObject();
            saved.addProperty("ID", call.data.nextId("checklistValues"));
            saved.addProperty("IDAuftrag", order);
            saved.addProperty("Tag", call.p("TagValue"));
            call.data.list("checklistValues").add(saved);
        }
        saved.addProperty("PersonalNumber", person.get("PersonalNumber").getAsString());
        saved.addProperty("Value", call.p("Value"));
        return new Reply("clsRetValChecklist").set("IDANotiz", saved.get("ID").getAsLong());
    }

    private static Reply setFilter(Call call) {
        String[] flags = call.p("Sektion").split(";");
        for (JsonObject row : Reply.list(call.data.list("reportFilter"))) {
            String text = row.get("Text").getAsString().replace("RapportFilter", "");
            int section = Arrays.asList(SECTIONS).indexOf(text);
            if (text.equals("Person")) row.addProperty("IsActive", Boolean.parseBoolean(call.p("Personal")));
            if (section >= 0 && section < flags.length) row.addProperty("IsActive", flags[section].equals("1"));
            if (text.equals("Zeit") && call.params.containsKey("TimeSelection")) {
                row.addProperty("Selection", (int) call.l("TimeSelection"));
                row.addProperty("Dates", call.p("SelectedDates"));
            }
        }
        return new Reply("clsRetValEMail").set("Successfull", true);
    }

    private static JsonObject filter(Call call, String text) {
        return call.data.find("reportFilter", "Text", "RapportFilter" + text);
    }

    /** The report of the current order: its time entries, expenses, material and notes as the filter selects them, with totals. */
    private static Reply overview(Call call) throws ParseException {
        JsonObject person = call.person();
        JsonObject order = order(call);
        if (order == null) return noOrder();
        Reply reply = new Reply("clsRetValAuswertung");
        JsonObject customer = call.data.find("customers", "ID", order.get("IDKunde").getAsLong());
        reply.row("clsAuswertung", row(order.get("AuftragNr").getAsString() + " " + order.get("Bezeichnung").getAsString(),
                customer == null ? "" : customer.get("Name").getAsString(), 0));
        String now = MainMethods.time(new Date());
        String[] lists = {"timeEntries", "expenses", "materials", "notes"};
        for (int s = 0; s < SECTIONS.length; s++) {
            if (!filter(call, SECTIONS[s]).get("IsActive").getAsBoolean()) continue;
            List<JsonObject> rows = new ArrayList<>();
            double total = 0;
            for (JsonObject entry : call.data.where(lists[s], "IDAuftrag", order.get("ID").getAsLong())) {
                String date = entry.get(s == 0 ? "Date" : "Datum").getAsString();
                if (filter(call, "Person").get("IsActive").getAsBoolean()
                        && !entry.get("PersonalNumber").getAsString().equals(person.get("PersonalNumber").getAsString())) continue;
                if (!inTime(filter(call, "Zeit"), date)) continue;
                if (s == 0) {
                    String to = entry.get("To").getAsString();
                    if (to.isEmpty()) reply.set("Warning", "Auf diesem Auftrag läuft noch eine Zeit.");
                    int minutes = MainMethods.minutes(to.isEmpty() ? now : to) - MainMethods.minutes(entry.get("From").getAsString());
                    JsonObject employee = call.data.find("employees", "PersonalNumber", entry.get("PersonalNumber").getAsString());
                    rows.add(row(date + " " + entry.get("From").getAsString() + "-" + (to.isEmpty() ? now : to) + " "
                            + employee.get("Name").getAsString(), MainMethods.hours(minutes), 2));
                    total += minutes;
                } else if (s == 3) {
                    rows.add(row(date, entry.get("Notiz").getAsString(), 2));
                } else {
                    double amount = entry.get("Anzahl").getAsDouble() * entry.get("Preis").getAsDouble();
                    rows.add(row(date + " " + entry.get("Anzahl").getAsString() + " " + entry.get("Einheit").getAsString() + " "
                            + entry.get("Bezeichnung").getAsString(), String.valueOf(amount), 1));
                    total += amount;
                }
            }
            reply.row("clsAuswertung", row(SECTIONS[s], "", 3)).rows("clsAuswertung", rows);
            if (s < 3) reply.row("clsAuswertung", row("Total " + SECTIONS[s], s == 0 ? MainMethods.hours((long) total) : String.valueOf(total), 4));
        }
        if (order.has("Closed")) reply.row("clsAuswertung", row("Abgeschlossen am " + order.get("Closed").getAsString(), "", 5));
        return reply;
    }

    private static JsonObject row(String text1, String text2, int type) {
        JsonObject row = new JsonObject();
        row.addProperty("Text1", text1);
        row.addProperty("Text2", text2);
        row.addProperty("Type", type);
        return row;
    }

    /** Whether a date "dd.MM.yyyy" lies in the filter's time: 0 all, 1 the month, 2 the week, 3 from;to. */
    private static boolean inTime(JsonObject zeit, String date) throws ParseException {
        int selection = zeit.get("Selection").getAsInt();
        if (selection == 0) return true;
        String[] dates = zeit.get("Dates").getAsString().split(";");
        Calendar day = calendar(date);
        Calendar from = calendar(dates[0]);
        if (selection == 1) return day.get(Calendar.YEAR) == from.get(Calendar.YEAR) && day.get(Calendar.MONTH) == from.get(Calendar.MONTH);
        if (selection == 2) return day.getWeekYear() == from.getWeekYear() && day.get(Calendar.WEEK_OF_YEAR) == from.get(Calendar.WEEK_OF_YEAR);
        return !day.before(from) && !day.after(calendar(dates[1]));
    }

    private static Calendar calendar(String date) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new SimpleDateFormat("dd.MM.yyyy").parse(date));
        return calendar;
    }

    /** Keeps the employee's or the customer's signature for the current order (one of each). */
    private static Reply saveSign(Call call, String kind) {
        JsonObject person = call.person();
        JsonObject sign = null;
        for (JsonObject row : call.data.where("signatures", "IDAuftrag", person.get("IDAuftrag").getAsLong())) {
            if (row.get("Kind").getAsString().equals(kind)) sign = row;
        }
        if (sign == null) {
            sign = new JsonObject();
            sign.addProperty("IDAuftrag", person.get("IDAuftrag").getAsLong());
            sign.addProperty("Kind", kind);
            call.data.list("signatures").add(sign);
        }
        sign.addProperty("PersonalNumber", person.get("PersonalNumber").getAsString());
        sign.addProperty("Sign", call.p("Sign"));
        return new Reply("clsRetValAuswertung").set("Successfull", true);
    }

    /** The report addresses of the order's customer and those for every order, then a free row. */
    private static Reply eMailList(Call call) {
        JsonObject order = order(call);
        if (order == null) return noOrder();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject recipient : Reply.list(call.data.list("reportRecipients"))) {
            long customer = recipient.get("IDKunde").getAsLong();
            if (customer != 0 && customer != order.get("IDKunde").getAsLong()) continue;
            JsonObject row = new JsonObject();
            for (String field : new String[]{"Text", "IsActive", "IsChangeable"}) row.add(field, recipient.get(field));
            rows.add(row);
        }
        JsonObject free = new JsonObject();
        free.addProperty("Text", "");
        free.addProperty("IsActive", true);
        free.addProperty("IsChangeable", true);
        rows.add(free);
        return new Reply("clsRetValEMail").rows("clsEMail", rows);
    }

    /** Records the report of the current order, with its signatures, as sent to the chosen addresses. */
    private static Reply send(Call call) {
        if (call.p("Adresses").isEmpty()) {
            return new Reply("clsRetValEMail").set("SendeInfo", "Bitte mindestens eine E-Mail-Adresse wählen.");
        }
        JsonObject person = call.person();
        JsonObject report = new JsonObject();
        report.addProperty("ID", call.data.nextId("sentReports"));
        report.addProperty("PersonalNumber", person.get("PersonalNumber").getAsString());
        report.addProperty("IDAuftrag", person.get("IDAuftrag").getAsLong());
        report.addProperty("Datum", MainMethods.date(new Date()));
        for (String field : new String[]{"Adresses", "RemarkClient", "KundenName"}) report.addProperty(field, call.p(field));
        for (JsonObject sign : call.data.where("signatures", "IDAuftrag", person.get("IDAuftrag").getAsLong())) {
            report.add("Sign" + sign.get("Kind").getAsString(), sign.get("Sign"));
        }
        call.data.list("sentReports").add(report);
        return new Reply("clsRetValEMail").set("Successfull", true);
    }
}
