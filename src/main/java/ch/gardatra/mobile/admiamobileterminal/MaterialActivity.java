package ch.gardatra.mobile.admiamobileterminal;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ch.gardatra.mobile.admiamobileterminal.Barcode.BarcodeScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaterialActivity extends ListActivity {
	private MaterialArrayAdapter mobjAdapter = null;
	private clsConnection mobjConnection = null;
	private ArrayList<UIText> mUITexts = new ArrayList<UIText>();

	class Constants {
		final static String PAGE_NAME = "Trennen";
	}

	/**
	 * called when the activity is created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_material);

			// The hourglass stays up until OnData hides it in its finally block.
			clsStatic.ShowHourglass(this);
			this.mobjConnection = clsConnection.CreateConnection(this);
			clsStatic.SetTitleDefault(this);
		} catch (Exception ex) {
			clsStatic.ReportMobileException(this, ex);
		}
	}

	/**
	 * called when the activity shown or foreground comes again
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, so edits made in MaterialEditActivity show up when the user
		// returns. A save there set CloseOverview for a catalogue in between; back here it is done with.
		clsStatic.Settings().CloseOverview(false);
		LoadList();
	}

	/**
	 * called when the activity is hidden by other activity running in foreground
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * called by the click on the scan button in menu
	 */
	public void btnMenuPicBarcode_Click(View v) {
		clsStatic.ShowHourglass(this);
		// A false return means the scanner could not start. Otherwise the hourglass stays up and
		// the result arrives in onActivityResult.
		if (!BarcodeScanner.Singleton().Scan(this)) {
			clsStatic.HideHourglass();
			clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgBarcodeNotWorking", Constants.PAGE_NAME,
					mUITexts, getString(R.string.msgBarcodeNotWorking)), this);
		}
	}

	/**
	 * called by activity returned with result to catch results (scan result)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any OK result is treated as a scan. Cancelling opens nothing.
		if (resultCode == RESULT_OK) {
			Intent objIntent = new Intent(this, MaterialEditActivity.class);
			objIntent.putExtra("Barcode", BarcodeScanner.Singleton().ParseResult(intent));
			objIntent.putExtra("UITexts", this.mUITexts);
			startActivity(objIntent);
		}
	}

	/**
	 * called by the click on the search button in menu
	 */
	public void btnMenuPicSearch_Click(View v) {
		startActivity(new Intent(this, MaterialCatalogActivity.class));
	}

	/**
	 * called by the click on the add button in menu
	 */
	public void btnMenuPicAdd_Click(View v) {
		Intent objIntent = new Intent(this, MaterialEditActivity.class);
		objIntent.putExtra("UITexts", this.mUITexts);
		startActivity(objIntent);
	}

	/**
	 * called by the click of an item in listview
	 */
	public void lblText_Click(View v) {
		Intent objIntent = new Intent(this, MaterialEditActivity.class);
		objIntent.putExtra("UITexts", this.mUITexts);
		// The tag is the Long ID set by MaterialArrayAdapter, passed on as a decimal string.
		objIntent.putExtra("ID", v.getTag().toString());
		startActivity(objIntent);
	}

	/**
	 * refreshes the list
	 */
	private void LoadList() {
		mobjConnection.setListener(new IConnectionListener() {
			@Override
			public void OnError(List<clsRequestError> objErrors) {
				clsStatic.BasicErrorHandling(objErrors, MaterialActivity.this);
			}

			@Override
			public void OnData(JSONObject objJSON, HashMap<String, clsRequestSettings> hshSettings,
					ArrayList<UIText> arrUITexts) {
				JSONObject nestedData = null;
				ArrayList<MaterialEntity> arrMaterials = new ArrayList<MaterialEntity>();

				// This replaces the texts on every load. Before the first answer the list is
				// empty, so lookups such as msgBarcodeNotWorking fall back to the string resource.
				MaterialActivity.this.mUITexts = arrUITexts;
				try {
					// Empties the old list first. If objJSON is null, no new adapter is set and
					// the list stays empty.
					if (mobjAdapter != null) {
						mobjAdapter.clear();
						mobjAdapter.notifyDataSetChanged();
					}

					// Only a present setting whose value is "true", ignoring case, shows the
					// button. INVISIBLE keeps the button's space in the layout.
					if (hshSettings.containsKey("AllowMenuBarcode")) {
						if (hshSettings.get("AllowMenuBarcode").Value.equalsIgnoreCase("true")) {
							MaterialActivity.this.findViewById(R.id.btnMenuPicBarcode).setVisibility(View.VISIBLE);
						} else {
							MaterialActivity.this.findViewById(R.id.btnMenuPicBarcode).setVisibility(View.INVISIBLE);
						}
					} else {
						MaterialActivity.this.findViewById(R.id.btnMenuPicBarcode).setVisibility(View.INVISIBLE);
					}

					if (hshSettings.containsKey("AllowMenuKatalog")) {
						if (hshSettings.get("AllowMenuKatalog").Value.equalsIgnoreCase("true")) {
							MaterialActivity.this.findViewById(R.id.btnMenuPicSearch).setVisibility(View.VISIBLE);
						} else {
							MaterialActivity.this.findViewById(R.id.btnMenuPicSearch).setVisibility(View.INVISIBLE);
						}
					} else {
						MaterialActivity.this.findViewById(R.id.btnMenuPicSearch).setVisibility(View.INVISIBLE);
					}

					if (objJSON != null) {
						JSONArray jsonArray = objJSON.optJSONArray("clsMiscellaneous");
						// The server sends either an array of entries or a single object under
						// "clsMiscellaneous". A missing key makes getJSONObject throw, which is
						// reported below.
						if (jsonArray == null) {
							nestedData = objJSON.getJSONObject("clsMiscellaneous");
							MaterialEntity objMaterial = new MaterialEntity();
							objMaterial.Text = nestedData.getString("Line1");
							objMaterial.ID = nestedData.getLong("ID");
							objMaterial.Gruppe = "Normal";
							arrMaterials.add(objMaterial);
						} else {
							for (int i = 0; i < jsonArray.length(); i++) {
								MaterialEntity objMaterial = new MaterialEntity();
								objMaterial.Text = jsonArray.getJSONObject(i).getString("Line1");
								objMaterial.ID = jsonArray.getJSONObject(i).getLong("ID");
								objMaterial.Gruppe = "Normal";
								arrMaterials.add(objMaterial);
							}
						}

						mobjAdapter = new MaterialArrayAdapter(MaterialActivity.this, arrMaterials);
						setListAdapter(mobjAdapter);
						setSelection(0);
					}
				} catch (Exception ex) {
					clsStatic.ReportMobileException(MaterialActivity.this, ex);
				} finally {
					clsStatic.HideHourglass();
				}
			}
		});
		mobjConnection.SendData("Material_GetOverview", null);
	}
}
