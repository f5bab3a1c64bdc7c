/*
 * Shows one material entry for editing and sends it back to the server. onCreate fills the date
 * with today. Then, based on the intent extras, it asks the server for a record by ID, by barcode
 * or by catalog ID, or opens an empty form. The response listener binds the returned clsMaterial
 * fields, keeps the record ID in the material-number field's tag and enables the save and delete
 * buttons from feature flags. Save and delete each put their own listener on the one shared
 * connection before sending, and finish the activity once the server answers. mblnEditStd, set
 * before the request, decides in SetEditState whether focus goes to the material number or to the
 * quantity.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import ch.gardatra.mobile.admiamobileterminal.JSON.JSONHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MaterialEditActivity extends AppCompatActivity {

    /**
     * PAGE_NAME is passed as the page argument of every translated-text lookup here, each time
     * together with a string resource used as the fallback text.
     */
    class Constants {
        static final String PAGE_NAME = "MaterialEdit";
    }

    /**
     * One connection serves the load, save and delete requests, and it holds a single listener at
     * a time. Each caller must call setListener before SendData, or the answer would reach the
     * previous screen action's handler.
     */
    private clsConnection mobjConnection = null;
    private EditText txtDate, txtMaterialNr, txtDescription, txtQuantity, txtUnit, txtPrice;

    /**
     * True = edit material complete (ID has been send)
     * False = only edit quantity (edit via barcode or catalog)
     */
    private Boolean mblnEditStd = true;

    /**
     * Starts empty and is replaced by the texts of the load response. Save and delete messages
     * shown before any response therefore look up in an empty list and get the passed resource
     * fallback.
     */
    private ArrayList<UIText> mUITexts = new ArrayList<UIText>();

    //region Edit date field

    final private Calendar myCalendar = Calendar.getInstance();

    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_edit);

        txtDate = findViewById(R.id.txtDate);
        txtMaterialNr = findViewById(R.id.txtMaterialNr);
        // ID 0 until a load response sets the record's ID: a new entry is saved with ID 0.
        txtMaterialNr.setTag(0L);
        txtDescription = findViewById(R.id.txtDescription);
        txtQuantity = findViewById(R.id.txtQuantity);
        txtUnit = findViewById(R.id.txtUnit);
        txtPrice = findViewById(R.id.txtPrice);

        //region Set translated text

        if (getIntent().getExtras() != null) {
            Object texts = getIntent().getExtras().get("UITexts");
            if (texts instanceof ArrayList<?>) {
                clsStatic.SetTranslatedTexts(this, (ArrayList<UIText>) texts);
            }
        }

        //endregion

        //region Edit date field

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // DatePicker and Calendar both count months from 0, so monthOfYear is stored
                // unchanged: a picked March arrives as 2 and is set as 2.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };

        txtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on myCalendar's date, which is today or the last picked date,
                // not on the text shown in txtDate.
                new DatePickerDialog(MaterialEditActivity.this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        //endregion

        //region Inits

        clsStatic.ShowHourglass(MaterialEditActivity.this);

        //Set date system date
        ((EditText) findViewById(R.id.txtDate)).setText(clsStatic.FormatDate(new Date()));

        //endregion

        //region OnData

        mobjConnection = clsConnection.CreateConnection(this);
        clsStatic.SetTitleDefault(this);
        // Handles only the load request. Save and delete replace this listener, so it never sees
        // their answers.
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> colErrors) {
                clsStatic.BasicErrorHandling(colErrors, MaterialEditActivity.this);
            }

            @Override
            public void OnData(JSONObject objData, HashMap<String, clsRequestSettings> Features, ArrayList<UIText> UITexts) {
                // The finally block hides the hourglass even when binding throws, for example when
                // clsMaterial or ID is missing and getJSONObject or getLong raises a
                // JSONException.
                try {

                    mUITexts = UITexts;

                    //region Bind data TO edit text

                    if (Features.containsKey("FoundTuppel")) {
                        if (Features.get("FoundTuppel").Value.equalsIgnoreCase("true")) {
                            JSONObject objChild = objData.getJSONObject("clsMaterial");
                            txtDate.setText(clsStatic.FormatDate(JSONHelper.GetDate(objChild, "Datum")));
                            txtMaterialNr.setText(JSONHelper.GetString(objChild, "Nr"));
                            txtMaterialNr.setTag(objChild.getLong("ID"));
                            txtDescription.setText(JSONHelper.GetString(objChild, "Bezeichnung"));
                            txtQuantity.setText(JSONHelper.GetString(objChild, "Anzahl"));
                            txtUnit.setText(JSONHelper.GetString(objChild, "Einheit"));
                            txtPrice.setText(JSONHelper.GetString(objChild, "Preis"));
                        } else {
                            // With nothing found the form stays empty. Switching to full edit mode
                            // puts focus on the material number instead of the quantity.
                            clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("MaterialEditNoTuppelForBarcodeText", Constants.PAGE_NAME, mUITexts, getString(R.string.MaterialEditNoTuppelForBarcodeText)), MaterialEditActivity.this);
                            mblnEditStd = true;
                        }
                    } else {

                        // Responses without the FoundTuppel flag are taken as always carrying a
                        // clsMaterial object.
                        JSONObject objChild = objData.getJSONObject("clsMaterial");
                        txtDate.setText(clsStatic.FormatDate(JSONHelper.GetDate(objChild, "Datum")));
                        txtMaterialNr.setText(JSONHelper.GetString(objChild, "Nr"));
                        txtMaterialNr.setTag(objChild.getLong("ID"));
                        txtDescription.setText(JSONHelper.GetString(objChild, "Bezeichnung"));
                        txtQuantity.setText(JSONHelper.GetString(objChild, "Anzahl"));
                        txtUnit.setText(JSONHelper.GetString(objChild, "Einheit"));
                        txtPrice.setText(JSONHelper.GetString(objChild, "Preis"));
                    }
                    //endregion

                    //region Enable / Disable Menu Save

                    ImageButton imgMenuPicSave = findViewById(R.id.btnMenuPicSave);
                    // Save is enabled only when AllowMenuSave is present and equals true ignoring
                    // case. A missing key disables it just like a false value does.
                    if (Features.containsKey("AllowMenuSave")) {
                        if (Features.get("AllowMenuSave").Value.equalsIgnoreCase("true")) {
                            imgMenuPicSave.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_save));
                            imgMenuPicSave.setEnabled(true);
                        } else {
                            imgMenuPicSave.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_save_disabled));
                            imgMenuPicSave.setEnabled(false);
                        }
                    } else {
                        imgMenuPicSave.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_save_disabled));
                        imgMenuPicSave.setEnabled(false);
                    }

                    //endregion

                    //region Enable / Disable Menu Delete

                    ImageButton imgMenuPicDelete = findViewById(R.id.btnMenuPicDelete);
                    // Uses the same rule as save, keyed by AllowMenuDelete.
                    if (Features.containsKey("AllowMenuDelete")) {
                        if (Features.get("AllowMenuDelete").Value.equalsIgnoreCase("true")) {
                            imgMenuPicDelete.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_delete));
                            imgMenuPicDelete.setEnabled(true);
                        } else {
                            imgMenuPicDelete.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_delete_disabled));
                            imgMenuPicDelete.setEnabled(false);
                        }
                    } else {
                        imgMenuPicDelete.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_delete_disabled));
                        imgMenuPicDelete.setEnabled(false);
                    }
                    //endregion

                    SetEditState();


                } catch (Exception ex) {
                    clsStatic.ReportMobileException(MaterialEditActivity.this, ex);
                } finally {
                    clsStatic.HideHourglass();
                }
            }
        });
        //endregion

        //region Send request

        Bundle extras = getIntent().getExtras();
        // No request is sent, so OnData never runs. The save and delete buttons keep the state the
        // layout gives them.
        if (extras == null) {
            mblnEditStd = true;

            SetEditState();

            clsStatic.HideHourglass();
        } else {
            HashMap<String, String> Parameters = new HashMap<String, String>();

            if (extras.containsKey("ID")) {
                mblnEditStd = true;
                Parameters.put("IDMaterial", extras.getString("ID"));
                mobjConnection.SendData("Material_GetByID", Parameters);

            } else if (extras.containsKey("Barcode")) {
                mblnEditStd = false;
                Parameters.put("Barcode", extras.getString("Barcode"));
                mobjConnection.SendData("Material_GetByBarcode", Parameters);

            } else if (extras.containsKey("IDMaterialCatalog")) {
                mblnEditStd = false;
                Parameters.put("IDMaterialCatalog", extras.getString("IDMaterialCatalog"));
                mobjConnection.SendData("Material_GetByCatalogID", Parameters);

            } else {
                mblnEditStd = true;
                SetEditState();

                clsStatic.HideHourglass();
            }
        }

        //endregion
    }

    //Save
    public void btnMenuPicSave_Click(View v) {
        Save();
    }

    //Delete
    public void btnMenuPicDelete_Click(View v) {
        // Yes deletes the record and No only closes the dialog. The question text is looked up
        // with the page's translations and a resource fallback.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.msgTitle));
        builder.setMessage(clsStatic.GetTranslatedTextOfPageAndKey("MaterialEditQuestionAbortText", Constants.PAGE_NAME, mUITexts, getString(R.string.MaterialEditQuestionAbortText))).setCancelable(true).
                setNegativeButton(clsStatic.Settings().TranslatedTexts().get("msgNo"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton(clsStatic.Settings().TranslatedTexts().get("msgYes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                clsStatic.ShowHourglass(MaterialEditActivity.this);
                // Replaces the load listener. A successful delete closes the screen without
                // setting CloseOverview.
                mobjConnection.setListener(new IConnectionListener() {
                    public void OnError(List<clsRequestError> colErrors) {
                        clsStatic.BasicErrorHandling(colErrors, MaterialEditActivity.this);
                    }

                    public void OnData(JSONObject objData, HashMap<String, clsRequestSettings> Features, ArrayList<UIText> UITexts) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(imm.SHOW_IMPLICIT, 0);
                        finish();
                    }
                });
                HashMap<String, String> Parameters = new HashMap<String, String>();
                // The tag holds the loaded record's ID, or 0 for a new entry.
                Parameters.put("IDMaterial", findViewById(R.id.txtMaterialNr).getTag().toString());
                // With the tag still 0, as for a new entry, the server receives IDMaterial 0.
                mobjConnection.SendData("Material_Delete", Parameters);

                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    //Get focus on editable controls
    private void SetEditState() {

        // Decides focus from mblnEditStd, which onCreate sets before the request and the load
        // listener may reset.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (mblnEditStd) {
            findViewById(R.id.txtMaterialNr).requestFocus(); //get focus on first editable edittext
            imm.toggleSoftInput(imm.HIDE_IMPLICIT_ONLY, 0); //always hide keyboard
        } else {

            // Selecting the whole quantity lets the first typed digit replace the loaded value. A
            // loaded 1 becomes 5 on pressing 5, not 15.
            EditText qText = findViewById(R.id.txtQuantity);
            qText.requestFocus();
            qText.selectAll();

            imm.toggleSoftInput(imm.HIDE_IMPLICIT_ONLY, 0); //always hide keyboard

            // Returning false leaves the key to the EditText's own handling after the keyboard
            // toggle.
            qText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //When press Enter -> hide keyboard
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        imm.toggleSoftInput(imm.SHOW_IMPLICIT, 0);
                    }
                    return false;
                }
            });
        }
    }

    private void Save() {
        // The listener must be set before SendData below. Setting CloseOverview tells an overview
        // screen that checks it on resume, as NotizActivity does, to finish as well.
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> colErrors) {
                clsStatic.BasicErrorHandling(colErrors, MaterialEditActivity.this);
            }

            @Override
            public void OnData(JSONObject objData, HashMap<String, clsRequestSettings> Features, ArrayList<UIText> UITexts) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(imm.SHOW_IMPLICIT, 0);
                clsStatic.Settings().CloseOverview(true);
                finish();
            }
        });

        // Quantity and price must be numbers (or empty, which the next check reports).
        if (txtMaterialNr.getText().toString().matches(".*\\d*") && txtQuantity.getText().toString().matches("(-?\\d*\\.?\\d+)?") && txtPrice.getText().toString().matches("(-?\\d*\\.?\\d+)?")) {
            // Unit is the only field that may stay empty. For example, an empty description leads
            // to the all-fields message and no request is sent.
            if (txtMaterialNr.getText().length() > 0 && txtDate.getText().length() > 0 && txtDescription.getText().length() > 0
                    && txtQuantity.getText().length() > 0 && txtPrice.getText().length() > 0){
                clsStatic.ShowHourglass(MaterialEditActivity.this);
                HashMap<String, String> Parameters = new HashMap<String, String>();
                // The ID comes from the tag set by the load response, 0 for a new entry.
                Parameters.put("IDMaterial", txtMaterialNr.getTag().toString());
                Parameters.put("MaterialNr", txtMaterialNr.getText().toString());
                Parameters.put("Datum", txtDate.getText().toString());
                Parameters.put("Bezeichnung", txtDescription.getText().toString());
                Parameters.put("Anzahl", txtQuantity.getText().toString());
                Parameters.put("Einheit", txtUnit.getText().toString());
                Parameters.put("Preis", txtPrice.getText().toString());
                mobjConnection.SendData("Material_Save", Parameters);
            } else {
                clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgAllFields", Constants.PAGE_NAME, mUITexts, getString(R.string.msgAllFields)), MaterialEditActivity.this);
            }
        } else {
            // Reached when a value fails its pattern. For example, quantity "3." fails, while
            // "-3.5" and ".5" pass.
            clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgEnterCorrectValue", Constants.PAGE_NAME,  mUITexts, getString(R.string.msgCorrectValues)), MaterialEditActivity.this);
        }
    }

    //region Edit date field

    private void updateLabel() {
        // Writes the picked date back in the same format that onCreate and the load response use.
        txtDate.setText(clsStatic.FormatDate(myCalendar.getTime()));
    }

    //endregion
}
