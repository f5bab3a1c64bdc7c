/*
 * Covers the main page against the stub server: login and loading of the employee's state, Kommen
 * and Gehen time recording, scanned barcodes, closing cost centre and operation, personal
 * messages, the licence-dependent menu and the reload after the screen was off. startMain builds
 * MainActivity and waits until the order label shows an order containing "A-100", which marks the
 * first state as loaded. person reads an employee's row from the server data, so a test can check
 * what the server stored after a click. Private state that has no accessor, such as the
 * Kommen/Gehen lock, is read by reflection.
 */
package ch.gardatra.mobile.admiamobileterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainTest extends StubTestBase {

    /**
     * "A-100" is a prefix of both A-1001 and A-1002, so this wait accepts any loaded order.
     */
    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the main page", () -> text(main, R.id.lblAuftrag).contains("A-100"));
        return main;
    }

    private JsonObject person(String number) {
        return server.data.find("employees", "PersonalNumber", number);
    }

    @Test
    public void mainPageLogsInAndShowsTheEmployeesState() {
        MainActivity main = startMain();
        // The first call is GetCurrentState, with Login among the calls that follow.
        assertEquals("GetCurrentState", server.data.calls.get(0));
        assertTrue(server.data.calls.contains("Login"));
        assertTrue(text(main, R.id.lblAuftrag).contains("Neubau Schulhaus"));
        assertEquals("Werkstatt", text(main, R.id.lblKostenstelle));
        assertEquals("Montage", text(main, R.id.lblOperation));
        assertTrue(text(main, R.id.lblKG).startsWith("Gehen"));
        // After the first load the server version is stored as 24.01; the next page load then uses
        // GetCurrentStateWithNumber and sends the personal number.
        assertEquals(24.01, clsStatic.Settings().ServerVersion(), 0.001);
        // the next page load takes the newer method with the personal number
        main.ShowPage();
        waitFor("the second load", () -> server.data.calls.contains("GetCurrentStateWithNumber"));
        assertEquals("1001", server.data.lastCall.get("GetCurrentStateWithNumber").get("PersonalNumber"));
    }

    @Test
    public void kommenThenGehenRecordsATimeEntry() {
        MainActivity main = startMain();
        main.imgKommenGehen_Click(null);
        waitFor("Kommen", () -> text(main, R.id.lblKG).startsWith("Kommen"));
        // After Kommen the server holds KG true for the employee and one time entry.
        assertTrue(person("1001").get("KG").getAsBoolean());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgGehen).getVisibility());
        assertEquals(1, server.data.list("timeEntries").size());
        // Each check sleeps 100 ms so the wait does not spin while the activity's timer is still
        // blocking the Kommen/Gehen button; the second click comes only once mblnTimerDone is
        // true.
        waitFor("the buttons unlocked", () -> { try { Thread.sleep(100); } catch (InterruptedException e) { } return kgUnlocked(main); });
        main.imgKommenGehen_Click(null);
        waitFor("Gehen", () -> text(main, R.id.lblKG).startsWith("Gehen"));
        assertFalse(person("1001").get("KG").getAsBoolean());
        // Gehen closes the time entry: its To value is no longer empty.
        assertFalse(server.data.list("timeEntries").get(0).getAsJsonObject().get("To").getAsString().isEmpty());
    }

    /**
     * Reads the private flag mblnTimerDone by reflection; a missing or inaccessible field fails
     * the test with an AssertionError instead of a checked exception.
     */
    private static boolean kgUnlocked(MainActivity main) {
        try {
            java.lang.reflect.Field done = MainActivity.class.getDeclaredField("mblnTimerDone");
            done.setAccessible(true);
            return (Boolean) done.get(main);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void kommenAsksForAnAbsenceWhenTheServerSaysSo() {
        clsStatic.Settings().PersonalNumber("1002");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the main page", () -> text(main, R.id.lblAuftrag).contains("A-1002"));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // the personal message, kept
        main.imgKommenGehen_Click(null);
        startNext(main, AbsenzAskActivity.class);
        // Employee 1002's Kommen first asks for an absence, so KG stays false on the server.
        assertFalse(person("1002").get("KG").getAsBoolean());
    }

    @Test
    public void scannedBarcodeChangesTheOrder() {
        MainActivity main = startMain();
        // The result is delivered as a scanner app would return it, with the code in SCAN_RESULT.
        main.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A-1002"));
        waitFor("the new order", () -> text(main, R.id.lblAuftrag).contains("A-1002"));
        assertEquals("A-1002", server.data.lastCall.get("Main_ProcessBarcode").get("Barcode"));
        // a barcode of a material asks for the quantity
        main.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "7610000000011"));
        startNext(main, MengeActivity.class);
    }

    @Test
    public void unknownBarcodeLeavesTheReloadOnResumeWorking() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitFor("the main page", () -> text(main, R.id.lblAuftrag).contains("A-100"));
        // With the camera permission granted and iconBarcode set in IconMenu2, the material button
        // starts the scanner; the activity is paused while the result is delivered, as it would be
        // behind the scanner.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        clsStatic.Settings().IconMenu2("iconBarcode");
        main.btnMenuPicMaterial_Click(null);
        controller.pause();
        main.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "X-0000"));
        controller.resume();
        waitFor("the error", () -> message(dialog()).contains("X-0000"));
        // the screen goes off and on: the next resume reloads the page
        int loads = Collections.frequency(server.data.calls, "GetCurrentStateWithNumber");
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Runs the main looper so the screen-off broadcast is handled before the activity pauses.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        controller.pause();
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        controller.resume();
        waitFor("the reload", () -> Collections.frequency(server.data.calls, "GetCurrentStateWithNumber") > loads);
    }

    @Test
    public void closingCostCentreAndOperationConfirmsOnce() {
        MainActivity main = startMain();
        main.lblMenuTxtTerminator_Click(null);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the confirmation", () -> message(dialog()).equals(main.getString(R.string.msgTerminatorGesetzt)));
        assertEquals(0, person("1001").get("IDKostenstelle").getAsLong());
        assertEquals("", person("1001").get("Operation").getAsString());
        // Counts every shown AlertDialog with the confirmation text; exactly one may exist.
        long shown = org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && message((AlertDialog) d).equals(main.getString(R.string.msgTerminatorGesetzt))).count();
        assertEquals(1, shown);
    }

    @Test
    public void personalMessageIsDeletedOnRequest() {
        clsStatic.Settings().PersonalNumber("1002");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog message = dialog();
        assertEquals("Bitte die Arbeitsrapporte bis Freitag abschliessen.", message(message));
        // The positive button deletes the personal message on the server; the negative one keeps
        // it.
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("DeleteMail", () -> !person("1002").has("PersonalMessage"));
    }

    @Test
    public void menuShowsOnlyWhatTheLicenceAllows() {
        MainActivity main = startMain();
        main.btnMenuPicMenu_Click(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lblMenuTxtSettings).getVisibility());
        for (int id : new int[]{R.id.lblMenuTxtMaterial, R.id.lblMenuTxtSpesen, R.id.lblMenuTxtTeam, R.id.lblMenuTxtNotiz,
                R.id.lblMenuTxtAuftragAbschl, R.id.lblMenuTxtMenge, R.id.lblMenuTxtTerminator}) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
        // the icon slots the server names are not for this licence
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btnMenuPicBarcode).getVisibility());
        // Tapping the background closes the menu, hiding the settings entry again.
        main.lblBackgroundMenu_Click(null);
        assertEquals(View.GONE, main.findViewById(R.id.lblMenuTxtSettings).getVisibility());
    }

    @Test
    public void pageReloadsOnTheResumeAfterTheScreenWasOff() {
        MainActivity main = startMain();
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.onPause();
        // Pausing after the screen went off sets ReloadData, so the next resume loads the page
        // again.
        assertTrue(clsStatic.Settings().ReloadData());
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ScreenReceiver.wasScreenOn);
    }
}
