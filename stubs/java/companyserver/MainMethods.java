// Stand-in for the company server, not the real one (README: "The stand-in for the company server").
package companyserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Part of the stand-in for the company server: login, main page, clock in/out (NotificationService). */
class MainMethods {
    static final String SERVICE = "NotificationService";

    static void register(StubServer server) {
        server.on(SERVICE, "Login", MainMethods::login);
        server.on(SERVICE, "LogOut", call -> {
            call.data.sessions.remove(call.serial());
            return Reply.empty();
        });
        server.on(SERVICE, "GetCurrentState", MainMethods::currentState);
        server.on(SERVICE, "GetCurrentStateWithNumber", MainMethods::currentState);
        server.on(SERVICE, "KommenGehen", call -> kommenGehen(call, 0));
        server.on(SERVICE, "Main_ProcessBarcode", MainMethods::processBarcode);
        server.on(SERVICE, "CloseCostOper", call -> {
            JsonObject person = call.person();
            closeOpenEntry(call, person);
            person.addProperty("IDKostenstelle", 0);
            person.addProperty("Operation", "");
            if (person.get("KG").getAsBoolean()) openEntry(call, person);
            return Reply.empty();
        });
        server.on(SERVICE, "DeleteMail", call -> {
            call.person().remove("PersonalMessage");
            return Reply.empty();
        });
        server.on(SERVICE, "LogMobileExceptionDetailed", MainMethods::logException);
        server.on(SERVICE, "LogMobileException", MainMethods::logException);
    }

    private static Reply login(Call call) {
        JsonObject person = call.data.find("employees", "PersonalNumber", call.p("PersonalNumber"));
        if (person == null) {
            return new Reply("clsRetValPersonal").error(40113, "Die Personalnummer " + call.p("PersonalNumber") + " ist unbekannt.");
        }
        call.data.sessions.put(call.serial(), call.p("PersonalNumber"));
        call.data.find("devices", "SerialNumber", call.serial()).addProperty("Name", call.p("Name"));
        return new Reply("clsRetValPersonal").error(40110, "Neue Sitzung für " + person.get("Name").getAsString());
    }

    private static Reply logException(Call call) {
        JsonObject entry = new JsonObject();
        for (String key : new String[]{"ClassName", "MethodName", "Description", "LineNumber"}) entry.addProperty(key, call.p(key));
        call.data.list("exceptions").add(entry);
        return Reply.empty();
    }

    /** The main page: the settings of the server and of the employee, and the clsMain row. */
    static Reply currentState(Call call) {
        JsonObject person = call.person();
        if (call.params.containsKey("PersonalNumber") && !call.p("PersonalNumber").equals(person.get("PersonalNumber").getAsString())) {
            return new Reply("clsRetValPersonal").error(40117, "Das Gerät ist für eine andere Personalnummer angemeldet.");
        }
        person = subject(call);
        Reply reply = new Reply("clsRetValPersonal");
        for (String source : new String[]{"settings", "rights"}) {
            for (java.util.Map.Entry<String, JsonElement> s : call.data.root.getAsJsonObject(source).entrySet()) {
                if (!s.getKey().equals("ServicePause")) reply.set(s.getKey(), s.getValue().getAsString());
            }
        }
        reply.set("UserState", call.person().get("UserState").getAsInt());
        reply.set("Title", person.get("Name").getAsString());
        if (call.person().has("PersonalMessage")) reply.set("PersonalMessage", call.person().get("PersonalMessage").getAsString());
        JsonObject order = call.data.find("orders", "ID", person.get("IDAuftrag").getAsLong());
        JsonObject absence = call.data.find("absences", "ID", person.get("IDAbsenz").getAsLong());
        JsonObject costCentre = call.data.find("costCentres", "ID", person.get("IDKostenstelle").getAsLong());
        JsonObject main = new JsonObject();
        main.addProperty("KG", person.get("KG").getAsBoolean());
        main.addProperty("KommenZM", person.get("KommenZM").getAsString());
        main.addProperty("GehenZM", person.get("GehenZM").getAsString());
        main.addProperty("IsAbsenz", absence != null);
        if (absence != null) {
            main.addProperty("IDAuftrag", 0);
            main.addProperty("Auftrag", absence.get("Text").getAsString());
            main.addProperty("AuftragZeit", booked(call, person, "IDAbsenz", absence.get("ID").getAsLong()));
        } else if (order != null) {
            main.addProperty("IDAuftrag", order.get("ID").getAsLong());
            main.addProperty("Auftrag", order.get("AuftragNr").getAsString());
            main.addProperty("AuftragBezeichnung", order.get("Bezeichnung").getAsString());
            main.addProperty("AuftragBezeichnung2", order.get("Bezeichnung2").getAsString());
            main.addProperty("AuftragZeit", booked(call, person, "IDAuftrag", order.get("ID").getAsLong()));
        } else {
            main.addProperty("IDAuftrag", "");
            main.addProperty("Auftrag", "Kein Auftrag");
            main.addProperty("AuftragZeit", "");
        }
        main.addProperty("Kostenstelle", costCentre == null ? "Keine Kostenstelle" : costCentre.get("Text").getAsString());
        main.addProperty("KostenstelleZeit", costCentre == null ? "" : booked(call, person, "IDKostenstelle", costCentre.get("ID").getAsLong()));
        String operation = person.get("Operation").getAsString();
        main.addProperty("OperationText", operation.isEmpty() ? "Keine Tätigkeit" : operation);
        main.addProperty("OperationZeit", operation.isEmpty() ? "" : booked(call, person, "Operation", operation));
        return reply.row("clsMain", main);
    }

