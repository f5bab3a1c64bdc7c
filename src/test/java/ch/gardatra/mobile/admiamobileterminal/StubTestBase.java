package ch.gardatra.mobile.admiamobileterminal;

import android.app.AlertDialog;

import companyserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

/** App tests against the stand-in server on a free loopback port, as a device set up for it. */
public abstract class StubTestBase extends AppTestBase {
    /** The registered serial: the stand-in's data gives it no licence edition. */
    protected static final String SERIAL = "4990-1234-5678";

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        clsStatic.Settings().SerialNumber(SERIAL);
        clsStatic.Settings().PersonalNumber("1001");
        clsStatic.Settings().Server(server.address());
        clsStatic.Settings().MAC("0A1B2C3D4E5F");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The last dialog shown, once it is there. */
    protected static AlertDialog dialog() {
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }
}
