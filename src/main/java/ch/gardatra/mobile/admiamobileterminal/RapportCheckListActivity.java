package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageButton;

import ch.gardatra.mobile.admiamobileterminal.JSON.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checklist shown before the report. The server version decides between the old list, the new list
 * or skipping straight to RapportActivity, and every way forward ends in RapportActivity.
 */
public class RapportCheckListActivity extends ListActivity {
	// For Old Checklist
	private RapportCheckListArrayAdapter mobjAdapter = null;
	// For new Checklist
	private RapportCheckListNewArrayAdapter mobjNewAdapter = null;

	/**
	 * Each load and each save sets its own listener on this connection before sending, so
	 * responses are handled by whichever request was started last.
	 */
	private clsConnection mobjConnection = null;
	
	// For translations
	class Constants
	{
		/**
		 * Page key for translated text lookups via GetTranslatedTextOfPageAndKey.
		 */
		static final String PAGE_NAME = "RapportCheckList";
	}
	
	private ImageButton btnMenuPicSave;

	// For new checklist
	ArrayList<String> tagArray = null;
	/**
	 * Paired by index with tagArray. The save chain sends element 0 of both and then removes it,
	 * so both lists must always keep the same length and order.
	 */
	ArrayList<String> notizArray = null;
	
	// for translated Text property
	private ArrayList<UIText> mUITexts = new ArrayList<UIText>();

	/**
	 * Version ranges: below 2.22 there is no checklist and this activity stays underneath
	 * RapportActivity. From 2.22 up to but not including 2.43 the old list is shown without the
	 * filter button. From 2.43 up to but not including 3.2 the old list is shown with the filter.
	 * From 3.2 on the new list is shown.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rapport_checklist);
		
		mobjConnection = clsConnection.CreateConnection(this);
		
		btnMenuPicSave = findViewById(R.id.btnMenuPicSave);
		// Save stays disabled until CheckList has validated the loaded entries.
		btnMenuPicSave.setEnabled(false);
		
		// Reset the client remark
		clsStatic.Settings().RemarkClient("");
		
		// Set page Title
		clsStatic.SetTitle(this);
		
		// Load checklist from server depending on the server version
		if (clsStatic.Settings().ServerVersion() < 2.22)
		{
			startActivity(new Intent(this, RapportActivity.class));
		}
		else if (clsStatic.Settings().ServerVersion() < 2.43) 
		{
			// Checklist without additional taskdesign
			// hide the filter symbol
			findViewById(R.id.btnMenuPicFilter).setVisibility(View.GONE);
			LoadList();
		} 
		else if (clsStatic.Settings().ServerVersion() < 3.2)
		{
			// Old Checklist of 2.43+
			findViewById(R.id.btnMenuPicFilter).setVisibility(View.VISIBLE);
			LoadList();
		} else {
			// New Checklist
			findViewById(R.id.btnMenuPicFilter).setVisibility(View.VISIBLE);
			LoadListExt();
		}
	}
	
	/**
	 * The CloseOverview flag is reset before finishing, so the next time this page opens it is not
	 * closed at once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Close the activity if requested
		if (clsStatic.Settings().CloseOverview()) {
			// Reset the function for next call
			clsStatic.Settings().CloseOverview(false);
			// Finish activity
			this.finish();
		}
	}
	
	/**
	 * Moves on to RapportActivity when the loaded list is empty or every row is checked. It always
	 * ends with CheckList to set the save button.
	 */
	private void FinishLoadingActivity() 
	{
		// Jump to the next page if there is nothing left to check
		Boolean blnAllChecked = true;
		
		// Check if any checklist adapter is loaded
		if (mobjAdapter != null || mobjNewAdapter != null)
		{
			// Only one of the adapters is loaded
			if ((mobjAdapter == null && mobjNewAdapter != null) ||
				(mobjAdapter != null && mobjNewAdapter == null))
			{
				// If there are no entries at all, jump to the next page
				if (mobjAdapter != null && mobjAdapter.getCount() == 0)
				{
					// jump to the next page
					startActivity(new Intent(this, RapportActivity.class));
				} 
				else if (mobjNewAdapter != null && mobjNewAdapter.getCount() == 0)
				{
					// jump to the next page
					startActivity(new Intent(this, RapportActivity.class));
				}
			}
			else 
			{
				// If there are no entries at all, jump to the next page
				if (mobjAdapter.getCount() == 0 && mobjNewAdapter.getCount() == 0)
				{
					// jump to the next page
					startActivity(new Intent(this, RapportActivity.class));
				}
			}
			
			// Check if all visible entries are checked; an empty list has already jumped above
			blnAllChecked = this.getListView().getCount() > 0;
			// getChildAt only covers rows that are currently laid out. A row that is not laid out
			// throws, and that counts as unchecked, so the jump needs every row rendered and
			// checked.
			for (int i = 0; i < this.getListView().getCount(); i++)
			{
				try
				{
					CheckBox chkEntry = getListView().getChildAt(i).findViewById(R.id.chkEntry);
					if (!chkEntry.isChecked())
					{
						blnAllChecked = false;
						break;
					}
				}
				catch (Exception ex)
				{
					// Row not available
					blnAllChecked = false;
					break;
				}
			}
			
			// Jump to the next screen if all entries are checked
			if (blnAllChecked)
			{
				// Jump to next page
				startActivity(new Intent(this, RapportActivity.class));
			}
		}
			
		CheckList();
	}
	
