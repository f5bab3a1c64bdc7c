/*
 * Checks the quantity screen in two ways. Reached from the main page after a scanned material
 * barcode, the saved quantity also becomes a material row on the current order. Started bare,
 * Enter triggers the save and an empty quantity is refused with a dialog. Results are read from
 * server.data: the parameters of the last Menge_Save request, and the "materials" and "quantities"
 * lists.
 */
package ch.gardatra.mobile.admiamobileterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MengeTest extends StubTestBase {

    @Test
    public void quantityAfterAMaterialBarcodeIsBookedOnTheOrder() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main page must show order A-1001 before the scan, so the booking goes to that order.
        waitFor("the main page", () -> text(main, R.id.lblAuftrag).contains("A-1001"));
        // A material barcode handed to the main page opens the quantity screen.
        main.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "7610000000011"));
        MengeActivity menge = startNext(main, MengeActivity.class);
        type(menge, R.id.txtQuantity, "40");
        menge.btnMenuPicSave_Click(null);
        waitFor("the save", menge::isFinishing);
        // lastCall keeps the parameters of the latest request for each call name as strings, here
        // Quantity "40".
        assertEquals("40", server.data.lastCall.get("Menge_Save").get("Quantity"));
        // The new material row is the last in the list and carries the scanned material's
        // description, the quantity as a number, order 1 and personal number "1001".
        JsonObject material = server.data.list("materials").get(server.data.list("materials").size() - 1).getAsJsonObject();
        assertEquals("Schraube M8", material.get("Bezeichnung").getAsString());
        assertEquals(40, material.get("Anzahl").getAsDouble(), 0);
        assertEquals(1, material.get("IDAuftrag").getAsLong());
        assertEquals("1001", material.get("PersonalNumber").getAsString());
    }

    @Test
    public void enterSavesAndAnInvalidQuantityKeepsTheScreen() {
        // Main's Menge entry starts the screen as it is
        MengeActivity menge = Robolectric.buildActivity(MengeActivity.class).setup().get();
        // Enter is sent as key down on the still empty quantity field; the error quotes the empty
        // value, and the screen stays open.
        KeyEvent enter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        menge.findViewById(R.id.txtQuantity).dispatchKeyEvent(enter);
        waitFor("the error", () -> message(dialog()).equals("Die Menge \"\" ist ungültig."));
        assertFalse(menge.isFinishing());
        dialog().dismiss();
        // Once the dialog is dismissed, a valid quantity saves and finishes the screen.
        type(menge, R.id.txtQuantity, "3");
        menge.btnMenuPicSave_Click(null);
        waitFor("the save", menge::isFinishing);
        // The quantity lands in "quantities" as the number 3.
        assertEquals(3, server.data.list("quantities").get(0).getAsJsonObject().get("Anzahl").getAsDouble(), 0);
        assertEquals(1, server.data.list("materials").size()); // the shipped one only
    }
}
