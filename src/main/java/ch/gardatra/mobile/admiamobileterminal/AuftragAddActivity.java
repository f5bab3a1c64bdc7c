/*
 * Collects the fields for a new Auftrag and sends them to the server. onCreate asks for a proposed
 * number with "Auftrag_GetNo", and onResume loads the Kunde whose non-zero ID it finds in
 * clsStatic.Settings(). Save validates the fields and posts them. The three requests share one
 * clsConnection, and each one is preceded by setListener, so the handler for that response is in
 * place before the call goes out. A successful save sets CloseOverview(true) and finishes this
 * screen.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AuftragAddActivity extends AppCompatActivity  implements View.OnKeyListener {
	final class Constants {
		static final String PAGE_NAME ="AuftragAdd";
	}

	/**
	 * A single connection serves every request on this screen; its listener is replaced before
	 * each SendData.
	 */
	private clsConnection mobjConnection = null;

	private EditText mtxtBezeichnung = null;
	private EditText mtxtBezeichnung2 = null;
	private EditText mtxtKunde = null;
	private EditText mtxtAuftragNr = null;
	/**
	 * Keeps the Enter key from starting Save twice. It is reset only when validation fails,
	 * because both the success and error paths finish the activity.
	 */
	private Boolean mblnExecuted = false;
    /**
     * Translated texts from the Auftrag_GetNo response. Until that response arrives the list is
     * empty, and the validation message falls back to R.string.msgAllFields.
     */
    private ArrayList<UIText> mUITexts = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		this.setContentView(R.layout.activity_auftrag_add);

		clsStatic.ShowHourglass(this);

		mobjConnection =  clsConnection.CreateConnection(this);

		clsStatic.SetTitle(this);

		mtxtKunde = findViewById(R.id.txtKunde);
        // The tag holds the Kunde ID that Save sends as IDKunde, so it needs a value before any
        // Kunde is chosen. Kunde_GetByID later replaces it with a Long, whose toString gives the
        // same digits.
        mtxtKunde.setTag("0");

		mtxtBezeichnung = findViewById(R.id.txtBezeichnung);
		mtxtBezeichnung2 = findViewById(R.id.txtBezeichnung2);
		mtxtAuftragNr = findViewById(R.id.txtAuftragNr);

		// Pressing Enter in the Kunde field saves the form directly.
		mtxtKunde.setOnKeyListener(this);
	
		InputMethodManager objInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);			
		if (objInputManager !=  null) {
			objInputManager.showSoftInput(mtxtKunde, InputMethodManager.SHOW_IMPLICIT);
		} 
		mobjConnection.setListener(new IConnectionListener() {
			@Override
			public void OnError(List<clsRequestError> objErrors) {
				clsStatic.BasicErrorHandling(objErrors, GetActivity());
			}

			@Override
			public void OnData(JSONObject objJson, HashMap<String, clsRequestSettings> arrSettings,  ArrayList<UIText> arrUITexts) {
				try
				{
                    mUITexts = arrUITexts;
                    if (arrSettings.containsKey("AuftragNr")) {
                        mtxtAuftragNr.setText(arrSettings.get("AuftragNr").Value);
                        // The tag keeps the number the server proposed so Save can tell whether
                        // the user changed it. For example, if the server proposes A100 and the
                        // user keeps it, UserDefined is false; if the user types A101, it is true.
                        mtxtAuftragNr.setTag(arrSettings.get("AuftragNr").Value);
                    }
				}
				catch (Exception ex)
				{
					clsStatic.ReportMobileException(GetActivity(), ex);
				}
				finally {
					clsStatic.HideHourglass();
				}
			 }
		});
		mobjConnection.SendData("Auftrag_GetNo", null);
	
	}
	@Override
	protected void onResume() {
		super.onResume();
		// A non-zero ID means a Kunde was picked while this screen was paused.
		if (clsStatic.Settings().ID() != 0) {
				clsStatic.ShowHourglass(this);
				
				mobjConnection.setListener(new IConnectionListener() {
					@Override
					public void OnError(List<clsRequestError> objErrors) {
						clsStatic.BasicErrorHandling(objErrors, GetActivity());
					}

					@Override
					public void OnData(JSONObject objJson, HashMap<String, clsRequestSettings> arrSettings,  ArrayList<UIText> arrUITexts) {
						try
						{
							JSONObject objKunde = objJson.getJSONObject("clsKunde");
							
							mtxtKunde.setText(objKunde.getString("Text"));
							mtxtKunde.setTag(objKunde.getLong("ID"));
						}
						catch (Exception ex)
						{
							clsStatic.ReportMobileException(GetActivity(), ex);
						}
						finally {
							clsStatic.HideHourglass();
						}
					 }
				});
				
				HashMap<String, String> arrSubUrlParams = new HashMap<String, String>();
			    arrSubUrlParams.put("ID", String.valueOf(clsStatic.Settings().ID()));
				mobjConnection.SendData("Kunde_GetByID",arrSubUrlParams);
				// Resetting the ID to 0 after sending stops later resumes from loading the same
				// Kunde again.
				clsStatic.Settings().ID(0L);
			
		}
	}
	@Override
	public boolean onKey(View objView, int intKeyCode, KeyEvent objEvent) {
	    // Only ACTION_DOWN counts, so a single key press triggers at most one save. Returning
	    // false lets the key event continue to default handling.
	    if((intKeyCode == KeyEvent.KEYCODE_ENTER) && (objEvent.getAction() == KeyEvent.ACTION_DOWN) && ( mblnExecuted == false)) {
	    	mblnExecuted = true;
		    Save();
	    }  
		return false;
	}
	public void btnSearch_Click(View objView) {
		Intent objIntent = new Intent(this, KundeActivity.class);
		startActivity(objIntent);
	
	}
	/**
	 * The menu button calls Save without checking or setting mblnExecuted.
	 */
	public void btnMenuPicSave_Click(View objView) {
		  Save();
	}
	private void Save() {
		HashMap<String, String> arrSubUrlParams = new HashMap<String, String>();
		// The error and success paths both set CloseOverview(true) and finish.
		// AuftragInfoActivity.onResume reads that flag, clears it and finishes too.
		mobjConnection.setListener(new IConnectionListener() {
			@Override
			public void OnError(List<clsRequestError> objErrors) {
				try
				{
					clsStatic.BasicErrorHandling(objErrors, GetActivity());
					clsStatic.Settings().CloseOverview(true);
					finish();
				}
				catch (Exception ex)
				{
					clsStatic.ReportMobileException(GetActivity(), ex);
				}
				finally {
					clsStatic.HideHourglass();
				}
			}

			@Override
			public void OnData(JSONObject objJson, HashMap<String, clsRequestSettings> arrSettings,  ArrayList<UIText> arrUITexts) {
				try
				{
					clsStatic.Settings().CloseOverview(true);
					finish();
		 		}
				catch (Exception ex)
				{
					clsStatic.ReportMobileException(GetActivity(), ex);
				}
				finally {
					clsStatic.HideHourglass();
				}
		}});
		
		// AuftragNr and Bezeichnung are required; Bezeichnung2 and Kunde may be empty.
		if ((mtxtAuftragNr.getText().length() > 0)
				&& (mtxtBezeichnung.getText().length() > 0)) {
            clsStatic.ShowHourglass(this);
            arrSubUrlParams.put("AuftragNr", mtxtAuftragNr.getText().toString());

            // The case-insensitive match against the proposed number decides UserDefined. If no
            // number was proposed, the tag is null and the value is always user-defined.
            if(((mtxtAuftragNr.getTag() != null && mtxtAuftragNr.getTag().toString().equalsIgnoreCase(mtxtAuftragNr.getText().toString())))) {
                arrSubUrlParams.put("UserDefined", Boolean.toString(false));
            }
            else {
                arrSubUrlParams.put("UserDefined", Boolean.toString(true));
            }
			arrSubUrlParams.put("Bezeichnung", mtxtBezeichnung.getText().toString());
			arrSubUrlParams.put("Bezeichnung2", mtxtBezeichnung2.getText().toString());
			arrSubUrlParams.put("IDKunde", mtxtKunde.getTag().toString());
			arrSubUrlParams.put("Kunde", mtxtKunde.getText().toString());
            // The endpoint name depends on the server version: 2.52 or higher uses Auftrag_Add,
            // while 2.5 uses Auftrag_AddNew.
            if (clsStatic.Settings().ServerVersion() >= 2.52) {
                mobjConnection.SendData("Auftrag_Add", arrSubUrlParams);
            }
            else {
                mobjConnection.SendData("Auftrag_AddNew", arrSubUrlParams);
            }
            return;
		}
		else {
            clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgAllFields", Constants.PAGE_NAME, mUITexts, this.getString(R.string.msgAllFields)), this);
            // Clearing the flag lets Enter start another save once the user fills in the missing
            // fields.
            mblnExecuted = false;
		}


	}
	private Activity GetActivity() {
		return this;
	}
}
