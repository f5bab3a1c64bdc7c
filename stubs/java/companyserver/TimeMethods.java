// Stand-in for the company server, not the real one (README: "The stand-in for the company server").
package companyserver;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Part of the stand-in for the company server: day view, time entries, split, calendar page, team (InfoService, TeamService). */
class TimeMethods {
    static final String SERVICE = "InfoService";
    static final String TEAM = "TeamService";
    /** A date as the app sends and shows it. */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /** Times of a whole-day absence. */
    private static final String DAY_FROM = "08:00", DAY_TO = "17:00";
    /** Korrektur of an entry made or changed by hand (the day view lets such entries be deleted). */
    private static final int MANUAL = 3;

    /** Days link to js-call:TagWechseln:<date>; with "Bereich" ticked, the second day picked gives js-call:BereichSelektiert:<from>:<to>. */
    private static final String CALENDAR = "<html><body><label><input type=\"checkbox\" id=\"range\">Bereich</label><div id=\"days\"></div><script>"
            + "var d = (new URLSearchParams(location.search).get('SelectedDay') || '').split('.'), m = +d[1], y = +d[2], first = null, h = '';"
            + "function two(n) { return ('0' + n).slice(-2); }"
            + "function pick(s) { if (document.getElementById('range').checked && first) { location.href = 'js-call:BereichSelektiert:' + first + ':' + s; first = null; }"
            + " else { first = s; location.href = 'js-call:TagWechseln:' + s; } }"
            + "for (var i = 1; i <= new Date(y, m, 0).getDate(); i++) { var s = two(i) + '.' + two(m) + '.' + y;"
            + " h += '<a href=\"#\" onclick=\"pick(\\'' + s + '\\'); return false;\">' + i + '</a> '; }"
            + "document.getElementById('days').innerHTML = h;</script></body></html>";

    static void register(StubServer server) {
        server.on(SERVICE, "TagDetail_34", TimeMethods::tagDetail);
        server.on(SERVICE, "TagOverview", TimeMethods::tagOverview);
        server.on(SERVICE, "TimeEntry_GetActivityData_V36", TimeMethods::activityData);
        server.on(SERVICE, "TimeEntry_UpdateActivityData_V36", call -> new Reply("clsRetValTimeEntry")
                .row("TimeEntry", assignment(call, call.l("IDAuftrag"), call.l("IDKostenstelle"), call.p("Operation"), 0))
                .set("AllowAuftragSelect", true).set("AllowKostenstelleSelect", true).set("AllowOperationSelect", true));
        server.on(SERVICE, "TimeEntry_CheckVisum_V36", call -> {
            JsonObject visum = visum(call, call.p("DateFrom"), call.p("DateTo"));
            return new Reply("clsRetValTimeEntry").set("HasVisum", visum != null)
                    .set("IsVisumRemovable", visum != null && visum.get("Removable").getAsBoolean());
        });
        server.on(SERVICE, "RemoveVisum", call -> {
            JsonObject visum = visum(call, call.p("aAffectedDate"), call.p("aAffectedDate"));
            boolean removable = visum != null && visum.get("Removable").getAsBoolean();
            if (removable) call.data.list("visa").remove(visum);
            return Reply.bool(removable);
        });
        server.on(SERVICE, "TimeEntry_Save_V36", TimeMethods::save);
        server.on(SERVICE, "DeleteTimeEntry", TimeMethods::delete);
        server.on(SERVICE, "SplitTimeEntryV23", TimeMethods::split);
        server.on(TEAM, "GetOverview", TimeMethods::team);
        server.on(TEAM, "SetPersonalState", call -> {
            JsonObject member = call.data.find("employees", "PersonalNumber", call.p("IDPerson"));
            member.addProperty("TeamActive", !member.get("TeamActive").getAsBoolean());
            return new Reply("clsRetValTeam").set("TeamState", member.get("TeamActive").getAsBoolean());
        });
        server.on(TEAM, "Team_SetMode254", call -> {
            call.person().addProperty("UserState", call.l("Mode"));
            call.person().addProperty("ForeignPerson", call.p("ForeignIDPerson"));
            return new Reply("clsRetValTeam").set("UserState", call.l("Mode"));
        });
        server.page("ctlCalendar.aspx", CALENDAR);
    }

