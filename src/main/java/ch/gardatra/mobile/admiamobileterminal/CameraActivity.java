/*
 * Runs a repeating photo-capture loop: onCreate launches the system camera with an output file in
 * the app's external Pictures folder, and each successful capture is decoded to a bitmap and sent
 * through the connection. When the server answers with data, the camera opens again for the next
 * photo. A cancelled capture ends the activity. mCurrentPhotoPath links the two halves:
 * createImageFile sets it before the camera starts, and onActivityResult reads it back to find the
 * image.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CameraActivity extends AppCompatActivity {
    private clsConnection mobjConnection = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        mobjConnection = clsConnection.CreateConnection(this);
        clsStatic.SetTitleDefault(this);
        openCamera();
    }

    /**
     * Request code that lets onActivityResult recognise the camera's reply.
     */
    private final int REQUEST_IMAGE_CAPTURE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // The stored path carries a "file:" scheme, so parsing it and taking getPath yields
            // the plain filesystem path.
            Uri uri = Uri.parse(mCurrentPhotoPath);
            if (uri.getPath() != null) {
                File myFile = new File(uri.getPath());
                Bitmap myBitmap;
                // try-with-resources closes the stream; if reading fails the method returns early,
                // nothing is sent and the activity stays open.
                try (FileInputStream stream = new FileInputStream(myFile)) {
                    myBitmap = BitmapFactory.decodeStream(stream);
                } catch (IOException exException) {
                    return;
                }

                // The connection holds one listener, so it is installed before SendPhoto. A data
                // reply reopens the camera, which keeps the loop going; an error only hides the
                // hourglass.
                mobjConnection.setListener(new IConnectionListener() {
                    @Override
                    public void OnError(List<clsRequestError> errors) {
                        clsStatic.HideHourglass();
                    }

                    @Override
                    public void OnData(JSONObject objSet, HashMap<String, clsRequestSettings> hashValues, ArrayList<UIText> arrFilter) {
                        clsStatic.HideHourglass();
                        openCamera();
                    }
                });
                clsStatic.ShowHourglass(this);
                mobjConnection.SendPhoto(myBitmap, "0");
            }
        } else {
            // Any other request code, or a capture that did not return RESULT_OK (such as the user
            // cancelling), closes the activity.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Set by createImageFile and read in onActivityResult after the camera returns.
     */
    private String mCurrentPhotoPath;

    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException exException) {
                Log.i(ContentValues.TAG, "IOException");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // On API 23 and above the camera receives a content URI from the FileProvider
                // authority. Older versions get a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Uri photoURI = null;
                    try {
                        // createImageFile runs a second time here, so mCurrentPhotoPath names this
                        // newer file, which is the one handed to the camera.
                        photoURI = FileProvider.getUriForFile(this, "ch.gardatra.mobile.fileprovider", createImageFile());
                    } catch (IOException exException) {
                        exException.printStackTrace();
                    }
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                } else {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                }
                // The result arrives in onActivityResult under REQUEST_IMAGE_CAPTURE.
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Builds the name from a timestamp prefix, random digits added by createTempFile, and a ".png"
     * suffix. It also remembers the path for onActivityResult.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "PNG_" + clsStatic.FormatDate("yyyyMMdd_HHmmss") + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName, /* prefix */
                ".png",        /* suffix */
                storageDir     /* directory */
        );

        // Remember the file: path of the photo
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }
}
