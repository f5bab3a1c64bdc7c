/*
 * Drives the time-entry editor end to end, checking both the server's stored data and the reloaded
 * day view. Most tests open the form from SaldoActivity's buttons. Some start it straight from an
 * Intent with the extras the app would send. The form is filled through the same pickers and
 * touches a user would use, then saved. The helper form blocks until the order field is filled, so
 * no test touches a half-loaded form. pickerResult replays a picker's answer, so no picker screen
 * has to run.
 */
package ch.gardatra.mobile.admiamobileterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import ch.gardatra.mobile.admiamobileterminal.Operation.OperationActivity;
import ch.gardatra.mobile.admiamobileterminal.TimeEntry.SaldoActivity;
import ch.gardatra.mobile.admiamobileterminal.TimeEntry.SaldoDetailEntity;
import ch.gardatra.mobile.admiamobileterminal.TimeEntry.TimeEntryActivity;
import ch.gardatra.mobile.admiamobileterminal.TimeEntry.UpdateZeiteintraegeActivity;

import com.google.gson.JsonObject;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class TimeEntryTest extends TimeTestBase {

    /**
     * Builds the activity that from started last as the given editor class, which may be
     * TimeEntryActivity or its subclass UpdateZeiteintraegeActivity. It then waits until
     * txtAuftrag has text, which the tests take as the sign that the form has loaded its defaults.
     */
    private static <T extends TimeEntryActivity> T form(Activity from, Class<T> editor) {
        T form = startNext(from, editor);
        waitFor("the entry form", () -> !text(form, R.id.txtAuftrag).isEmpty());
        return form;
    }

    /** Hands a picker's Edit-mode result back, as the picker (order, cost centre, operation or absence list) does. */
    private static ShadowActivity.IntentForResult pickerResult(TimeEntryActivity form, Class<?> picker, Intent result) {
        // The form must already have started the picker for a result. Checking its class and the
        // "Edit" extra fails the test early if the button opened the wrong screen or mode.
        ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(picker.getName(), started.intent.getComponent().getClassName());
        assertEquals("Edit", started.intent.getStringExtra("Activity"));
        // Reuses the recorded requestCode, so the reply reaches the form the same way a real
        // picker's reply would.
        form.onActivityResult(started.requestCode, Activity.RESULT_OK, result);
        return started;
    }

    @Test
    public void newEntryIsSavedAndShownInTheDayView() {
        // The day starts empty, so the view is opened expecting no rows.
        SaldoActivity saldo = openDayView(0);
        saldo.btnAddNewTime_Click(null);
        TimeEntryActivity form = form(saldo, TimeEntryActivity.class);
        // A new entry opens on today, formatted like TODAY, with the first order from the server's
        // data already chosen.
        assertEquals(TODAY, text(form, R.id.txtDatumVon));
        assertEquals("A-1001 Neubau Schulhaus", text(form, R.id.txtAuftrag));
        pickTime(form, R.id.txtStartzeit, 13, 0);
        pickTime(form, R.id.txtEndzeit, 15, 30);
        form.btnSearchAuftrag_Click(null);
        // The picker hands back only "A-1002". The wait below expects "A-1002 Umbau Bäckerei", so
        // the form completes the label itself after the result arrives.
        pickerResult(form, AuftragActivity.class, new Intent().putExtra("IDAuftrag", "2").putExtra("Auftrag", (CharSequence) "A-1002"));
        waitFor("the new order", () -> text(form, R.id.txtAuftrag).equals("A-1002 Umbau Bäckerei"));
        form.btnSearchKostenstelle_Click(null);
        pickerResult(form, KostenstelleActivity.class, new Intent().putExtra("IDKostenstelle", "2").putExtra("Kostenstelle", (CharSequence) "Baustelle"));
        waitFor("the new cost centre", () -> text(form, R.id.txtKostenstelle).equals("Baustelle"));
        form.btnSpeichern_Click(null);
        // The form finishes itself once the save is done, so isFinishing marks the end of the
        // save.
        waitFor("the save", form::isFinishing);
        // The save calls the server's visum check even though no visum exists for today.
        assertTrue(server.data.calls.contains("TimeEntry_CheckVisum_V36"));
        // The one saved entry shows as two rows in the day view, with a total of 2:30 (13:00 to
        // 15:30).
        backToDayView(2, "2:30");
        SaldoDetailEntity row = rows(saldo).get(0);
        assertEquals("13:00", row.Uhrzeit);
        assertEquals(2, row.IDAuftrag);
        assertEquals("Baustelle", row.Kostenstelle);
        assertEquals(3, row.Korrektur);
    }

    @Test
    public void editAndChangeAnEntry() {
        // A single 08:00–12:00 entry on order 1, which the day view lists as two rows.
        entry("08:00", "12:00", 1, 0);
        SaldoActivity saldo = openDayView(2);
        select(saldo, 0);
        saldo.btnEditTime_Click(null);
        TimeEntryActivity form = form(saldo, TimeEntryActivity.class);
        assertEquals("08:00", text(form, R.id.txtStartzeit));
        assertEquals("12:00", text(form, R.id.txtEndzeit));
        pickTime(form, R.id.txtEndzeit, 11, 0);
        form.btnSpeichern_Click(null);
        waitFor("the save", form::isFinishing);
        // Moving the end from 12:00 to 11:00 drops the total from 4:00 to 3:00.
        saldo = backToDayView(2, "3:00");

        select(saldo, 0);
        // btnWechselZeit opens the form with the end time locked. Picking 09:00 and another
        // operation adds a third row but keeps the total at 3:00. The earlier part keeps Montage
        // and the part from 09:00 carries Demontage.
        saldo.btnWechselZeit_Click(null);
        TimeEntryActivity change = form(saldo, TimeEntryActivity.class);
        assertFalse(enabled(change, R.id.txtEndzeit));
        pickTime(change, R.id.txtStartzeit, 9, 0);
        change.btnSearchOperation_Click(null);
        pickerResult(change, OperationActivity.class, new Intent().putExtra("OperationID", "2").putExtra("Operation", (CharSequence) "Demontage"));
        waitFor("the new operation", () -> text(change, R.id.txtOperation).equals("Demontage"));
        change.btnSpeichern_Click(null);
        waitFor("the change", change::isFinishing);
        backToDayView(3, "3:00");
        assertEquals("Montage", rows(saldo).get(0).Operation);
        assertEquals("09:00", rows(saldo).get(1).Uhrzeit);
        assertEquals("Demontage", rows(saldo).get(1).Operation);
    }

    @Test
    public void endTimeWithoutStartTimeTakesThePickedTime() {
        SaldoActivity saldo = openDayView(0);
        saldo.btnAddNewTime_Click(null);
        TimeEntryActivity form = form(saldo, TimeEntryActivity.class);
        pickTime(form, R.id.txtStunden, 2, 0); // hours clear start and end
        assertEquals("", text(form, R.id.txtStartzeit));
        // With no start time, picking 12:00 as the end also fills the start with 12:00, instead of
        // leaving the start empty.
        pickTime(form, R.id.txtEndzeit, 12, 0);
        assertEquals("12:00", text(form, R.id.txtEndzeit));
        assertEquals("12:00", text(form, R.id.txtStartzeit));
    }

    @Test
    public void localChecksStopTheSave() {
        // Set before Main starts, so the rights Main loads already contain this lock date when the
        // form is built.
        right("ChronoSperrDatum", "01.01.2024");
        startMain();
        // The form is built straight from an Intent with a date before the lock date. This checks
        // both the shift on opening and the check on saving.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TimeEntryActivity.class).putExtra("Method", "New").putExtra("Date", "15.12.2023");
        TimeEntryActivity form = Robolectric.buildActivity(TimeEntryActivity.class, intent).setup().get();
        waitFor("the entry form", () -> !text(form, R.id.txtAuftrag).isEmpty());
        assertEquals("01.01.2024", text(form, R.id.txtDatumVon)); // a locked day opens on the first free one
        // Choosing the locked day by hand gets past the shift on opening, so the save itself must
        // refuse it with msgZeitenschutz.
        pickDate(form, R.id.txtDatumVon, 2023, Calendar.DECEMBER, 15);
        form.btnSpeichern_Click(null);
        assertEquals(form.getString(R.string.msgZeitenschutz), message(shown()));
        answer(shown(), DialogInterface.BUTTON_NEUTRAL);

        pickDate(form, R.id.txtDatumVon, 2024, Calendar.JANUARY, 2);
        // On an allowed day, an empty start time triggers the no-time check instead.
        type(form, R.id.txtStartzeit, "");
        form.btnSpeichern_Click(null);
        assertEquals(form.getString(R.string.msgNoTime), message(shown()));
        answer(shown(), DialogInterface.BUTTON_NEUTRAL);

        ((android.widget.Switch) form.findViewById(R.id.sgBtnAuftragAbsenz)).setChecked(true);
        // Absence mode without an absence chosen is the third check that stops the save.
        form.btnSpeichern_Click(null);
        assertEquals(form.getString(R.string.msgNoAbsenzSelected), message(shown()));
        // None of the three refusals reached the server's visum check, so these checks run on the
        // phone before any server call.
        assertFalse(server.data.calls.contains("TimeEntry_CheckVisum_V36"));
    }

    @Test
    public void absenceForSeveralDaysFromTheCalendarRange() {
        startMain();
        // Date is later than DateEnd. The form still opens on 15.01.2024, so it orders the range
        // itself.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TimeEntryActivity.class)
                .putExtra("Method", "New").putExtra("Date", "17.01.2024").putExtra("DateEnd", "15.01.2024");
        TimeEntryActivity form = Robolectric.buildActivity(TimeEntryActivity.class, intent).setup().get();
        waitFor("the entry form", () -> !text(form, R.id.txtAuftrag).isEmpty());
        assertEquals("15.01.2024", text(form, R.id.txtDatumVon));
        ((android.widget.Switch) form.findViewById(R.id.sgBtnAuftragAbsenz)).setChecked(true);
        ((android.widget.Switch) form.findViewById(R.id.swAutoManuell)).setChecked(true);
        // With both switches on, the absence is saved for every day in the range: 15, 16 and 17
        // January give the three entries counted below.
        form.btnSearchAbsenz_Click(null);
        pickerResult(form, AbsenzActivity.class, new Intent().putExtra("AbsenzID", "1").putExtra("Absenz", (CharSequence) "Ferien"));
        // No wait is needed here: the absence text is set as soon as the result is handed over.
        assertEquals("Ferien", text(form, R.id.txtAbsenz));
        form.btnSpeichern_Click(null);
        waitFor("the save", form::isFinishing);
        assertEquals(3, server.data.where("timeEntries", "IDAbsenz", 1).size());
    }

    @Test
    public void visumOnTheDayIsRemovedWhenTheSaveIsConfirmed() {
        // A removable visum for personal number 1001 on today makes the save ask before going on.
        JsonObject visum = new JsonObject();
        visum.addProperty("PersonalNumber", "1001");
        visum.addProperty("Date", TODAY);
        visum.addProperty("Removable", true);
        server.data.list("visa").add(visum);
        SaldoActivity saldo = openDayView(0);
        saldo.btnAddNewTime_Click(null);
        TimeEntryActivity form = form(saldo, TimeEntryActivity.class);
        pickTime(form, R.id.txtEndzeit, 9, 0);
        form.btnSpeichern_Click(null);
        assertEquals(form.getString(R.string.msgRemoveVisum), message(shown()));
        // Confirming removes the visum and then saves, leaving exactly one time entry.
        answer(shown(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the save", form::isFinishing);
        assertFalse(server.data.list("visa").contains(visum));
        assertEquals(1, server.data.list("timeEntries").size());
    }

    @Test
    public void vanishedEntryEndsTheForm() {
        entry("08:00", "12:00", 1, 0);
        SaldoActivity saldo = openDayView(2);
        select(saldo, 0);
        saldo.btnEditTime_Click(null);
        // The entry is deleted after the Edit button started the form but before the form loads
        // it. The form then shows a message and closes once that message is acknowledged.
        server.data.list("timeEntries").remove(0);
        TimeEntryActivity form = startNext(saldo, TimeEntryActivity.class);
        answer(shown(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(form.isFinishing());
    }

    @Test
    public void oldServerOpensTheSameEditorUnderItsOldName() {
        // With ServerVersion 3.5, the add button starts UpdateZeiteintraegeActivity. The same save
        // flow still gives two rows totalling 2:00.
        server.data.settings().addProperty("ServerVersion", "3.5");
        SaldoActivity saldo = openDayView(0);
        saldo.btnAddNewTime_Click(null);
        UpdateZeiteintraegeActivity form = form(saldo, UpdateZeiteintraegeActivity.class);
        pickTime(form, R.id.txtEndzeit, 10, 0);
        form.btnSpeichern_Click(null);
        waitFor("the save", form::isFinishing);
        backToDayView(2, "2:00");
    }
}