    /** The rows of a day: each entry from its start (type 0, an absence 13), and a Gehen row (type 2) where the time stops; the date as a setting keeps an empty day from being an empty reply. */
    private static Reply tagDetail(Call call) {
        Reply reply = new Reply("clsRetValInfoDetail").set("ShowDate", call.p("ShowDate"));
        List<JsonObject> entries = entries(call, call.person(), call.p("ShowDate"));
        for (int i = 0; i < entries.size(); i++) {
            JsonObject entry = entries.get(i);
            String from = entry.get("From").getAsString(), to = entry.get("To").getAsString();
            reply.row("clsInfoDetail", detail(call, entry, from, entry.get("IDAbsenz").getAsLong() != 0 ? 13 : 0, to));
            if (!to.isEmpty() && (i + 1 == entries.size() || !entries.get(i + 1).get("From").getAsString().equals(to))) {
                reply.row("clsInfoDetail", detail(call, entry, to, 2, from));
            }
        }
        return reply;
    }

    private static JsonObject detail(Call call, JsonObject entry, String time, int type, String startEnd) {
        JsonObject row = assignment(call, entry.get("IDAuftrag").getAsLong(), entry.get("IDKostenstelle").getAsLong(),
                entry.get("Operation").getAsString(), entry.get("IDAbsenz").getAsLong());
        JsonObject detail = new JsonObject();
        detail.addProperty("Uhrzeit", time);
        detail.addProperty("ZZM", type == 2 ? "" : String.format("%.2f", MainMethods.duration(entry) / 60.0));
        detail.addProperty("Auftrag", row.get(row.get("IDAbsenz").getAsLong() != 0 ? "AbsenzText" : "AuftragText").getAsString());
        JsonObject order = call.data.find("orders", "ID", entry.get("IDAuftrag").getAsLong());
        detail.addProperty("AuftragName2", order == null ? "" : order.get("Bezeichnung2").getAsString());
        detail.addProperty("Kostenstelle", row.get("KostenstelleText").getAsString());
        detail.addProperty("Operation", row.get("OperationText").getAsString());
        detail.addProperty("UZeit", LocalDate.parse(entry.get("Date").getAsString(), DAY) + "T" + time + ":00");
        detail.addProperty("Konto", "");
        detail.addProperty("IDZeiten", entry.get("ID").getAsLong());
        detail.addProperty("StartEndZeit", startEnd);
        detail.addProperty("ErfassungsTyp", type);
        detail.addProperty("Korrektur", entry.has("Korrektur") ? entry.get("Korrektur").getAsInt() : 0);
        for (String id : new String[]{"IDAbsenz", "IDAuftrag", "IDKostenstelle"}) detail.add(id, row.get(id));
        detail.addProperty("StartEndZeitInt", startEnd.isEmpty() ? 0 : MainMethods.minutes(startEnd));
        detail.addProperty("IDZeitenEnd", entry.get("ID").getAsLong());
        return detail;
    }

    /** Work, absence and total time of the day, as H:mm. */
    private static Reply tagOverview(Call call) {
        long work = 0, absence = 0;
        for (JsonObject entry : entries(call, call.person(), call.p("ShowDate"))) {
            if (entry.get("IDAbsenz").getAsLong() != 0) absence += MainMethods.duration(entry);
            else work += MainMethods.duration(entry);
        }
        Reply reply = new Reply("clsRetValInfoOverview");
        String[] texts = {"Arbeitszeit", "Absenzen", "Total"};
        long[] values = {work, absence, work + absence};
        for (int i = 0; i < texts.length; i++) {
            JsonObject row = new JsonObject();
            row.addProperty("Text", texts[i]);
            row.addProperty("Value", MainMethods.hours(values[i]));
            reply.row("clsInfoOverview", row);
        }
        return reply;
    }

