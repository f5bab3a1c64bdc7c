package companyserver;

/** Part of the stand-in for the company server: orders, customers, cost centres, absences, operations (Auftrag-, Kunde-, Kostenstelle-, Absenz-, OperationService). */
class WorkMethods {

    static void register(StubServer server) {
    }
}