	//
	// Click on the label toggles the entry
	//
	public void lblText_Click(View view) 
	{
		// The view tag holds the list position set by the adapter. Versions below 3.2 use the old
		// adapter and entity; the rest use the new ones.
		if(clsStatic.Settings().ServerVersion() < 3.2){
			// toggle the entry state
			this.mobjAdapter.getItem((int) view.getTag()).Active = !this.mobjAdapter.getItem((int) view.getTag()).Active;
		} else{
			// toggle the entry state and store it as value
			this.mobjNewAdapter.getItem((int) view.getTag()).Active = !this.mobjNewAdapter.getItem((int) view.getTag()).Active;
			this.mobjNewAdapter.getItem((int) view.getTag()).Value = String.valueOf(this.mobjNewAdapter.getItem((int) view.getTag()).Active);
			
		}
		
		// The tag is an absolute position, so subtracting the first visible position gives the
		// child index. toggle then flips the visible checkbox to match the toggled entity.
		((CheckBox) getListView().getChildAt(((int) view.getTag()) - getListView().getFirstVisiblePosition()).findViewById(R.id.chkEntry)).toggle();
		CheckList();
	}
	
	//
	// Event for changing the list item
	//
	public void chkEntry_Click(View view) 
	{
		// In the new list, Value also receives the toggled state as "true" or "false".
		if(clsStatic.Settings().ServerVersion() < 3.2){
			// toggle the entry state
			this.mobjAdapter.getItem((int) view.getTag()).Active = !this.mobjAdapter.getItem((int) view.getTag()).Active;
		} else{
			// toggle the entry state and store it as value
			this.mobjNewAdapter.getItem((int) view.getTag()).Active = !this.mobjNewAdapter.getItem((int) view.getTag()).Active;
			this.mobjNewAdapter.getItem((int) view.getTag()).Value = String.valueOf(this.mobjNewAdapter.getItem((int) view.getTag()).Active);
		}
		
		CheckList();
	}
	
