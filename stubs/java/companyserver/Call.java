// Stand-in for the company server, not the real one (README: "The stand-in for the company server").
package companyserver;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Part of the stand-in for the company server: one request, with the checks every method shares. */
public class Call {
    /** Methods a device may call before it has logged in. */
    private static final List<String> WITHOUT_LOGIN = Arrays.asList("Login", "LogOut", "WaitForLogOut",
            "LogMobileException", "LogMobileExceptionDetailed");

    public final StubServer server;
    public final Data data;
    public final String service;
    public final String method;
    public final Map<String, String> params;

    Call(StubServer server, String service, String method, Map<String, String> params) {
        this.server = server;
        this.data = server.data;
        this.service = service;
        this.method = method;
        this.params = params;
    }

    Reply run(StubServer.Method handler) throws Exception {
        data.calls.add(method);
        data.lastCall.put(method, params);
        JsonObject device = data.find("devices", "SerialNumber", Data.digits(params.get("ConnectionID")));
        if (device == null) {
            return new Reply("clsRetValPersonal").error(40108, "Die Seriennummer ist nicht registriert.");
        }
        if (!WITHOUT_LOGIN.contains(method)) {
            JsonObject person = person();
            if (person == null) {
                return new Reply("clsRetValPersonal").error(40117, "Das Gerät ist nicht angemeldet.");
            }
            if (person.has("AccountExpired")) {
                String kind = person.get("AccountExpired").getAsString();
                return new Reply("clsRetValPersonal").set("Is" + kind + "AccountExpired", true)
                        .error(40103, "Der Account ist abgelaufen.");
            }
        }
        if (data.settings().has("ServicePause") && data.settings().get("ServicePause").getAsBoolean()) {
            return new Reply("clsRetValPersonal").pause();
        }
        return handler.call(this);
    }

    public String p(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    public long l(String name) {
        String value = p(name);
        return value.isEmpty() ? 0 : Long.parseLong(value.trim());
    }

    /** Serial number of the calling device, digits only. */
    public String serial() {
        return Data.digits(params.get("ConnectionID"));
    }

    /** Personal number of the employee logged in on the calling device. */
    public String personalNumber() {
        return person().get("PersonalNumber").getAsString();
    }

    /** The employee logged in on the calling device, or null. */
    public JsonObject person() {
        String number = data.sessions.get(serial());
        return number == null ? null : data.find("employees", "PersonalNumber", number);
    }
}
