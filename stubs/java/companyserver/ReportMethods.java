package companyserver;

/** Part of the stand-in for the company server: report checklist, filter, overview, close, signatures, send (AuftragService). */
class ReportMethods {

    static void register(StubServer server) {
    }
}