	/**
	 * Below 3.2 nothing is sent. Otherwise only SaveValue entries with control text, number, chk
	 * or rating are collected; other controls are skipped.
	 */
	public void btnMenuPicSave_Click(View view) 
	{
		if(clsStatic.Settings().ServerVersion() < 3.2){
			//hide keyboard
			if (this.getCurrentFocus() != null)
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
			
			startActivity(new Intent(this, RapportActivity.class));
		}
		else
		{
			// Temporary array for Tag Values
			tagArray = new ArrayList<String>();
			// Temporary array for Notiz (Value)
			notizArray = new ArrayList<String>();
			if (mobjNewAdapter != null)
			{
				// Each Entite check
				for (RapportCheckListNewEntity objEntry : mobjNewAdapter.getList()) {
					// If SaveValue true
					if (objEntry.SaveValue)
					{
						// Control is Text
						if (objEntry.Control.equalsIgnoreCase("text")) 
						{
							String tag = objEntry.Tag;
							String value = objEntry.Value;
							tagArray.add(tag);
							notizArray.add(value);
						}
						// Control is Number
						else if (objEntry.Control.equalsIgnoreCase("number")) 
						{
							String tag = objEntry.Tag;
							String value = objEntry.Value;
							// Accepts "12", "3.5" and ".5". Rejects "", "5.", "-1" and "1,5".
							if (value.matches("\\d*\\.?\\d+")) // match a number with optional decimal part.
							{
								tagArray.add(tag);
								notizArray.add(value);
							}
							else
							{
								// not a number, allowed only if optional and empty
								if (!objEntry.OptionalValue || !value.equals(""))
								{
									// Any invalid mandatory number aborts the whole save before
									// anything is sent. An empty optional number is left out.
									clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgPleaseEnter1", Constants.PAGE_NAME, mUITexts, getString(R.string.msgPleaseEnter1)) + objEntry.Name + clsStatic.GetTranslatedTextOfPageAndKey("msgPleaseEnter2", Constants.PAGE_NAME, mUITexts, getString(R.string.msgPleaseEnter2)), this);
									return;
								}
							}
						}
						// Control is checkbox
						else if (objEntry.Control.equalsIgnoreCase("chk")) {
							String tag = objEntry.Tag;
							String value = objEntry.Value;
							tagArray.add(tag);
							notizArray.add(value);
						} 
						// Control is Rating
						else if (objEntry.Control.equalsIgnoreCase("rating")) 
						{
							String tag = objEntry.Tag;
							String value = objEntry.Value;
							tagArray.add(tag);
							notizArray.add(value);
						}
					}
				}
			}
			// If any checklist
			if (notizArray.size() > 0 && tagArray.size() > 0) {
				
				// Show progress
				clsStatic.ShowHourglass(GetActivity());

				// Add event listener
				mobjConnection.setListener(new IConnectionListener() 
				{	
					@Override
					public void OnError(List<clsRequestError> objErrorList) 
					{
						clsStatic.BasicErrorHandling(objErrorList, GetActivity());
					}
					
					@Override
					public void OnData(JSONObject jsonResponse, HashMap<String, clsRequestSettings> mapSettings, ArrayList<UIText> arrUITexts) {
						try 
						{
							// Loop until all notiz and tag value lists are empty
							if (notizArray.size() > 0 && tagArray.size() > 0) {

								// Show progress
								clsStatic.ShowHourglass(GetActivity());
								// Create http request
								HashMap<String, String> http = new HashMap<String, String>();
								// Every entry is sent with IDANotiz "0".
								http.put("IDANotiz", "0");

								http.put("Value", notizArray.get(0));
								http.put("TagValue",tagArray.get(0));
								
								// Send the save request
								mobjConnection.SendData("Notiz_SaveChecklist", http);
								
								// Remove entry from lists
								notizArray.remove(0);
								tagArray.remove(0);

							} 
							else 
							{
								// Finished update the rest
								clsStatic.HideHourglass();

								// Jump to next page
								startActivity(new Intent(GetActivity(),	RapportActivity.class));
							}
						} catch (Exception e) 
						{
							clsStatic.ReportMobileException(GetActivity(), e);
						}	
					}
				});

				// Create http request
				HashMap<String, String> http = new HashMap<String, String>();
				
				http.put("IDANotiz", "0");
				
				http.put("Value", notizArray.get(0));
				http.put("TagValue", tagArray.get(0));

				// Send the save request
				mobjConnection.SendData("Notiz_SaveChecklist", http);

				// Remove entry from lists
				notizArray.remove(0);
				// Removed right after sending, so the next OnData sees only the pairs still
				// pending.
				tagArray.remove(0);

			} 
			else 
			{
				//hide keyboard
				if (this.getCurrentFocus() != null)
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
											
				startActivity(new Intent(this, RapportActivity.class));
			}
		}
	}
	