    /** The employee the device works for: in foreign mode (UserState 2) the one chosen in the team, else the logged-in one. */
    static JsonObject subject(Call call) {
        JsonObject person = call.person();
        if (person.get("UserState").getAsInt() == 2 && person.has("ForeignPerson")) {
            JsonObject foreign = call.data.find("employees", "PersonalNumber", person.get("ForeignPerson").getAsString());
            if (foreign != null) return foreign;
        }
        return person;
    }

    /** Kommen when out, Gehen when in; idAbsenz > 0 clocks in on that absence. */
    static Reply kommenGehen(Call call, long idAbsenz) {
        JsonObject person = subject(call);
        String now = time(new Date());
        if (person.get("KG").getAsBoolean()) {
            closeOpenEntry(call, person);
            person.addProperty("KG", false);
            person.addProperty("GehenZM", now);
            person.addProperty("IDAbsenz", 0);
        } else {
            if (idAbsenz == 0 && person.has("AskForAbsenz") && person.get("AskForAbsenz").getAsBoolean()) {
                return new Reply("clsRetValPersonal").set("AskForAbsenz", true);
            }
            person.addProperty("IDAbsenz", idAbsenz);
            person.addProperty("KG", true);
            person.addProperty("KommenZM", now);
            openEntry(call, person);
        }
        return new Reply("clsRetValPersonal").set("KG", person.get("KG").getAsBoolean());
    }

    private static Reply processBarcode(Call call) {
        JsonObject person = call.person();
        // the app escapes %, $ and # as /E, /D and /C
        String barcode = call.p("Barcode").replace("/C", "#").replace("/D", "$").replace("/E", "%");
        JsonObject order = call.data.find("orders", "AuftragNr", barcode);
        JsonObject costCentre = call.data.find("costCentres", "Barcode", barcode);
        JsonObject material = call.data.find("materialCatalog", "Barcode", barcode);
        Reply reply = new Reply("clsRetValPersonal");
        if (order != null) {
            change(call, person, "IDAuftrag", order.get("ID").getAsLong());
        } else if (costCentre != null) {
            change(call, person, "IDKostenstelle", costCentre.get("ID").getAsLong());
        } else if (material != null) {
            person.addProperty("PendingMaterial", material.get("ID").getAsLong());
            reply.set("NumberOfPiecesNeeded", true);
        } else {
            return reply.error(50010, "Der Barcode " + barcode + " ist unbekannt.");
        }
        return reply.set("Successfull", true);
    }

    /** Sets the employee's current order, cost centre or operation; an open time entry is split there. */
    static void change(Call call, JsonObject person, String field, Object value) {
        boolean in = person.get("KG").getAsBoolean();
        if (in) closeOpenEntry(call, person);
        if (value instanceof String) person.addProperty(field, (String) value);
        else person.addProperty(field, (Number) value);
        if (field.equals("IDAuftrag")) person.addProperty("IDAbsenz", 0);
        if (in) openEntry(call, person);
    }

    static void openEntry(Call call, JsonObject person) {
        JsonObject entry = new JsonObject();
        entry.addProperty("ID", call.data.nextId("timeEntries"));
        entry.addProperty("PersonalNumber", person.get("PersonalNumber").getAsString());
        entry.addProperty("Date", date(new Date()));
        entry.addProperty("From", time(new Date()));
        entry.addProperty("To", "");
        boolean absent = person.get("IDAbsenz").getAsLong() != 0;
        entry.addProperty("IDAuftrag", absent ? 0 : person.get("IDAuftrag").getAsLong());
        entry.addProperty("IDKostenstelle", absent ? 0 : person.get("IDKostenstelle").getAsLong());
        entry.addProperty("Operation", absent ? "" : person.get("Operation").getAsString());
        entry.addProperty("IDAbsenz", person.get("IDAbsenz").getAsLong());
        call.data.list("timeEntries").add(entry);
    }

    static void closeOpenEntry(Call call, JsonObject person) {
        for (JsonObject entry : call.data.where("timeEntries", "PersonalNumber", person.get("PersonalNumber").getAsString())) {
            if (entry.get("To").getAsString().isEmpty()) entry.addProperty("To", time(new Date()));
        }
    }

    /** Today's time of the employee on an order, cost centre, operation or absence, as H:mm. */
    static String booked(Call call, JsonObject person, String field, Object value) {
        long minutes = 0;
        String today = date(new Date());
        for (JsonObject entry : call.data.where("timeEntries", "PersonalNumber", person.get("PersonalNumber").getAsString())) {
            if (entry.get("Date").getAsString().equals(today) && entry.get(field).getAsString().equals(String.valueOf(value))) {
                minutes += duration(entry);
            }
        }
        return hours(minutes);
    }

    /** Minutes of a time entry; an open one runs until now. */
    static long duration(JsonObject entry) {
        String to = entry.get("To").getAsString();
        return minutes(to.isEmpty() ? time(new Date()) : to) - minutes(entry.get("From").getAsString());
    }

    /** Minutes as H:mm. */
    static String hours(long minutes) {
        return String.format("%d:%02d", minutes / 60, minutes % 60);
    }

    static int minutes(String hhmm) {
        String[] parts = hhmm.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    static String date(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy").format(date);
    }

    static String time(Date date) {
        return new SimpleDateFormat("HH:mm").format(date);
    }
}
