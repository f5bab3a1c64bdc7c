/*
 * Takes a photo through an external camera app and loads it back as a Bitmap. TakeImage checks
 * permissions, creates an empty .png file in the app's external pictures folder, and starts the
 * camera with that file as its output. CreateImageFile records the file's location in
 * mCurrentPhotoPath. The owning activity must pass the resultCode from its onActivityResult to
 * HandleActivityResult on the same instance. That method decodes the file and asks the media
 * scanner to index it.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import ch.gardatra.mobile.admiamobileterminal.Permission.Permission;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageHelper
{
    private Activity mActivity;
    /**
     * Set only by CreateImageFile, as a "file:" URI string. HandleActivityResult depends on it, so
     * TakeImage must have run on this instance first.
     */
    private String mCurrentPhotoPath;

    public ImageHelper(Activity activity)
    {
        mActivity = activity;
    }

    public void TakeImage(int RequestCode)
    {
        // When the permission check fails, no camera intent is started.
        if (!CheckPermission())
        {
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null)
        {
            // Create the File where the photo should go
            File photoFile = null;
            try
            {
                photoFile = CreateImageFile();

                // From Android M onwards the file is shared through a FileProvider content URI,
                // whose authority must match a provider declared by the app; older versions get a
                // plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    Uri photoURI = FileProvider.getUriForFile(mActivity, "ch.gardatra.mobile.provider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                }
                else
                {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                }

                mActivity.startActivityForResult(takePictureIntent, RequestCode);
            }
            catch (IOException ex)
            {
                // If the file cannot be created, the camera is not started and only a log entry
                // remains.
                Log.i(ContentValues.TAG, "IOException");
            }
        }
    }

    public Bitmap HandleActivityResult(int resultCode)
    {
        Bitmap bitmap = null;

        if (resultCode == Activity.RESULT_OK)
        {
            // Parsing the "file:" string and taking getPath yields the absolute file path again.
            Uri contentUri = Uri.parse(mCurrentPhotoPath);
            String path = contentUri.getPath();
            if (path == null || path.equals(""))
            {
                return null;
            }

            try (FileInputStream stream = new FileInputStream(new File(path)))
            {
                // decodeStream returns null when the file holds no decodable image, for example
                // when the camera wrote nothing.
                bitmap = BitmapFactory.decodeStream(stream);
            }
            catch (IOException exception)
            {
                return bitmap;
            }

            MediaScannerConnection.scanFile(mActivity, new String[]{contentUri.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener()
            {
                public void onScanCompleted(String path, Uri uri){}
            });
        }

        return bitmap;
    }

    private boolean CheckPermission()
    {
        return Permission.CheckPermissions(mActivity, mActivity.getString(R.string.msgCameraAndStorage), Permission.PermissionEnum.Permission_Camera, Permission.PermissionEnum.Permission_ReadStorage, Permission.PermissionEnum.Permission_WriteStorage);
    }

    private File CreateImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.GERMAN).format(new Date());
        // createTempFile inserts a random part before ".png", so two photos taken in the same
        // second still get distinct names.
        String imageFileName = "PNG_" + timeStamp + "_";
        File storageDir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".png", storageDir);

        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }
}