	//
	// Extended checklist filter
	//
	public void btnMenuPicFilter_Click(View view) 
	{
		startActivity(new Intent(this, RapportFilterActivity.class));
	}
	
	/**
	 * Old list: save is enabled only when every entry is Active. New list: only entries that are
	 * not optional must be Active. An empty list leaves save enabled.
	 */
	public void CheckList() 
	{
		Boolean blnSaveEnabled = true;
		
		// Check if the new or old checklist is used
		if (clsStatic.Settings().ServerVersion() < 3.2)
		{
			// Check if all entries are checked in order to enable the save button
			blnSaveEnabled = true;
			for (int i = 0; i < this.getListView().getCount(); i++)
			{
				if (!this.mobjAdapter.getItem(i).Active)
				{
					blnSaveEnabled = false;
					break;
				}
			}
		}
		else
		{
			// Check if all entries are checked in order to enable the save button
			blnSaveEnabled = true;
			for (int i = 0; i < this.getListView().getCount(); i++)
			{
				// Check if the entry is not optional and not checked
				if (!this.mobjNewAdapter.getItem(i).OptionalValue && !this.mobjNewAdapter.getItem(i).Active)
				{
					SetSaveState(false);
					return;
				}
			}
		}
		
		// Set correct save button states
		SetSaveState(blnSaveEnabled);
	}
	
