/*
 * Edits one note with an optional photo against the server. onCreate takes the note ID from the
 * launching intent, or uses "0" when there are no extras, keeps it as the tag of the note text
 * view, and requests the note with Notiz_GetByID. Loading, deleting and saving each install their
 * own listener on the shared connection just before sending, so a reply is handled by the listener
 * of the action that sent it. The camera button starts a capture into a temp file.
 * onActivityResult decodes that file into the bitmap, and the save task uploads it after the note
 * itself is saved.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import ch.gardatra.mobile.admiamobileterminal.JSON.JSONHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class NotizEditActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Shared by every request of this screen; each action replaces its listener before calling
     * SendData.
     */
    private clsConnection mobjConnection = null;
    private TextView mtxtNotiz = null;
    private ImageView mimgPicture = null;
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Set only when a captured photo file is read, so a picture that only came from the server is
     * not uploaded again on save.
     */
    private Boolean mblnNewPicture = false;
    /**
     * Bitmap decoded from the last capture; the save task passes it to SendPhoto.
     */
    private Bitmap mImageBitmap;
    /**
     * "file:" URI string of the newest temp file from createImageFile, parsed back in
     * onActivityResult.
     */
    private String mCurrentPhotoPath;
    /**
     * Translated texts from the last load reply, looked up under page "NotizEdit" for dialog and
     * message texts, with the string resources as fallback.
     */
    private ArrayList<UIText> mUITexts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notiz_edit);

        // Hidden again in the finally block of the load reply's OnData.
        clsStatic.ShowHourglass(this);

        mobjConnection = clsConnection.CreateConnection(this);

        clsStatic.SetTitleDefault(this);

        findViewById(R.id.btnMenuPicPhoto).setOnClickListener(this);

        mtxtNotiz = findViewById(R.id.txtNotiz);

        // Pans the window instead of resizing it, so the focused note text stays visible above the
        // soft keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        mimgPicture = findViewById(R.id.imgPicture);

        Bundle extras = getIntent().getExtras();
        // Extras mean an existing note: its ID comes from the "ID" extra and delete is offered;
        // without extras "0" marks a new note and the delete button is hidden.
        if (extras != null) {
            mtxtNotiz.setTag(extras.getString("ID"));
            findViewById(R.id.btnMenuPicDelete).setVisibility(View.VISIBLE);
        } else {
            mtxtNotiz.setTag("0");
            findViewById(R.id.btnMenuPicDelete).setVisibility(View.INVISIBLE);
        }

        // Handles the Notiz_GetByID reply: sets the three buttons from the request settings, then
        // fills the text and picture.
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> aerrRequestError) {
                clsStatic.BasicErrorHandling(aerrRequestError, NotizEditActivity.this);
            }

            @Override
            public void OnData(JSONObject objData, HashMap<String, clsRequestSettings> objRequestSettings, ArrayList<UIText> arrUITexts) {
                ImageButton btnMenuPicPhoto = findViewById(R.id.btnMenuPicPhoto);
                ImageButton btnMenuPicSave = findViewById(R.id.btnMenuPicSave);
                ImageButton btnMenuPicDelete = findViewById(R.id.btnMenuPicDelete);

                try {
                    // Kept for the dialogs and messages that the delete action shows later.
                    mUITexts = arrUITexts;

                    // Each of the three buttons is enabled only when its setting exists and its
                    // Value equals "true" ignoring case. For example "TRUE" enables it, while
                    // "yes" or a missing key disables it and shows the disabled icon.
                    if (objRequestSettings.containsKey("AllowMenuCamera")) {
                        if (objRequestSettings.get("AllowMenuCamera").Value.equalsIgnoreCase("true")) {
                            btnMenuPicPhoto.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_camera));
                            btnMenuPicPhoto.setEnabled(true);
                        } else {
                            btnMenuPicPhoto.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_camera_disabled));
                            btnMenuPicPhoto.setEnabled(false);
                        }
                    } else {
                        btnMenuPicPhoto.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_camera_disabled));
                        btnMenuPicPhoto.setEnabled(false);
                    }


                    if (objRequestSettings.containsKey("AllowMenuSave")) {
                        if (objRequestSettings.get("AllowMenuSave").Value.equalsIgnoreCase("true")) {
                            btnMenuPicSave.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_save));
                            btnMenuPicSave.setEnabled(true);
                        } else {
                            btnMenuPicSave.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_save_disabled));
                            btnMenuPicSave.setEnabled(false);
                        }
                    } else {
                        btnMenuPicSave.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_save_disabled));
                        btnMenuPicSave.setEnabled(false);
                    }

                    if (objRequestSettings.containsKey("AllowMenuDelete")) {
                        if (objRequestSettings.get("AllowMenuDelete").Value.equalsIgnoreCase("true")) {
                            btnMenuPicDelete.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_delete));
                            btnMenuPicDelete.setEnabled(true);
                        } else {
                            btnMenuPicDelete.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_delete_disabled));
                            btnMenuPicDelete.setEnabled(false);
                        }
                    } else {
                        btnMenuPicDelete.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_delete_disabled));
                        btnMenuPicDelete.setEnabled(false);
                    }

                    // The note is nested under "clsAuftrag"; its ID replaces the tag. "Active"
                    // decides whether Text2 is decoded as the picture or the picture view is
                    // removed from the layout.
                    if (objData != null) {
                        objData = objData.getJSONObject("clsAuftrag");

                        // The tag may now hold an Integer instead of the initial String; every
                        // reader calls toString(), so either type works.
                        mtxtNotiz.setTag(objData.getInt("ID"));
                        mtxtNotiz.setText(JSONHelper.GetString(objData, "Text"));
                        if (objData.getBoolean("Active")) {
                            mimgPicture.setImageBitmap(clsStatic.DeserializePNG(JSONHelper.GetString(objData, "Text2")));
                            mimgPicture.setVisibility(View.VISIBLE);
                        } else {
                            mimgPicture.setVisibility(View.GONE);
                        }
                    } else {
                        // A reply without data is treated as a new note with ID 0.
                        mtxtNotiz.setTag(0);
                    }
                } catch (Exception e) {
                    clsStatic.ReportMobileException(NotizEditActivity.this, e);
                } finally {
                    clsStatic.HideHourglass();
                }
            }
        });
        // Runs right after the listener is set. The tag still holds the intent ID or "0", because
        // the reply has not arrived yet.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("IDANotiz", mtxtNotiz.getTag().toString());

        // Servers below 2.56 get PNG, later ones JPG; for example 2.55 sends "PNG" and 2.56 sends
        // "JPG".
        if (clsStatic.Settings().ServerVersion() < 2.56) {
            parameters.put("PictureFormat", "PNG");
        } else {
            parameters.put("PictureFormat", "JPG");
        }

        mobjConnection.SendData("Notiz_GetByID", parameters);
    }

    /**
     * Asks for confirmation before deleting. Only "Yes" sends Notiz_Delete for the ID in the tag;
     * "No" just closes the dialog.
     */
    public void btnMenuPicDelete_Click(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.msgTitle));
        builder.setMessage(clsStatic.GetTranslatedTextOfPageAndKey("NotizEditQuestionAbortText", Constants.PAGE_NAME, mUITexts, getString(R.string.NotizEditQuestionAbortText)));
        builder.setCancelable(true);

        builder.setNegativeButton(
                clsStatic.Settings().TranslatedTexts().get("msgNo"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.setPositiveButton(
                clsStatic.Settings().TranslatedTexts().get("msgYes"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Hidden in the finally block of the delete reply.
                        clsStatic.ShowHourglass(NotizEditActivity.this);

                        mobjConnection.setListener(new IConnectionListener() {
                            @Override
                            public void OnError(List<clsRequestError> aerrRequestError) {
                                clsStatic.BasicErrorHandling(aerrRequestError, NotizEditActivity.this);
                            }

                            @Override
                            public void OnData(JSONObject objData, HashMap<String, clsRequestSettings> objRequestSettings, ArrayList<UIText> arrUITexts) {
                                try {
                                    // Only the presence of the key counts, not its value. Without
                                    // it the screen stays open and shows msgNoDelete.
                                    if (objRequestSettings.containsKey("ItemDeleted")) {
                                        NotizEditActivity.this.finish();
                                    } else {
                                        clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgNoDelete", Constants.PAGE_NAME, mUITexts, getString(R.string.msgNoDelete)), NotizEditActivity.this);
                                    }
                                } catch (Exception e) {
                                    clsStatic.ReportMobileException(NotizEditActivity.this, e);
                                } finally {
                                    clsStatic.HideHourglass();
                                }
                            }
                        });
                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("IDANotiz", mtxtNotiz.getTag().toString());
                        // Same picture format rule as the load request in onCreate.
                        if (clsStatic.Settings().ServerVersion() < 2.56) {
                            parameters.put("PictureFormat", "PNG");
                        } else {
                            parameters.put("PictureFormat", "JPG");
                        }
                        mobjConnection.SendData("Notiz_Delete", parameters);

                        // The dialog closes right after sending; the outcome arrives later through
                        // the listener set above.
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Saves the current text under the ID in the tag, which String2Long turns into a Long; a new
     * note is sent as 0.
     */
    public void btnMenuPicSave_Click(View view) {
        try {
            UploadImageTask saveTask = new UploadImageTask(clsStatic.String2Long(mtxtNotiz.getTag().toString()), mtxtNotiz.getText().toString());

            saveTask.execute();
        } catch (Exception e) {
            clsStatic.ReportMobileException(this, e);
        } finally {
            // Runs as soon as the task has been started, not when its reply arrives.
            clsStatic.HideHourglass();
        }
    }

    /**
     * Sends the note text with Notiz_Save off the UI thread. When the reply contains "IDANotiz",
     * the new photo is uploaded under that returned ID rather than under the ID that was sent,
     * which is 0 for a new note. The screen closes on the last good reply (save, or photo); after
     * an error it stays open with the note as edited.
     */
    class UploadImageTask extends AsyncTask<Void, Void, Void> {
        /**
         * Sent unchanged as the parameters of Notiz_Save.
         */
        private HashMap<String, String> mArguments;

        UploadImageTask(final Long aIDANotiz, final String aNotiz) {
            // The values are fixed here when the task is built, so later edits to the text view
            // are not included. For example 0L becomes "0".
            mArguments = new HashMap<String, String>() {{
                put("IDANotiz", aIDANotiz.toString());
                put("Notiz", aNotiz);
            }};
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground(Void... params) {
            // Replaces the connection's listener from the background thread before Notiz_Save is
            // sent. The photo reply comes back to this same listener.
            NotizEditActivity.this.mobjConnection.setListener(new IConnectionListener() {
                /** Set once the photo is sent: its reply comes back to this listener. */
                private boolean mblnPhotoSent = false;

                @Override
                public void OnError(List<clsRequestError> aerrRequestError) {
                    clsStatic.BasicErrorHandling(aerrRequestError, NotizEditActivity.this);
                }

                @Override
                public void OnData(JSONObject objData, HashMap<String, clsRequestSettings> objRequestSettings, ArrayList<UIText> arrUITexts) {
                    try {
                        if (objRequestSettings.containsKey("IDANotiz")) {
                            // A second save after a failed photo upload saves the same note again.
                            mtxtNotiz.setTag(objRequestSettings.get("IDANotiz").Value);
                            // The photo is sent only when the image view shows something, a new
                            // capture exists and no photo was sent yet. It then returns, so the
                            // screen stays open for the photo reply. Example: a new note saves,
                            // the reply has IDANotiz "17", the tag becomes "17", the bitmap is
                            // sent under "17"; on the photo reply mblnPhotoSent is true, so finish
                            // runs.
                            if (NotizEditActivity.this.mimgPicture.getDrawable() != null) {
                                if (NotizEditActivity.this.mblnNewPicture && !mblnPhotoSent) {
                                    mblnPhotoSent = true;
                                    NotizEditActivity.this.mobjConnection.SendPhoto(NotizEditActivity.this.mImageBitmap, objRequestSettings.get("IDANotiz").Value);
                                    return;
                                }
                            }
                        }
                        NotizEditActivity.this.finish();
                    } catch (Exception e) {
                        clsStatic.ReportMobileException(NotizEditActivity.this, e);
                    }
                }
            });
            // Passes the arguments built in the constructor.
            NotizEditActivity.this.mobjConnection.SendData("Notiz_Save", mArguments);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once doInBackground returns.
            clsStatic.HideHourglass();
        }
    }

    /**
     * Only the photo button is registered with this listener in onCreate, so any click here starts
     * a capture. Nothing happens when no camera app can handle the intent.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // Also sets mCurrentPhotoPath to this file.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.i(ContentValues.TAG, "IOException");
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoFileUri;
                // From API 23 on, the output is passed as a FileProvider content URI; older
                // versions get a plain file URI. The content URI comes from a further
                // createImageFile call, which resets mCurrentPhotoPath, so onActivityResult reads
                // the file that the camera was told to write.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        photoFileUri = FileProvider.getUriForFile(this, "ch.gardatra.mobile.fileprovider", createImageFile());
                    } catch (IOException exc) {
                        exc.printStackTrace();
                        photoFileUri = null;
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);
                } else {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                }

                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignores other request codes and cancelled captures, so the previous picture and flags
        // stay as they were.
        if ((requestCode == REQUEST_IMAGE_CAPTURE) && (resultCode == RESULT_OK)) {
            // A one-element array, because scanFile below takes the paths as a String array.
            String[] imagePath = {""};
            try {
                // Parsing drops the "file:" scheme, for example "file:/x/y.png" gives "/x/y.png".
                // A null path throws and leaves the empty string.
                Uri photoFileUri = Uri.parse(this.mCurrentPhotoPath);
                imagePath[0] = photoFileUri.getPath();
            } catch (Exception ex) {
                imagePath[0] = "";
            }
            // An empty path leaves the picture, the bitmap and the flag unchanged.
            if (imagePath[0] != null && !imagePath[0].equals("")) {
                mblnNewPicture = true;
                try (FileInputStream stream = new FileInputStream(new File(imagePath[0]))) {
                    // decodeStream returns null when the file cannot be decoded as an image.
                    this.mImageBitmap = BitmapFactory.decodeStream(stream);
                } catch (IOException ex) {
                    return;
                }

                // Registers the new file with the media store; the completion callback does
                // nothing.
                MediaScannerConnection.scanFile(this, imagePath, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });

                // After this the image view has a drawable, which the save task checks before
                // uploading.
                this.mimgPicture.setImageBitmap(mImageBitmap);
                this.mimgPicture.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Each call creates a new empty file named "PNG_" plus the yyyyMMdd_HHmmss time, an "_", a
     * random part added by createTempFile and ".png". It goes in the app's external pictures
     * folder, and each call overwrites mCurrentPhotoPath.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = clsStatic.FormatDate(new Date(), "yyyyMMdd_HHmmss");
        String imageFileName = "PNG" + "_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".png",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the file path for onActivityResult
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Page key used to look up this screen's translated texts.
     */
    class Constants {
        static final String PAGE_NAME = "NotizEdit";
    }
}
