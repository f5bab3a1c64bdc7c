package companyserver;

/** Part of the stand-in for the company server: day view, time entries, split, calendar page, team (InfoService, TeamService). */
class TimeMethods {

    static void register(StubServer server) {
    }
}