	/**
	 * The icon and the enabled state are always switched together.
	 */
	private void SetSaveState(Boolean blnSaveEnabled) 
	{
		if (blnSaveEnabled)
		{
			// Show as saveable
			btnMenuPicSave.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_save));
			btnMenuPicSave.setEnabled(true);
		}
		else
		{
			// Show as disabled
			btnMenuPicSave.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_save_disabled));
			btnMenuPicSave.setEnabled(false);
		}	
	}
	
	/**
	 * Loads the old checklist. It keeps the translated UI texts from the response for later
	 * messages.
	 */
	private void LoadList()
	{
		clsStatic.ShowHourglass(this);
		
		// Add event listener
		mobjConnection.setListener(new IConnectionListener() 
		{	
			@Override
			public void OnError(List<clsRequestError> objErrorList) 
			{
				clsStatic.BasicErrorHandling(objErrorList, GetActivity());
			}
			
			@Override
			public void OnData(JSONObject jsonResponse, HashMap<String, clsRequestSettings> mapSettings, ArrayList<UIText> arrUITexts) 
			{
				ArrayList<RapportCheckListEntity> arrValues = new ArrayList<RapportCheckListEntity>();	
				
				try 
				{		
					// Set mutitlingual UIText property
					mUITexts = arrUITexts;
					
					// Check if absence is set
					Boolean blnLoadList = true;
					// When IsAbsenz is "true" (any case), no list is built and OK finishes the
					// activity.
					if (mapSettings.containsKey("IsAbsenz"))
					{
						if (mapSettings.get("IsAbsenz").Value.equalsIgnoreCase("true"))
						{
							// Show that no report is possible during an absence
							AlertDialog.Builder dialog = new AlertDialog.Builder(GetActivity()); 
							dialog.setTitle(GetActivity().getString(R.string.msgTitle));
							dialog.setMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgNoRapportForAbsence", Constants.PAGE_NAME, mUITexts, getString(R.string.msgNoRapportForAbsence)));
							dialog.setCancelable(true);
							dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()  
							{
								public void onClick(DialogInterface dialog, int buttonId) 
								{
									dialog.cancel();

									finish();
								}
							});
							AlertDialog alert = dialog.create();
							alert.show();
							
							blnLoadList = false;
						}
					}
					
					if (blnLoadList)
					{
						// Check if there are entries
						if (jsonResponse == null)
						{
							// Show info label
							findViewById(R.id.lblInfo).setVisibility(View.VISIBLE);
							findViewById(android.R.id.list).setVisibility(View.GONE);
							
							// Erlaub leere Liste und Weiterfahren auf btnRapportEntry Leiste
							SetSaveState(true);
						}
						else
						{
							// Hide info label
							findViewById(android.R.id.list).setVisibility(View.VISIBLE);
							findViewById(R.id.lblInfo).setVisibility(View.GONE);
							
							SetSaveState(false);
													
							// Parse response
							if (jsonResponse.optJSONArray("clsAuftrag") == null)
							{
								JSONObject jsonCheckList = jsonResponse.getJSONObject("clsAuftrag");
								
								RapportCheckListEntity objEntry = new RapportCheckListEntity();
								objEntry.Text = JSONHelper.GetString(jsonCheckList, "Text");
								// getBoolean throws if Active is missing. The exception is
								// reported and no adapter is set.
								objEntry.Active = jsonCheckList.getBoolean("Active");
								
								// add checkbox item
								arrValues.add(objEntry);
							}
							else
							{
								JSONArray jsonCheckList = jsonResponse.getJSONArray("clsAuftrag");
								for (int i = 0; i < jsonCheckList.length(); i++) 
								{
									RapportCheckListEntity objEntry = new RapportCheckListEntity();
									objEntry.Text = JSONHelper.GetString(jsonCheckList.getJSONObject(i), "Text");
									objEntry.Active = jsonCheckList.getJSONObject(i).getBoolean("Active");
									
									// add checkbox item
									arrValues.add(objEntry);
								}
							}
							
							// Build adapter
							mobjAdapter = new RapportCheckListArrayAdapter(RapportCheckListActivity.this, arrValues);
							setListAdapter(mobjAdapter);
						}
					}
				} catch (Exception e) 
				{
					clsStatic.ReportMobileException(GetActivity(), e);
				}
				finally
				{
					// Runs after absence and after exceptions too, with the adapter still null in
					// those cases.
					FinishLoadingActivity();
				
					clsStatic.HideHourglass();
				}
			}
		});
		
		// Request the checklist from the server
		mobjConnection.SendData("Rapport_GetCheckList", null);
		
	}
	
	/**
	 * Loads the new checklist. Unlike LoadList it does not take over arrUITexts, so messages use
	 * whatever mUITexts already holds.
	 */
	private void LoadListExt()
	{
		clsStatic.ShowHourglass(this);
		
		// Add event listener
		mobjConnection.setListener(new IConnectionListener() 
		{	
			@Override
			public void OnError(List<clsRequestError> objErrorList) 
			{
				clsStatic.BasicErrorHandling(objErrorList, GetActivity());
			}
			
			@Override
			public void OnData(JSONObject jsonResponse, HashMap<String, clsRequestSettings> mapSettings, ArrayList<UIText> arrUITexts) 
			{
				ArrayList<RapportCheckListNewEntity> arrValues = new ArrayList<RapportCheckListNewEntity>();	
				
				try 
				{		
					// Check if absence is set
					Boolean blnLoadList = true;
					if (mapSettings.containsKey("IsAbsenz"))
					{
						if (mapSettings.get("IsAbsenz").Value.equalsIgnoreCase("true"))
						{
							// Show that no report is possible during an absence
							AlertDialog.Builder dialog = new AlertDialog.Builder(GetActivity()); 
							dialog.setTitle(GetActivity().getString(R.string.msgTitle));
							dialog.setMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgNoRapportForAbsence", Constants.PAGE_NAME, mUITexts, getString(R.string.msgNoRapportForAbsence)));
							dialog.setCancelable(true);
							dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()  
							{
								public void onClick(DialogInterface dialog, int buttonId) 
								{
									dialog.cancel();

									finish();
								}
							});
							
							// Builder.setOnDismissListener needs API 17. The listener makes back
							// or an outside tap finish the activity as well, not only OK.
							if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
							{
								dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
								{
									@Override
									public void onDismiss(DialogInterface dialog)
									{
										dialog.cancel();

										finish();
									} 	
								});
							}
							
							AlertDialog alert = dialog.create();
							alert.show();
							
							blnLoadList = false;
						}
					}
					
					if (blnLoadList)
					{
						// Check if there are entries
						if (jsonResponse == null)
						{
							// Show info label
							findViewById(R.id.lblInfo).setVisibility(View.VISIBLE);
							findViewById(android.R.id.list).setVisibility(View.GONE);
							
							// Erlaub leere Liste und Weiterfahren auf btnRapportEntry Leiste
							SetSaveState(true);
						}
						else
						{
							// Hide info label
							findViewById(android.R.id.list).setVisibility(View.VISIBLE);
							findViewById(R.id.lblInfo).setVisibility(View.GONE);
							
							SetSaveState(false);
													
							// Parse response
							if (jsonResponse.optJSONArray("clsChecklist") == null)
							{
								JSONObject jsonCheckList = jsonResponse.getJSONObject("clsChecklist");
								
								RapportCheckListNewEntity objEntry = new RapportCheckListNewEntity();
								objEntry.Control = JSONHelper.GetString(jsonCheckList, "Control");
								objEntry.Name = JSONHelper.GetString(jsonCheckList, "Name");
								objEntry.Tag = JSONHelper.GetString(jsonCheckList, "Tag");
								objEntry.Value = JSONHelper.GetString(jsonCheckList, "Value");
								objEntry.Active = jsonCheckList.getBoolean("Active");
								objEntry.OptionalValue = jsonCheckList.getBoolean("OptionalValue");
								objEntry.SaveValue = jsonCheckList.getBoolean("SaveValue");
								// A missing ID, Active, OptionalValue or SaveValue throws, and the
								// whole list is dropped.
								objEntry.ID = jsonCheckList.getInt("ID");
								
								// add checkbox item
								arrValues.add(objEntry);
							}
							else
							{
								JSONArray jsonCheckList = jsonResponse.getJSONArray("clsChecklist");
								for (int i = 0; i < jsonCheckList.length(); i++) 
								{
									RapportCheckListNewEntity objEntry = new RapportCheckListNewEntity();
									objEntry.Control = JSONHelper.GetString(jsonCheckList.getJSONObject(i), "Control");
									objEntry.Name = JSONHelper.GetString(jsonCheckList.getJSONObject(i), "Name");
									objEntry.Tag = JSONHelper.GetString(jsonCheckList.getJSONObject(i), "Tag");
									objEntry.Value = JSONHelper.GetString(jsonCheckList.getJSONObject(i), "Value");
									objEntry.Active = jsonCheckList.getJSONObject(i).getBoolean("Active");
									objEntry.OptionalValue = jsonCheckList.getJSONObject(i).getBoolean("OptionalValue");
									objEntry.SaveValue = jsonCheckList.getJSONObject(i).getBoolean("SaveValue");
									objEntry.ID = jsonCheckList.getJSONObject(i).getInt("ID");
									
									// add checkbox item
									arrValues.add(objEntry);
								}
							}
							
							// Build adapter
							mobjNewAdapter = new RapportCheckListNewArrayAdapter(RapportCheckListActivity.this, arrValues, GetActivity());
							setListAdapter(mobjNewAdapter);
						}
					}
					
				} catch (Exception e) 
				{
					clsStatic.ReportMobileException(GetActivity(), e);
				}
				finally
				{
					// As in LoadList: runs after absence and after exceptions too.
					FinishLoadingActivity();
					clsStatic.HideHourglass();
				}
			}
		});
		
		// Request the extended checklist from the server
		mobjConnection.SendData("Rapport_GetCheckListNew", null);
		
	}
	
	/**
	 * Lets the anonymous listeners reach the activity, where "this" would mean the listener.
	 */
	private Activity GetActivity()
	{
		return this;
	}
}
