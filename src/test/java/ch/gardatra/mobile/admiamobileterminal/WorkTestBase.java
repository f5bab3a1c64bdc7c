package ch.gardatra.mobile.admiamobileterminal;


import android.app.Activity;
import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import com.google.gson.JsonObject;

import org.junit.Before;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Helpers of the current-work tests (orders, customers, cost centres, absences, operations). */
public abstract class WorkTestBase extends StubTestBase {

    @Before
    public void knownServer() {
        mainPageLoaded();
    }

    protected JsonObject person() {
        return server.data.find("employees", "PersonalNumber", "1001");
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

    /** A slow server: the app's requests wait until the latch is counted down. */
    protected static CountDownLatch holdRequests() {
        CountDownLatch release = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                release.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return release;
    }

    /** Lets the requests sent so far end and their replies arrive. */
    protected static void settle() throws InterruptedException {
        finishRequests();
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
