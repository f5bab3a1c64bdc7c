package ch.gardatra.mobile.admiamobileterminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Helpers of the current-work tests (orders, customers, cost centres, absences, operations). */
public abstract class WorkTestBase extends StubTestBase {

    @Before
    public void knownServer() {
        // as the main page leaves it after its first good reply
        clsStatic.Settings().ServerVersion(24.01);
    }

    protected JsonObject person() {
        return server.data.find("employees", "PersonalNumber", "1001");
    }

    /** Starts the activity another one started, keeping its controller (for pause/resume). */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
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

    protected static List<String> rows(ListActivity activity) {
        List<String> texts = new ArrayList<>();
        for (View row : rowViews(activity)) texts.add(((android.widget.TextView) row).getText().toString());
        return texts;
    }

    protected static List<String> waitForRows(ListActivity activity, int count) {
        waitFor(count + " rows", () -> rows(activity).size() == count);
        return rows(activity);
    }

    /** Taps the row whose text starts so (its android:onClick runs). */
    protected static void tapRow(ListActivity activity, String start) {
        for (View row : rowViews(activity)) {
            if (((android.widget.TextView) row).getText().toString().startsWith(start)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + start + " in " + rows(activity));
    }

    /** The user scrolls the list to its end or its top: the list's own scroll listener hears it. */
    protected static void scrollToEnd(ListActivity activity) {
        int count = activity.getListAdapter().getCount();
        scroll(activity, count - 10, count);
    }

    protected static void scrollToTop(ListActivity activity) {
        scroll(activity, 0, activity.getListAdapter().getCount());
    }

    private static void scroll(ListActivity activity, int first, int count) {
        try {
            Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
            field.setAccessible(true);
            AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) field.get(activity.getListView());
            listener.onScrollStateChanged(activity.getListView(), AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            listener.onScroll(activity.getListView(), first, 10, count);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static void waitFinished(Activity activity) {
        waitFor(activity.getClass().getSimpleName() + " closed", activity::isFinishing);
    }
}
