/*
 * Tests the day view (SaldoActivity) on seeded time entries: the rows and the total, which buttons
 * each row type and each right enables, the delete and visum questions, and splitting an entry.
 * Adjacent entries share a row. For example, entries 08:00–10:00 and 10:00–12:30 give three rows:
 * the start, the change at 10:00 and the end at 12:30.
 */
package ch.gardatra.mobile.admiamobileterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import ch.gardatra.mobile.admiamobileterminal.TimeEntry.SaldoActivity;
import ch.gardatra.mobile.admiamobileterminal.TimeEntry.SaldoDetailEntity;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DayViewTest extends TimeTestBase {

    @Test
    public void dayViewShowsTheEntriesAndTotals() {
        entry("08:00", "10:00", 1, 0);
        entry("10:00", "12:30", 2, 0);
        SaldoActivity saldo = openDayView(3);
        // Today's date is sent to TagDetail_34, and the title shows it as "Heute".
        assertEquals(TODAY, server.data.lastCall.get("TagDetail_34").get("ShowDate"));
        assertEquals("Tages-Übersicht: Heute", text(saldo, R.id.lblTitleText));
        List<SaldoDetailEntity> rows = rows(saldo);
        assertEquals("08:00", rows.get(0).Uhrzeit);
        assertEquals("A-1001 Neubau Schulhaus", rows.get(0).Auftrag);
        assertEquals(0, rows.get(1).ErfassungsTyp);
        assertEquals("A-1002 Umbau Bäckerei", rows.get(1).Auftrag);
        assertEquals(2, rows.get(2).ErfassungsTyp); // Gehen: the time only
        assertEquals("12:30", rows.get(2).Uhrzeit);
        assertEquals("", rows.get(2).Auftrag);
        assertEquals(saldo.getResources().getColor(R.color.BackgroundGreen), (int) rows.get(0).BackgroundUhrzeit);
        // The total is the sum of the entries: 2:00 + 2:30 = 4:30.
        assertEquals("4:30", total(saldo));
    }

    @Test
    public void rowSelectionSetsTheButtonsByTypeAndRights() {
        // With this right off, the change button stays disabled even on a row that would otherwise
        // allow it.
        right("AllowWechselEdit", false);
        entry("08:00", "10:00", 1, 0);
        entry("10:00", "11:00", 1, 3);
        JsonObject absence = entry("13:00", "17:00", 0, 3);
        absence.addProperty("IDAbsenz", 1);
        SaldoActivity saldo = openDayView(5);
        // Row 3 is the start of the absence entry; it is shown as type 13, with white time text.
        assertEquals(13, rows(saldo).get(3).ErfassungsTyp);
        assertEquals(saldo.getColor(R.color.ForeColorWhite), (int) rows(saldo).get(3).ForegroundUhrzeit);
        assertFalse(enabled(saldo, R.id.btnEditTime)); // nothing selected
        select(saldo, 0); // clocked: no delete
        assertTrue(enabled(saldo, R.id.btnEditTime) && enabled(saldo, R.id.btnTrennenZeit) && enabled(saldo, R.id.btnAddNewTime));
        assertFalse(enabled(saldo, R.id.btnWechselZeit) || enabled(saldo, R.id.btnDeleteTime));
        select(saldo, 1); // made by hand: delete
        assertTrue(enabled(saldo, R.id.btnDeleteTime));
        select(saldo, 3); // absence
        assertTrue(enabled(saldo, R.id.btnEditTime) && enabled(saldo, R.id.btnDeleteTime));
        assertFalse(enabled(saldo, R.id.btnWechselZeit) || enabled(saldo, R.id.btnTrennenZeit));
    }

    @Test
    public void lockDateLeavesOnlyTheCalendar() {
        // The lock date comes from clsStatic.AddDays on today, so today's entries count as locked.
        // The edit buttons are hidden or disabled, and only the calendar stays usable.
        right("ChronoSperrDatum", clsStatic.FormatDate(clsStatic.AddDays(new java.util.Date())));
        entry("08:00", "10:00", 1, 3);
        SaldoActivity saldo = openDayView(2);
        assertEquals(View.GONE, saldo.findViewById(R.id.btnEditTime).getVisibility());
        assertEquals(View.VISIBLE, saldo.findViewById(R.id.btnOpenCalendar).getVisibility());
        select(saldo, 0);
        assertFalse(enabled(saldo, R.id.btnAddNewTime) || enabled(saldo, R.id.btnEditTime) || enabled(saldo, R.id.btnDeleteTime));
        assertTrue(enabled(saldo, R.id.btnOpenCalendar));
    }

    @Test
    public void deleteAsksAndResendsAccepted() {
        entry("08:00", "10:00", 1, 3);
        entry("13:00", "14:00", 2, 3);
        SaldoActivity saldo = openDayView(4);
        // Row 2 is the end row of the 13:00–14:00 entry. The first DeleteTimeEntry goes out with
        // DialogAccepted False and brings the question; OK resends it with True.
        select(saldo, 2);
        saldo.btnDeleteTime_Click(null);
        assertEquals("Soll der Zeiteintrag von 13:00 bis 14:00 gelöscht werden?", message(shown()));
        assertEquals("False", server.data.lastCall.get("DeleteTimeEntry").get("DialogAccepted"));
        answer(shown(), DialogInterface.BUTTON_POSITIVE);
        // Only the 08:00–10:00 entry is left: two rows and a total of 2:00.
        waitFor("the day without it", () -> rows(saldo).size() == 2 && total(saldo).equals("2:00"));
        assertEquals("True", server.data.lastCall.get("DeleteTimeEntry").get("DialogAccepted"));
        assertEquals("False", server.data.lastCall.get("DeleteTimeEntry").get("DialogAcceptedSecound"));
        assertEquals(1, server.data.list("timeEntries").size());
        saldo.btnDeleteTime_Click(null); // the selected row is gone
        assertEquals(saldo.getString(R.string.msgSelectTimeEntrie), message(shown()));
    }

    @Test
    public void visumIsRemovedOnlyWhenConfirmedAndRemovable() {
        // A visum exists for today. While it is not removable, the neutral answer sends no delete.
        // Once it is removable, confirming removes it from the server and then goes on to the
        // delete request.
        right("VisumSperrDatum", clsStatic.FormatDate(clsStatic.AddDays(new java.util.Date())));
        JsonObject visum = new JsonObject();
        visum.addProperty("PersonalNumber", "1001");
        visum.addProperty("Date", TODAY);
        visum.addProperty("Removable", false);
        server.data.list("visa").add(visum);
        entry("08:00", "10:00", 1, 3);
        SaldoActivity saldo = openDayView(2);
        select(saldo, 0);
        saldo.btnDeleteTime_Click(null);
        assertEquals(saldo.getString(R.string.msgHasVisum), message(shown()));
        answer(shown(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(server.data.calls.contains("DeleteTimeEntry"));

        visum.addProperty("Removable", true);
        saldo.btnDeleteTime_Click(null);
        assertEquals(saldo.getString(R.string.msgRemoveVisum), message(shown()));
        answer(shown(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the delete question", () -> server.data.calls.contains("DeleteTimeEntry"));
        assertFalse(server.data.list("visa").contains(visum));
    }

    @Test
    public void splitGivesTwoEntries() {
        entry("08:00", "12:00", 1, 0);
        SaldoActivity saldo = openDayView(2);
        select(saldo, 1); // the Gehen row splits the entry before it
        saldo.btnTrennen_Click(null);
        TrennenActivity trennen = startNext(saldo, TrennenActivity.class);
        pickTime(trennen, R.id.txtTrennenVon, 10, 0);
        pickTime(trennen, R.id.txtTrennenBis, 10, 30);
        trennen.btnSpeichern_Click(null);
        waitFor("the split", trennen::isFinishing);
        // The split is sent with the whole entry's bounds, 08:00 and 12:00, while 10:00–10:30 is
        // cut out.
        assertEquals("08:00", server.data.lastCall.get("SplitTimeEntryV23").get("StartZeitMin"));
        assertEquals("12:00", server.data.lastCall.get("SplitTimeEntryV23").get("EndZeitMax"));
        // The split leaves four rows and 4:00 − 0:30 = 3:30; row 2 now starts at 10:30.
        backToDayView(4, "3:30");
        assertEquals("10:30", rows(saldo).get(2).Uhrzeit);
    }

    @Test
    public void entryWithoutOrderIsNotSplit() {
        // This entry has no order. Saving the split shows msgNotSplitable and sends no split
        // request.
        entry("08:00", "12:00", 0, 0);
        SaldoActivity saldo = openDayView(2);
        select(saldo, 0);
        saldo.btnTrennen_Click(null);
        TrennenActivity trennen = startNext(saldo, TrennenActivity.class);
        trennen.btnSpeichern_Click(null);
        assertEquals(trennen.getString(R.string.msgNotSplitable), message(shown()));
        assertNull(server.data.lastCall.get("SplitTimeEntryV23"));
    }
}
