/*
 * Checks the settings screen through Robolectric, with values read back from clsStatic.Settings(),
 * which keeps them across activities built in the same test. The first start of the main screen
 * leads to settings. Saving stores the serial, personal number and server and closes the screen,
 * and a new screen shows them again. A new serial is also stored when the last login state was "no
 * connection". The serial gets its dashes while it is typed, and back only closes the screen once
 * a last config personal number is set.
 */
package ch.gardatra.mobile.admiamobileterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTestBase {

    @Test
    public void firstStartOpensSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The whole check is that startNext finds SettingsActivity as the next activity the
        // freshly set-up main screen started.
        startNext(main, SettingsActivity.class);
    }

    @Test
    public void savedSettingsAreKept() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        type(settings, R.id.txtSN, "4990-1234-5678");
        type(settings, R.id.txtPersonalNummer, "1001");
        type(settings, R.id.txtServer, "127.0.0.1:8080");
        // The click handler is called directly, so no view is needed and null is passed.
        settings.btnMenuPicSave_Click(null);

        assertTrue(settings.isFinishing());
        assertEquals("4990-1234-5678", clsStatic.Settings().SerialNumber());
        assertEquals("1001", clsStatic.Settings().PersonalNumber());
        assertEquals("127.0.0.1:8080", clsStatic.Settings().Server());
        // stored, so a new settings screen shows them again (the serial masked)
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("1001", ((android.widget.EditText) again.findViewById(R.id.txtPersonalNummer)).getText().toString());
        // The personal number comes back as typed, but the serial field holds text with an
        // asterisk rather than the stored digits.
        assertTrue(((android.widget.EditText) again.findViewById(R.id.txtSN)).getText().toString().contains("*"));
    }

    @Test
    public void newSerialIsStoredWhenTheServerWasNotReached() {
        clsStatic.Settings().SerialNumber("4990-1234-5678");
        clsStatic.Settings().PersonalNumber("1001");
        clsStatic.Settings().Server("127.0.0.1:8080");
        // All of this is set before the screen is built, so setup already sees a stored serial and
        // a login state of no connection.
        clsStatic.Settings().LoginState(clsStatic.LoginStateEnum.LoginState_NoConnection);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        type(settings, R.id.txtSN, "4990-8765-4321");
        // Saving with a changed serial must still overwrite the stored one in this login state.
        settings.btnMenuPicSave_Click(null);
        assertEquals("4990-8765-4321", clsStatic.Settings().SerialNumber());
    }

    @Test
    public void serialGetsItsDashesWhileTypedAndBackWaitsForAWorkingLogin() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        android.widget.EditText serial = settings.findViewById(R.id.txtSN);
        // Appending one character at a time fires the field's text handling once per keystroke, so
        // the 12 digits "499012345678" end up grouped 4-4-4 as "4990-1234-5678".
        for (char c : "499012345678".toCharArray()) serial.append(String.valueOf(c));
        assertEquals("4990-1234-5678", serial.getText().toString());

        // With no last config personal number stored, back leaves the screen open.
        settings.onBackPressed();
        assertFalse(settings.isFinishing());
        clsStatic.Settings().LastConfigPersonalNumber("1001");
        // Once LastConfigPersonalNumber holds "1001", the same back press finishes the screen.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }
}
