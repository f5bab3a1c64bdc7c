/*
 * Makes no assertions; instead it records what each reached screen shows. Settings and then Main
 * are each printed as their visible texts and drawn into a PNG under target with native graphics.
 * Settings is built from the intent Main starts and is filled in and saved. Main is then brought
 * back and polled until its order label is loaded. The StubServer is stopped in a finally block,
 * whether or not a step throws.
 */
package ch.gardatra.mobile.admiamobileterminal.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ch.gardatra.mobile.admiamobileterminal.MainActivity;
import ch.gardatra.mobile.admiamobileterminal.R;
import ch.gardatra.mobile.admiamobileterminal.SettingsActivity;

import companyserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test (no *Test name): the host's part of an app start, run by {@link Launcher}: starts the
 * stand-in server, does the first-run setup on the Settings screen as a user would, shows the main page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(0);
        // Prints the server's address, so the output shows where the app is pointed.
        System.out.println("[AppHost] stand-in server on " + server.address());
        try {
            // the user allows the phone permission that Settings asks for
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            Intent next = shadowOf(main.get()).getNextStartedActivity();
            // Settings is built from the intent Main recorded, so it carries whatever extras Main
            // put on it.
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, next).setup();
            show(settings.get());
            // a first-run user enters the serial, a personal number and the server, and saves
            ((EditText) settings.get().findViewById(R.id.txtSN)).setText("4990-1234-5678");
            ((EditText) settings.get().findViewById(R.id.txtPersonalNummer)).setText("1001");
            ((EditText) settings.get().findViewById(R.id.txtServer)).setText(server.address());
            settings.get().btnMenuPicSave_Click(null);
            // Tearing Settings down and then pausing and resuming Main replays the user's return
            // to Main, after which Main loads with the saved settings.
            settings.pause().stop().destroy();
            main.pause().resume();
            // Polls for up to 20 seconds, 50 ms apart, idling the main looper each time so the
            // loaded order text starting with "A-" can reach the label. After the deadline, Main
            // is shown as it is.
            long end = System.currentTimeMillis() + 20000;
            while (!((TextView) main.get().findViewById(R.id.lblAuftrag)).getText().toString().contains("A-")
                    && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            show(main.get());
        } finally {
            server.stop();
        }
    }

    private static void show(Activity shown) throws Exception {
        System.out.println("[AppHost] screen: " + shown.getClass().getSimpleName());
        // The texts are printed first, then the picture's path.
        printTexts(shown.getWindow().getDecorView());
        System.out.println("[AppHost] picture: " + writePng(shown, new File("target/screen-" + shown.getClass().getSimpleName() + ".png")));
    }

    /** Prints the text of every shown TextView (EditTexts with their hint when empty). */
    public static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            // Empty text falls back to the hint; if both are empty, nothing is printed.
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            // Views without an ID print "-" instead of a resource entry name.
            if (s != null && s.length() > 0) System.out.println("  " + (view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "-") + ": " + s);
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static String writePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window not laid out yet has width or height 0. Math.max turns that into a 1x1 bitmap,
        // since createBitmap rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the folder if needed. The quality of 100 has no effect on PNG, which is
        // lossless.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
