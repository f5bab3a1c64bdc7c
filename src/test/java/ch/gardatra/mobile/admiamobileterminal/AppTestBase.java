package ch.gardatra.mobile.admiamobileterminal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Shared set-up of the app tests: fresh settings, phone permission granted (the host's part). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void resetApp() throws Exception {
        Field settings = clsStatic.class.getDeclaredField("mobjSettings");
        settings.setAccessible(true);
        settings.set(null, new clsSettings());
        Field hourglass = clsStatic.class.getDeclaredField("mdlgHourglass");
        hourglass.setAccessible(true);
        hourglass.set(null, null);
        // FileProvider keeps its roots in a static cache; each test has its own storage folders
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // as MainActivity does at every start, before any other screen runs
        clsStatic.Settings().Init(PreferenceManager.getDefaultSharedPreferences(app));
    }

    /** Lets the app's requests run (real threads) and delivers their results, until the condition holds. */
    protected static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Text of a TextView. */
    protected static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts the activity that another activity starts (waiting for its intent). */
    protected static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        return next(from, expected).get();
    }

    /** The same, keeping its controller (for pause/resume). */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        waitFor(expected.getSimpleName() + " started", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " started, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** The row labels (lblText) of a list screen; loading rows have none. */
    protected static List<View> rowViews(ListActivity activity) {
        List<View> rows = new ArrayList<>();
        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View label = adapter.getView(i, null, activity.getListView()).findViewById(R.id.lblText);
            if (label != null) rows.add(label);
        }
        return rows;
    }

    /** The label of a list row, as its adapter draws it (the row's click handler takes it). */
    protected static android.widget.TextView row(ListActivity list, int position) {
        return list.getListAdapter().getView(position, null, list.getListView()).findViewById(R.id.lblText);
    }

    protected static List<String> rows(ListActivity activity) {
        List<String> texts = new ArrayList<>();
        for (View row : rowViews(activity)) texts.add(((android.widget.TextView) row).getText().toString());
        return texts;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
