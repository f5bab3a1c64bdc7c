/*
 * Exercises the customer screens against the stub server through the WorkTestBase helpers: the
 * customer list with its search and paging, and the new-customer form with its hand-back to a new
 * order. Each test builds activities with Robolectric, acts through their click and key handlers,
 * and then checks both the row texts shown and the parameters the server recorded for its last
 * call of each method. The paging test works from pages of 60 rows: the first load shows 60 and
 * scrolling to the end asks for the rest after the last ID shown.
 */
package ch.gardatra.mobile.admiamobileterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class KundeTest extends WorkTestBase {

    @Test
    public void customerListSearches() {
        KundeActivity customers = Robolectric.buildActivity(KundeActivity.class).setup().get();
        waitForRows(customers, 2);
        customers.btnMenuPicSearch_Click(null);
        type(customers, R.id.txtSearch, "korn");
        // Enter is sent as a key-down straight to the activity's onKey for the search field, the
        // path a keyboard's Enter takes.
        customers.onKey(customers.findViewById(R.id.txtSearch), KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // waitForRows returns the shown row texts, each the customer number, a space and the name.
        assertEquals(Arrays.asList("K-101 Bäckerei Korn"), waitForRows(customers, 1));
        // The search text reaches the server as typed, in lower case.
        assertEquals("korn", server.data.lastCall.get("Kunde_GetOverviewRestricted").get("Search"));
    }

    @Test
    public void sixtyCustomersAndMoreArePagedInEachOnce() {
        // Adds IDs 3 to 65 to the two existing customers: i = 3 gives ID 3 and number K-102, i =
        // 65 gives K-164, 65 customers in all.
        for (int i = 3; i <= 65; i++) {
            JsonObject customer = new JsonObject();
            customer.addProperty("ID", i);
            customer.addProperty("KundeNr", "K-" + (99 + i));
            customer.addProperty("Name", "Kunde " + i);
            customer.addProperty("IsPrivate", false);
            server.data.list("customers").add(customer);
        }
        KundeActivity customers = Robolectric.buildActivity(KundeActivity.class).setup().get();
        waitForRows(customers, 60);
        // at the top of the first page there is nothing before: no row goes
        scrollToTop(customers);
        answered();
        assertEquals(60, rows(customers).size());
        // a page request the server refuses leaves paging on
        JsonElement device = server.data.list("devices").remove(0);
        scrollToEnd(customers);
        waitFor("the refusal", () -> message(dialog()).equals("Die Seriennummer ist nicht registriert."));
        server.data.list("devices").add(device);
        scrollToEnd(customers);
        waitForRows(customers, 65);
        // The next page is asked for from ID 60, the last row of the first page.
        assertEquals("60", server.data.lastCall.get("Kunde_GetOverviewNextRestricted").get("FromID"));
        scrollToEnd(customers);
        // Scrolling past the end once more must not add rows; the count stays 65.
        waitFor("the end", () -> customers.getListAdapter().getCount() == 65);
        // Row i must start with K-(99 + i), e.g. row 1 with "K-100 " and row 65 with "K-164 ", so
        // both pages together keep the order with no gaps or doubles.
        for (int i = 1; i <= 65; i++) assertTrue(rows(customers).get(i - 1).startsWith("K-" + (99 + i) + " "));
        // a new search pages again, though the list before it had reached its end
        customers.btnMenuPicSearch_Click(null);
        type(customers, R.id.txtSearch, "Kunde");
        customers.btnSearch_Click(null);
        // "Kunde" matches the 63 added customers, so the first page holds 60 of them starting at
        // K-102 and the next scroll brings the remaining 3.
        assertTrue(waitForRows(customers, 60).get(0).startsWith("K-102 "));
        scrollToEnd(customers);
        waitForRows(customers, 63);
    }

    @Test
    public void newCustomerGoesBackToTheNewOrder() {
        ActivityController<AuftragAddActivity> addController = Robolectric.buildActivity(AuftragAddActivity.class).setup();
        AuftragAddActivity add = addController.get();
        waitFor("the order number", () -> text(add, R.id.txtAuftragNr).equals("A-1003"));
        add.btnSearch_Click(null);
        // The order form is paused before the list starts, as it would be when covered by it; the
        // same is done to the list before the new-customer form.
        addController.pause();
        ActivityController<KundeActivity> listController = next(add, KundeActivity.class);
        KundeActivity customers = listController.get();
        waitForRows(customers, 2);
        customers.btnMenuPicAdd_Click(null);
        listController.pause();
        KundeAddActivity newCustomer = next(customers, KundeAddActivity.class).get();
        // The proposed number K-102 has to arrive before saving so that it counts as the server's
        // proposal; the save then sends UserDefined false.
        waitFor("the customer number", () -> text(newCustomer, R.id.txtKundeNr).equals("K-102"));
        type(newCustomer, R.id.txtName, "Holzbau Meier");
        type(newCustomer, R.id.txtOrt, "Altdorf");
        newCustomer.btnMenuPicSave_Click(null);
        waitFinished(newCustomer);
        assertEquals("false", server.data.lastCall.get("Kunde_AddNew").get("UserDefined"));
        assertEquals("Altdorf", server.data.lastCall.get("Kunde_AddNew").get("Ort"));
        // When the list resumes after the customer was saved, it finishes itself, handing control
        // back to the order form.
        listController.resume();
        assertTrue(customers.isFinishing());
        addController.resume();
        waitFor("the new customer", () -> text(add, R.id.txtKunde).equals("K-102 Holzbau Meier"));
        // The order form shows the new customer by looking it up by its ID, 3.
        assertEquals("3", server.data.lastCall.get("Kunde_GetByID").get("ID"));
    }

    @Test
    public void numberTypedBeforeTheProposalArrivesIsTheUsersOwn() {
        // Server answers are held until the latch counts down after the save, so the number
        // proposal cannot overwrite K-500, which is therefore sent as the user's own.
        java.util.concurrent.CountDownLatch slowServer = holdRequests();
        KundeAddActivity newCustomer = Robolectric.buildActivity(KundeAddActivity.class).setup().get();
        type(newCustomer, R.id.txtKundeNr, "K-500");
        type(newCustomer, R.id.txtName, "Holzbau Meier");
        newCustomer.btnMenuPicSave_Click(null);
        slowServer.countDown();
        waitFinished(newCustomer);
        assertEquals("true", server.data.lastCall.get("Kunde_AddNew").get("UserDefined"));
    }

    @Test
    public void privateCustomerHasNoCompanyName() {
        KundeAddActivity newCustomer = Robolectric.buildActivity(KundeAddActivity.class).setup().get();
        waitFor("the customer number", () -> text(newCustomer, R.id.txtKundeNr).equals("K-102"));
        click(newCustomer, R.id.optPrivate);
        // Choosing a private customer hides the company name field.
        assertEquals(View.GONE, newCustomer.findViewById(R.id.txtName).getVisibility());
        type(newCustomer, R.id.txtKundeNr, "P-7");
        type(newCustomer, R.id.txtKontaktVorname, "Eva");
        type(newCustomer, R.id.txtKontaktName, "Frei");
        newCustomer.btnMenuPicSave_Click(null);
        waitFinished(newCustomer);
        JsonObject customer = server.data.find("customers", "KundeNr", "P-7");
        // A private customer's name is built from first and last contact name, "Eva" and "Frei"
        // giving "Eva Frei".
        assertEquals("Eva Frei", customer.get("Name").getAsString());
        assertTrue(customer.get("IsPrivate").getAsBoolean());
        assertEquals("true", server.data.lastCall.get("Kunde_AddNew").get("UserDefined"));
        // Switching back to a company shows the name field again.
        click(newCustomer, R.id.optCompany);
        assertEquals(View.VISIBLE, newCustomer.findViewById(R.id.txtName).getVisibility());
    }
}
