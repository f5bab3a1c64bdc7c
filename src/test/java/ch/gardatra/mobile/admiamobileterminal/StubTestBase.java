package ch.gardatra.mobile.admiamobileterminal;

import android.app.AlertDialog;
import android.os.AsyncTask;

import companyserver.StubServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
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

    /** As the main page leaves it after its first good reply: the server's version kept, the dialog texts stored. */
    protected static void mainPageLoaded() {
        clsStatic.Settings().ServerVersion(24.01);
        clsStatic.SetSettingsTranslatedTexts(new java.util.ArrayList<>(), Robolectric.buildActivity(android.app.Activity.class).get(), "Main");
    }

    /** The file the FileProvider serves for the URI (a host app reads and writes it through the URI). */
    protected static java.io.File providedFile(android.content.Context context, android.net.Uri uri) throws ReflectiveOperationException {
        java.lang.reflect.Method strategy = androidx.core.content.FileProvider.class.getDeclaredMethod("getPathStrategy", android.content.Context.class, String.class, int.class);
        strategy.setAccessible(true);
        Object paths = strategy.invoke(null, context, uri.getAuthority(), 0);
        java.lang.reflect.Method file = paths.getClass().getDeclaredMethod("getFileForUri", android.net.Uri.class);
        file.setAccessible(true);
        return (java.io.File) file.invoke(paths, uri);
    }

    @After
    public void stopServer() throws InterruptedException {
        // a request still running ends here, not in the next test, where its reply would hide that test's hourglass
        finishRequests();
        server.stop();
    }

    /** Waits until the requests sent so far have ended (their replies are not yet delivered). */
    protected static void finishRequests() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(15, TimeUnit.SECONDS);
    }

    /** Waits until the screen's request is answered (the hourglass is gone). */
    protected static void answered() {
        waitFor("the reply", () -> !clsStatic.IsHourglassActive());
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
