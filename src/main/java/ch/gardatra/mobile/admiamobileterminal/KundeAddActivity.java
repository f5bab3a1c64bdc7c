/*
 * Collects the fields for a new Kunde record and sends them to the server with the Kunde_AddNew
 * request. On start it asks for a proposed customer number with Kunde_GetNo, fills it in, and
 * keeps a copy in the field's tag. Save compares that tag with the field to tell the server
 * whether the user changed the number. After a save answer it stores the new ID and a close mark
 * in the shared settings and finishes, which makes KundeActivity close too on resume. Enter in the
 * phone field or the save button starts Save.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Kunde add activity
 */
public class KundeAddActivity extends AppCompatActivity implements View.OnKeyListener {
    /**
     * Set by Save. Enter arrives as both key down and key up, and onKey does not check the action,
     * so this flag keeps Enter from saving twice. Nothing here clears it, and the save button does
     * not check it.
     */
    private Boolean mblnExecuted = false;
    private clsConnection mobjConnection = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kunde_add);
        ((RadioButton)findViewById(R.id.optCompany)).setChecked(true);
        //Show wait cursor
        clsStatic.ShowHourglass(this);
        //Instantiate the connection class
        mobjConnection = clsConnection.CreateConnection(this);
        //Set the title
        clsStatic.SetTitle(this);
        // Pans the window rather than resizing it when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        //Set the key listener for the text box
        EditText txtTelefon = findViewById(R.id.txtTelefon);
        txtTelefon.setOnKeyListener(this);
        //Show the Android keyboard
        InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(txtTelefon, InputMethodManager.SHOW_IMPLICIT);
        //Create listener for connection callback
        IConnectionListener objConnection = new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> errRequestErrors) {
                clsStatic.BasicErrorHandling(errRequestErrors, GetActivity());
            }

            @Override
            public void OnData(JSONObject jsonData, HashMap<String, clsRequestSettings> hshRequestSettings, ArrayList<UIText> arrUIText) {
                try {
                    // If the answer has no KundeNr, the field stays empty and its tag null, and
                    // Save then sends the number as user-defined.
                    if (hshRequestSettings.containsKey("KundeNr")){
                        EditText txtKundeNr = findViewById(R.id.txtKundeNr);
                        txtKundeNr.setText(hshRequestSettings.get("KundeNr").Value);
                        // The tag keeps the proposed number so Save can tell whether the user
                        // edited it.
                        txtKundeNr.setTag(hshRequestSettings.get("KundeNr").Value);
                        // Focus moves on to the name field once the number is filled in.
                        findViewById(R.id.txtName).requestFocus();
                    }
                }
                catch (Exception e)
                {
                    clsStatic.ReportMobileException(GetActivity(), e);
                }
                finally {
                    // Hide wait cursor
                    clsStatic.HideHourglass();
                }
            }
        };
        // The proposal request goes out only after the listener is in place; its callback hides
        // the hourglass shown above.
        mobjConnection.setListener(objConnection);
        mobjConnection.SendData("Kunde_GetNo", null);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            //Save the stuff
            if (!mblnExecuted) {
                Save();
            }
        }
        return false;
    }

    /**
     * Company customers get the name and department fields back.
     */
    public void optCompany_Click(View v) {
        findViewById(R.id.lblName).setVisibility(android.view.View.VISIBLE);
        findViewById(R.id.txtName).setVisibility(android.view.View.VISIBLE);
        findViewById(R.id.lblAbteilung).setVisibility(android.view.View.VISIBLE);
        findViewById(R.id.txtAbteilung).setVisibility(android.view.View.VISIBLE);
    }

    /**
     * Private customers hide the name and department fields, though Save still sends whatever they
     * contain.
     */
    public void optPrivate_Click(View v) {
        findViewById(R.id.lblName).setVisibility(android.view.View.GONE);
        findViewById(R.id.txtName).setVisibility(android.view.View.GONE);
        findViewById(R.id.lblAbteilung).setVisibility(android.view.View.GONE);
        findViewById(R.id.txtAbteilung).setVisibility(android.view.View.GONE);
    }

    /**
     * Calls Save without checking mblnExecuted.
     */
    public void btnMenuPicSave_Click(View v) {
        Save();
    }

    private void Save() {
        HashMap<String, String> hshParameters = new HashMap<>();
        EditText txtKundeNr = findViewById(R.id.txtKundeNr);
        // Set before sending, so a following Enter does not save again.
        mblnExecuted = true;
        //Show wait cursor
        clsStatic.ShowHourglass(this);
        //Define the connection callback
        IConnectionListener objConnection = new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> errRequestErrors) {
                clsStatic.BasicErrorHandling(errRequestErrors, GetActivity());
            }

            @Override
            public void OnData(JSONObject jsonData, HashMap<String, clsRequestSettings> hshRequestSettings, ArrayList<UIText> arrUIText) {
                try {
                    // The new ID is stored only if the server returns it. The close mark is set
                    // either way, but KundeActivity closes only when a non-zero ID is stored.
                    if (hshRequestSettings.containsKey("IDKunde")) {
                        clsStatic.Settings().ID(Long.valueOf(hshRequestSettings.get("IDKunde").Value));
                    }
                    //Store the close mark
                    clsStatic.Settings().CloseOverview(true);
                    //And back to the Overview
                    KundeAddActivity.this.finish();
                }
                catch (Exception e)
                {
                    clsStatic.ReportMobileException(GetActivity(), e);
                }
                finally {
                    // Hide wait cursor
                    clsStatic.HideHourglass();
                }
            }
        };
        // Replaces the number-proposal listener on the shared connection, so this callback
        // receives the save answer.
        mobjConnection.setListener(objConnection);
        //Prepare the parameters
        hshParameters.put("IsPrivate", String.valueOf(((RadioButton) KundeAddActivity.this.findViewById(R.id.optPrivate)).isChecked()));
        hshParameters.put("KundeNr", txtKundeNr.getText().toString());
        // UserDefined is false only while the number still equals the proposed one, ignoring case;
        // without a proposed number (none sent, or not yet arrived) it is true.
        if (txtKundeNr.getTag() != null && txtKundeNr.getTag().toString().equalsIgnoreCase(txtKundeNr.getText().toString())) {
            hshParameters.put("UserDefined",Boolean.toString(false));
        }
        else {
            hshParameters.put("UserDefined",Boolean.toString(true));
        }
        hshParameters.put("Name", ((EditText) KundeAddActivity.this.findViewById(R.id.txtName)).getText().toString());
        hshParameters.put("Abteilung", ((EditText) KundeAddActivity.this.findViewById(R.id.txtAbteilung)).getText().toString());
        // KontaktMannFrau is true when the Herr option is checked.
        hshParameters.put("KontaktMannFrau", String.valueOf(((RadioButton) KundeAddActivity.this.findViewById(R.id.optHerr)).isChecked()));
        hshParameters.put("KontaktVorname", ((EditText) KundeAddActivity.this.findViewById(R.id.txtKontaktVorname)).getText().toString());
        hshParameters.put("KontaktName", ((EditText) KundeAddActivity.this.findViewById(R.id.txtKontaktName)).getText().toString());
        hshParameters.put("Adresse", ((EditText) KundeAddActivity.this.findViewById(R.id.txtAdresse)).getText().toString());
        hshParameters.put("PLZ", ((EditText) KundeAddActivity.this.findViewById(R.id.txtPLZ)).getText().toString());
        hshParameters.put("Ort", ((EditText) KundeAddActivity.this.findViewById(R.id.txtOrt)).getText().toString());
        hshParameters.put("Telefon", ((EditText) KundeAddActivity.this.findViewById(R.id.txtTelefon)).getText().toString());
        hshParameters.put("EMail", ((EditText) KundeAddActivity.this.findViewById(R.id.txtEMail)).getText().toString());
        mobjConnection.SendData("Kunde_AddNew", hshParameters);
    }

    //returns a reference to the current activity (this)
    private Activity GetActivity() {
        return this;
    }
}
