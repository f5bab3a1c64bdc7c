/*
 * Covers notes: the list, the editor with a photo, deleting, the camera loop, and photo uploads
 * held back while only WLAN may be used. setUpHost registers a camera activity for
 * ACTION_IMAGE_CAPTURE so that the app's capture intent resolves. takePhoto then acts as that
 * camera: it takes the pending for-result request, writes a small blue PNG to the file behind the
 * content URI given in EXTRA_OUTPUT, and answers RESULT_OK. Results are checked in the "notes"
 * list through note(id) and in the recorded Notiz_* calls.
 */
package ch.gardatra.mobile.admiamobileterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class NotizTest extends StubTestBase {

    @Before
    public void setUpHost() throws Exception {
        // The main page is loaded first. The ResolveInfo then gives the shadow package manager a
        // handler for image capture, so the app finds a camera to start.
        mainPageLoaded();
        Application app = RuntimeEnvironment.getApplication();
        // the host's camera app
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "host.camera";
        camera.activityInfo.name = "host.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** The camera app: writes a picture where the app asked for it and returns OK. */
    private static void takePhoto(Activity activity) throws Exception {
        // Takes the pending for-result request, which must be an image capture whose EXTRA_OUTPUT
        // URI belongs to the app's FileProvider authority.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("ch.gardatra.mobile.fileprovider", output.getAuthority());
        // An 8 by 6 picture filled blue is written as PNG into the file behind that URI.
        Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(providedFile(activity, output))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result goes back with the request's own intent, so the activity gets it as the
        // answer to that request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    /**
     * Finds the "notes" row whose ID equals id, or null once that row is gone.
     */
    private JsonObject note(long id) {
        return server.data.find("notes", "ID", id);
    }

    @Test
    public void notesListShowsTheNotesAndOpensOne() {
        NotizActivity list = Robolectric.buildActivity(NotizActivity.class).setup().get();
        waitFor("the list", () -> list.getListAdapter() != null);
        assertEquals(1, list.getListAdapter().getCount());
        // One seeded note, shown as its date followed by its text.
        assertEquals("15.01.2024 Schlüssel beim Hauswart abholen", row(list, 0).getText().toString());
        list.lblText_Click(row(list, 0));
        NotizEditActivity edit = startNext(list, NotizEditActivity.class);
        waitFor("the note", () -> text(edit, R.id.txtNotiz).equals("Schlüssel beim Hauswart abholen"));
        // Opening it requests Notiz_GetByID with IDANotiz "1" and PictureFormat "JPG". An existing
        // note shows delete, and without a photo the picture stays GONE.
        assertEquals("1", server.data.lastCall.get("Notiz_GetByID").get("IDANotiz"));
        assertEquals("JPG", server.data.lastCall.get("Notiz_GetByID").get("PictureFormat"));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.btnMenuPicDelete).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.imgPicture).getVisibility());
    }

    @Test
    public void emptyListOpensTheEditorOnlyOnTheFirstLoad() {
        // Personal number 1002 has no notes, so the empty list opens the editor by itself, for a
        // new note with delete INVISIBLE.
        clsStatic.Settings().PersonalNumber("1002");
        ActivityController<NotizActivity> controller = Robolectric.buildActivity(NotizActivity.class).setup();
        NotizActivity list = controller.get();
        NotizEditActivity edit = startNext(list, NotizEditActivity.class);
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.btnMenuPicDelete).getVisibility());
        // Overview loads are counted; pause and resume must reload once more without starting a
        // second editor.
        long loads = server.data.calls.stream().filter("Notiz_GetOverview"::equals).count();
        controller.pause().resume();
        waitFor("the reload", () -> server.data.calls.stream().filter("Notiz_GetOverview"::equals).count() == loads + 1);
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void newNoteWithPhotoIsSavedListedAndShownAgain() throws Exception {
        // A new note gets text and a photo through the photo button, and the picture shows at
        // once.
        NotizEditActivity edit = Robolectric.buildActivity(NotizEditActivity.class).setup().get();
        answered();
        type(edit, R.id.txtNotiz, "Leitung im Keller verlegt");
        click(edit, R.id.btnMenuPicPhoto);
        takePhoto(edit);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.imgPicture).getVisibility());
        edit.btnMenuPicSave_Click(null);
        // The photo is sent with the new note's IDANotiz "2", so the wait lasts until note 2 has a
        // non-empty Photo, then for the close.
        waitFor("the note with its photo", () -> note(2) != null && !note(2).get("Photo").getAsString().isEmpty());
        waitFor("the close", edit::isFinishing);
        assertEquals("Leitung im Keller verlegt", note(2).get("Notiz").getAsString());
        // PictureFormat is stored as "JPG" even though the picture written was a PNG.
        assertEquals("JPG", note(2).get("PictureFormat").getAsString());
        assertEquals("2", server.data.lastCall.get("Notiz_SavePhoto").get("IDANotiz"));

        NotizActivity list = Robolectric.buildActivity(NotizActivity.class).setup().get();
        waitFor("the list", () -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2);
        // getView with no view to reuse builds row 1 fresh; its image icon is visible because the
        // note has a photo.
        View second = list.getListAdapter().getView(1, null, list.getListView());
        assertTrue(((TextView) second.findViewById(R.id.lblText)).getText().toString().endsWith("Leitung im Keller verlegt"));
        assertEquals(View.VISIBLE, second.findViewById(R.id.imgImage).getVisibility());
        list.lblText_Click(row(list, 1));
        NotizEditActivity again = startNext(list, NotizEditActivity.class);
        // Reopening the note loads the picture, so the test waits for it before reading its
        // drawable.
        waitFor("the photo", () -> again.findViewById(R.id.imgPicture).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) again.findViewById(R.id.imgPicture)).getDrawable());
        assertEquals("Leitung im Keller verlegt", text(again, R.id.txtNotiz));
    }

    @Test
    public void failedSaveKeepsTheScreenWithTheNote() {
        NotizEditActivity edit = Robolectric.buildActivity(NotizEditActivity.class, new Intent().putExtra("ID", "1")).setup().get();
        answered();
        // Removing the row after the form has loaded makes the save fail: the error shows, the
        // screen stays open and the typed text is kept.
        server.data.list("notes").remove(note(1)); // deleted meanwhile on another device
        type(edit, R.id.txtNotiz, "Schlüssel zurückgeben");
        edit.btnMenuPicSave_Click(null);
        waitFor("the error", () -> message(dialog()).equals("Die Notiz ist nicht mehr vorhanden."));
        assertFalse(edit.isFinishing());
        assertEquals("Schlüssel zurückgeben", text(edit, R.id.txtNotiz));
    }

    @Test
    public void deleteAsksThenRemovesTheNoteOrSaysItCannot() {
        NotizEditActivity edit = Robolectric.buildActivity(NotizEditActivity.class, new Intent().putExtra("ID", "1")).setup().get();
        answered();
        // Delete asks first and removes the row only after the positive button.
        edit.btnMenuPicDelete_Click(null);
        assertEquals("Möchten Sie die Notiz löschen?", message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the delete", edit::isFinishing);
        assertNull(note(1));

        // a second screen on the same note: the server has nothing left to delete
        NotizEditActivity stale = Robolectric.buildActivity(NotizEditActivity.class, new Intent().putExtra("ID", "1")).setup().get();
        // A form on the deleted ID shows the not-found message while loading; a delete from it is
        // answered with msgNoDelete, and the form stays open.
        waitFor("the error", () -> message(dialog()).equals("Die Notiz ist nicht mehr vorhanden."));
        dialog().dismiss();
        stale.btnMenuPicDelete_Click(null);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the refusal", () -> message(dialog()).equals(stale.getString(R.string.msgNoDelete)));
        assertFalse(stale.isFinishing());
    }

    @Test
    public void cameraLoopSendsEachPhotoUntilCancelled() throws Exception {
        // The camera screen starts a capture on setup and starts one again after each photo; peek
        // leaves that request pending for the next takePhoto.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        for (int shot = 1; shot <= 2; shot++) {
            takePhoto(camera);
            waitFor("the camera again", () -> shadowOf(camera).peekNextStartedActivityForResult() != null);
        }
        // Two shots plus the seeded note make three notes, sent with IDANotiz "0", and note 3
        // holds a picture.
        assertEquals(3, server.data.list("notes").size());
        assertEquals("0", server.data.lastCall.get("Notiz_SavePhoto").get("IDANotiz"));
        assertFalse(note(3).get("Photo").getAsString().isEmpty());
        // Cancelling the capture finishes the camera screen.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(camera.isFinishing());
    }

    /** WLAN-only sending with Wi-Fi switched off; returns the network info of Wi-Fi connected again. */
    private static NetworkInfo wifiSwitchedOff(Application app) {
        // A connected Wi-Fi NetworkInfo is set on the shadow ConnectivityManager, Wi-Fi is
        // disabled and WLAN-only sending is turned on; the info is returned for the later
        // broadcast that Wi-Fi is back.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        clsStatic.Settings().SendDataOnlyOnWLAN(true);
        return wifi;
    }

    @Test
    public void photoTakenWithoutWifiIsSentWhenWifiComes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = wifiSwitchedOff(app);
        WifiManager wifiManager = app.getSystemService(WifiManager.class);

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        takePhoto(camera);
        // With Wi-Fi off the photo is held, so there is no Notiz_SavePhoto yet.
        assertFalse(server.data.calls.contains("Notiz_SavePhoto"));

        // a broadcast that Wi-Fi is gone keeps the photo queued
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)));
        // Idling the main looper delivers the disconnect broadcast before Wi-Fi is switched on.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Enabling Wi-Fi and broadcasting the connected state sends the held photo; after that the
        // camera starts again and note 2 has its picture.
        wifiManager.setWifiEnabled(true);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        waitFor("the queued photo", () -> server.data.calls.contains("Notiz_SavePhoto"));
        waitFor("the camera again", () -> shadowOf(camera).peekNextStartedActivityForResult() != null);
        assertFalse(note(2).get("Photo").getAsString().isEmpty());
    }

    @Test
    public void everyQueuedPhotoIsSentWhenWifiComes() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = wifiSwitchedOff(app);
        WifiManager wifiManager = app.getSystemService(WifiManager.class);

        // One connection on a camera screen, with a listener that counts OnData replies; OnError
        // does nothing, so a failed send only leaves the count short.
        clsConnection connection = clsConnection.CreateConnection(Robolectric.buildActivity(CameraActivity.class).setup().get());
        java.util.concurrent.atomic.AtomicInteger replies = new java.util.concurrent.atomic.AtomicInteger();
        connection.setListener(new IConnectionListener() {
            @Override
            public void OnError(java.util.List<clsRequestError> errors) {
            }

            @Override
            public void OnData(org.json.JSONObject data, java.util.HashMap<String, clsRequestSettings> settings, java.util.ArrayList<UIText> texts) {
                replies.incrementAndGet();
            }
        });
        Bitmap picture = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // Three photos are queued while Wi-Fi is off, each with IDANotiz "0".
        for (int i = 0; i < 3; i++) connection.SendPhoto(picture, "0");
        wifiManager.setWifiEnabled(true);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        // Once Wi-Fi returns, all three replies must reach this connection's listener, not just
        // one of them.
        waitFor("three photos, each reply to the sender", () -> replies.get() == 3);
    }
}
