/*
 * Shared steps for the time tests, run on the app's real screens. It starts Main, opens and
 * reloads the day view, and seeds time entries and rights into the server's data. It also reads
 * the day view's two lists and works dialogs and pickers the way a user would. Each step that
 * starts background work ends in waitFor with a condition on what the screen shows, not a fixed
 * delay. openDayView must run before backToDayView, because the latter reuses the controller
 * stored in saldo.
 */
package ch.gardatra.mobile.admiamobileterminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import ch.gardatra.mobile.admiamobileterminal.TimeEntry.SaldoActivity;
import ch.gardatra.mobile.admiamobileterminal.TimeEntry.SaldoDetailEntity;
import ch.gardatra.mobile.admiamobileterminal.TimeEntry.SaldoSaldoEntity;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Time tests: Main loads the rights and lock dates, its lblKG opens the day view. */
public abstract class TimeTestBase extends StubTestBase {
    /**
     * Formatted by the app's own clsStatic.FormatDate, so it compares equal to the date text the
     * forms show and to the dates seeded into entries.
     */
    protected static final String TODAY = clsStatic.FormatDate(new Date());

    /**
     * Controller of the day view opened last by openDayView. backToDayView pauses and resumes it
     * to make the view load again.
     */
    protected ActivityController<SaldoActivity> saldo;

    protected MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The label holds an order such as "A-1001" only once Main has finished loading.
        waitFor("the main page", () -> text(main, R.id.lblAuftrag).contains("A-100"));
        return main;
    }

    /** Main, then the day view, once it shows the rows and the totals. */
    protected SaldoActivity openDayView(int rows) {
        MainActivity main = startMain();
        main.lblKG_Click(null);
        // Under Robolectric, lblKG_Click only records the intent it starts. The day view is built
        // from that intent, so it gets the same extras.
        saldo = Robolectric.buildActivity(SaldoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // The total is needed as well as the row count: with rows 0, the count matches even before
        // loading, and only a shown total proves the load ended.
        waitFor("the day view", () -> rows(saldo.get()).size() == rows && !total(saldo.get()).isEmpty());
        return saldo.get();
    }

    /** Back in the day view after another screen closed: it reloads. */
    protected SaldoActivity backToDayView(int rows, String total) {
        // Pause and resume replay the lifecycle the day view goes through when a screen over it
        // closes, which makes it load its data again.
        saldo.pause().resume();
        // Waiting for the exact count and total catches a reload that has not yet replaced the old
        // lists.
        waitFor("the reloaded day view", () -> rows(saldo.get()).size() == rows && total(saldo.get()).equals(total));
        return saldo.get();
    }

    protected JsonObject entry(String from, String to, long idAuftrag, int korrektur) {
        JsonObject entry = new JsonObject();
        // Each entry belongs to personal number 1001 on TODAY, with cost centre 1 and operation
        // Montage. Only the times, the order and Korrektur vary, and the ID comes from nextId for
        // the timeEntries list.
        entry.addProperty("ID", server.data.nextId("timeEntries"));
        entry.addProperty("PersonalNumber", "1001");
        entry.addProperty("Date", TODAY);
        entry.addProperty("From", from);
        entry.addProperty("To", to);
        entry.addProperty("IDAuftrag", idAuftrag);
        entry.addProperty("IDKostenstelle", 1);
        entry.addProperty("Operation", "Montage");
        entry.addProperty("IDAbsenz", 0);
        entry.addProperty("Korrektur", korrektur);
        server.data.list("timeEntries").add(entry);
        return entry;
    }

    protected void right(String name, Object value) {
        // Values are stored as strings whatever their type, so right("X", 5) stores "5".
        server.data.root.getAsJsonObject("rights").addProperty(name, String.valueOf(value));
    }

    protected static List<SaldoDetailEntity> rows(SaldoActivity saldo) {
        List<SaldoDetailEntity> rows = new ArrayList<>();
        ListAdapter adapter = ((ListView) saldo.findViewById(R.id.lstDetail)).getAdapter();
        // A list with no adapter yet gives an empty result instead of an exception, which lets
        // waitFor poll from the very start.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) rows.add((SaldoDetailEntity) adapter.getItem(i));
        return rows;
    }

    protected static String total(SaldoActivity saldo) {
        ListAdapter adapter = ((ListView) saldo.findViewById(R.id.lstSaldo)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            SaldoSaldoEntity row = (SaldoSaldoEntity) adapter.getItem(i);
            // Only the row named exactly "Total: " counts. An empty result means no total is shown
            // yet.
            if (row.Name.equals("Total: ")) return row.Value;
        }
        return "";
    }

    protected static void select(SaldoActivity saldo, int position) {
        ((ListView) saldo.findViewById(R.id.lstDetail)).performItemClick(null, position, position);
    }

    protected static boolean enabled(Activity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    /** The latest message or question (not the hourglass) still showing. */
    protected static AlertDialog shown() {
        // A one-element array, because the lambda can only write into an effectively final
        // variable.
        AlertDialog[] found = new AlertDialog[1];
        waitFor("a message", () -> {
            // Cleared on every poll, so a dialog that closed in the meantime is not returned.
            found[0] = null;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Skips the hourglass and time pickers. The loop keeps the last match, so the
                // latest entry in the shown-dialogs list wins.
                if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && !(d instanceof TimePickerDialog) && d.isShowing()) found[0] = (AlertDialog) d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the main-looper work posted by the click, such as the button's listener, before the
        // test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches a field, as the user does, and sets the time picker it opens. */
    protected static void pickTime(Activity activity, int id, int hour, int minute) {
        touch(activity, id);
        // The latest dialog must be the time picker opened by the touch; any other dialog fails
        // this cast.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        answer(picker, DialogInterface.BUTTON_POSITIVE);
    }

    protected static void pickDate(Activity activity, int id, int year, int month, int day) {
        touch(activity, id);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        answer(picker, DialogInterface.BUTTON_POSITIVE);
    }

    private static void touch(Activity activity, int id) {
        // A single ACTION_UP with zero times and position reaches the field's touch handling.
        // Idling the main looper then lets the opened picker appear.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
