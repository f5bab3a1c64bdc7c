/*
 * Drives the documents feature against the stub server: an order's folder list leads to a document
 * list, tapping a document sends an edit chooser for a content URI, and a change written to the
 * file behind that URI while the activity is stopped is expected to reach the server's "documents"
 * data. Before each test, external storage is pointed at the parent of the public downloads folder
 * and the storage permissions are granted. The helpers open, edit and content are used in that
 * order: open yields the local file, edit writes it around a stop and restart, and content decodes
 * what the server then holds.
 */
package ch.gardatra.mobile.admiamobileterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class DocumentsTest extends StubTestBase {

    @Before
    public void setUpHost() throws Exception {
        mainPageLoaded();
        // one storage root, as on a device (Robolectric keeps the public folders apart from it)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // granted by the user on an earlier visit
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Polls until the list has an adapter with exactly count rows; the null check keeps the
     * condition from throwing while no adapter is set yet.
     */
    private static void waitForRows(ListActivity list, int count) {
        waitFor(count + " rows", () -> list.getListAdapter() != null && list.getListAdapter().getCount() == count);
    }

    /**
     * General goes in as the string "true" or "false", the same form FoldersActivity is checked to
     * send in aLoneGeneralFolderOpensAsGeneral.
     */
    private static ActivityController<DocumentsActivity> documents(String order, String folder, boolean general) {
        return Robolectric.buildActivity(DocumentsActivity.class, new Intent()
                .putExtra("IDAuftrag", order).putExtra("Folder", folder).putExtra("General", String.valueOf(general))).setup();
    }

    /** Taps the document and plays the editor the chooser offers it to: returns the file behind the URI. */
    private static File open(DocumentsActivity documents, int position) throws Exception {
        // The tap starts the chooser asynchronously, so the test first peeks until an intent is
        // queued and only then takes it off the queue; a later open therefore sees only its own
        // chooser.
        documents.lblText_Click(row(documents, position));
        waitFor("the chooser", () -> shadowOf(documents).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(documents).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent edit = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // Without write permission the editor could not save back into the file the activity
        // watches.
        assertTrue((edit.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        Uri uri = edit.getData();
        // The authority ties the URI to the app's file provider, which providedFile then resolves
        // to the local file.
        assertEquals("ch.gardatra.mobile.fileprovider", uri.getAuthority());
        return providedFile(documents, uri);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The user leaves for the editor, which saves the text, and comes back. */
    private static void edit(ActivityController<DocumentsActivity> controller, File file, String text) throws Exception {
        // Stopping before the write and restarting after it plays the user leaving for the editor;
        // the activity can only see the change on its way back.
        controller.pause().stop();
        // Puts time between the opening and the write, so the file's modification time can differ
        // from the one recorded when it was opened.
        Thread.sleep(20);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        controller.restart().resume();
    }

    private String content(long id) {
        // The server keeps document content Base64 encoded; the row with the given ID is looked up
        // and decoded as UTF-8 so it can be compared as text.
        return new String(Base64.getDecoder().decode(server.data.find("documents", "ID", id).get("Content").getAsString()), StandardCharsets.UTF_8);
    }

    @Test
    public void documentIsOpenedForEditingAndTheChangedFileUploaded() throws Exception {
        // AuftragInfo's documents button starts the folders with the order's ID
        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class, new Intent().putExtra("IDAuftrag", "1")).setup().get();
        // Order 1 has three folders: row 0 is the plans folder, row 1 the empty "Fotos" folder.
        waitForRows(folders, 3);
        assertEquals("1", server.data.lastCall.get("Auftrag_GetFolderList").get("AuftragID"));
        assertEquals("Fotos", row(folders, 1).getText().toString());
        folders.lblText_Click(row(folders, 1)); // an empty folder opens nothing
        assertNull(shadowOf(folders).getNextStartedActivity());
        folders.lblText_Click(row(folders, 0));
        Intent next = shadowOf(folders).getNextStartedActivity();
        assertEquals("A-1001/Plaene", next.getStringExtra("Folder"));
        // The intent FoldersActivity started is replayed to build DocumentsActivity, so the extras
        // reach it exactly as sent.
        ActivityController<DocumentsActivity> controller = Robolectric.buildActivity(DocumentsActivity.class, next).setup();
        DocumentsActivity documents = controller.get();
        waitForRows(documents, 1);
        assertEquals("Materialliste.txt", row(documents, 0).getText().toString());
        // A folder of the order itself is requested with General false.
        assertEquals("false", server.data.lastCall.get("Auftrag_GetDocumentList_V38").get("General"));

        File file = open(documents, 0);
        assertTrue(read(file).startsWith("Materialliste Neubau Schulhaus\n"));
        // the editor saves a change, the user comes back
        edit(controller, file, "Materialliste Neubau Schulhaus\n- 60 Schrauben M8\n");
        // The upload runs asynchronously, so the test waits for the server content instead of
        // checking right after resume.
        waitFor("the upload", () -> content(1).contains("60 Schrauben"));
        assertEquals("Materialliste.txt", server.data.lastCall.get("Auftrag_SaveDocument").get("FileName"));
        assertEquals("1", server.data.lastCall.get("Auftrag_SaveDocument").get("AuftragID"));
        // the file stays watched: a second change is uploaded too
        edit(controller, file, "Materialliste Neubau Schulhaus\n- 80 Schrauben M8\n");
        waitFor("the second upload", () -> content(1).contains("80 Schrauben"));

        // the uploaded content is the one served next
        file.delete();
        // With the local copy deleted, the text read after opening again has to come from the
        // server, and it must match the second upload exactly.
        assertEquals("Materialliste Neubau Schulhaus\n- 80 Schrauben M8\n", read(open(documents, 0)));
    }

    @Test
    public void aLoneGeneralFolderOpensAsGeneral() {
        server.data.list("folders").remove(server.data.find("folders", "ID", 3)); // order 2 keeps only the general folder
        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class, new Intent().putExtra("IDAuftrag", "2")).setup().get();
        waitForRows(folders, 1);
        folders.lblText_Click(row(folders, 0));
        // Order 2 is left with only the general folder, and tapping it must start the documents
        // with General "true".
        assertEquals("true", shadowOf(folders).getNextStartedActivity().getStringExtra("General"));
    }

    @Test
    public void onlyFilesTheServerLetsOverrideOrGeneralOnesAreWatched() throws Exception {
        DocumentsActivity order = documents("2", "A-1002/Plaene", false).get();
        waitForRows(order, 1);
        File plan = open(order, 0);
        assertEquals("Ladenplan Bäckerei Korn\n", read(plan));
        // The order's plan is opened, but the server does not let it be overridden, so no change
        // date is recorded and the map stays null.
        assertNull(clsStatic.Settings().DocumentChangeDates());

        DocumentsActivity general = documents("2", "Allgemein", true).get();
        waitForRows(general, 1);
        File rules = open(general, 0);
        // A general document is watched: its change date is recorded under the file's absolute
        // path.
        assertTrue(clsStatic.Settings().DocumentChangeDates().containsKey(rules.getAbsolutePath()));
    }
}
