/*
 * Drives the report workflow: the checklist, the filter, the overview with its totals and the
 * closing of the order, the employee's and the customer's signatures, and sending to the chosen
 * addresses. Each test starts from the loaded main page and builds one screen, mostly waiting for
 * its list adapter before reading rows. Values are checked on screen and in server.data lists such
 * as checklistValues, signatures and sentReports. Native graphics mode gives drawn signatures real
 * pixels, which signature() decodes and reads back.
 */
package ch.gardatra.mobile.admiamobileterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The report: checklist, filter, overview, signatures and sending, against the stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RapportTest extends StubTestBase {

    @Before
    public void reportServer() {
        mainPageLoaded();
    }

    /**
     * getChildAt counts the views on screen, not adapter positions, so a position matches the
     * adapter only while the list is at its top; the wait covers rows not laid out yet.
     */
    private static View laidOutRow(ListActivity activity, int position) {
        waitFor("row " + position, () -> activity.getListView().getChildAt(position) != null);
        return activity.getListView().getChildAt(position);
    }

    /** Waits until a message dialog shows this text (the hourglass is a dialog too). */
    private static void shown(String text) {
        waitFor(text, () -> message(dialog()).equals(text));
    }

    private RapportCheckListActivity startChecklist() {
        RapportCheckListActivity list = Robolectric.buildActivity(RapportCheckListActivity.class).setup().get();
        waitFor("the checklist", () -> list.getListAdapter() != null);
        return list;
    }

    private JsonObject checklistValue(String tag) {
        return server.data.find("checklistValues", "Tag", tag);
    }

    @Test
    public void checklistIsFilledSavedAndShownAgain() {
        // There are four entries, and save stays disabled until one is filled, here a tick in row
        // 0 and "12.5" in row 1.
        RapportCheckListActivity list = startChecklist();
        assertEquals(4, list.getListAdapter().getCount());
        assertFalse(list.findViewById(R.id.btnMenuPicSave).isEnabled());
        laidOutRow(list, 0).findViewById(R.id.chkEntry).performClick();
        ((EditText) laidOutRow(list, 1).findViewById(R.id.txtInput)).setText("12.5");
        assertTrue(list.findViewById(R.id.btnMenuPicSave).isEnabled());
        // Saving opens the overview, and each of the four entries is sent in its own
        // Notiz_SaveChecklist call, filled or not.
        list.btnMenuPicSave_Click(null);
        startNext(list, RapportActivity.class);
        // Values are stored as strings: the tick as "true", the number as typed.
        assertEquals("true", checklistValue("Aufgeraeumt").get("Value").getAsString());
        assertEquals("12.5", checklistValue("Km").get("Value").getAsString());
        assertEquals(4, server.data.calls.stream().filter("Notiz_SaveChecklist"::equals).count());

        // A second checklist loads the stored values back into the tick and the input, and save is
        // enabled at once.
        RapportCheckListActivity again = startChecklist();
        assertTrue(((CheckBox) laidOutRow(again, 0).findViewById(R.id.chkEntry)).isChecked());
        assertEquals("12.5", ((EditText) laidOutRow(again, 1).findViewById(R.id.txtInput)).getText().toString());
        assertTrue(again.findViewById(R.id.btnMenuPicSave).isEnabled());
    }

    @Test
    public void checklistAsksForANumberAndTicksByItsLabel() {
        // A non-numeric value goes into the kilometres row, and clicking the label rather than the
        // box ticks row 0.
        RapportCheckListActivity list = startChecklist();
        ((EditText) laidOutRow(list, 1).findViewById(R.id.txtInput)).setText("zwölf");
        laidOutRow(list, 0).findViewById(R.id.lblText).performClick();
        assertTrue(((CheckBox) laidOutRow(list, 0).findViewById(R.id.chkEntry)).isChecked());
        assertTrue(list.findViewById(R.id.btnMenuPicSave).isEnabled());
        list.btnMenuPicSave_Click(null);
        // Saving stops with msgPleaseEnter1, the entry's label and msgPleaseEnter2, and nothing is
        // sent.
        assertEquals(list.getString(R.string.msgPleaseEnter1) + "Gefahrene Kilometer" + list.getString(R.string.msgPleaseEnter2), message(dialog()));
        assertFalse(server.data.calls.contains("Notiz_SaveChecklist"));
    }

    @Test
    public void checklistRefusesDuringAnAbsence() {
        // A non-zero IDAbsenz on employee 1001 makes the checklist refuse. The hourglass is off
        // once the message shows, and OK closes the screen.
        server.data.find("employees", "PersonalNumber", "1001").addProperty("IDAbsenz", 1);
        RapportCheckListActivity list = Robolectric.buildActivity(RapportCheckListActivity.class).setup().get();
        shown(list.getString(R.string.msgNoRapportForAbsence));
        assertFalse(clsStatic.IsHourglassActive());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the checklist closed", list::isFinishing);
    }

    private static String day(int daysAgo) {
        // Whole days of 86,400,000 ms are taken from now, and the long literal keeps daysAgo *
        // 86400000L out of int overflow; day(1) is yesterday as dd.MM.yyyy.
        return new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
    }

    /** Rows of the lists the overview reads (kept by other parts of the stand-in). */
    private void addOrderRows() {
        // Three time entries (employee 1001 today, 1002 three days ago, 1001 today on order 2),
        // one expense, one material and one note. The loosely quoted fields are accepted because
        // Gson's parseString is lenient.
        String[][] rows = {
                {"timeEntries", "{ID: 1, PersonalNumber: '1001', Date: '" + day(0) + "', From: '07:00', To: '09:30', IDAuftrag: 1, IDKostenstelle: 1, Operation: 'Montage', IDAbsenz: 0}"},
                {"timeEntries", "{ID: 2, PersonalNumber: '1002', Date: '" + day(3) + "', From: '08:00', To: '10:00', IDAuftrag: 1, IDKostenstelle: 0, Operation: '', IDAbsenz: 0}"},
                {"timeEntries", "{ID: 3, PersonalNumber: '1001', Date: '" + day(0) + "', From: '10:00', To: '11:00', IDAuftrag: 2, IDKostenstelle: 0, Operation: '', IDAbsenz: 0}"},
                {"expenses", "{ID: 1, PersonalNumber: '1001', IDAuftrag: 1, Nr: 'P1', Datum: '" + day(0) + "', Bezeichnung: 'Parkgebühr', Bezeichnung2: '', Anzahl: 1, Einheit: 'Stk', Preis: 12.5, IsBezahlt: false}"},
                {"materials", "{ID: 1, PersonalNumber: '1001', IDAuftrag: 1, Nr: 'M8', Datum: '" + day(0) + "', Bezeichnung: 'Schraube M8', Anzahl: 10, Einheit: 'Stk', Preis: 0.2}"},
                {"notes", "{ID: 1, PersonalNumber: '1001', IDAuftrag: 1, Datum: '" + day(0) + "', Notiz: 'Leitung verlegt', Photo: '', PictureFormat: ''}"}};
        // The first row of expenses, materials and notes is removed first, so order 1 holds only
        // the rows added here.
        for (String list : new String[]{"expenses", "materials", "notes"}) server.data.list(list).remove(0); // the shipped rows of order 1
        for (String[] row : rows) server.data.list(row[0]).add(JsonParser.parseString(row[1]));
    }

    private RapportActivity startOverview() {
        RapportActivity overview = Robolectric.buildActivity(RapportActivity.class).setup().get();
        waitFor("the overview", () -> overview.getListAdapter() != null);
        return overview;
    }

    /** Text2 of the overview row with this Text1, or null. */
    private static String text2(RapportActivity overview, String text1) {
        // Items are RapportEntity objects, and the first whose Text1 matches wins.
        for (int i = 0; i < overview.getListAdapter().getCount(); i++) {
            RapportEntity row = (RapportEntity) overview.getListAdapter().getItem(i);
            if (row.Text1.equals(text1)) return row.Text2;
        }
        return null;
    }

    @Test
    public void overviewListsTheOrderWithTotalsAndClosesIt() {
        addOrderRows();
        RapportActivity overview = startOverview();
        // There are thirteen rows. Total Arbeit 4:30 is 2:30 (07:00–09:30) plus 2:00 from 1002's
        // entry, with the order-2 entry left out. Spesen is 1 × 12.5 = 12.5, material is 10 × 0.2
        // = 2.0, and the note row uses the date as its Text1.
        assertEquals(13, overview.getListAdapter().getCount());
        assertEquals("Gemeinde Seedorf", text2(overview, "A-1001 Neubau Schulhaus"));
        assertEquals("2:30", text2(overview, day(0) + " 07:00-09:30 Anna Muster"));
        assertEquals("4:30", text2(overview, "Total Arbeit"));
        assertEquals("12.5", text2(overview, "Total Spesen"));
        assertEquals("2.0", text2(overview, "Total Material"));
        assertEquals("Leitung verlegt", text2(overview, day(0)));
        // Sign stays hidden until the order is closed.
        assertEquals(View.GONE, overview.findViewById(R.id.btnMenuPicSign).getVisibility());

        JsonObject employee = server.data.find("employees", "PersonalNumber", "1001");
        employee.addProperty("IDAbsenz", 1); // no order now: closing fails, and can be tried again
        // The failing close shows the no-order message and keeps the close button for another try.
        overview.btnMenuPicClose_Click(null);
        shown("Es ist kein Auftrag gewählt.");
        assertEquals(View.VISIBLE, overview.findViewById(R.id.btnMenuPicClose).getVisibility());
        employee.addProperty("IDAbsenz", 0);
        // With IDAbsenz back to 0 the close succeeds: an "Abgeschlossen am" row with today's date
        // appears, sign shows, and order 1 gets Closed set to today.
        overview.btnMenuPicClose_Click(null);
        waitFor("the closed order", () -> text2(overview, "Abgeschlossen am " + day(0)) != null);
        assertEquals(View.VISIBLE, overview.findViewById(R.id.btnMenuPicSign).getVisibility());
        assertEquals(day(0), server.data.find("orders", "ID", 1).get("Closed").getAsString());

        // Back asks first; confirming closes the overview and sets CloseOverview.
        overview.onBackPressed();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the overview closed", overview::isFinishing);
        assertTrue(clsStatic.Settings().CloseOverview());
    }

    @Test
    public void overviewWarnsOfARunningTime() {
        // A time entry with an empty To counts as running, and the overview warns about it.
        server.data.list("timeEntries").add(JsonParser.parseString("{ID: 1, PersonalNumber: '1001', Date: '" + day(0)
                + "', From: '00:00', To: '', IDAuftrag: 1, IDKostenstelle: 1, Operation: 'Montage', IDAbsenz: 0}"));
        startOverview();
        shown("Auf diesem Auftrag läuft noch eine Zeit.");
    }

    @Test
    public void filterIsLoadedGetsItsDatesAndRestrictsTheOverview() {
        addOrderRows();
        // With Offset -1 on the time filter row, a date saved unchanged comes back as yesterday.
        server.data.find("reportFilter", "Text", "RapportFilterZeit").addProperty("Offset", -1);
        RapportCheckListActivity list = startChecklist();
        list.btnMenuPicFilter_Click(null);
        RapportFilterActivity filter = startNext(list, RapportFilterActivity.class);
        // The defaults load with Spesen ticked, Personal not ticked, and all times selected.
        waitFor("the defaults", () -> ((CheckBox) filter.findViewById(R.id.chkSpesen)).isChecked());
        assertFalse(((CheckBox) filter.findViewById(R.id.chkPersonal)).isChecked());
        assertTrue(((RadioButton) filter.findViewById(R.id.rbnTimeAll)).isChecked());
        click(filter, R.id.rbnTimeFromTo);
        assertEquals(View.VISIBLE, filter.findViewById(R.id.layRestrictionFromTo).getVisibility());
        // The touch at (5, 5) must land inside the From field, so the test waits for a laid-out
        // height first.
        waitFor("the date fields laid out", () -> filter.findViewById(R.id.txtRestrictionFrom).getHeight() > 0);
        filter.findViewById(R.id.txtRestrictionFrom).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        RapportFilterSelectDateActivity date = startNext(filter, RapportFilterSelectDateActivity.class);
        date.btnMenuPicSave_Click(null);
        // The date screen's result is passed to the filter by hand, with request code 0.
        filter.onActivityResult(0, Activity.RESULT_OK, shadowOf(date).getResultIntent());
        assertEquals(day(1), text(filter, R.id.txtRestrictionFrom));
        click(filter, R.id.chkSpesen);
        filter.btnMenuPicSave_Click(null);
        waitFor("the filter saved", filter::isFinishing);
        // SelectedDates is "from;to" with to set to today; unticking Spesen sets the second of
        // four section flags to 0, giving "1;0;1;1".
        assertEquals(day(1) + ";" + day(0), server.data.lastCall.get("Rapport_SetFilter").get("SelectedDates"));
        assertEquals("1;0;1;1", server.data.lastCall.get("Rapport_SetFilter").get("Sektion"));

        // Limited to yesterday and today, the entry from three days ago drops out, leaving 2:30;
        // there is no Spesen row, and material stays 2.0.
        RapportActivity overview = startOverview();
        assertEquals("2:30", text2(overview, "Total Arbeit"));
        assertEquals(null, text2(overview, "Spesen"));
        assertEquals("2.0", text2(overview, "Total Material"));
    }

    /** Draws a stroke from (20, 20) to (60, 40) on the pad, as a finger does. */
    private static void draw(DrawView pad) {
        // Waits until the pad has a bitmap, since the stroke is drawn into it.
        waitFor("the pad laid out", () -> pad.getBitmap() != null);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 40, 0));
    }

    private Bitmap signature(String kind) {
        // Decodes the Base64 PNG in the "Sign" field of the signatures row of that kind.
        byte[] png = Base64.decode(server.data.find("signatures", "Kind", kind).get("Sign").getAsString(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void employeeSignsOnThePadAndTheSignatureIsKept() {
        RapportActivity overview = startOverview();
        overview.btnMenuPicSign_Click(null);
        RapportSignEmployeeActivity sign = startNext(overview, RapportSignEmployeeActivity.class);
        assertEquals("Unterschrift MitarbeiterIn", text(sign, R.id.lblTitleText));
        // There is no kept signature the first time, so imgSign is GONE and the pad is used.
        assertEquals(View.GONE, sign.findViewById(R.id.imgSign).getVisibility());
        draw(sign.findViewById(R.id.drvSign));
        sign.btnMenuPicSave_Click(null);
        startNext(sign, RapportSignActivity.class);
        // Saving moves on to the customer's signature. The point (40, 30) is the midpoint of the
        // stroke from (20, 20) to (60, 40) and is white in the stored image.
        assertEquals(Color.WHITE, signature("Employee").getPixel(40, 30));
        // the next report shows the kept signature instead of the pad
        overview.btnMenuPicSign_Click(null);
        RapportSignEmployeeActivity again = startNext(overview, RapportSignEmployeeActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.imgSign).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.drvSign).getVisibility());
    }

    @Test
    public void customerSignsWithARemarkAndTheReportGoesToSending() {
        // SignEmployee 0 skips the employee's signature, so Sign goes straight to the customer's
        // screen; next() returns its controller for the later pause and resume.
        server.data.root.getAsJsonObject("reportSign").addProperty("SignEmployee", 0);
        RapportActivity overview = startOverview();
        overview.btnMenuPicSign_Click(null);
        ActivityController<RapportSignActivity> signing = next(overview, RapportSignActivity.class);
        RapportSignActivity sign = signing.get();
        // The name field starts with the customer's name and is then overwritten.
        waitFor("the customer's name", () -> text(sign, R.id.txtNameKunde).equals("Gemeinde Seedorf"));
        type(sign, R.id.txtNameKunde, "H. Meier");
        sign.btnMenuPicRemarkClient_Click(null);
        RapportRemarkClientActivity remark = startNext(sign, RapportRemarkClientActivity.class);
        type(remark, R.id.txtRemark, "Alles in Ordnung");
        remark.btnMenuPicSave_Click(null);
        assertTrue(remark.isFinishing());
        // The remark is kept in the settings, and its screen closes on save.
        assertEquals("Alles in Ordnung", clsStatic.Settings().RemarkClient());
        signing.pause().resume(); // back from the remark: the edited name stays
        answered();
        assertEquals("H. Meier", text(sign, R.id.txtNameKunde));
        DrawView pad = sign.findViewById(R.id.drvSign);
        draw(pad);
        sign.btnClearSign_Click(null);
        draw(pad); // signed again: box and direction of the new stroke only
        assertEquals(1, pad.getDirection());
        assertEquals(20f, pad.getTopLeft().X, 0f);
        assertEquals(20f, pad.getTopLeft().Y, 0f);
        // Saving opens sending with the edited name as KundenName and stores the customer's
        // signature, white at the stroke's midpoint (40, 30).
        sign.btnMenuPicSave_Click(null);
        RapportSendActivity send = startNext(sign, RapportSendActivity.class);
        assertEquals("H. Meier", send.getIntent().getStringExtra("KundenName"));
        assertEquals(Color.WHITE, signature("Client").getPixel(40, 30));
    }

    private RapportSendActivity startSend() {
        // The send screen is built with KundenName, as the signing screen passes it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RapportSendActivity.class).putExtra("KundenName", "H. Meier");
        RapportSendActivity send = Robolectric.buildActivity(RapportSendActivity.class, intent).setup().get();
        waitFor("the addresses", () -> send.getListAdapter() != null);
        return send;
    }

    @Test
    public void reportIsSentToTheChosenAddresses() {
        clsStatic.Settings().RemarkClient("Alles in Ordnung");
        RapportSendActivity send = startSend();
        // There are four address rows: row 0 is already on, rows 1 and 2 get switched on, and row
        // 3 is a free row for a typed address.
        assertEquals(4, send.getListAdapter().getCount());
        laidOutRow(send, 1).findViewById(R.id.swiOn).performClick();
        laidOutRow(send, 2).findViewById(R.id.swiOn).performClick();
        ((EditText) laidOutRow(send, 3).findViewById(R.id.txtEMail)).setText("bauleitung@muster-bau.ch");
        send.btnMenuPicSend_Click(null);
        waitFor("the report sent", send::isFinishing);
        assertTrue(clsStatic.Settings().CloseOverview());
        JsonObject report = server.data.list("sentReports").get(0).getAsJsonObject();
        // Addresses go out joined by ";" in list order with the typed one last, together with the
        // remark and the customer name, and CloseOverview is set.
        assertEquals("rapporte@muster-bau.ch;hauswart@seedorf.ch;bauleitung@muster-bau.ch", report.get("Adresses").getAsString());
        assertEquals("Alles in Ordnung", report.get("RemarkClient").getAsString());
        assertEquals("H. Meier", report.get("KundenName").getAsString());
    }

    @Test
    public void sendingWithoutAnAddressOnlyTellsSo() {
        // With every recipient inactive, sending only shows the message: the screen stays open and
        // nothing is stored.
        for (JsonElement recipient : server.data.list("reportRecipients")) recipient.getAsJsonObject().addProperty("IsActive", false);
        RapportSendActivity send = startSend();
        send.btnMenuPicSend_Click(null);
        shown("Bitte mindestens eine E-Mail-Adresse wählen.");
        assertFalse(send.isFinishing());
        assertEquals(0, server.data.list("sentReports").size());
    }

    @Test
    public void sendingReachesAddressesBelowTheScreen() {
        // Twenty more recipients are added, only the twentieth active, so the list is longer than
        // the screen and reuses its row views.
        for (int i = 1; i <= 20; i++) {
            server.data.list("reportRecipients").add(JsonParser.parseString("{IDKunde: 1, Text: 'monteur" + i + "@muster-bau.ch', IsActive: " + (i == 20) + ", IsChangeable: true}"));
        }
        RapportSendActivity send = startSend();
        laidOutRow(send, 0);
        ListView list = send.getListView();
        assertTrue(list.getChildCount() < list.getCount());
        // at the end: an address typed in the free row and monteur19 switched on, then scrolled away
        list.setSelection(list.getCount() - 1);
        waitFor("the list's end", () -> list.getLastVisiblePosition() == list.getCount() - 1);
        ((EditText) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.txtEMail)).setText("bauleitung@muster-bau.ch");
        list.getChildAt(list.getChildCount() - 3).findViewById(R.id.swiOn).performClick();
        // Scrolling back to the top puts both changed rows off screen, yet the sent list must
        // still contain them, so their values may not live only in the row views.
        list.setSelection(0);
        waitFor("the list's top", () -> list.getLastVisiblePosition() < list.getCount() - 3);
        send.btnMenuPicSend_Click(null);
        waitFor("the report sent", send::isFinishing);
        // The order is row 0, the other seeded active row, monteur19, monteur20, then the typed
        // address.
        assertEquals("rapporte@muster-bau.ch;bauamt@seedorf.ch;monteur19@muster-bau.ch;monteur20@muster-bau.ch;bauleitung@muster-bau.ch",
                server.data.list("sentReports").get(0).getAsJsonObject().get("Adresses").getAsString());
    }
}
