/*
 * Loads the absence list when created and, on a tap, sends the chosen absence ID with a command
 * picked by server version, closing when the server answers. onCreate sets a listener that builds
 * the list, then requests GetOverview. lblText_Click replaces that listener with one that finishes
 * the activity on data and, on error, calls BasicErrorHandlingAndFinish.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;

import ch.gardatra.mobile.admiamobileterminal.JSON.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AbsenzAskActivity extends ListActivity
{
	private AbsenzArrayAdapter mobjAbsenzAdapter = null;
	private clsConnection mobjConnection = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_absenz);
		
		// The hourglass is shown before the request, and OnData's finally block hides it whether
		// parsing succeeds or fails.
		clsStatic.ShowHourglass(this);
		mobjConnection = clsConnection.CreateConnection(this);
		clsStatic.SetTitleDefault(this);

		mobjConnection.setListener(new IConnectionListener()
		{
			public void OnError(List<clsRequestError> Errors)
			{
				clsStatic.BasicErrorHandling(Errors, GetActivity());
			}
			
			public void OnData(JSONObject data, HashMap<String, clsRequestSettings> DataTypes, ArrayList<UIText> Text)
			{
				ArrayList<AbsenzEntity> absenzEntityList = new ArrayList<AbsenzEntity>();
				JSONArray AbsenzenJSON;

				try
				{
					// One absence comes as an object, several as an array. A missing key throws,
					// is reported, and no list is set.
					AbsenzenJSON = JSONHelper.AsArray(data, "clsAbsenz");
					for (int i = 0; i < AbsenzenJSON.length(); i++)
					{
						AbsenzEntity absenzEntity = new AbsenzEntity();
						absenzEntity.Text = AbsenzenJSON.getJSONObject(i).getString("Text");
						absenzEntity.ID = AbsenzenJSON.getJSONObject(i).getLong("ID");
						absenzEntityList.add(absenzEntity);
					}
	
					mobjAbsenzAdapter = new AbsenzArrayAdapter(GetActivity(), absenzEntityList);
					setListAdapter(mobjAbsenzAdapter);
				}
				catch (Exception e)
				{
					clsStatic.ReportMobileException(GetActivity(), e);
				}
				finally
				{
					clsStatic.HideHourglass();
				}
			}
		});
		mobjConnection.SendData("GetOverview", null);
	}
	
	public void lblText_Click(View view)
	{	
		clsStatic.ShowHourglass(this);

		mobjConnection.setListener(new IConnectionListener()
		{
			public void OnError(List<clsRequestError> Errors)
			{
				// Here an error also closes the activity, not just reports it.
				clsStatic.BasicErrorHandlingAndFinish(Errors, GetActivity());
			}
			
			public void OnData(JSONObject data, HashMap<String, clsRequestSettings> DataTypes, ArrayList<UIText> Text)
			{
				clsStatic.HideHourglass();
				finish();
			}
		});
		
		HashMap<String, String> values = new HashMap<String, String>();
		// The tag holds the Long ID set by the adapter, so toString gives text such as "42".
		values.put("AbsenzID", view.getTag().toString());
		
		// From 2.52 the server gets "KommenGehenWithAbsenz"; a server at 2.51 gets
		// "ExecuteKommenWithAbsenz" instead.
		if (clsStatic.Settings().ServerVersion() >= 2.52)
		{
			mobjConnection.SendData("KommenGehenWithAbsenz", values);
		}
		else
		{
			mobjConnection.SendData("ExecuteKommenWithAbsenz", values);
		}
	}
	
	/**
	 * Lets the anonymous listeners pass the activity instead of themselves.
	 */
	private Activity GetActivity()
	{
		return this;
	}
}
