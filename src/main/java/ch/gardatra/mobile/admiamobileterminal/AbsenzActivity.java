/*
 * Shows the absences fetched from the server and acts on the one tapped. onCreate reads the
 * optional "Activity" extra, creates the connection and calls LoadData. LoadData requests
 * GetOverview, or GetOverviewEdit in "Edit" mode, and fills the list from the reply. In "Edit"
 * mode a tap returns the chosen ID and text to the caller; otherwise it sends a change request and
 * closes once data comes back. Each request sets a fresh listener on the shared connection just
 * before sending.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AbsenzActivity extends ListActivity
{
	private AbsenzArrayAdapter mobjAbsenzAdapter = null;
	private clsConnection mobjConnection = null;
	/**
	 * Stays empty unless the intent carries "Activity". The comparison ignores case, so "edit"
	 * also selects the edit branches.
	 */
	private String activity = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_absenz);

		Intent intent = getIntent();
		if (intent.hasExtra("Activity"))
		{
			activity = intent.getStringExtra("Activity");
		}

		mobjConnection = clsConnection.CreateConnection(this);
		clsStatic.SetTitle(this);
		LoadData();
	}

	public void lblText_Click(View view)
	{
		clsStatic.ShowHourglass(this);
		TextView txtAbsenz = view.findViewById(R.id.lblText);

		// Nothing is sent in this branch; onDestroy hides the hourglass shown above once finish
		// runs.
		if (activity.equalsIgnoreCase("Edit"))
		{
			
			Intent resultIntent = new Intent();	
			// The tag is the Long ID stored by the adapter, and toString turns it into decimal
			// text: 42 becomes "42".
			resultIntent.putExtra("AbsenzID", view.getTag().toString());
			resultIntent.putExtra("Absenz", txtAbsenz.getText());
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
		else
		{
			mobjConnection.setListener(new IConnectionListener()
			{
				public void OnError(List<clsRequestError> Errors)
				{
					clsStatic.BasicErrorHandling(Errors, GetActivity());
				}
	
				public void OnData(JSONObject data, HashMap<String, clsRequestSettings> DataTypes, ArrayList<UIText> Text)
				{
					clsStatic.Settings().CloseOverview(true);
					finish();
					clsStatic.HideHourglass();
				}
			});
	
			HashMap<String, String> values = new HashMap<String, String>();
			values.put("AbsenzID", view.getTag().toString());
	
			// From server version 2.52 the command is "Absenz_Change"; an older server, such as
			// 2.5, gets "Change".
			if (clsStatic.Settings().ServerVersion() >= 2.52)
			{
				// A false return hides the hourglass here rather than leaving it to a callback.
				if(!mobjConnection.SendData("Absenz_Change", values))
				{
					clsStatic.HideHourglass();
				}
			}
			else
			{
				if(!mobjConnection.SendData("Change", values))
				{
					clsStatic.HideHourglass();
				}
			}
		}
	}

	private void LoadData()
	{
		clsStatic.ShowHourglass(this);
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
					// optJSONArray gives null when "clsAbsenz" is a single object or missing.
					// getJSONObject then throws for a missing key, and the catch reports it
					// without setting a list.
					AbsenzenJSON = data.optJSONArray("clsAbsenz");
					if (AbsenzenJSON == null)
					{
						JSONObject AbsenzJSON = data.getJSONObject("clsAbsenz");
						AbsenzEntity absenzEntity = new AbsenzEntity();
						absenzEntity.Text = AbsenzJSON.getString("Text");
						absenzEntity.ID = AbsenzJSON.getLong("ID");
	
						absenzEntityList.add(absenzEntity);
					}
					else
					{
						for (int i = 0; i < AbsenzenJSON.length(); i++)
						{
							AbsenzEntity absenzEntity = new AbsenzEntity();
	
							absenzEntity.Text = AbsenzenJSON.getJSONObject(i).getString("Text");
							absenzEntity.ID = AbsenzenJSON.getJSONObject(i).getLong("ID");
	
							absenzEntityList.add(absenzEntity);
						}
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

		if (activity.equalsIgnoreCase("Edit"))
		{
			mobjConnection.SendData("GetOverviewEdit", null);
		}
		else
		{
			mobjConnection.SendData("GetOverview", null);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Covers paths that finish without hiding the hourglass, such as the edit-mode tap.
		clsStatic.HideHourglass();
	}

	/**
	 * Lets the anonymous listeners pass the activity, since this inside them means the listener.
	 */
	private Activity GetActivity()
	{
		return this;
	}
}
