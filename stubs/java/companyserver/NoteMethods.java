// Stand-in for the company server, not the real one (README: "The stand-in for the company server").
package companyserver;

import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.Date;

/** Part of the stand-in for the company server: notes, photos, documents, quantity (AuftragService). */
class NoteMethods {
    static final String SERVICE = "AuftragService";

    static void register(StubServer server) {
        server.on(SERVICE, "Notiz_GetOverview", call -> {
            Reply reply = new Reply("clsRetValAuftrag");
            for (JsonObject note : call.data.where("notes", "PersonalNumber", call.personalNumber())) {
                JsonObject row = new JsonObject();
                row.addProperty("ID", note.get("ID").getAsLong());
                row.addProperty("Text", (note.get("Datum").getAsString() + " " + note.get("Notiz").getAsString()).trim());
                row.addProperty("Active", !note.get("Photo").getAsString().isEmpty());
                reply.row("clsAuftrag", row);
            }
            return reply;
        });
        server.on(SERVICE, "Notiz_GetByID", NoteMethods::noteById);
        server.on(SERVICE, "Notiz_Save", call -> {
            JsonObject note = call.l("IDANotiz") == 0 ? newNote(call) : note(call);
            if (note == null) return new Reply("clsRetValAuftrag").error(50020, "Die Notiz ist nicht mehr vorhanden.");
            note.addProperty("Notiz", call.p("Notiz"));
            return new Reply("clsRetValAuftrag").set("IDANotiz", note.get("ID").getAsLong());
        });
        server.on(SERVICE, "Notiz_SavePhoto", call -> {
            JsonObject note = call.l("IDANotiz") == 0 ? newNote(call) : note(call);
            if (note == null) return new Reply("clsRetValAuftrag").error(50020, "Die Notiz ist nicht mehr vorhanden.");
            note.addProperty("Photo", call.p("Photo").replaceAll("\\s", ""));
            note.addProperty("PictureFormat", call.params.containsKey("PictureFormat") ? call.p("PictureFormat") : "PNG");
            return Reply.bool(true);
        });
        server.on(SERVICE, "Notiz_Delete", call -> {
            JsonObject note = note(call);
            Reply reply = new Reply("clsRetValAuftrag").set("IDANotiz", call.l("IDANotiz"));
            if (note == null) return reply;
            call.data.list("notes").remove(note);
            return reply.set("ItemDeleted", true);
        });
        server.on(SERVICE, "Auftrag_GetFolderList", call -> {
            Reply reply = new Reply("clsRetValDocumentList");
            for (JsonObject folder : Reply.list(call.data.list("folders"))) {
                long order = folder.get("IDAuftrag").getAsLong();
                if (order != 0 && order != call.l("AuftragID")) continue;
                JsonObject row = new JsonObject();
                row.addProperty("File", folder.get("Name").getAsString());
                row.addProperty("Path", folder.get("Path").getAsString());
                row.addProperty("HasChildren", !call.data.where("documents", "Folder", folder.get("Path").getAsString()).isEmpty());
                row.addProperty("General", order == 0);
                reply.row("clsDocumentList", row);
            }
            return reply;
        });
        server.on(SERVICE, "Auftrag_GetDocumentList_V38", call -> {
            JsonObject folder = call.data.find("folders", "Path", call.p("Folder"));
            if (folder == null) return new Reply("clsRetValDocumentList").error(50021, "Der Ordner " + call.p("Folder") + " ist unbekannt.");
            Reply reply = new Reply("clsRetValDocumentList").set("OverrideOrderFiles", folder.get("OverrideOrderFiles").getAsBoolean());
            for (JsonObject document : call.data.where("documents", "Folder", call.p("Folder"))) {
                JsonObject row = new JsonObject();
                row.addProperty("File", document.get("File").getAsString());
                row.addProperty("Path", document.get("Path").getAsString());
                row.addProperty("Type", document.get("Type").getAsString());
                reply.row("clsDocumentList", row);
            }
            return reply;
        });
        server.on(SERVICE, "Auftrag_GetDocument", call -> {
            JsonObject document = call.data.find("documents", "Path", call.p("PathFile"));
            if (document == null) return new Reply("clsRetValDocumentList").error(50022, "Das Dokument " + call.p("PathFile") + " ist unbekannt.");
            return new Reply("clsRetValDocumentList").set("Document", document.get("Content").getAsString())
                    .set("FileName", document.get("File").getAsString());
        });
        server.on(SERVICE, "Auftrag_SaveDocument", call -> {
            // the order's own document of that name, else a general one
            JsonObject found = null;
            for (JsonObject document : call.data.where("documents", "File", call.p("FileName"))) {
                long order = document.get("IDAuftrag").getAsLong();
                if (order == call.l("AuftragID") || (order == 0 && found == null)) found = document;
            }
            if (found == null) return new Reply("clsRetValDocumentList").error(50022, "Das Dokument " + call.p("FileName") + " ist unbekannt.");
            found.addProperty("Content", Base64.getEncoder().encodeToString(Base64.getMimeDecoder().decode(call.p("File"))));
            return Reply.bool(true);
        });
        server.on(SERVICE, "Menge_Save", NoteMethods::saveQuantity);
    }

