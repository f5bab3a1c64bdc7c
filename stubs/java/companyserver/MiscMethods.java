package companyserver;

/** Part of the stand-in for the company server: material, expenses, travel (MiscellaneousService) and the directions stand-in. */
class MiscMethods {

    static void register(StubServer server) {
    }
}
