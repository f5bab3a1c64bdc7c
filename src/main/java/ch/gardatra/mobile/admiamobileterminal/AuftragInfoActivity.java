/*
 * Shows the details of the Auftrag named by the "IDAuftrag" extra. onCreate sends "GetInfo" and
 * fills the labels from the "clsAuftragInfo" object in the reply. The reply's settings decide
 * whether the Verkehr and Documents buttons are visible. Both buttons pass the same ID on to their
 * screens. onResume closes this screen when another screen has set CloseOverview, for example
 * after AuftragAddActivity saves.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ch.gardatra.mobile.admiamobileterminal.JSON.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AuftragInfoActivity extends AppCompatActivity {
	
	private String mstrAuftragID = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try  {
		
			super.onCreate(savedInstanceState);
			
			this.setContentView(R.layout.activity_auftrag_info);
			// This first choice is provisional. Once the reply arrives, the AllowMenuDocuments
			// setting decides visibility, even on servers at 2.41 or later.
			if (clsStatic.Settings().ServerVersion() >= 2.41) {
				findViewById(R.id.btnMenuPicDocuments).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.btnMenuPicDocuments).setVisibility(View.INVISIBLE);
			}
			
			clsStatic.ShowHourglass(this);
			
			clsConnection objConnection =  clsConnection.CreateConnection(this);
			
	
			clsStatic.SetTitleDefault(this);
			
			Intent objIntent = this.getIntent();
			Bundle objExtras = objIntent.getExtras();
			if(objExtras != null)
			{
				// Without the extra the ID stays empty and is still sent as IDAuftrag.
				mstrAuftragID = objExtras.getString("IDAuftrag", "");
			}
	
			objConnection.setListener(new IConnectionListener() {
				@Override
				public void OnError(List<clsRequestError> objErrors) {
					clsStatic.BasicErrorHandling(objErrors, GetActivity());
				}

				@Override
				public void OnData(JSONObject objJson, HashMap<String, clsRequestSettings> arrSettings,  ArrayList<UIText> arrUITexts) {
					try
					{
						JSONObject objInfo = objJson.getJSONObject("clsAuftragInfo");
						
						TextView objTextView = findViewById(R.id.lblProjekt);
						// Only the Projekt text is trimmed; the other fields are shown as
						// received.
						objTextView.setText(JSONHelper.GetString(objInfo,"Projekt").trim());
						objTextView = findViewById(R.id.lblAuftrag);
						objTextView.setText(JSONHelper.GetString(objInfo, "Auftrag"));
						// On servers older than 3.2, lblAuftrag2 keeps whatever text the layout
						// gives it.
						if (clsStatic.Settings().ServerVersion() >= 3.2) {
							objTextView = findViewById(R.id.lblAuftrag2);
							objTextView.setText(JSONHelper.GetString(objInfo, "AuftragBezeichnung"));
						}
						objTextView = findViewById(R.id.lblTermin1);
						objTextView.setText(JSONHelper.GetString(objInfo,"Termin1"));
						objTextView = findViewById(R.id.lblTermin2);
						objTextView.setText(JSONHelper.GetString(objInfo,"Termin2"));
						objTextView = findViewById(R.id.lblTermin3);
						objTextView.setText(JSONHelper.GetString(objInfo,"Termin3"));
						objTextView = findViewById(R.id.lblKunde);
						objTextView.setText(JSONHelper.GetString(objInfo, "Kunde"));
						
						ImageButton objImageButton = findViewById(R.id.btnMenuPicVerkehr);
						// The button is visible only when the key exists and its value equals
						// "true" ignoring case; a missing key or any other value hides it.
						if (arrSettings.containsKey("AllowMenuVerkehr")) {
							if (arrSettings.get("AllowMenuVerkehr").Value.equalsIgnoreCase("true")) {
								objImageButton.setVisibility(View.VISIBLE);
							}
							else {
								objImageButton.setVisibility(View.INVISIBLE);
							}
						}
						else {
							objImageButton.setVisibility(View.INVISIBLE);
						}
						
						
						ImageButton objImageButtonDocuments = findViewById(R.id.btnMenuPicDocuments);
						if (arrSettings.containsKey("AllowMenuDocuments")) {
							if (arrSettings.get("AllowMenuDocuments").Value.equalsIgnoreCase("true")) {
								objImageButtonDocuments.setVisibility(View.VISIBLE);
							}
							else {
								objImageButtonDocuments.setVisibility(View.INVISIBLE);
							}
						}
						else {
							objImageButtonDocuments.setVisibility(View.INVISIBLE);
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
		HashMap<String, String> arrSubUrlParams = new HashMap<String, String>();
	    arrSubUrlParams.put("IDAuftrag", mstrAuftragID);
		objConnection.SendData("GetInfo", arrSubUrlParams);
		} catch (Exception ex)  {
			clsStatic.ReportMobileException(GetActivity(), ex);
		}
	
	}
	@Override
	protected void onResume() {
		super.onResume();
	
	  // The flag is cleared before finishing, so it closes only the first screen that checks it.
	  if (clsStatic.Settings().CloseOverview()) { 
		  clsStatic.Settings().CloseOverview(false);
		 finish();
		 return;
	  }
	}
	public void btnMenuPicVerkehr_Click(View objView) {
		Intent objIntent = new Intent(this, VerkehrActivity.class);
		// The same ID received by this screen is forwarded unchanged.
		objIntent.putExtra("IDAuftrag", mstrAuftragID);
		startActivity(objIntent);
	}
	public void btnMenuPicDocuments_Click(View objView) {
		Intent objIntent = new Intent(this, FoldersActivity.class);
		objIntent.putExtra("IDAuftrag", mstrAuftragID);
		startActivity(objIntent);
	}
	private Activity GetActivity() {
		return this;
	}
}
