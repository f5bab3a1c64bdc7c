package companyserver;

/** Part of the stand-in for the company server: notes, photos, documents, quantity (AuftragService). */
class NoteMethods {

    static void register(StubServer server) {
    }
}