    /** The form of a new entry (following the row it was opened from), an edited one or a change (Wechsel: from a time on, other order). */
    private static Reply activityData(Call call) {
        String action = call.p("Action");
        boolean isNew = action.equals("NEW"), change = action.equals("WECHSEL");
        JsonObject entry = call.data.find("timeEntries", "ID", call.l("IDZeiten"));
        if (entry == null && !isNew) return new Reply("clsRetValTimeEntry").error(50003, "Der Zeiteintrag besteht nicht mehr.");
        JsonObject person = call.person();
        JsonObject source = entry != null ? entry : person;
        JsonObject row = assignment(call, source.get("IDAuftrag").getAsLong(), source.get("IDKostenstelle").getAsLong(),
                source.get("Operation").getAsString(), source.get("IDAbsenz").getAsLong());
        String dateFrom = isNew ? call.p("DateFrom") : entry.get("Date").getAsString();
        String lock = call.data.root.getAsJsonObject("rights").get("ChronoSperrDatum").getAsString();
        String from = !isNew ? entry.get("From").getAsString() : entry != null && !entry.get("To").getAsString().isEmpty()
                ? entry.get("To").getAsString() : lastEnd(call, person, dateFrom);
        row.addProperty("FromDate", dateFrom);
        row.addProperty("ToDate", isNew ? call.p("DateTo") : dateFrom);
        row.addProperty("FromTime", from);
        row.addProperty("ToTime", isNew ? from : entry.get("To").getAsString());
        row.addProperty("SperrDatum", LocalDate.parse(lock, DAY).minusDays(1).format(DAY));
        row.addProperty("IsDateBlockedByChrono", LocalDate.parse(dateFrom, DAY).isBefore(LocalDate.parse(lock, DAY)));
        row.addProperty("Hour", 0);
        return new Reply("clsRetValTimeEntry").row("TimeEntry", row)
                .set("DateFromEnabled", isNew).set("DateToEnabled", isNew).set("TimeFromEnabled", true).set("TimeToEnabled", !change)
                .set("EnableHours", isNew).set("AllowAuftragSelect", true).set("AllowKostenstelleSelect", true).set("AllowOperationSelect", true)
                .set("EnableAuftragAbsenz", isNew).set("CheckedAuftragAbsenz", row.get("IDAbsenz").getAsLong() != 0)
                .set("EnableAutoManuell", isNew).set("CheckedAutoManuell", false).set("AllowAbsenzSelect", !change);
    }

    private static Reply save(Call call) {
        JsonObject person = call.person();
        String action = call.p("Action");
        boolean absence = Boolean.parseBoolean(call.p("IsAbsenz"));
        String from = call.p("TimeFrom"), to = call.p("TimeTo");
        double hours = Double.parseDouble(call.p("Hours"));
        if (absence && Boolean.parseBoolean(call.p("IsAuto"))) {
            from = DAY_FROM;
            to = DAY_TO;
        } else if (hours > 0) {
            from = lastEnd(call, person, call.p("DateFrom"));
            to = time(MainMethods.minutes(from) + Math.round(hours * 60));
        }
        if (!action.equals("WECHSEL") && MainMethods.minutes(to) <= MainMethods.minutes(from)) {
            return new Reply("clsRetValTimeEntry").error(50010, "Die Endzeit muss nach der Startzeit liegen.");
        }
        JsonObject visum = visum(call, call.p("DateFrom"), call.p("DateTo"));
        if (visum != null && !visum.get("Removable").getAsBoolean()) return visumError("clsRetValTimeEntry");
        if (visum != null) call.data.list("visa").remove(visum);
        JsonObject entry = call.data.find("timeEntries", "ID", call.l("IDZeiten"));
        if (action.equals("NEW")) {
            List<JsonObject> persons = new ArrayList<>(List.of(person));
            if (Boolean.parseBoolean(call.p("Is4Team"))) persons.addAll(members(call, person, true));
            for (LocalDate day = LocalDate.parse(call.p("DateFrom"), DAY); !day.isAfter(LocalDate.parse(call.p("DateTo"), DAY)); day = day.plusDays(1)) {
                for (JsonObject p : persons) {
                    JsonObject added = new JsonObject();
                    added.addProperty("ID", call.data.nextId("timeEntries"));
                    added.addProperty("PersonalNumber", p.get("PersonalNumber").getAsString());
                    added.addProperty("Date", day.format(DAY));
                    call.data.list("timeEntries").add(added);
                    write(call, added, from, to, absence);
                }
            }
        } else if (action.equals("WECHSEL") && MainMethods.minutes(from) > MainMethods.minutes(entry.get("From").getAsString())) {
            JsonObject rest = entry.deepCopy();
            rest.addProperty("ID", call.data.nextId("timeEntries"));
            call.data.list("timeEntries").add(rest);
            entry.addProperty("To", from);
            entry.addProperty("Korrektur", MANUAL);
            write(call, rest, from, rest.get("To").getAsString(), absence);
        } else {
            write(call, entry, from, action.equals("WECHSEL") ? entry.get("To").getAsString() : to, absence);
        }
        return new Reply("clsRetValTimeEntry").set("Information", "");
    }

