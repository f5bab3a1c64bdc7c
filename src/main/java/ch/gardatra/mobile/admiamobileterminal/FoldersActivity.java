/*
 * Shows the folders of one order, whose id arrives as the "IDAuftrag" extra. A tap on a folder
 * that has children opens DocumentsActivity. Each onResume calls LoadData, which sets a listener
 * on the connection and then sends "Auftrag_GetFolderList". The listener turns the
 * "clsDocumentList" reply into FoldersEntity rows for FoldersArrayAdapter. The adapter stores each
 * row's path, children flag and general flag as view tags, and lblText_Click reads them back to
 * build the next intent.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoldersActivity extends ListActivity 
{
    private FoldersArrayAdapter mobjAdapter = null;
    private clsConnection mobjConnection = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folders);
               
        //Create Connection
        mobjConnection = clsConnection.CreateConnection(this);
        
        clsStatic.SetTitle(this);
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
        // Loading here rather than in onCreate refreshes the list each time the activity returns
        // to the front, for example after coming back from DocumentsActivity.
        LoadData();
    }

	public void lblText_Click(View v)
	{
		// TagKey1 holds the Boolean children flag set by FoldersArrayAdapter, and its text "true"
		// or "false" is parsed back here, so a tap on a row without children does nothing.
		if (Boolean.parseBoolean(v.getTag(R.string.TagKey1).toString()))
		{
			clsStatic.ShowHourglass(this);

			Intent objIntent = new Intent(this, DocumentsActivity.class);
			// Forwards this activity's own order id extra, which requires that the starting intent
			// carried extras.
			objIntent.putExtra("IDAuftrag", getIntent().getExtras().getString("IDAuftrag"));
			objIntent.putExtra("Folder", v.getTag(R.string.TagKey0).toString());
			objIntent.putExtra("General", v.getTag(R.string.TagKey2).toString());
			startActivity(objIntent);
		}
	}
	
	private void LoadData()
	{
		clsStatic.ShowHourglass(this);
		
		// The listener must be set before SendData below so that the reply reaches this handler;
		// each call replaces any earlier listener.
		mobjConnection.setListener(new IConnectionListener()
		{
			@Override
			public void OnError(List<clsRequestError> arrRequestError) {clsStatic.BasicErrorHandling(arrRequestError, GetActivity());}
			
			@Override
            public void OnData(JSONObject response, HashMap<String, clsRequestSettings> arrRequests, ArrayList<UIText> arrClsUIText)
			{
				JSONArray jsoFolders;
				ArrayList<FoldersEntity> arrEntities = new ArrayList<>();
				
				try 
				{
					// optJSONArray yields null when the value is not an array, such as a single
					// object, so both reply shapes become rows. If the key is missing,
					// getJSONObject throws and the catch reports it.
					jsoFolders = response.optJSONArray("clsDocumentList");
					
					if (jsoFolders == null)
					{
						JSONObject jsoFolder = response.getJSONObject("clsDocumentList");
						
						FoldersEntity clsEntity = new FoldersEntity();
						clsEntity.Text = jsoFolder.getString("File");
						clsEntity.Path = jsoFolder.getString("Path");
						clsEntity.HasChildren = jsoFolder.getBoolean("HasChildren");
						clsEntity.General = jsoFolder.getBoolean("General");

						// Folders with children are drawn white and leaf folders grey, which
						// matches the rows that react to taps.
						if (clsEntity.HasChildren)
						{
							clsEntity.TextColor = getResources().getColor(R.color.ForeColorWhite);
						}
						else
						{
							clsEntity.TextColor = getResources().getColor(R.color.ForeColorGrey);
						}
						
						arrEntities.add(clsEntity);					
					}
					else
					{
						for (int x = 0; x < jsoFolders.length(); x++)
						{
							FoldersEntity clsEntity = new FoldersEntity();
							clsEntity.Text = jsoFolders.getJSONObject(x).getString("File");
							clsEntity.Path = jsoFolders.getJSONObject(x).getString("Path");
							clsEntity.HasChildren = jsoFolders.getJSONObject(x).getBoolean("HasChildren");
							clsEntity.General = jsoFolders.getJSONObject(x).getBoolean("General");
							
							if (clsEntity.HasChildren)
							{
								clsEntity.TextColor = getResources().getColor(R.color.ForeColorWhite);
							}
							else
							{
								clsEntity.TextColor = getResources().getColor(R.color.ForeColorGrey);
							}
							
							arrEntities.add(clsEntity);
						}										
					}
					
					mobjAdapter = new FoldersArrayAdapter(FoldersActivity.this, arrEntities);
		        	setListAdapter(mobjAdapter);
				}
				catch (Exception e)
				{
					clsStatic.ReportMobileException(GetActivity(), e);
				}
				finally
				{
					// Runs after success and after a reported exception alike, so the hourglass
					// from LoadData is hidden once data arrives.
					clsStatic.HideHourglass();
				}
            }
		});

        //Send data
        HashMap<String, String> arrRequestParameter = new HashMap<>();
        // The order id arrives as the extra "IDAuftrag" but is sent under the parameter name
        // "AuftragID".
        arrRequestParameter.put("AuftragID", getIntent().getExtras().getString("IDAuftrag"));
        mobjConnection.SendData("Auftrag_GetFolderList", arrRequestParameter);
	}

	/**
	 * Inside the anonymous listener 'this' is the listener, so this helper supplies the activity.
	 */
	private Activity GetActivity() 
    {
    	return this;
    }
}
