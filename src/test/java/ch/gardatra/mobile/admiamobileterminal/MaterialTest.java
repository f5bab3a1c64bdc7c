/*
 * Exercises the material screens: the list, the edit form reached by a row, a barcode or an
 * explicit ID, and the catalogue with its groups, search and paging. Each test builds the
 * activities with Robolectric and calls their click handlers directly. It then checks what the
 * screens show and what the "materials" list in server.data holds, which material(id) reads back.
 * MiscTestBase loads the main page before each test, so these screens are started on their own
 * rather than through a menu. A save or delete is checked only once the form is finishing, because
 * the form closes only after the request has run.
 */
package ch.gardatra.mobile.admiamobileterminal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MaterialTest extends MiscTestBase {

    /**
     * Finds the "materials" row whose ID equals id; the delete test asserts null after removal, so
     * a missing row reads as null here.
     */
    private JsonObject material(long id) {
        return server.data.find("materials", "ID", id);
    }

    /**
     * Starts the edit form with one string extra, "ID" for an existing entry or "Barcode" for a
     * lookup; setup() runs create through resume, and answered() follows so the fields are filled
     * before any assertion reads them.
     */
    private MaterialEditActivity edit(String key, String value) {
        MaterialEditActivity edit = Robolectric.buildActivity(MaterialEditActivity.class, new Intent().putExtra(key, value)).setup().get();
        answered();
        return edit;
    }

    /**
     * Waits until the catalogue's rows equal the given texts as a list, so order and count must
     * both match; catalog("Befestigung", "Elektro", "Silikon transparent") passes only for those
     * three in that order.
     */
    private MaterialCatalogActivity catalog(String... rows) {
        MaterialCatalogActivity catalog = Robolectric.buildActivity(MaterialCatalogActivity.class).setup().get();
        waitFor("the catalogue", () -> rows(catalog).equals(Arrays.asList(rows)));
        return catalog;
    }

    @Test
    public void listOpensAnEntryAScanAndTheCatalogue() {
        MaterialActivity list = Robolectric.buildActivity(MaterialActivity.class).setup().get();
        answered();
        // The one seeded entry is shown as date, quantity with unit, then description.
        assertEquals(Arrays.asList("04.03.2024 20 Stk Schraube M8"), rows(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.btnMenuPicBarcode).getVisibility());
        // Clicking a row opens the edit form for that entry, filled with its description and
        // quantity.
        list.lblText_Click(row(list, 0));
        MaterialEditActivity edit = startNext(list, MaterialEditActivity.class);
        answered();
        assertEquals("Schraube M8", text(edit, R.id.txtDescription));
        assertEquals("20", text(edit, R.id.txtQuantity));
        // The barcode button starts the barcode library's capture activity, checked by its class
        // name.
        list.btnMenuPicBarcode_Click(null);
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // the scanner answers
        list.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "7610000000042"));
        // The scan comes back through onActivityResult with request code 0 and the SCAN_RESULT
        // extra; the list then opens an edit form whose description shows that the code was looked
        // up.
        MaterialEditActivity scanned = startNext(list, MaterialEditActivity.class);
        answered();
        assertEquals("Silikon transparent", text(scanned, R.id.txtDescription));
        // The search button leads to the catalogue.
        list.btnMenuPicSearch_Click(null);
        startNext(list, MaterialCatalogActivity.class);
    }

    @Test
    public void scannedMaterialIsSavedAndListed() {
        // A known barcode fills description and material number from the lookup before anything is
        // typed.
        MaterialEditActivity edit = edit("Barcode", "7610000000028");
        assertEquals("Dübel 6 mm", text(edit, R.id.txtDescription));
        assertEquals("D6", text(edit, R.id.txtMaterialNr));
        type(edit, R.id.txtQuantity, "50");
        edit.btnMenuPicSave_Click(null);
        waitFor("the save", edit::isFinishing);
        // The quantity is stored as the string "50", and the entry is tied to order 1.
        assertEquals("50", material(2).get("Anzahl").getAsString());
        assertEquals(1, material(2).get("IDAuftrag").getAsLong());
        MaterialActivity list = Robolectric.buildActivity(MaterialActivity.class).setup().get();
        answered();
        // A fresh list shows the new entry after the seeded one, dated today as dd.MM.yyyy and
        // formatted like the seeded row.
        assertEquals(2, rows(list).size());
        assertEquals(today() + " 50 Stk Dübel 6 mm", rows(list).get(1));
    }

    @Test
    public void entryIsChangedThenDeletedAfterTheQuestion() {
        // A first form changes the existing entry; a second, fresh form on the same ID then
        // deletes it.
        MaterialEditActivity edit = edit("ID", "1");
        type(edit, R.id.txtQuantity, "25");
        edit.btnMenuPicSave_Click(null);
        waitFor("the save", edit::isFinishing);
        assertEquals("25", material(1).get("Anzahl").getAsString());
        MaterialEditActivity again = edit("ID", "1");
        again.btnMenuPicDelete_Click(null);
        // Delete only asks at first; the row is gone only after the positive button and the form's
        // close.
        assertEquals("Möchten Sie das Material löschen?", message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the delete", again::isFinishing);
        assertNull(material(1));
    }

    @Test
    public void saveAsksForEveryFieldButTheUnitAndForNumbers() {
        MaterialEditActivity edit = edit("ID", "1");
        // With the description cleared the save shows msgAllFields; with the description back, a
        // non-numeric quantity shows msgCorrectValues.
        type(edit, R.id.txtDescription, "");
        edit.btnMenuPicSave_Click(null);
        assertEquals(edit.getString(R.string.msgAllFields), message(dialog()));
        dialog().dismiss();
        type(edit, R.id.txtDescription, "Schraube M8");
        type(edit, R.id.txtQuantity, "zwanzig");
        edit.btnMenuPicSave_Click(null);
        assertEquals(edit.getString(R.string.msgCorrectValues), message(dialog()));
        // No Material_Save call was recorded, so both checks stop the save before any request is
        // made.
        assertFalse(server.data.calls.contains("Material_Save"));
    }

    @Test
    public void unknownBarcodeSaysSoAndLeavesTheFormEmpty() {
        // Barcode "999" matches no material, so a dialog says so and the description stays empty.
        MaterialEditActivity edit = edit("Barcode", "999");
        assertEquals(edit.getString(R.string.MaterialEditNoTuppelForBarcodeText), message(dialog()));
        assertEquals("", text(edit, R.id.txtDescription));
    }

    @Test
    public void addedMaterialIsSaved() {
        MaterialActivity list = Robolectric.buildActivity(MaterialActivity.class).setup().get();
        answered();
        // The add button opens an empty form; the new entry is stored as ID 2, the next one after
        // the seeded entry.
        list.btnMenuPicAdd_Click(null);
        MaterialEditActivity edit = startNext(list, MaterialEditActivity.class);
        type(edit, R.id.txtMaterialNr, "KL");
        type(edit, R.id.txtDescription, "Klebeband");
        type(edit, R.id.txtQuantity, "2");
        type(edit, R.id.txtPrice, "4.5");
        edit.btnMenuPicSave_Click(null);
        waitFor("the save", edit::isFinishing);
        assertEquals("Klebeband", material(2).get("Bezeichnung").getAsString());
    }

    @Test
    public void catalogueOpensAfterASaveFromTheList() {
        // The controller is kept so the list can be paused and stopped while the edit form runs,
        // then restarted and resumed as on a real return from the form.
        ActivityController<MaterialActivity> list = Robolectric.buildActivity(MaterialActivity.class).setup();
        answered();
        list.get().lblText_Click(row(list.get(), 0));
        list.pause().stop();
        MaterialEditActivity edit = startNext(list.get(), MaterialEditActivity.class);
        answered();
        // The form is saved unchanged.
        edit.btnMenuPicSave_Click(null);
        waitFor("the save", edit::isFinishing);
        list.restart().resume();
        answered();
        // After that round trip, a newly built catalogue must not close itself straight away.
        MaterialCatalogActivity catalog = Robolectric.buildActivity(MaterialCatalogActivity.class).setup().get();
        assertFalse(catalog.isFinishing());
    }

    @Test
    public void catalogueOpensGroupsGoesBackToTheTopAndSearches() {
        // The top level holds two groups and one item; clicking a group replaces the rows with its
        // children and sets the title to "Material-Katalog: " plus the group's name.
        MaterialCatalogActivity catalog = catalog("Befestigung", "Elektro", "Silikon transparent");
        catalog.lblText_Click(row(catalog, 0));
        waitFor("Befestigung", () -> rows(catalog).equals(Arrays.asList("Schrauben", "Dübel 6 mm")));
        catalog.lblText_Click(row(catalog, 0));
        waitFor("Schrauben", () -> rows(catalog).equals(Arrays.asList("Schraube M8")));
        assertEquals("Material-Katalog: Schrauben", text(catalog, R.id.lblTitleText));
        // Back goes up one level, here from Schrauben to Befestigung, with the title following.
        catalog.btnMenuPicBack_Click(null);
        waitFor("back", () -> rows(catalog).equals(Arrays.asList("Schrauben", "Dübel 6 mm")));
        assertEquals("Material-Katalog: Befestigung", text(catalog, R.id.lblTitleText));
        // The delete button returns to the top level, so there are three rows again.
        catalog.btnMenuPicDelete_Click(null);
        waitFor("the top", () -> rows(catalog).size() == 3);
        // The search button shows the search field, and "gips" leaves only the two groups.
        catalog.btnMenuPicSearch_Click(null);
        type(catalog, R.id.txtSearch, "gips");
        catalog.btnSearch_Click(null);
        waitFor("the search", () -> rows(catalog).equals(Arrays.asList("Befestigung", "Elektro")));
        // Enter searches once a press (its key up comes after the reply)
        long loads = server.data.calls.stream().filter("MaterialCatalog_GetOverviewRestricted"::equals).count();
        catalog.findViewById(R.id.txtSearch).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        answered();
        catalog.findViewById(R.id.txtSearch).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        answered();
        assertEquals(loads + 1, server.data.calls.stream().filter("MaterialCatalog_GetOverviewRestricted"::equals).count());
        waitFor("the search by Enter", () -> rows(catalog).equals(Arrays.asList("Befestigung", "Elektro")));
        catalog.btnMenuPicSearch_Click(null); // hiding the search shows all again
        waitFor("all", () -> rows(catalog).size() == 3);
        // Row 2 is the top-level item; it opens the edit form with its description and unit
        // filled.
        catalog.lblText_Click(row(catalog, 2));
        MaterialEditActivity edit = startNext(catalog, MaterialEditActivity.class);
        answered();
        assertEquals("Silikon transparent", text(edit, R.id.txtDescription));
        assertEquals("Kartusche", text(edit, R.id.txtUnit));
    }

    @Test
    public void pagingShowsEveryItemOnce() throws Exception {
        // Adds 119 top-level items (IDGruppe 0) with IDs 101 to 219, so the top holds 3 + 119 =
        // 122 rows, more than one page.
        for (int i = 1; i <= 119; i++) {
            JsonObject item = new JsonObject();
            item.addProperty("ID", 100 + i);
            item.addProperty("Text", "Artikel " + i);
            item.addProperty("IDGruppe", 0);
            server.data.list("materialCatalog").add(item);
        }
        MaterialCatalogActivity catalog = Robolectric.buildActivity(MaterialCatalogActivity.class).setup().get();
        // Only the first page is loaded at first, 62 rows.
        waitFor("the first page", () -> rows(catalog).size() == 62);
        // The scroll listener is read by reflection from AbsListView's private mOnScrollListener
        // field, so the test calls the very listener the activity registered.
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) field.get(catalog.getListView());
        // Touch-scroll state comes first, then onScroll with first visible 55, 5 visible and 62 in
        // all, meaning rows 55 to 59 of 62 are on screen, near the end, which loads the next page.
        scroll.onScrollStateChanged(catalog.getListView(), AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        scroll.onScroll(catalog.getListView(), 55, 5, 62);
        answered();
        // The second call repeats this against the grown count: first visible count - 9 with 5
        // visible, again near the end.
        int count = catalog.getListAdapter().getCount();
        scroll.onScroll(catalog.getListView(), count - 9, 5, count);
        answered();
        List<String> rows = rows(catalog);
        // All 122 rows arrive, and a HashSet of the same size shows that no row came twice across
        // pages; the last row is the last item added.
        assertEquals(122, rows.size());
        assertEquals(122, new HashSet<>(rows).size());
        assertEquals("Artikel 119", rows.get(121));
    }
}