    private static Reply noteById(Call call) {
        Reply reply = new Reply("clsRetValAuftrag")
                .set("AllowMenuCamera", call.data.settings().get("AllowMenuNotiz").getAsBoolean())
                .set("AllowMenuSave", true)
                .set("AllowMenuDelete", call.l("IDANotiz") != 0);
        if (call.l("IDANotiz") == 0) return reply;
        JsonObject note = note(call);
        if (note == null) return reply.error(50020, "Die Notiz ist nicht mehr vorhanden.");
        JsonObject row = new JsonObject();
        row.addProperty("ID", note.get("ID").getAsLong());
        row.addProperty("Text", note.get("Notiz").getAsString());
        row.addProperty("Active", !note.get("Photo").getAsString().isEmpty());
        row.addProperty("Text2", note.get("Photo").getAsString());
        return reply.row("clsAuftrag", row);
    }

    /** Books a quantity: for a material scanned before, as a material row of the current order. */
    private static Reply saveQuantity(Call call) {
        double quantity;
        try {
            quantity = Double.parseDouble(call.p("Quantity").replace(',', '.'));
        } catch (NumberFormatException e) {
            return new Reply("clsRetValAuftrag").error(50023, "Die Menge \"" + call.p("Quantity") + "\" ist ungültig.");
        }
        JsonObject person = call.person();
        JsonObject entry = new JsonObject();
        JsonObject material = person.has("PendingMaterial")
                ? call.data.find("materialCatalog", "ID", person.remove("PendingMaterial").getAsLong()) : null;
        String list = material == null ? "quantities" : "materials";
        entry.addProperty("ID", call.data.nextId(list));
        entry.addProperty("PersonalNumber", call.personalNumber());
        entry.addProperty("IDAuftrag", person.get("IDAuftrag").getAsLong());
        entry.addProperty("Datum", MainMethods.date(new Date()));
        if (material != null) {
            entry.addProperty("Nr", (material.has("Nr") ? material.get("Nr") : material.get("Barcode")).getAsString());
            entry.addProperty("Bezeichnung", material.get("Text").getAsString());
            entry.addProperty("Einheit", material.get("Einheit").getAsString());
            entry.addProperty("Preis", material.get("Preis").getAsDouble());
        }
        entry.addProperty("Anzahl", quantity);
        call.data.list(list).add(entry);
        return Reply.bool(true);
    }

    /** The caller's note named by IDANotiz, or null. */
    private static JsonObject note(Call call) {
        for (JsonObject note : call.data.where("notes", "ID", call.l("IDANotiz"))) {
            if (note.get("PersonalNumber").getAsString().equals(call.personalNumber())) return note;
        }
        return null;
    }

    private static JsonObject newNote(Call call) {
        JsonObject note = new JsonObject();
        note.addProperty("ID", call.data.nextId("notes"));
        note.addProperty("PersonalNumber", call.personalNumber());
        note.addProperty("IDAuftrag", call.person().get("IDAuftrag").getAsLong());
        note.addProperty("Datum", MainMethods.date(new Date()));
        note.addProperty("Notiz", "");
        note.addProperty("Photo", "");
        note.addProperty("PictureFormat", "");
        call.data.list("notes").add(note);
        return note;
    }
}
