/*
 * Drives the expense screens (list, edit form, catalogue, filter and the date picker the filter
 * opens) against the server, then reads its state back through server.data: records by ID or
 * field, the names of calls made and the parameters of the last call of each kind. Every screen is
 * built with Robolectric and followed by answered(), so assertions see the fields that the
 * server's reply filled. save calls the save handler and blocks until the form finishes, so the
 * stored records can be checked right after. Results of other apps (scanner, camera, photo picker,
 * order search, date screen) are fed back with onActivityResult or receiveResult on the starting
 * activity.
 */
package ch.gardatra.mobile.admiamobileterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CalendarView;

import ch.gardatra.mobile.admiamobileterminal.Spesen.SpesenActivity;
import ch.gardatra.mobile.admiamobileterminal.Spesen.SpesenCatalogActivity;
import ch.gardatra.mobile.admiamobileterminal.Spesen.SpesenEditActivity;
import ch.gardatra.mobile.admiamobileterminal.Spesen.SpesenFilterActivity;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SpesenTest extends MiscTestBase {

    private JsonObject expense(long id) {
        // A null result means no expense with that ID is stored, which the delete test relies on.
        return server.data.find("expenses", "ID", id);
    }

    /**
     * A null key gives a null intent, so the form opens as a new expense. Otherwise the single
     * string extra picks what is opened, for example "ID" "2" for stored expense 2 or "Barcode"
     * "999" for a scan. The method returns only after the reply, so the fields are filled.
     */
    private SpesenEditActivity edit(String key, String value) {
        Intent intent = key == null ? null : new Intent().putExtra(key, value);
        SpesenEditActivity edit = Robolectric.buildActivity(SpesenEditActivity.class, intent).setup().get();
        answered();
        return edit;
    }

    private SpesenActivity list() {
        SpesenActivity list = Robolectric.buildActivity(SpesenActivity.class).setup().get();
        answered();
        return list;
    }

    private void save(SpesenEditActivity edit) {
        // Null works as the view because the handler is called directly, and waitFor keeps the
        // test from reading server data before the form has finished.
        edit.btnMenuPicSave_Click(null);
        waitFor("the save", edit::isFinishing);
    }

    @Test
    public void listOpensAnEntryTheScanTheCatalogueAndTheFilter() {
        SpesenActivity list = list();
        // Each row reads date, description, quantity, unit, "à" and price for the two expenses the
        // server starts with.
        assertEquals(Arrays.asList("04.03.2024 Verpflegung 1 Stk à 25", "12.04.2024 Parkgebühr 2 Std à 3"), rows(list));
        assertEquals(list.getColor(R.color.BackgroundWithoutAction), ((ColorDrawable) row(list, 0).getBackground()).getColor());
        // With no filter set, the filter panel stays hidden.
        assertEquals(View.GONE, list.findViewById(R.id.layFilter).getVisibility());
        // Clicking the text of row 1 opens that expense, which shows its description and its order
        // number with name.
        list.lblText_Click(row(list, 1));
        SpesenEditActivity edit = startNext(list, SpesenEditActivity.class);
        answered();
        assertEquals("Parkgebühr", text(edit, R.id.txtDescription));
        assertEquals("A-1002 Umbau Bäckerei", text(edit, R.id.txtAuftrag));
        // the scanner app answers
        list.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "7610000000103"));
        SpesenEditActivity scanned = startNext(list, SpesenEditActivity.class);
        answered();
        assertEquals("Verpflegung", text(scanned, R.id.txtDescription));
        assertFalse(scanned.findViewById(R.id.txtPrice).isEnabled());
        // Each menu button starts its own screen, and startNext checks them in the order they were
        // started.
        list.btnMenuPicCatalog_Click(null);
        startNext(list, SpesenCatalogActivity.class);
        list.btnMenuPicFilter_Click(null);
        startNext(list, SpesenFilterActivity.class);
        list.btnMenuPicAdd_Click(null);
        startNext(list, SpesenEditActivity.class);
    }

    @Test
    public void newExpenseWithoutAnOrderIsSavedAndListed() {
        SpesenEditActivity edit = edit(null, null);
        type(edit, R.id.txtDescription, "Zugbillett");
        // "eins" is not a number, so save shows the msgCorrectValues dialog and keeps the form
        // open; after the dialog is dismissed and "1" is typed, the save goes through.
        type(edit, R.id.txtQuantity, "eins");
        type(edit, R.id.txtPrice, "18.4");
        edit.btnMenuPicSave_Click(null);
        assertEquals(edit.getString(R.string.msgCorrectValues), message(dialog()));
        dialog().dismiss();
        type(edit, R.id.txtQuantity, "1");
        save(edit);
        // With no order picked, the save request sends IDAuftrag as "0".
        assertEquals("0", server.data.lastCall.get("Spesen_Save_V230").get("IDAuftrag"));
        // The new expense is listed third with today's date. The quantity shows as "1.0", and with
        // no unit the text has two spaces before "à".
        assertEquals(today() + " Zugbillett 1.0  à 18.4", rows(list()).get(2));
    }

    @Test
    public void catalogueOpensAfterASaveFromTheList() {
        // The controller is kept so the list can run through pause, stop, restart and resume while
        // the edit form it opened saves.
        ActivityController<SpesenActivity> list = Robolectric.buildActivity(SpesenActivity.class).setup();
        answered();
        list.get().lblText_Click(row(list.get(), 1));
        list.pause().stop();
        SpesenEditActivity edit = startNext(list.get(), SpesenEditActivity.class);
        answered();
        save(edit);
        // After the list comes back and its reply is awaited, a catalogue screen built fresh must
        // not finish during setup.
        list.restart().resume();
        answered();
        assertFalse(Robolectric.buildActivity(SpesenCatalogActivity.class).setup().get().isFinishing());
    }

    @Test
    public void pickedOrderIsSavedWithTheExpense() {
        SpesenEditActivity edit = edit("ID", "2");
        // The order search starts AuftragActivity for a result, and its "Activity" extra is
        // "Edit".
        edit.btnSearchAuftrag_Click(null);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(AuftragActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals("Edit", pick.intent.getStringExtra("Activity"));
        // what AuftragActivity.lblText_Click puts in its result in Edit mode
        Intent chosen = new Intent().putExtra("IDAuftrag", "1").putExtra("Auftrag", (CharSequence) "A-1001 Neubau Schulhaus");
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, chosen);
        assertEquals("A-1001 Neubau Schulhaus", text(edit, R.id.txtAuftrag));
        save(edit);
        // The order chosen on the form is stored as IDAuftrag 1 on expense 2.
        assertEquals(1, expense(2).get("IDAuftrag").getAsLong());
    }

    @Test
    public void receiptPhotoFromTheCameraIsKeptWithTheExpense() throws Exception {
        // Camera permission is granted and a camera activity is registered for
        // ACTION_IMAGE_CAPTURE, so resolving the capture intent finds a handler.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The form starts from catalogue item 2 rather than from a stored expense.
        SpesenEditActivity edit = edit("IDSpesenCatalog", "2");
        edit.btnMenuPicCamera_Click(null);
        // Item 0 of the choice dialog takes the camera path; the picker test clicks item 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult shot = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // the camera app writes the picture to the file the app asked for
        picture(edit.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0]);
        // The description is cleared first, so waitFor can tell when the scan reply has filled it
        // again.
        type(edit, R.id.txtDescription, "");
        shadowOf(edit).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // the scan shows no hourglass: its reply refills the form
        waitFor("the scan", () -> text(edit, R.id.txtDescription).equals("Parkgebühr"));
        // The scan request carries the catalogue number "PA".
        assertEquals("PA", server.data.lastCall.get("Spesen_GetByScan_v23_15").get("SpesenCatalogNummer"));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.imgPicture2).getVisibility());
        type(edit, R.id.txtPrice, "6");
        save(edit);
        // The saved expense gets ID 3, and the file name "Beleg-1.jpg" is kept as its receipt
        // path.
        assertEquals("Beleg-1.jpg", expense(3).get("BelegePath").getAsString());
        // Reopening expense 3 shows the stored description and the picture again.
        SpesenEditActivity again = edit("ID", "3");
        assertEquals("Parkgebühr", text(again, R.id.txtDescription));
        assertEquals(View.VISIBLE, again.findViewById(R.id.imgPicture2).getVisibility());
    }

    /**
     * Writes a 40×60 ARGB bitmap as a PNG at quality 100 into the file. Try-with-resources closes
     * the stream before the file is returned, so the caller can pass the same File straight on.
     */
    private static File picture(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void receiptPhotoFromThePickerIsScanned() throws Exception {
        SpesenEditActivity edit = edit(null, null);
        edit.btnMenuPicCamera_Click(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        // the photo picker hands back the chosen picture
        File photo = picture(new File(edit.getCacheDir(), "beleg.png"));
        // The picker's reply is only a file URI in the intent's data; this path needs no camera
        // permission or resolve info.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The scan is awaited by its call name showing up on the server, then answered() waits for
        // the hourglass to go.
        waitFor("the scan", () -> server.data.calls.contains("Spesen_GetByScan_v23_15"));
        answered();
        // The scan from a picked photo sends SpesenCatalogItemScan as "false", the picture is
        // shown, and the server holds one receipt.
        assertEquals("false", server.data.lastCall.get("Spesen_GetByScan_v23_15").get("SpesenCatalogItemScan"));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.imgPicture2).getVisibility());
        assertEquals(1, server.data.list("receipts").size());
    }

    @Test
    public void expenseIsDeletedAfterTheQuestion() {
        SpesenEditActivity edit = edit("ID", "2");
        // Delete first asks the question; only the positive button sends the delete, after which
        // expense 2 is gone.
        edit.btnMenuPicDelete_Click(null);
        assertEquals("Möchten Sie die Spesen löschen?", message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the delete", edit::isFinishing);
        assertNull(expense(2));
    }

    @Test
    public void paidExpenseCannotBeChangedAndAnUnknownBarcodeSaysSoThenSavesAsNew() {
        SpesenEditActivity paid = edit("ID", "1");
        // Expense 1 opens with save and delete both disabled.
        assertFalse(paid.findViewById(R.id.btnMenuPicSave).isEnabled());
        assertFalse(paid.findViewById(R.id.btnMenuPicDelete).isEnabled());
        SpesenEditActivity unknown = edit("Barcode", "999");
        // An unknown barcode shows msgNoTuppelForBarcodeText and leaves the description empty.
        assertEquals(unknown.getString(R.string.msgNoTuppelForBarcodeText), message(dialog()));
        assertEquals("", text(unknown, R.id.txtDescription));
        dialog().dismiss();
        type(unknown, R.id.txtDescription, "Kaffee");
        type(unknown, R.id.txtQuantity, "1");
        type(unknown, R.id.txtPrice, "4.5");
        save(unknown);
        // The form still saves as a new expense: IDSpesen is sent as "0", and the record is stored
        // as ID 3.
        assertEquals("0", server.data.lastCall.get("Spesen_Save_V230").get("IDSpesen"));
        assertEquals("Kaffee", expense(3).get("Bezeichnung").getAsString());
    }

    @Test
    public void catalogueSearchesAndFillsTheExpense() {
        SpesenCatalogActivity catalog = Robolectric.buildActivity(SpesenCatalogActivity.class).setup().get();
        answered();
        // Catalogue rows read number then description, and a row's parent holds no imgInfo view.
        assertEquals(Arrays.asList("VP Verpflegung", "PA Parkgebühr", "FK Fahrspesen", "FZ Fahrzeit"), rows(catalog));
        assertNull(((View) row(catalog, 0).getParent()).findViewById(R.id.imgInfo)); // no info screen for a catalogue item
        catalog.btnMenuPicSearch_Click(null);
        type(catalog, R.id.txtSearch, "fahr");
        catalog.btnSearch_Click(null);
        answered();
        // The search text "fahr" matches both items whose description holds "Fahr", despite the
        // case.
        assertEquals(Arrays.asList("FK Fahrspesen", "FZ Fahrzeit"), rows(catalog));
        catalog.lblText_Click(row(catalog, 0));
        // Choosing the first hit opens the form filled with its description, its second
        // description and its price 0.7.
        SpesenEditActivity edit = startNext(catalog, SpesenEditActivity.class);
        answered();
        assertEquals("Fahrspesen", text(edit, R.id.txtDescription));
        assertEquals("Privatauto", text(edit, R.id.txtDescription2));
        assertEquals("0.7", text(edit, R.id.txtPrice));
    }

    /** Chooses a day on the date screen the filter opened, and hands its result back. */
    private void chooseDate(SpesenFilterActivity filter, int field, int year, int month, int day) throws Exception {
        View date = filter.findViewById(field);
        // The date field reacts to a touch-down event, which starts the date screen for a result.
        date.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowActivity.IntentForResult open = shadowOf(filter).getNextStartedActivityForResult();
        RapportFilterSelectDateActivity screen = Robolectric.buildActivity(RapportFilterSelectDateActivity.class, open.intent).setup().get();
        // CalendarView keeps its date-change listener in its delegate. Calling that listener
        // directly acts like a tap on the day, with a zero-based month, so 2024, 3, 20 is 20 April
        // 2024.
        Object delegate = field(CalendarView.class, "mDelegate").get(screen.findViewById(R.id.cvwCalendar));
        CalendarView.OnDateChangeListener listener = (CalendarView.OnDateChangeListener) field(delegate.getClass(), "mOnDateChangeListener").get(delegate);
        listener.onSelectedDayChange(screen.findViewById(R.id.cvwCalendar), year, month, day);
        screen.btnMenuPicSave_Click(null);
        // The date screen's result code and intent are handed back to the filter as if the date
        // screen had returned.
        shadowOf(filter).receiveResult(open.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Walks from the given class up through its superclasses and returns the first declared field
     * with that name, made accessible. If no class in the chain declares it, NoSuchFieldException
     * names the field.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Test
    public void filterByMonthRestrictsTheList() throws Exception {
        SpesenFilterActivity filter = Robolectric.buildActivity(SpesenFilterActivity.class).setup().get();
        answered();
        // A new filter starts with all times selected.
        assertTrue(((android.widget.RadioButton) filter.findViewById(R.id.rbnTimeAll)).isChecked());
        filter.findViewById(R.id.rbnTimeMonth).performClick();
        // Month 3 is April, so the stored month is April 2024.
        chooseDate(filter, R.id.txtRestrictionMonth, 2024, 3, 20);
        assertTrue(text(filter, R.id.txtRestrictionMonth).contains("2024"));
        filter.btnMenuPicSave_Click(null);
        waitFor("the filter", filter::isFinishing);
        // The month filter is sent with Selection "1". The list then shows only the April row,
        // with the filter panel visible and the range 01.04.2024 - 30.04.2024.
        assertEquals("1", server.data.lastCall.get("Spesen_SetFilter_V36").get("Selection"));
        SpesenActivity list = list();
        assertEquals(Arrays.asList("12.04.2024 Parkgebühr 2 Std à 3"), rows(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.layFilter).getVisibility());
        assertEquals("01.04.2024 - 30.04.2024", text(list, R.id.lblSpesenFilterContent));
        SpesenFilterActivity again = Robolectric.buildActivity(SpesenFilterActivity.class).setup().get();
        answered();
        // A filter screen opened again restores the month choice.
        assertTrue(((android.widget.RadioButton) again.findViewById(R.id.rbnTimeMonth)).isChecked());
    }

    @Test
    public void filterRangeEndingBeforeItStartsIsRefused() throws Exception {
        SpesenFilterActivity filter = Robolectric.buildActivity(SpesenFilterActivity.class).setup().get();
        answered();
        filter.findViewById(R.id.rbnTimeFromTo).performClick();
        chooseDate(filter, R.id.txtRestrictionFrom, 2024, 3, 20);
        // The range runs from 20 April back to 1 April.
        chooseDate(filter, R.id.txtRestrictionTo, 2024, 3, 1);
        filter.btnMenuPicSave_Click(null);
        waitFor("the answer", filter::isFinishing);
        // Save still closes the filter screen, but a msgIncorrectFilter toast is shown and the
        // list keeps both rows.
        assertEquals(filter.getString(R.string.msgIncorrectFilter), ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows(list()).size());
    }
}
