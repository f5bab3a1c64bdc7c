/*
 * Each test changes the stub server's data or the settings held by clsStatic, starts MainActivity
 * or SettingsActivity through Robolectric, and then checks the dialog shown, the stored settings
 * or what the server received.
 */
package ch.gardatra.mobile.admiamobileterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The error paths of the start and of the settings: wrong serial, service pause, expiry, log-out, error report. */
public class LoginErrorsTest extends StubTestBase {

    @Test
    public void wrongSerialLeadsToTheSettingsWithTheSerialMarked() {
        // A serial the stub server does not know.
        clsStatic.Settings().SerialNumber("4990-0000-0000");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The neutral button of the error dialog leads on to the settings, with the login state
        // set to WrongSN.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor("the settings", () -> org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(clsStatic.LoginStateEnum.LoginState_WrongSN, clsStatic.Settings().LoginState());
        SettingsActivity settings = startNext(main, SettingsActivity.class);
        EditText serial = settings.findViewById(R.id.txtSN);
        assertEquals("4990-0000-0000", serial.getText().toString());
        // The settings show the wrong serial unchanged and mark its field with the light red
        // background colour.
        assertEquals(settings.getResources().getColor(R.color.BackgroundRedLight), ((ColorDrawable) serial.getBackground()).getColor());
    }

    @Test
    public void servicePauseShowsOnlyItsMessage() {
        server.data.settings().addProperty("ServicePause", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.msgServicePause), message(dialog()));
        // Stripping the fixed caption from the cost centre label leaves an empty string, so no
        // cost centre was shown during the pause.
        assertEquals("", text(main, R.id.lblKostenstelle).replace(main.getString(R.string.Main_lblKostenstelle_Text), ""));
    }

    @Test
    public void expiredAccountsWipeTheirCredentials() {
        JsonObject person = server.data.find("employees", "PersonalNumber", "1001");
        // An account expired as "Business" loses only its personal number and keeps the serial.
        person.addProperty("AccountExpired", "Business");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the personal number wiped", () -> clsStatic.Settings().PersonalNumber().isEmpty());
        assertEquals(SERIAL, clsStatic.Settings().SerialNumber());
        startNext(main, SettingsActivity.class);

        person.addProperty("AccountExpired", "Private");
        // The personal number is set again so the second start logs in before the "Private" expiry
        // wipes serial, server and personal number together.
        clsStatic.Settings().PersonalNumber("1001");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("all credentials wiped", () -> clsStatic.Settings().SerialNumber().isEmpty());
        assertEquals("", clsStatic.Settings().Server());
        assertEquals("", clsStatic.Settings().PersonalNumber());
    }

    @Test
    public void changedPersonalNumberLogsTheOldOneOut() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The stored serial is shown masked with asterisks.
        assertTrue(text(settings, R.id.txtSN).contains("*"));
        type(settings, R.id.txtPersonalNummer, "1002");
        settings.btnMenuPicSave_Click(null);
        // Saving a changed personal number sends LogOut for the previous login, identified by the
        // serial as ConnectionID, and stores the new number.
        waitFor("LogOut", () -> server.data.calls.contains("LogOut"));
        assertEquals(SERIAL, server.data.lastCall.get("LogOut").get("ConnectionID"));
        assertEquals("1002", clsStatic.Settings().PersonalNumber());
    }

    @Test
    public void errorsAreReportedToTheServer() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // a server older than 3.5 takes no reports: the hourglass goes again
        clsStatic.Settings().ServerVersion(3.4);
        clsStatic.ReportMobileException(settings, new IllegalStateException("Testfehler"));
        assertFalse(clsStatic.IsHourglassActive());

        // 24.01 is above 3.5, so this report is sent and lands as one record in the server's
        // exceptions list.
        clsStatic.Settings().ServerVersion(24.01);
        clsStatic.ReportMobileException(settings, new IllegalStateException("Testfehler"));
        waitFor("the report", () -> server.data.list("exceptions").size() == 1);
        JsonObject report = server.data.list("exceptions").get(0).getAsJsonObject();
        // The report names the simple class name of the activity passed in, the exception message
        // as description and a positive line number.
        assertEquals("SettingsActivity", report.get("ClassName").getAsString());
        assertEquals("Testfehler", report.get("Description").getAsString());
        assertTrue(report.get("LineNumber").getAsInt() > 0);
    }
}
