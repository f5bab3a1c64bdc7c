/*
 * In normal use, the picked entry is sent to the server as a change for the employee and appears
 * on the main page once that page resumes. In Edit mode nothing is changed on the server; the
 * picker returns its choice as a result intent with RESULT_OK. startMain and choose wrap the
 * repeated steps: opening the main page until it shows a given order, and driving a picker to its
 * result.
 */
package ch.gardatra.mobile.admiamobileterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;

import ch.gardatra.mobile.admiamobileterminal.Operation.OperationActivity;
import ch.gardatra.mobile.admiamobileterminal.Operation.OperationNewActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Cost centre, absence and operation: picked on their screens, or handed back in Edit mode. */
public class CurrentWorkTest extends WorkTestBase {

    /**
     * The wait text is what the order label must contain; in the absence test the label shows the
     * absence name, so that name is passed instead.
     */
    private ActivityController<MainActivity> startMain(String order) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the main page", () -> text(controller.get(), R.id.lblAuftrag).contains(order));
        return controller;
    }

    @Test
    public void pickedCostCentreIsShownOnTheMainPage() {
        ActivityController<MainActivity> main = startMain("A-1001");
        main.get().lblKostenstelle_Click(null);
        main.pause();
        KostenstelleActivity list = next(main.get(), KostenstelleActivity.class).get();
        assertEquals(Arrays.asList("Werkstatt", "Baustelle"), waitForRows(list, 2));
        list.btnMenuPicSearch_Click(null);
        type(list, R.id.txtSearch, "bau");
        list.btnSearch_Click(null);
        waitForRows(list, 1);
        // A cost-centre search is sent as GetOverviewSearch with the typed text.
        assertEquals("bau", server.data.lastCall.get("GetOverviewSearch").get("Search"));
        tapRow(list, "Baustelle");
        waitFinished(list);
        // The change is checked in the employee record on the server: cost centre 2, Baustelle.
        assertEquals(2, person().get("IDKostenstelle").getAsLong());
        main.resume();
        waitFor("the new cost centre", () -> text(main.get(), R.id.lblKostenstelle).equals("Baustelle"));
    }

    @Test
    public void absenceFromTheOrderListClosesBothLists() {
        ActivityController<AuftragActivity> orders = Robolectric.buildActivity(AuftragActivity.class).setup();
        waitForRows(orders.get(), 2);
        orders.get().btnMenuPicAbsenz_Click(null);
        orders.pause();
        AbsenzActivity absences = next(orders.get(), AbsenzActivity.class).get();
        assertEquals(Arrays.asList("Ferien", "Krankheit", "Arzt"), waitForRows(absences, 3));
        tapRow(absences, "Ferien");
        waitFinished(absences);
        assertEquals("1", server.data.lastCall.get("Absenz_Change").get("AbsenzID"));
        assertEquals(1, person().get("IDAbsenz").getAsLong());
        orders.resume();
        // Picking an absence from the order list closes the absence list at once and the order
        // list when it resumes.
        assertTrue(orders.get().isFinishing());
        // The flag that closes the overview must be cleared again once the order list has closed.
        assertFalse(clsStatic.Settings().CloseOverview());
        startMain("Ferien");
    }

    @Test
    public void absenceAtClockInWithTheOnlyAbsenceThereIs() {
        // Employee 1002 is used, and the absence list is cut down to its last entry, Arzt with ID
        // 3, so exactly one row is offered.
        clsStatic.Settings().PersonalNumber("1002");
        JsonArray absences = server.data.list("absences");
        while (absences.size() > 1) absences.remove(0);
        AbsenzAskActivity ask = Robolectric.buildActivity(AbsenzAskActivity.class).setup().get();
        assertEquals(Arrays.asList("Arzt"), waitForRows(ask, 1));
        tapRow(ask, "Arzt");
        waitFinished(ask);
        JsonObject person = server.data.find("employees", "PersonalNumber", "1002");
        // Afterwards the employee has KG true and absence 3, and the first stored time entry also
        // carries absence 3.
        assertTrue(person.get("KG").getAsBoolean());
        assertEquals(3, person.get("IDAbsenz").getAsLong());
        assertEquals(3, server.data.list("timeEntries").get(0).getAsJsonObject().get("IDAbsenz").getAsLong());
    }

    @Test
    public void pickedOperationIsShownOnTheMainPage() {
        ActivityController<MainActivity> main = startMain("A-1001");
        main.get().lblOperation_Click(null);
        main.pause();
        OperationActivity list = next(main.get(), OperationActivity.class).get();
        assertEquals(Arrays.asList("Montage", "Demontage"), waitForRows(list, 2));
        assertTrue(list.findViewById(R.id.btnMenuPicAdd).isEnabled());
        tapRow(list, "Demontage");
        waitFinished(list);
        assertEquals("2", server.data.lastCall.get("Operation_Change").get("OperationID"));
        main.resume();
        waitFor("the new operation", () -> text(main.get(), R.id.lblOperation).equals("Demontage"));
    }

    @Test
    public void typedOperationIsSentAndClosesTheList() {
        // A stored manual operation is shown in the typed-operation screen, and the delete icon
        // empties the field.
        clsStatic.Settings().ManualOperation("Montage");
        ActivityController<OperationActivity> list = Robolectric.buildActivity(OperationActivity.class).setup();
        waitForRows(list.get(), 2);
        list.get().btnMenuPicAdd_Click(null);
        list.pause();
        OperationNewActivity typed = next(list.get(), OperationNewActivity.class).get();
        assertEquals("Montage", text(typed, R.id.txtOperation));
        typed.imgDelete_Click(null);
        assertEquals("", text(typed, R.id.txtOperation));
        type(typed, R.id.txtOperation, "Reinigung");
        typed.btnMenuPicSave_Click(null);
        waitFinished(typed);
        // The typed name is stored in the employee's Operation field; the list then closes itself
        // on resume.
        assertEquals("Reinigung", person().get("Operation").getAsString());
        list.resume();
        assertTrue(list.get().isFinishing());
    }

    @Test
    public void withoutOperationsTheServerRedirectsToTheTypedOne() {
        // Index 1 is removed before index 0: removing 0 first would shift the second operation to
        // index 0, and the following remove(1) would be out of range.
        server.data.list("operations").remove(1);
        server.data.list("operations").remove(0);
        OperationActivity list = Robolectric.buildActivity(OperationActivity.class).setup().get();
        // With no operations the list must start the typed-operation screen by itself; next fails
        // the test if it does not.
        next(list, OperationNewActivity.class);
    }

    @Test
    public void pickersInEditModeHandTheChoiceBack() {
        // The base Edit intent names order 2 as current and hides absences. Each picker gets its
        // own copy, so extras added for one picker do not reach the next.
        Intent edit = new Intent().putExtra("Activity", "Edit").putExtra("IDAuftrag", "2").putExtra("ShowAbsenz", false);
        Intent chosen = choose(AuftragActivity.class, new Intent(edit), 2, "A-1001");
        assertEquals("1", chosen.getStringExtra("IDAuftrag"));
        assertEquals("A-1001 Neubau Schulhaus", chosen.getCharSequenceExtra("Auftrag").toString());
        // In Edit mode the order list is loaded with the edit overview request, passing the
        // current order ID 2.
        assertEquals("2", server.data.lastCall.get("GetOverviewRestrictedEdit").get("IDAuftrag"));

        chosen = choose(KostenstelleActivity.class, new Intent(edit).putExtra("IDKostenstelle", "2"), 2, "Werkstatt");
        assertEquals("1", chosen.getStringExtra("IDKostenstelle"));
        assertEquals("Werkstatt", chosen.getCharSequenceExtra("Kostenstelle").toString());
        assertEquals("2", server.data.lastCall.get("GetOverviewEdit").get("IDKostenstelle"));

        // The absence picker shows all three absences; Arzt is returned with ID 3.
        chosen = choose(AbsenzActivity.class, new Intent(edit), 3, "Arzt");
        assertEquals("3", chosen.getStringExtra("AbsenzID"));
        assertEquals("Arzt", chosen.getCharSequenceExtra("Absenz").toString());

        Intent operations = new Intent(edit).putExtra("OperationName", "Demontage");
        chosen = choose(OperationActivity.class, new Intent(operations), 2, "Montage");
        assertEquals("1", chosen.getStringExtra("OperationID"));
        assertEquals("Montage", chosen.getCharSequenceExtra("Operation").toString());
        // The operation list is loaded with the current operation name from the intent.
        assertEquals("Demontage", server.data.lastCall.get("Operation_GetActivityData_V36").get("Operation"));

        // a typed operation goes back through the list, with no ID
        ActivityController<OperationActivity> list = Robolectric.buildActivity(OperationActivity.class, operations).setup();
        waitForRows(list.get(), 2);
        list.get().btnMenuPicAdd_Click(null);
        list.pause();
        OperationNewActivity typed = next(list.get(), OperationNewActivity.class).get();
        assertEquals("Demontage", text(typed, R.id.txtOperation));
        type(typed, R.id.txtOperation, "Reinigung");
        typed.btnMenuPicSave_Click(null);
        assertTrue(typed.isFinishing());
        // The typed screen's result is handed to the list by hand with request code 3. The list
        // then finishes with OperationID "0" and the typed name, because a typed operation has no
        // ID.
        list.get().onActivityResult(3, shadowOf(typed).getResultCode(), shadowOf(typed).getResultIntent());
        list.resume();
        assertTrue(list.get().isFinishing());
        assertEquals("0", shadowOf(list.get()).getResultIntent().getStringExtra("OperationID"));
        assertEquals("Reinigung", shadowOf(list.get()).getResultIntent().getStringExtra("Operation"));

        // In Edit mode no picker may send a change or add-new request.
        for (String change : new String[]{"Auftrag_Change", "Kostenstelle_Change", "Absenz_Change", "Operation_Change", "Operation_AddNew"}) {
            assertFalse(change, server.data.calls.contains(change));
        }
    }

    /** Opens a picker, taps a row and gives back what it hands to its caller; it leaves no hourglass behind. */
    private static Intent choose(Class<? extends ListActivity> type, Intent intent, int rows, String row) {
        // The picker is run through pause, stop and destroy before the hourglass check, so the
        // check covers its whole shutdown.
        ActivityController<? extends ListActivity> controller = Robolectric.buildActivity(type, intent).setup();
        ListActivity picker = controller.get();
        waitForRows(picker, rows);
        tapRow(picker, row);
        assertTrue(picker.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(type.getSimpleName(), clsStatic.IsHourglassActive());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }
}