    private static void write(Call call, JsonObject entry, String from, String to, boolean absence) {
        entry.addProperty("From", from);
        entry.addProperty("To", to);
        entry.addProperty("IDAuftrag", absence ? 0 : call.l("IDAuftrag"));
        entry.addProperty("IDKostenstelle", absence ? 0 : call.l("IDKostenstelle"));
        entry.addProperty("Operation", absence ? "" : call.p("Operation"));
        entry.addProperty("IDAbsenz", absence ? call.l("IDAbsenz") : 0);
        entry.addProperty("Korrektur", MANUAL);
    }

    /** Asks first (Yes/No); deletes once the question is accepted. */
    private static Reply delete(Call call) {
        JsonObject entry = call.data.find("timeEntries", "ID", call.l("IDZeiten"));
        if (visum(call, entry.get("Date").getAsString(), entry.get("Date").getAsString()) != null) return visumError("clsRetValInfoDetail");
        if (!Boolean.parseBoolean(call.p("DialogAccepted"))) {
            return new Reply("clsRetValInfoDetail").error(50010, "Soll der Zeiteintrag von " + entry.get("From").getAsString()
                    + " bis " + entry.get("To").getAsString() + " gelöscht werden?", "ErrorImportance_YesNo");
        }
        call.data.list("timeEntries").remove(entry);
        return new Reply("clsRetValInfoDetail").set("Successfull", true);
    }

    /** Cuts StartZeit..EndZeit out of the entry: it ends at StartZeit, a copy goes on from EndZeit. */
    private static Reply split(Call call) {
        JsonObject entry = call.data.find("timeEntries", "ID", call.l("IDZeitenStart"));
        String from = call.p("StartZeit"), to = call.p("EndZeit"), end = entry.get("To").getAsString();
        if (visum(call, entry.get("Date").getAsString(), entry.get("Date").getAsString()) != null) return visumError("clsRetValInfoDetail");
        if (from.isEmpty() || to.isEmpty() || MainMethods.minutes(from) < MainMethods.minutes(entry.get("From").getAsString())
                || MainMethods.minutes(to) < MainMethods.minutes(from) || !end.isEmpty() && MainMethods.minutes(to) > MainMethods.minutes(end)) {
            return new Reply("clsRetValInfoDetail").error(50010, "Die Zeiten müssen im Eintrag liegen (" + call.p("StartZeitMin") + " - " + call.p("EndZeitMax") + ").");
        }
        JsonObject rest = entry.deepCopy();
        rest.addProperty("ID", call.data.nextId("timeEntries"));
        rest.addProperty("From", to);
        rest.addProperty("Korrektur", MANUAL);
        call.data.list("timeEntries").add(rest);
        entry.addProperty("To", from);
        entry.addProperty("Korrektur", MANUAL);
        return new Reply("clsRetValInfoDetail").set("Successfull", true);
    }

