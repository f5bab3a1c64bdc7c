/*
 * Drives the order screens against the test server: picking the current order from the main page,
 * searching, paging through long lists, the info page and adding an order. Each test builds
 * activities with Robolectric and waits for rows, results or finishing. It then checks both the
 * screen and what the server recorded in data.lastCall and data.calls. When one screen opens
 * another, the caller is paused before the next one is built and resumed after it finishes, and
 * only then is the caller expected to show the change.
 */
package ch.gardatra.mobile.admiamobileterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class AuftragTest extends WorkTestBase {

    /**
     * Builds and sets up the order list and blocks until it shows exactly the given number of
     * rows.
     */
    private AuftragActivity startList(int rows) {
        AuftragActivity list = Robolectric.buildActivity(AuftragActivity.class).setup().get();
        waitForRows(list, rows);
        return list;
    }

    @Test
    public void pickedOrderBecomesTheCurrentOneOnTheMainPage() {
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // The main page must already show the current order A-1001, so the later wait for A-1002
        // proves a change.
        waitFor("the main page", () -> text(main, R.id.lblAuftrag).contains("A-1001"));
        main.lblAuftrag_Click(null);
        // Paused the way Android pauses it when the list comes on top; the resume below is the
        // point at which the page must show the new order.
        mainController.pause();
        AuftragActivity list = next(main, AuftragActivity.class).get();
        assertEquals(Arrays.asList("A-1001 Neubau Schulhaus", "A-1002 Umbau Bäckerei"), waitForRows(list, 2));
        assertTrue(list.findViewById(R.id.btnMenuPicAdd).isEnabled());
        assertTrue(list.findViewById(R.id.btnMenuPicAbsenz).isEnabled());
        tapRow(list, "A-1002");
        waitFinished(list);
        // The pick must reach the server both as the request parameter and in the employee record:
        // order 2 in each.
        assertEquals("2", server.data.lastCall.get("Auftrag_Change").get("IDAuftrag"));
        assertEquals(2, person().get("IDAuftrag").getAsLong());
        mainController.resume();
        waitFor("the new order", () -> text(main, R.id.lblAuftrag).contains("A-1002"));
    }

    @Test
    public void searchFiltersTheListUntilTheSearchBarIsHidden() {
        AuftragActivity list = startList(2);
        // The search bar starts hidden. The first search button tap shows it; the second hides it,
        // clears the stored search string and brings back the full two-row list.
        assertEquals(View.GONE, list.findViewById(R.id.txtSearch).getVisibility());
        list.btnMenuPicSearch_Click(null);
        assertEquals(View.VISIBLE, list.findViewById(R.id.txtSearch).getVisibility());
        type(list, R.id.txtSearch, "bäck");
        list.btnSearch_Click(null);
        assertEquals(Arrays.asList("A-1002 Umbau Bäckerei"), waitForRows(list, 1));
        // The typed text is sent to the server as the Search parameter and is also kept in the
        // settings.
        assertEquals("bäck", server.data.lastCall.get("GetOverviewRestricted").get("Search"));
        assertEquals("bäck", clsStatic.Settings().AuftragSearchString());
        list.btnMenuPicSearch_Click(null);
        waitForRows(list, 2);
        assertEquals("", clsStatic.Settings().AuftragSearchString());
    }

    @Test
    public void aListShorterThanAPageIsCompleteAndDoesNotPage() throws Exception {
        AuftragActivity list = startList(2);
        // A two-order list is shorter than a page, so scrolling to its end must not send a
        // next-page request.
        scrollToEnd(list);
        settle();
        assertEquals(2, list.getListAdapter().getCount());
        assertFalse(server.data.calls.contains("GetOverviewNextRestricted"));
    }

    @Test
    public void sixtyOrdersAndMoreArePagedInAsTheListScrolls() throws Exception {
        // Adds orders 3 to 65 to the two seeded ones, giving 65 orders, A-1001 to A-1065, each
        // with an ID equal to its number's last digits.
        for (int i = 3; i <= 65; i++) {
            JsonObject order = new JsonObject();
            order.addProperty("ID", i);
            order.addProperty("AuftragNr", "A-" + (1000 + i));
            order.addProperty("Bezeichnung", "Auftrag " + i);
            order.addProperty("Bezeichnung2", "");
            order.addProperty("IDKunde", 1);
            order.addProperty("Active", true);
            server.data.list("orders").add(order);
        }
        // The first page holds 60 orders, and the adapter counts 62 because a loading row sits
        // above and below them.
        AuftragActivity list = startList(60);
        assertEquals(62, list.getListAdapter().getCount()); // with a loading row at each end
        scrollToTop(list);
        // Asking for rows before the first one (FromID 1) finds none, so only the top loading row
        // goes: 62 − 1 = 61.
        waitFor("the top", () -> list.getListAdapter().getCount() == 61);
        assertEquals("1", server.data.lastCall.get("GetOverviewNextRestricted").get("FromID"));
        // a page request the server refuses leaves paging on
        JsonElement device = server.data.list("devices").remove(0);
        scrollToEnd(list);
        waitFor("the refusal", () -> message(dialog()).equals("Die Seriennummer ist nicht registriert."));
        server.data.list("devices").add(device);
        scrollToEnd(list);
        // The page after ID 60 adds orders 61 to 65, making 65 rows.
        waitForRows(list, 65);
        assertEquals("60", server.data.lastCall.get("GetOverviewNextRestricted").get("FromID"));
        scrollToEnd(list);
        // A last scroll finds nothing more and drops the bottom loading row, so the adapter holds
        // exactly the 65 orders, checked below in ID order.
        waitFor("the end", () -> list.getListAdapter().getCount() == 65);
        for (int i = 1; i <= 65; i++) assertTrue(rows(list).get(i - 1).startsWith("A-" + (1000 + i) + " "));
        // a new search pages again, though the list before it had reached both ends
        list.btnMenuPicSearch_Click(null);
        type(list, R.id.txtSearch, "Auftrag");
        list.btnSearch_Click(null);
        // Only the added orders have "Auftrag" in their description, so the first page of 60
        // matches starts at A-1003.
        assertTrue(waitForRows(list, 60).get(0).startsWith("A-1003 "));
        // the user has scrolled before, so the new list asks for its top as soon as it is laid out
        waitFor("the top", () -> list.getListAdapter().getCount() == 61);
        scrollToEnd(list);
        // The search matches 63 orders: 60 on the first page plus orders 63 to 65.
        waitForRows(list, 63);
    }

    @Test
    public void infoShowsTheOrderAndOpensTravelAndDocumentsForIt() {
        AuftragActivity list = startList(2);
        // The info icon of row 0 belongs to order 1, A-1001, which is what the info page must
        // show.
        list.imgInfo_Click(list.getListAdapter().getView(0, null, list.getListView()).findViewById(R.id.imgInfo));
        AuftragInfoActivity info = next(list, AuftragInfoActivity.class).get();
        waitFor("the info", () -> text(info, R.id.lblAuftrag).equals("A-1001"));
        assertEquals("Schulanlage Seedorf", text(info, R.id.lblProjekt));
        assertEquals("Neubau Schulhaus", text(info, R.id.lblAuftrag2));
        // The third date field has no value for this order and must stay empty rather than show a
        // placeholder.
        assertEquals("02.03.2026", text(info, R.id.lblTermin1));
        assertEquals("", text(info, R.id.lblTermin3));
        assertEquals("Gemeinde Seedorf", text(info, R.id.lblKunde));
        assertEquals(View.VISIBLE, info.findViewById(R.id.btnMenuPicVerkehr).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.btnMenuPicDocuments).getVisibility());
        // The test reads the started intents instead of running those screens; each must carry the
        // order ID as the string "1".
        info.btnMenuPicVerkehr_Click(null);
        Intent travel = shadowOf(info).getNextStartedActivity();
        assertEquals(VerkehrActivity.class.getName(), travel.getComponent().getClassName());
        assertEquals("1", travel.getStringExtra("IDAuftrag"));
        info.btnMenuPicDocuments_Click(null);
        Intent documents = shadowOf(info).getNextStartedActivity();
        assertEquals(FoldersActivity.class.getName(), documents.getComponent().getClassName());
        assertEquals("1", documents.getStringExtra("IDAuftrag"));
    }

    @Test
    public void newOrderTakesTheNumberAndThePickedCustomerAndIsListed() {
        ActivityController<AuftragActivity> listController = Robolectric.buildActivity(AuftragActivity.class).setup();
        AuftragActivity list = listController.get();
        waitForRows(list, 2);
        list.btnMenuPicAdd_Click(null);
        // Paused here, and resumed at the end to check that the list closes itself after a
        // successful add.
        listController.pause();
        ActivityController<AuftragAddActivity> addController = next(list, AuftragAddActivity.class);
        AuftragAddActivity add = addController.get();
        // The add screen fills in the next free number proposed by the server, A-1003.
        waitFor("the number", () -> text(add, R.id.txtAuftragNr).equals("A-1003"));
        add.btnSearch_Click(null);
        addController.pause();
        KundeActivity customers = next(add, KundeActivity.class).get();
        assertEquals(Arrays.asList("K-100 Gemeinde Seedorf", "K-101 Bäckerei Korn"), waitForRows(customers, 2));
        tapRow(customers, "K-101");
        waitFinished(customers);
        // Closing the customer picker must leave no hourglass running on the add screen.
        assertFalse(clsStatic.IsHourglassActive());
        addController.resume();
        waitFor("the customer", () -> text(add, R.id.txtKunde).equals("K-101 Bäckerei Korn"));
        // Back on the add screen, customer 2 is loaded by ID to fill the customer field.
        assertEquals("2", server.data.lastCall.get("Kunde_GetByID").get("ID"));
        type(add, R.id.txtBezeichnung, "Sanierung Dach");
        add.btnMenuPicSave_Click(null);
        waitFinished(add);
        JsonObject order = server.data.find("orders", "AuftragNr", "A-1003");
        assertEquals("Sanierung Dach", order.get("Bezeichnung").getAsString());
        assertEquals(2, order.get("IDKunde").getAsLong());
        // The proposed number was kept unchanged, so it is sent as not user-defined.
        assertEquals("false", server.data.lastCall.get("Auftrag_Add").get("UserDefined"));
        listController.resume();
        assertTrue(list.isFinishing());
        // A new list now shows the three orders.
        startList(3);
    }

    @Test
    public void numberTypedBeforeTheProposalArrivesIsTheUsersOwn() {
        // Server replies are held until the latch is released after the number has been typed and
        // saved, so the proposal cannot arrive first, and the save must be marked user-defined.
        java.util.concurrent.CountDownLatch slowServer = holdRequests();
        AuftragAddActivity add = Robolectric.buildActivity(AuftragAddActivity.class).setup().get();
        type(add, R.id.txtAuftragNr, "A-2000");
        type(add, R.id.txtBezeichnung, "Sanierung Dach");
        add.btnMenuPicSave_Click(null);
        slowServer.countDown();
        waitFinished(add);
        assertEquals("true", server.data.lastCall.get("Auftrag_Add").get("UserDefined"));
    }

    @Test
    public void newOrderWantsNumberAndDescription() {
        AuftragAddActivity add = Robolectric.buildActivity(AuftragAddActivity.class).setup().get();
        waitFor("the number", () -> text(add, R.id.txtAuftragNr).equals("A-1003"));
        add.btnMenuPicSave_Click(null);
        // Saving with an empty description shows the all-fields message.
        assertEquals(add.getString(R.string.msgAllFields), message(dialog()));
        type(add, R.id.txtBezeichnung, "Sanierung Dach");
        type(add, R.id.txtAuftragNr, "");
        add.btnMenuPicSave_Click(null);
        // Runs any posted work, so a late Auftrag_Add would show in the calls before the
        // assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(server.data.calls.contains("Auftrag_Add"));
        assertFalse(add.isFinishing());
        // a number of one's own is sent as such; Enter in the customer field saves
        type(add, R.id.txtAuftragNr, "A-2000");
        add.onKey(add.findViewById(R.id.txtKunde), KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFinished(add);
        assertEquals("true", server.data.lastCall.get("Auftrag_Add").get("UserDefined"));
        // No customer was picked, so the order is stored with customer ID 0.
        assertEquals(0, server.data.find("orders", "AuftragNr", "A-2000").get("IDKunde").getAsLong());
    }
}
