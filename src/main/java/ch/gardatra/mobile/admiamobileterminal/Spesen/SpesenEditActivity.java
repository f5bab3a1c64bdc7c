/*
 * Shows one expense entry in an edit form, fills it from a server request chosen by the launch
 * extras, and sends the edited values back to save or delete it. onCreate picks the request: a new
 * entry, an entry by ID, by barcode or by catalog ID, or travel costs from kilometres and hours.
 * Each reply goes through ShowData, which decides from an EditStateEnum and the reply's settings
 * which fields are editable, fills the views and keeps the reply in mData for Save. A receipt
 * photo from the camera or the photo picker is shown and sent to ScanExpense, whose reply refills
 * the form in the ID state. Save reads the record ID from the tag on txtSpesenNr and the order
 * from mSelectedOrder, which the order picker can replace.
 */
package ch.gardatra.mobile.admiamobileterminal.Spesen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import ch.gardatra.mobile.admiamobileterminal.AuftragActivity;
import ch.gardatra.mobile.admiamobileterminal.ImageHelper;
import ch.gardatra.mobile.admiamobileterminal.Permission.Permission;
import ch.gardatra.mobile.admiamobileterminal.R;
import ch.gardatra.mobile.admiamobileterminal.Spesen.Request.IRequestDeleteListener;
import ch.gardatra.mobile.admiamobileterminal.Spesen.Request.IRequestDetailListener;
import ch.gardatra.mobile.admiamobileterminal.Spesen.Request.IRequestFahrspesenListener;
import ch.gardatra.mobile.admiamobileterminal.Spesen.Request.IRequestSaveListener;
import ch.gardatra.mobile.admiamobileterminal.Spesen.Request.Request;
import ch.gardatra.mobile.admiamobileterminal.UIText;
import ch.gardatra.mobile.admiamobileterminal.clsStatic;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class SpesenEditActivity extends AppCompatActivity {

    /**
     * Built in onCreate after setContentView, because its constructor looks up every view by ID;
     * all later methods reach the views through it.
     */
    private ViewHolder mViewHolder;

    /**
     * Wraps the server calls used here (GetByID, GetByBarcode, GetByCatalogID, GetFahrspesen,
     * ScanExpense, Save, Delete); each one answers through a listener whose callback updates this
     * activity.
     */
    private Request mRequest;
    /**
     * Holds the last reply passed to ShowData, or the empty draft kept when a barcode finds no
     * entry; Save sends it along with the field values, and it stays null until some reply
     * arrives.
     */
    private Request.DetailData.Data mData = null;

    /**
     * Backs the date picker: the dialog opens at its current value, and the chosen day is written
     * back here. It starts at the current time and ShowData never sets it, so after a record is
     * loaded the picker still opens at the last picked date, not at the date shown.
     */
    private final Calendar mCalendar = Calendar.getInstance();

    /**
     * Bitmap decoded from the last picked or captured photo; it is shown in mimgPicture and passed
     * to ScanExpense.
     */
    private Bitmap mImageBitmap;
    private ImageHelper mImageHelper;
    /**
     * Set by createImageFile to "file:" plus the absolute path, so the camera callback can parse
     * it back into a URI for that same file.
     */
    private String mCurrentPhotoPath;

    /**
     * This stays 0 (no order) until an order is loaded with the record or picked in AuftragActivity.
     */
    private Long mSelectedOrder = 0L;
    /**
     * Translated labels handed over in the "UITexts" extra; every message lookup passes this list
     * with Constants.PAGE_NAME, and it stays empty when the extra is missing.
     */
    private ArrayList<UIText> mUITexts = new ArrayList<>();

    /**
     * Only onActivityResult checks this code; a result carrying it runs PrepareSave again.
     */
    private static final int REQUESTCODE_SAVE   = 2;

    /**
     * Selects in ShowData which fields stay editable and in SetCursorPosition which field gets
     * focus: New and ID focus the number, Catalog and Fahrspesen focus the quantity.
     */
    private enum EditStateEnum {
        EditState_New,
        EditState_Catalog,
        EditState_ID,
        EditState_Fahrspesen
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spesen_edit);
        // Shown here and hidden in the finally block of ShowData once a reply has been displayed.
        clsStatic.ShowHourglass(this);
        clsStatic.SetTitle(this);

        mRequest = new Request(this);
        mViewHolder = new ViewHolder(this);

        mImageHelper = new ImageHelper(this);

        // A false tag lets PrepareSave save without asking; ShowData replaces it with
        // Ask4DeleteVisum only when saving is allowed.
        mViewHolder.btnMenuPicSave.setTag(false);
        // ID 0 until ShowData sets the record's ID: a form that was never loaded is saved as a new
        // entry.
        mViewHolder.txtSpesenNr.setTag(0L);

        //Datepicker with Callback-Methode
        final DatePickerDialog.OnDateSetListener lDate = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Only year, month and day change, so the time of day from Calendar.getInstance
                // stays; monthOfYear is zero-based like Calendar.MONTH, so it is stored as it
                // comes.
                mCalendar.set(Calendar.YEAR, year);
                mCalendar.set(Calendar.MONTH, monthOfYear);
                mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                mViewHolder.txtDate.setText(clsStatic.FormatDate(mCalendar.getTime()));
            }
        };

        mViewHolder.txtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Event-Handler, DatePicker wird aufgerufen
                new DatePickerDialog(SpesenEditActivity.this, lDate,
                        mCalendar.get(Calendar.YEAR),
                        mCalendar.get(Calendar.MONTH),
                        mCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        // Today's date in the short German format, as a default until ShowData writes the record's
        // date over it.
        mViewHolder.txtDate.setText(DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMAN).format(new Date()));


        // The extras decide which request fills the form and are checked in this order: ID,
        // Barcode, IDSpesenCatalog, then FahrspesenKm together with FahrspesenH. With none of
        // these, or with no extras at all, an empty new entry is requested.
        final Bundle extras = getIntent().getExtras();
        if (extras == null) {
//Neue Spesen
            mRequest.GetByID(new IRequestDetailListener() {
                @Override
                public void OnData(Request.DetailData.Data detailData, Request.DetailSettings detailSettings) {
                    ShowData(detailData, detailSettings, EditStateEnum.EditState_New);
                }
            });
        } else {
            // The translations are applied before any request starts, so the messages shown in the
            // callbacks below can already use them.
            final Object lUITexts = getIntent().getExtras().get("UITexts");
            if (lUITexts instanceof ArrayList<?>) {
                mUITexts = (ArrayList<UIText>) lUITexts;
                clsStatic.SetTranslatedTexts(this, mUITexts);
            }
            // The ID travels as a string extra and is parsed to a long, with "0" when the value is
            // missing.
            if (extras.containsKey("ID")) {
//"normale" Spesen
                mRequest.GetByID(Long.parseLong(extras.getString("ID", "0")), new IRequestDetailListener() {
                    @Override
                    public void OnData(Request.DetailData.Data detailData, Request.DetailSettings detailSettings) {
                        ShowData(detailData, detailSettings, EditStateEnum.EditState_ID);
                    }
                });
            } else if (extras.containsKey("Barcode")) {
//Zahhlung (Spesen) durch Barcode
                mRequest.GetByBarcode(extras.getString("Barcode", ""), new IRequestDetailListener() {
                    @Override
                    public void OnData(Request.DetailData.Data detailData, Request.DetailSettings detailSettings) {
                        // Without a matching catalog entry the form is not filled: the user gets a
                        // message, and the cursor still moves to the quantity field as for a
                        // catalog entry.
                        if (detailSettings.FoundTuppel()) {
                            ShowData(detailData, detailSettings, EditStateEnum.EditState_Catalog);
                        } else {
                            clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgNoTuppelForBarcode_Text", Constants.PAGE_NAME, mUITexts, getString(R.string.msgNoTuppelForBarcodeText)), SpesenEditActivity.this);
                            // The empty draft of the reply is what Save sends with a typed entry.
                            mData = detailData;
                            SetCursorPosition(EditStateEnum.EditState_Catalog);
                        }
                    }
                });
            } else if (extras.containsKey("IDSpesenCatalog")) {
//Zahlung (Spesen) durch ID des Katalogeintrages
                mRequest.GetByCatalogID(extras.getString("IDSpesenCatalog", ""), new IRequestDetailListener() {
                    @Override
                    public void OnData(Request.DetailData.Data detailData, Request.DetailSettings detailSettings) {
                        ShowData(detailData, detailSettings, EditStateEnum.EditState_Catalog);
                    }
                });
            } else if (extras.containsKey("FahrspesenKm") && extras.containsKey("FahrspesenH")) {
//Fahrspesen
                mRequest.GetFahrspesen(extras.getString("FahrspesenKm"), extras.getString("FahrspesenH"), new IRequestFahrspesenListener() {
                    @Override
                    public void OnData(Request.DetailData.Data detailData, Request.DetailSettings detailSettings) {
                        ShowData(detailData, detailSettings, EditStateEnum.EditState_Fahrspesen);
                    }

                    @Override
                    public void OnError() {
                        // On an error ShowData is never reached, and the message goes through
                        // ShowMessageFinish rather than ShowMessage.
                        clsStatic.ShowMessageFinish(clsStatic.GetTranslatedTextOfPageAndKey("msgErrorOldWebservice", Constants.PAGE_NAME, mUITexts, getString(R.string.msgErrorOldWebservice)), SpesenEditActivity.this);
                    }
                });
            } else {
//Neue Spesen
                mRequest.GetByID(new IRequestDetailListener() {
                    @Override
                    public void OnData(Request.DetailData.Data detailData, Request.DetailSettings detailSettings) {
                        ShowData(detailData, detailSettings, EditStateEnum.EditState_New);
                    }
                });
            }
        }
    }

    /**
     * Click handler for the camera button: item 0 of the chooser starts the camera and item 1 the
     * photo picker; dismissing the dialog starts neither.
     */
    public void btnMenuPicCamera_Click(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose Image Source")
                .setItems(new String[]{"Camera", "Gallery"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: startCameraIntent(); break;
                            case 1: startGalleryIntent(); break;
                        }
                    }
                });
        builder.create().show();
    }


    private void startCameraIntent() {
        // Nothing happens when the permission check fails or when no installed app handles
        // ACTION_IMAGE_CAPTURE.
        if (Permission.CheckPermissions(this, getString(R.string.msgCameraAndStorage), Permission.PermissionEnum.Permission_Camera)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity(this.getPackageManager()) != null) {
                File photoFile;
                try {
                    // The file is created before the camera starts so the camera has a target; if
                    // creating it fails, only a log entry is written and no camera starts.
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    Log.i(ContentValues.TAG, "IOException");
                    return;
                }
                // The camera writes through a content URI that the FileProvider builds for this
                // authority, while mCurrentPhotoPath keeps the file: form of the same path for
                // reading the picture back.
                Uri photoURI = FileProvider.getUriForFile(this, "ch.gardatra.mobile.fileprovider", photoFile);
                cameraLauncher.launch(photoURI);
            }
        }
    }

    private void startGalleryIntent() {
        // Gallery picker using PhotoPicker
        pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /**
     * Registered in a field initializer, so the launcher exists before the activity starts, as
     * registerForActivityResult requires; the camera and order launchers below follow the same
     * rule.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> pickMedia = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(),
            uri -> {
                // The hourglass is hidden here only when nothing was picked. Otherwise the scan
                // callback hides it, or handleImageSelection when the picture cannot be opened.
                clsStatic.ShowHourglass(this);
                // Handle the selected image
                if (uri != null) {
                    handleImageSelection(uri);
                }
                else {
                    clsStatic.HideHourglass();
                }
            });

    /**
     * Receives true when the camera stored a picture in the file passed at launch; on false
     * nothing in the form changes.
     */
    private final ActivityResultLauncher<Uri> cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.TakePicture(),
            result -> {
                // Handle the captured image
                if (result) {
                    // ImageUri should contain the image URI
                    Uri imageUri = Uri.parse(mCurrentPhotoPath);
                    // Process the captured image using imageUri
                    handleImageSelection(imageUri);
                }
            });

    /**
     * Decodes the picture at imageUri, shows it and sends it to ScanExpense. The scan reply
     * refills the form through ShowData in the ID state, so the values it returns replace what was
     * typed. A URI without a path is ignored.
     */
    private void handleImageSelection(Uri imageUri){
        // Handle the selected image
        String filePath = imageUri.getPath();
        if (filePath != null && !filePath.isEmpty()) {

            try (InputStream stream = getContentResolver().openInputStream(imageUri)) {
                // If the stream cannot be opened, the method returns early and the previously
                // shown bitmap stays; the hourglass the picker showed is hidden.
                mImageBitmap = BitmapFactory.decodeStream(stream);
            } catch (IOException ex) {
                clsStatic.HideHourglass();
                return;
            }


            // The picture is shown before the scan starts, so it stays visible while the reply is
            // awaited.
            mViewHolder.mimgPicture.setImageBitmap(mImageBitmap);
            mViewHolder.mimgPicture.setVisibility(View.VISIBLE);
            mRequest.ScanExpense(mImageBitmap, new IRequestDetailListener() {
                @Override
                public void OnData(Request.DetailData.Data detailData, Request.DetailSettings detailSettings) {
                    // ShowData already hides the hourglass in its finally block; this call hides
                    // it once more after the form is filled.
                    ShowData(detailData, detailSettings, EditStateEnum.EditState_ID);
                    clsStatic.HideHourglass();
                }
            });
        }
    }

    /**
     * Creates an empty .png file in the app's own external Pictures folder. The name is "PNG_", a
     * timestamp in the form yyyyMMdd_HHmmss and an underscore, to which createTempFile adds a
     * unique number and the suffix, so two photos taken in the same second still get separate
     * files.
     */
    private File createImageFile() throws IOException {
        String lFileTimeStamp = clsStatic.FormatDate(new java.util.Date(), "yyyyMMdd_HHmmss");
        String lImageFileName = "PNG_" + lFileTimeStamp + "_";
        // getExternalFilesDir can return null; createTempFile then falls back to the default
        // temporary folder.
        File lStorageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File lImage = File.createTempFile(lImageFileName, ".png", lStorageDir);
        mCurrentPhotoPath = "file:" + lImage.getAbsolutePath();
        return lImage;
    }

    /**
     * Click handler for the save button: the number format is checked first, then that date,
     * description, quantity and price are filled; only when both checks pass does PrepareSave run.
     */
    public void btnMenuPicSave_Click(View view) {
        String lSpesenNr = mViewHolder.txtSpesenNr.getText().toString();
        String lQuantity = mViewHolder.txtQuantity.getText().toString();
        // The pattern below accepts an optional minus, optional digits, an optional point and at
        // least one digit, or nothing at all: "12", "-3.5" and ".5" pass, while "1,5" and "12."
        // fail with msgCorrectValues.
        String lPrice = mViewHolder.txtPrice.getText().toString();

        // Quantity and price must be numbers (or empty, which the next check reports).
        if (!lQuantity.matches("(-?\\d*\\.?\\d+)?") || !lPrice.matches("(-?\\d*\\.?\\d+)?")) {
            clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgCorrectValues", Constants.PAGE_NAME, mUITexts, getString(R.string.msgCorrectValues)), this);
        } else {

            // The second description is not checked either; an empty quantity or price passes the
            // format check above but stops here with msgAllFields.
            if (mViewHolder.txtDate.getText().length() <= 0 ||
                    mViewHolder.txtDescription.getText().length() <= 0 ||
                    //Einheit kann leer sein!
                    lQuantity.length() <= 0 ||
                    lPrice.length() <= 0) {
                clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgAllFields", Constants.PAGE_NAME, mUITexts, getString(R.string.msgAllFields)), this);

            } else {
                PrepareSave();
            }
        }
    }

    /**
     * Asks whether to discard the entry. On yes, when the delete button's tag (Ask4DeleteVisum
     * from ShowData) is true, a second question, msgAsk4DeleteVisum, must be confirmed before
     * Delete runs. Delete sends the record ID from the tag on txtSpesenNr, and the activity
     * finishes after the reply whatever pOkay says.
     */
    public void btnMenuPicDelete_Click(View view) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(GetActivity());
        builder.setTitle(GetActivity().getString(R.string.msgTitle));
        builder.setMessage(clsStatic.GetTranslatedTextOfPageAndKey("SpesenEditQuestionAbortText", Constants.PAGE_NAME, mUITexts, getString(R.string.SpesenEditQuestionAbortText)));
        builder.setCancelable(true);
        // The Yes and No labels come from the shared translated texts, not from the page
        // translations in mUITexts.
        builder.setNegativeButton(
                clsStatic.Settings().TranslatedTexts().get("msgNo"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setPositiveButton(
                clsStatic.Settings().TranslatedTexts().get("msgYes"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        //bei Visums delete anzeigen
                        if (Boolean.parseBoolean(mViewHolder.btnMenuPicDelete.getTag().toString())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SpesenEditActivity.this);
                            builder.setTitle(getString(R.string.msgTitle));
                            builder.setMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgAsk4DeleteVisum", Constants.PAGE_NAME, mUITexts, getString(R.string.msgAsk4DeleteVisum)));
                            builder.setCancelable(true);
                            builder.setNegativeButton(
                                    clsStatic.Settings().TranslatedTexts().get("msgNo"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                        }
                                    });
                            builder.setPositiveButton(
                                    clsStatic.Settings().TranslatedTexts().get("msgYes"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                            clsStatic.ShowHourglass(GetActivity());
                                            mRequest.Delete(mViewHolder.txtSpesenNr.getTag().toString(), new IRequestDeleteListener() {
                                                @Override
                                                public void OnData(boolean pOkay) {
                                                    finish();
                                                }
                                            });
                                        }
                                    });
                            final AlertDialog dialogVisum = builder.create();
                            dialogVisum.show();
                        } else {
                            clsStatic.ShowHourglass(GetActivity());
                            // Same request as in the confirmed branch above, reached without the
                            // extra question.
                            mRequest.Delete(mViewHolder.txtSpesenNr.getTag().toString(), new IRequestDeleteListener() {
                                @Override
                                public void OnData(boolean pOkay) {
                                    finish();
                                }
                            });
                        }
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only REQUESTCODE_SAVE is handled, and the result code is not checked, so any return for that
     * request runs PrepareSave again; other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUESTCODE_SAVE: {
                PrepareSave();
            }
            break;
        }
    }

    /**
     * Collects the form values and sends them with mData and mSelectedOrder; quantity and price
     * are converted by StringToFloat, and the date is parsed by String2Date from the text shown in
     * txtDate.
     */
    private void Save() {
        // The ID comes from the tag on txtSpesenNr (0 until ShowData stores the record's ID), not
        // from the visible number.
        long pID = Long.parseLong(mViewHolder.txtSpesenNr.getTag().toString());
        // The visible number is sent apart from the ID, so changing the number of an existing
        // record saves it under the same ID.
        String pNr = mViewHolder.txtSpesenNr.getText().toString();
        Date pDatum = clsStatic.String2Date(mViewHolder.txtDate.getText().toString());
        String pBezeichnung = mViewHolder.txtDescription.getText().toString();
        String pBezeichnung2 = mViewHolder.txtDescription2.getText().toString();
        Float pAnzahlFloat = clsStatic.StringToFloat(mViewHolder.txtQuantity.getText().toString());
        String pEinheit = mViewHolder.txtUnit.getText().toString();
        Float pPreisFloat = clsStatic.StringToFloat(mViewHolder.txtPrice.getText().toString());

        // The form closes after the reply whatever success reports.
        mRequest.Save(pID, pNr, pDatum, pBezeichnung, pBezeichnung2, pAnzahlFloat, pEinheit, pPreisFloat, mData, mSelectedOrder, new IRequestSaveListener() {
            @Override
            public void OnData(boolean success) {
                Close();
            }
        });
    }

    /**
     * When the save button's tag (Ask4DeleteVisum from ShowData) is true, the user must confirm
     * msgAsk4DeleteVisum first; No only closes the dialog, and nothing is saved.
     */
    private void PrepareSave() {
        if (Boolean.parseBoolean(mViewHolder.btnMenuPicSave.getTag().toString())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.msgTitle));
            builder.setMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgAsk4DeleteVisum", Constants.PAGE_NAME, mUITexts, getString(R.string.msgAsk4DeleteVisum)));
            builder.setCancelable(true);
            builder.setPositiveButton(
                    clsStatic.Settings().TranslatedTexts().get("msgYes"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Save();
                        }
                    });
            builder.setNegativeButton(
                    clsStatic.Settings().TranslatedTexts().get("msgNo"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Save();
        }
    }

    /**
     * Hides a keyboard that was shown implicitly, sets CloseOverview(true) in the shared settings,
     * then finishes the activity.
     */
    private void Close() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        }
        clsStatic.Settings().CloseOverview(true);
        finish();
    }

    /**
     * Applies one server reply: enables the fields for the state and the settings, fills the
     * views, sets the button tags and the focus, and only then keeps pData in mData. A reply that
     * throws on the way is reported and leaves the previous mData; the hourglass is hidden in
     * every case.
     */
    private void ShowData(Request.DetailData.Data pData, Request.DetailSettings detailSettings, EditStateEnum pEditState) {
        try {
            switch (pEditState) {
                case EditState_New:
                    // New entry: every text field follows AllowMenuSave, the second description
                    // also needs server version 3.2 or higher, and the document number stays
                    // read-only.
                    mViewHolder.txtDate.setEnabled(detailSettings.AllowMenuSave());
                    mViewHolder.txtSpesenNr.setEnabled(detailSettings.AllowMenuSave());
                    mViewHolder.txtDescription.setEnabled(detailSettings.AllowMenuSave());
                    if (clsStatic.Settings().ServerVersion() >= 3.2) {
                        mViewHolder.lblDescription2.setEnabled(detailSettings.AllowMenuSave());
                        mViewHolder.txtDescription2.setEnabled(detailSettings.AllowMenuSave());
                    } else {
                        mViewHolder.lblDescription2.setEnabled(false);
                        mViewHolder.txtDescription2.setEnabled(false);
                    }
                    mViewHolder.txtQuantity.setEnabled(detailSettings.AllowMenuSave());
                    mViewHolder.txtUnit.setEnabled(detailSettings.AllowMenuSave());
                    mViewHolder.txtPrice.setEnabled(detailSettings.AllowMenuSave());
                    mViewHolder.txtDocumentNumber.setEnabled(false);
                    break;
                // Catalog entry: number, description, unit and second description come from the
                // catalog and stay locked; only the date and quantity follow AllowMenuSave.
                case EditState_Catalog:
                    mViewHolder.txtDate.setEnabled(detailSettings.AllowMenuSave());
                    mViewHolder.txtSpesenNr.setEnabled(false);
                    mViewHolder.txtDescription.setEnabled(false);
                    mViewHolder.lblDescription2.setEnabled(false);
                    mViewHolder.txtDescription2.setEnabled(false);
                    mViewHolder.txtQuantity.setEnabled(detailSettings.AllowMenuSave());
                    mViewHolder.txtUnit.setEnabled(false);
                    // The price is locked only when the reply carries a non-zero price: "12.50"
                    // locks it, while "", "0" and "0.00" (which Float.valueOf reads as 0) leave it
                    // editable. A price text that is not a number throws here and ends in the
                    // catch block below.
                    if (!pData.Preis().equals("") && !pData.Preis().equals("0") && Float.valueOf(pData.Preis()) != 0) {
                        mViewHolder.txtPrice.setEnabled(false);
                    } else {
                        mViewHolder.txtPrice.setEnabled(detailSettings.AllowMenuSave());
                    }
                    mViewHolder.txtDocumentNumber.setEnabled(false);
                    break;
                case EditState_ID:
                    // The date is editable only for a record not yet saved (ID 0) and when saving
                    // is allowed; an existing record keeps its date.
                    mViewHolder.txtDate.setEnabled((pData.ID() == 0 && detailSettings.AllowMenuSave()));
                    mViewHolder.txtSpesenNr.setEnabled(detailSettings.AllowMenuSave());
                    mViewHolder.txtDescription.setEnabled(detailSettings.AllowMenuSave());
                    if (clsStatic.Settings().ServerVersion() >= 3.2) {
                        mViewHolder.lblDescription2.setEnabled(detailSettings.AllowMenuSave());
                        mViewHolder.txtDescription2.setEnabled(detailSettings.AllowMenuSave());
                    } else {
                        mViewHolder.lblDescription2.setEnabled(false);
                        mViewHolder.txtDescription2.setEnabled(false);
                    }
                    mViewHolder.txtQuantity.setEnabled(detailSettings.AllowMenuSave());
                    mViewHolder.txtUnit.setEnabled(detailSettings.AllowMenuSave());
                    mViewHolder.txtPrice.setEnabled(detailSettings.AllowMenuSave());
                    mViewHolder.txtDocumentNumber.setEnabled(false);
                    break;
                // Travel costs: unit and price follow the catalog rules, but the number and both
                // descriptions stay editable.
                case EditState_Fahrspesen:
                    mViewHolder.txtDate.setEnabled(detailSettings.AllowMenuSave());
                    mViewHolder.txtSpesenNr.setEnabled(detailSettings.AllowMenuSave());
                    mViewHolder.txtDescription.setEnabled(detailSettings.AllowMenuSave());
                    if (clsStatic.Settings().ServerVersion() >= 3.2) {
                        mViewHolder.lblDescription2.setEnabled(detailSettings.AllowMenuSave());
                        mViewHolder.txtDescription2.setEnabled(detailSettings.AllowMenuSave());
                    } else {
                        mViewHolder.lblDescription2.setEnabled(false);
                        mViewHolder.txtDescription2.setEnabled(false);
                    }
                    mViewHolder.txtQuantity.setEnabled(detailSettings.AllowMenuSave());
                    mViewHolder.txtUnit.setEnabled(false);
                    if (!pData.Preis().equals("") && !pData.Preis().equals("0") && Float.valueOf(pData.Preis()) != 0) {
                        mViewHolder.txtPrice.setEnabled(false);
                    } else {
                        mViewHolder.txtPrice.setEnabled(detailSettings.AllowMenuSave());
                    }
                    mViewHolder.txtDocumentNumber.setEnabled(false);
                    break;
            }
            // The values are filled the same way for every state, after the enable rules above.
            mViewHolder.txtDate.setText(clsStatic.FormatDate(pData.Datum()));
            mViewHolder.txtSpesenNr.setText(pData.Nr());
            // The record ID kept in this tag is what Save and Delete send; it replaces the 0 set
            // in onCreate.
            mViewHolder.txtSpesenNr.setTag(pData.ID());
            mViewHolder.txtDescription.setText(pData.Bezeichnung());

            // An empty order text leaves whatever the field already shows.
            if (pData.OrderText() != null && !pData.OrderText().equals("")) {
                mViewHolder.txtOrderText.setText(pData.OrderText());
            }
            // A missing or 0 order leaves mSelectedOrder as it is, so an order picked before a
            // scan reply is kept.
            if (pData.IDAuftrag() != null && !pData.IDAuftrag().equals(0L)) {
                mSelectedOrder = pData.IDAuftrag();
            }
            // disable Auftrag-details if version is too low
            if (clsStatic.Settings().ServerVersion() < 23.0) {
                mViewHolder.txtOrderText.setVisibility(View.GONE);
                mViewHolder.lblOrderText.setVisibility(View.GONE);
                mViewHolder.btnSearchOrder.setVisibility(View.GONE);
            } else {
                mViewHolder.txtOrderText.setVisibility(View.VISIBLE);
                mViewHolder.lblOrderText.setVisibility(View.VISIBLE);
                mViewHolder.btnSearchOrder.setVisibility(View.VISIBLE);
            }

            // Below version 3.2 the second description is cleared and greyed out, so Save sends it
            // as an empty string.
            if (clsStatic.Settings().ServerVersion() >= 3.2) {
                mViewHolder.txtDescription2.setText(pData.Bezeichnung2());
                mViewHolder.txtDescription2.setBackgroundColor(Color.WHITE);
            } else {
                mViewHolder.txtDescription2.setText("");
                mViewHolder.txtDescription2.setBackgroundColor(Color.GRAY);
            }
            // The stored receipt image is shown only from version 23.0 on and only when its text
            // is not empty; otherwise the image view is hidden, which also hides a photo picked
            // just before this reply.
            if (pData.BelegImage() != null && !Objects.equals(pData.BelegImage(), "") && clsStatic.Settings().ServerVersion() >= 23.0) {
                mViewHolder.mimgPicture.setImageBitmap(
                        clsStatic.DeserializePNG(pData.BelegImage()));
                mViewHolder.mimgPicture.setVisibility(View.VISIBLE);
            } else {
                mViewHolder.mimgPicture.setVisibility(View.GONE);
            }

            // Quantity and price are shown as the text the server sent, not reformatted.
            mViewHolder.txtQuantity.setText(pData.Anzahl());
            mViewHolder.txtUnit.setText(pData.Einheit());
            mViewHolder.txtPrice.setText(pData.Preis());
            mViewHolder.txtDocumentNumber.setText(pData.BelegNr());
            // Beleg is kept as the tag of the document number view.
            mViewHolder.txtDocumentNumber.setTag(pData.Beleg());
            mViewHolder.btnMenuPicCamera.setEnabled(detailSettings.AllowMenuCamera());
            // The document number and its label are hidden in both branches; when the camera is
            // not allowed, its button is hidden as well.
            if (detailSettings.AllowMenuCamera()) {
                mViewHolder.btnMenuPicCamera.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_camera));
                mViewHolder.lblDocumentNumber.setVisibility(View.INVISIBLE);
                mViewHolder.txtDocumentNumber.setVisibility(View.INVISIBLE);
            } else {
                mViewHolder.btnMenuPicCamera.setVisibility(View.INVISIBLE);
                mViewHolder.lblDocumentNumber.setVisibility(View.INVISIBLE);
                mViewHolder.txtDocumentNumber.setVisibility(View.INVISIBLE);
                mViewHolder.btnMenuPicCamera.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_camera_disabled));
            }
            mViewHolder.btnMenuPicSave.setEnabled(detailSettings.AllowMenuSave());
            if (detailSettings.AllowMenuSave()) {
                // The tag is replaced only when saving is allowed; otherwise it keeps its previous
                // value.
                mViewHolder.btnMenuPicSave.setTag(detailSettings.Ask4DeleteVisum());
                mViewHolder.btnMenuPicSave.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_save));
            } else {
                mViewHolder.btnMenuPicSave.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_save_disabled));
            }
            mViewHolder.btnMenuPicDelete.setEnabled(detailSettings.AllowMenuDelete());
            if (detailSettings.AllowMenuDelete()) {
                mViewHolder.btnMenuPicDelete.setTag(detailSettings.Ask4DeleteVisum());
                mViewHolder.btnMenuPicDelete.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_delete));
            } else {
                mViewHolder.btnMenuPicDelete.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_delete_disabled));
            }
            SetCursorPosition(pEditState);
            mData = pData;
        } catch (Exception e) {
            clsStatic.ReportMobileException(GetActivity(), e);
        } finally {
            clsStatic.HideHourglass();
        }

    }

    /**
     * Forces the soft keyboard open and moves focus by state. For Catalog and Fahrspesen the
     * quantity text is selected so typing replaces it, and Enter in that field hides the keyboard
     * again; the listener returns false, so Enter still reaches the field's own handling. Without
     * an InputMethodManager, focus is not moved at all.
     */
    private void SetCursorPosition(EditStateEnum pEditState) {
        final InputMethodManager lInputManager = (InputMethodManager)
                GetActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (lInputManager != null) {
            lInputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            switch (pEditState) {
                case EditState_New:
                case EditState_ID:
                    mViewHolder.txtSpesenNr.requestFocus();
                    break;
                case EditState_Catalog:
                case EditState_Fahrspesen:
                    mViewHolder.txtQuantity.requestFocus();
                    mViewHolder.txtQuantity.selectAll();
                    mViewHolder.txtQuantity.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View view, int pKeyCode, KeyEvent keyEvent) {
                            if (pKeyCode == KeyEvent.KEYCODE_ENTER) {
                                lInputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                            }
                            return false;
                        }
                    });
            }
        }
    }

    /**
     * Click handler for the order search button.
     */
    public void btnSearchAuftrag_Click(View view) {
        showActivityAuftrag();
    }

    /**
     * Opens AuftragActivity with Activity "Edit", an empty IDAuftrag and ShowAbsenz false; the
     * result goes to orderActivityResultLauncher, and the keyboard is hidden as the picker starts.
     */
    private void showActivityAuftrag() {
        Intent lIntentAuftrag = new Intent(this, AuftragActivity.class);
        lIntentAuftrag.putExtra(Constants.EXTRANAME_ACTIVITY, Constants.EXTRAVALUE_ACTIVITY);
        lIntentAuftrag.putExtra(Constants.EXTRANAME_IDAUFTRAG, "");
        lIntentAuftrag.putExtra(Constants.EXTRANAME_SHOWABSENZ, false);
        orderActivityResultLauncher.launch(lIntentAuftrag);
        dismissKeyboard();
    }

    /**
     * Hides the keyboard through the focused view's window; when nothing has focus, a new
     * unattached View is used so there is still a view to take a token from.
     */
    private void dismissKeyboard() {
        InputMethodManager lInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View lView = getCurrentFocus();
        if (lView == null) {
            lView = new View(this);
        }
        if (lInputMethodManager != null) {
            lInputMethodManager.hideSoftInputFromWindow(lView.getWindowToken(), 0);
        }
    }

    /**
     * Only an OK result carrying IDAuftrag changes the order: String2Long converts the ID into
     * mSelectedOrder, and the text shown comes from the Auftrag extra. Cancelling keeps the
     * previous order.
     */
    private final ActivityResultLauncher<Intent> orderActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null && data.hasExtra(Constants.EXTRANAME_IDAUFTRAG)) {
                        mSelectedOrder =
                                clsStatic.String2Long(data.getStringExtra(Constants.EXTRANAME_IDAUFTRAG));
                        mViewHolder.txtOrderText.setText(data.getStringExtra(Constants.EXTRANAME_AUFTRAG));
                    }
                }
            });

    /**
     * Returns the activity itself, for use inside anonymous listeners where this refers to the
     * listener.
     */
    private Activity GetActivity() {
        return this;
    }

    /**
     * PAGE_NAME selects this page's texts in every translation lookup; the EXTRANAME and
     * EXTRAVALUE entries are the intent extras sent to the order picker and read back from its
     * result.
     */
    class Constants {
        final static String PAGE_NAME = "SpesenEdit";

        final static int RESULTCODE_AUFTRAG = 1;
        final static String EXTRANAME_ACTIVITY = "Activity";
        final static String EXTRAVALUE_ACTIVITY = "Edit";
        final static String EXTRANAME_IDAUFTRAG = "IDAuftrag";
        final static String EXTRANAME_AUFTRAG = "Auftrag";
        final static String EXTRANAME_SHOWABSENZ = "ShowAbsenz";
    }

    /**
     * Holds the views found once by ID in the constructor; afterwards they are only reached
     * through mViewHolder.
     */
    private static class ViewHolder {
        //surface
        private EditText txtDate;
        private EditText txtSpesenNr;
        private EditText txtDescription;
        private TextView lblDescription2;
        private EditText txtDescription2;
        private EditText txtQuantity;
        private EditText txtUnit;
        private EditText txtPrice;
        private TextView lblDocumentNumber;
        private EditText txtDocumentNumber;

        private ImageButton btnMenuPicSave;
        private ImageButton btnMenuPicDelete;
        private ImageButton btnMenuPicCamera;

        private ImageView mimgPicture = null;

        private EditText txtOrderText;
        private TextView lblOrderText;
        private ImageButton btnSearchOrder;

        ViewHolder(Activity pActivity) {
            txtDate = pActivity.findViewById(R.id.txtDate);
            txtSpesenNr = pActivity.findViewById(R.id.txtSpesenNr);
            txtDescription = pActivity.findViewById(R.id.txtDescription);
            lblDescription2 = pActivity.findViewById(R.id.lblDescription2);
            txtDescription2 = pActivity.findViewById(R.id.txtDescription2);
            txtQuantity = pActivity.findViewById(R.id.txtQuantity);
            txtUnit = pActivity.findViewById(R.id.txtUnit);
            txtPrice = pActivity.findViewById(R.id.txtPrice);
            lblDocumentNumber = pActivity.findViewById(R.id.lblDocumentNumber);
            txtDocumentNumber = pActivity.findViewById(R.id.txtDocumentNumber);
            btnMenuPicSave = pActivity.findViewById(R.id.btnMenuPicSave);
            btnMenuPicDelete = pActivity.findViewById(R.id.btnMenuPicDelete);
            btnMenuPicCamera = pActivity.findViewById(R.id.btnMenuPicCamera);
            // The image and order views use layout IDs that differ from the field names:
            // imgPicture2, txtAuftrag, lblAuftrag3 and btnSearchAuftrag.
            mimgPicture = pActivity.findViewById(R.id.imgPicture2);
            txtOrderText = pActivity.findViewById(R.id.txtAuftrag);
            lblOrderText = pActivity.findViewById(R.id.lblAuftrag3);
            btnSearchOrder = pActivity.findViewById(R.id.btnSearchAuftrag);
        }
    }
}
