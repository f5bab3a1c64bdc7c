/*
 * Loads the possible report recipients from the server and lets the user switch them on or off, or
 * type one extra address. On send, the checked addresses are joined with semicolons and posted.
 * The recipient state lives in the adapter's entities, and the send button reads it back through
 * the list rows. One clsConnection serves both requests, so each request sets its listener before
 * SendData. A send without "SendeInfo", or a back press, raises CloseOverview so the remark and
 * signature screens close when they resume.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RapportSendActivity extends ListActivity {
    private RapportSendArrayAdapter mobjAdapter = null;
    private clsConnection mobjConnection = null;
    private String mKundenname = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rapport_send);

        // Create connection object
        mobjConnection = clsConnection.CreateConnection(this);
        if(getIntent().getExtras() != null){
            // Without extras the name stays empty; only the signature screen's path from server
            // version 3.7 passes it.
            mKundenname = getIntent().getStringExtra("KundenName");
        }
        clsStatic.SetTitle(this);
        LoadList();
    }

    @Override
    protected void onResume(){
        super.onResume();
        if (clsStatic.Settings().CloseOverview()) {
            finish();
        }
    }
    @Override
    public void onBackPressed(){
        // Back ends the whole report flow, not just this screen.
        clsStatic.Settings().CloseOverview(true);
        finish();
    }

    public void btnMenuPicSend_Click(View view){
        TextView lblText;
        SwitchMaterial swiOn;
        EditText txtEditText;
        String strAddresses = "";

        clsStatic.ShowHourglass(this);

        // Addresses are read back from the rows; a row off screen is built afresh by the adapter
        // from its entity, which keeps the switch state and the typed address.
        for (int intCount=0;intCount < getListView().getCount(); intCount++){
            // getChildAt counts only rows on screen, so the adapter position is shifted by the
            // first visible position, and positions out of that range give null.
            View row = getListView().getChildAt(intCount - getListView().getFirstVisiblePosition());
            if (row == null) row = mobjAdapter.getView(intCount, null, getListView());
            lblText = row.findViewById(R.id.lblText);
            txtEditText = row.findViewById(R.id.txtEMail);
            swiOn = row.findViewById(R.id.swiOn);

            if (swiOn.isChecked()){
                // A visible text field marks the free-entry row, whose switch the adapter hides
                // but checks; a blank entry there is skipped.
                if (txtEditText.getVisibility() == View.VISIBLE){
                    if(!txtEditText.getText().toString().trim().equalsIgnoreCase("")){
                        strAddresses += txtEditText.getText().toString().trim() + ";";
                    }
                } else {
                    // Example: switched-on rows "A" and "B" plus a typed "C" give "A;B;C;", and
                    // the last semicolon is cut below.
                    strAddresses += lblText.getText().toString().trim() + ";";
                }
            }
        }

        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnData(JSONObject jsonResponse, HashMap<String, clsRequestSettings> objRequestSettings, ArrayList<UIText> translatedTexts) {
                clsStatic.HideHourglass();
                // A "SendeInfo" setting is shown as a message and the screen stays open; without
                // it the send counts as done.
                if (objRequestSettings.containsKey("SendeInfo")){
                    clsStatic.ShowMessage(objRequestSettings.get("SendeInfo").Value, GetActivity());
                } else {
                    clsStatic.Settings().CloseOverview(true);
                    finish();
                }
            }

            @Override
            public void OnError(List<clsRequestError> errors) {
                clsStatic.BasicErrorHandling(errors, GetActivity());
            }
        });

        HashMap<String, String> arrParameters = new HashMap<>();
        // The trailing semicolon is cut only when something was collected, since substring with
        // length - 1 on an empty string would throw.
        if (strAddresses.equals("")) {
            arrParameters.put("Adresses", strAddresses);
        } else {
            arrParameters.put("Adresses", strAddresses.substring(0,strAddresses.length() - 1));
        }
        // Below 3.7 this request only sends the mail; from 3.7 one request saves and sends the
        // report, so the remark and customer name go along.
        if (clsStatic.Settings().ServerVersion() < 3.7) {
            mobjConnection.SendData("Rapport_SendEMail", arrParameters);
        }else {
            arrParameters.put("RemarkClient", clsStatic.Settings().RemarkClient());
            arrParameters.put("KundenName", mKundenname);
            mobjConnection.SendData("Rapport_SaveAndSendAsync",arrParameters);
        }
    }

    private void LoadList() {
        clsStatic.ShowHourglass(this);
        // Define connection listener for loading data
        mobjConnection.setListener(new IConnectionListener() {
            public void OnData(JSONObject jsonResponse, HashMap<String, clsRequestSettings> objRequestSettings, ArrayList<UIText> translatedTexts) {
                JSONObject jsonObject;
                RapportSendEntity objData;
                ArrayList<RapportSendEntity> arrValues = new ArrayList<RapportSendEntity>();

                try {
                    // optJSONArray returns null when "clsEMail" is a single object rather than an
                    // array, which selects the one-recipient branch.
                    JSONArray jsonArray = jsonResponse.optJSONArray("clsEMail");
                    if (jsonArray == null) {
                        jsonObject = jsonResponse.getJSONObject("clsEMail");
                        objData = new RapportSendEntity();
                        objData.Text = jsonObject.getString("Text");
                        objData.State = jsonObject.getBoolean("IsActive");
                        objData.Editable = jsonObject.getBoolean("IsChangeable");
                        arrValues.add(objData);

                    } else {
                        for (int intObject=0;intObject < jsonArray.length();intObject++) {
                            objData = new RapportSendEntity();
                            objData.Text = jsonArray.getJSONObject(intObject).getString("Text");
                            objData.State = jsonArray.getJSONObject(intObject).getBoolean("IsActive");
                            objData.Editable = jsonArray.getJSONObject(intObject).getBoolean("IsChangeable");
                            arrValues.add(objData);
                        }
                    }
                    // A missing key or wrong type throws before this point, so on failure no
                    // adapter is set and the error is reported.
                    mobjAdapter = new RapportSendArrayAdapter(RapportSendActivity.this, arrValues, translatedTexts);
                    setListAdapter(mobjAdapter);
                } catch (Exception e) {
                    clsStatic.ReportMobileException(GetActivity(),e);
                } finally {
                    clsStatic.HideHourglass();
                }
            }

            public void OnError(List<clsRequestError> objErrors) {
                clsStatic.BasicErrorHandling(objErrors, GetActivity());
            }
        });

        mobjConnection.SendData("Rapport_GetEMailList", null);
    }

    /**
     * Inside the anonymous listeners "this" means the listener, so they reach the activity through
     * this method.
     */
    private Activity GetActivity(){return this;};
}