    /** The whole team (-1), the leader and the members whose TeamLeader is the caller; only members are active or not. */
    private static Reply team(Call call) {
        JsonObject leader = call.person();
        List<JsonObject> members = members(call, leader, false);
        if (members.isEmpty()) return new Reply("clsRetValTeam").error(50010, "Sie leiten kein Team.");
        Reply reply = new Reply("clsRetValTeam").row("clsTeam", teamRow(-1, "Ganzes Team", false, false, false));
        reply.row("clsTeam", teamRow(leader.get("PersonalNumber").getAsLong(), leader.get("Name").getAsString(), leader.get("KG").getAsBoolean(), false, true));
        for (JsonObject m : members) {
            reply.row("clsTeam", teamRow(m.get("PersonalNumber").getAsLong(), m.get("Name").getAsString(), m.get("KG").getAsBoolean(),
                    m.get("TeamActive").getAsBoolean(), false));
        }
        return reply;
    }

    private static JsonObject teamRow(long id, String name, boolean kg, boolean active, boolean leader) {
        JsonObject row = new JsonObject();
        row.addProperty("ID", id);
        row.addProperty("Person", name);
        row.addProperty("KG", kg);
        row.addProperty("IsActive", active);
        row.addProperty("IsLeader", leader);
        return row;
    }

    private static List<JsonObject> members(Call call, JsonObject leader, boolean activeOnly) {
        List<JsonObject> members = new ArrayList<>();
        for (JsonObject m : call.data.where("employees", "TeamLeader", leader.get("PersonalNumber").getAsString())) {
            if (!activeOnly || m.get("TeamActive").getAsBoolean()) members.add(m);
        }
        return members;
    }

    /** IDs and texts of an order, cost centre, operation and absence, as the entry form shows them. */
    private static JsonObject assignment(Call call, long idAuftrag, long idKostenstelle, String operation, long idAbsenz) {
        JsonObject order = call.data.find("orders", "ID", idAuftrag);
        JsonObject costCentre = call.data.find("costCentres", "ID", idKostenstelle);
        JsonObject absence = call.data.find("absences", "ID", idAbsenz);
        JsonObject row = new JsonObject();
        row.addProperty("IDAuftrag", order == null ? 0 : idAuftrag);
        row.addProperty("AuftragText", order == null ? "" : order.get("AuftragNr").getAsString() + " " + order.get("Bezeichnung").getAsString());
        row.addProperty("IDKostenstelle", costCentre == null ? 0 : idKostenstelle);
        row.addProperty("KostenstelleText", costCentre == null ? "" : costCentre.get("Text").getAsString());
        row.addProperty("OperationText", operation);
        row.addProperty("IDAbsenz", absence == null ? 0 : idAbsenz);
        row.addProperty("AbsenzText", absence == null ? "" : absence.get("Text").getAsString());
        return row;
    }

    /** The employee's entries of a day, by start time. */
    private static List<JsonObject> entries(Call call, JsonObject person, String date) {
        List<JsonObject> entries = new ArrayList<>();
        for (JsonObject entry : call.data.where("timeEntries", "PersonalNumber", person.get("PersonalNumber").getAsString())) {
            if (entry.get("Date").getAsString().equals(date)) entries.add(entry);
        }
        entries.sort(Comparator.comparing(e -> e.get("From").getAsString()));
        return entries;
    }

    /** Where the day's last closed entry ends, else the start of the day. */
    private static String lastEnd(Call call, JsonObject person, String date) {
        String end = DAY_FROM;
        for (JsonObject entry : entries(call, person, date)) {
            if (!entry.get("To").getAsString().isEmpty()) end = entry.get("To").getAsString();
        }
        return end;
    }

    private static String time(long minutes) {
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    /** The caller's visum on a day of the range; dates come as dd.MM.yyyy[ HH:mm:ss] or yyyy-MM-ddTHH:mm:ss. */
    private static JsonObject visum(Call call, String from, String to) {
        LocalDate first = day(from), last = day(to);
        for (JsonObject visum : call.data.where("visa", "PersonalNumber", call.personalNumber())) {
            LocalDate date = LocalDate.parse(visum.get("Date").getAsString(), DAY);
            if (!date.isBefore(first) && !date.isAfter(last)) return visum;
        }
        return null;
    }

    private static LocalDate day(String text) {
        return text.contains("T") ? LocalDate.parse(text.substring(0, 10)) : LocalDate.parse(text.substring(0, 10), DAY);
    }

    private static Reply visumError(String root) {
        return new Reply(root).error(50010, "Der Tag ist visiert.");
    }
}
