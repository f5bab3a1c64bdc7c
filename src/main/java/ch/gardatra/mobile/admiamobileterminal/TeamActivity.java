/*
 * Shows the team from the server and lets the user turn members on or off and pick a person to
 * work as. onCreate requests "GetOverview", clears the shared TeamMembers list and builds
 * TeamEntity rows for a TeamArrayAdapter. The switch click sends "SetPersonalState" and copies the
 * server's answer into the switch and its entity. Selecting a person sends "Team_SetMode254"; the
 * reply sets the user state, adds the active members to TeamMembers and sets the title before
 * finishing. All requests share one connection whose listener is replaced before each send.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import ch.gardatra.mobile.admiamobileterminal.JSON.JSONHelper;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamActivity extends ListActivity
{

	//########################################### Attributes ##################################

	//******** Objects ********
	private TeamArrayAdapter mobjTeamAdapter = null;
	/**
	 * Shared by all three requests; each handler sets its own listener right before SendData, so a
	 * reply goes to the listener set last.
	 */
	private clsConnection mobjConnection = null;

	/**
	 * Filled from the GetOverview translations and used to look up the "msgNoTeam" text.
	 */
	private ArrayList<UIText> mUITexts = new ArrayList<>();

	//########################################### Constants ##################################
	class Constants
	{

		//******** General ********
		static final String PAGE_NAME = "Team";

	}

	//########################################### Init ##########################################

	/**
	 * Activity is created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_team);
			clsStatic.ShowHourglass(this);

			this.mobjConnection = clsConnection.CreateConnection(this);
			clsStatic.SetTitleDefault(this);

			this.mobjConnection.setListener(new IConnectionListener()
			{
				@Override
				public void OnError(List<clsRequestError> requestErrors)
				{
					StringBuilder stringBuilder = new StringBuilder();
					// Each error text is followed by two line separators, which leaves a blank
					// line between messages.
					for (int i = 0; i < requestErrors.size(); i++)
					{
						stringBuilder.append(requestErrors.get(i).Text);
						stringBuilder.append(System.getProperty("line.separator"));
						stringBuilder.append(System.getProperty("line.separator"));
					}

					clsStatic.HideHourglass();
					// Any request error closes the screen once the message is confirmed.
					ShowMessageAndFinish(stringBuilder.toString());
				}

				@Override
				public void OnData(JSONObject jsonObject, HashMap<String, clsRequestSettings> requestSettings, ArrayList<UIText> translations)
				{
					try
					{
						mUITexts = translations;

						// A null object means there is no team: a message is shown and the screen
						// stays open without a list.
						if (jsonObject == null)
						{
							clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgNoTeam", Constants.PAGE_NAME, mUITexts, getString(R.string.msgNoTeam)), TeamActivity.this);
						}
						else
						{
							// getLong and getBoolean throw when a key is missing; the catch below
							// reports it and no adapter is set.
							JSONArray jsonArray = jsonObject.getJSONArray("clsTeam");
							ArrayList<TeamEntity> arrValues = new ArrayList<>();

							// TeamMembers is emptied here and filled again only when a person is
							// selected.
							clsStatic.Settings().TeamMembers().clear();
							for (int i = 0; i < jsonArray.length(); i++)
							{
								TeamEntity entry = new TeamEntity();
								entry.ID = jsonArray.getJSONObject(i).getLong("ID");
								entry.Person = JSONHelper.GetString(jsonArray.getJSONObject(i), "Person");
								entry.KG = jsonArray.getJSONObject(i).getBoolean("KG");
								// Each entry gets green for coming and red for going, and the
								// adapter colors the status text with them.
								entry.ForeColorKommen = getResources().getColor(R.color.BackgroundGreen);
								entry.ForeColorGehen = getResources().getColor(R.color.BackgroundRed);
								entry.IsActive = jsonArray.getJSONObject(i).getBoolean("IsActive");
								entry.IsLeader = jsonArray.getJSONObject(i).getBoolean("IsLeader");
								arrValues.add(entry);
							}

							mobjTeamAdapter = new TeamArrayAdapter(TeamActivity.this, arrValues);
							setListAdapter(mobjTeamAdapter);
						}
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

			this.mobjConnection.SendData("GetOverview", null);
		}
		catch (Exception exception)
		{
			clsStatic.ReportMobileException(GetActivity(), exception);
		}
	}

	//######################################### Event Sink ##################################

	/**
	 * Changes the value of the active switch
	 */
	public void btnTeamActive_Click(View view)
	{
		// The view is a row switch; TeamArrayAdapter stored the person ID under TagKey0.
		SwitchMaterial tmpSwitch = (SwitchMaterial) view;

		try
		{
			clsStatic.ShowHourglass(TeamActivity.this);

			//Revert changes after clicking. Its changed after sending data
			tmpSwitch.setChecked(!tmpSwitch.isChecked());

			//Set listener to allow handling the response
			this.mobjConnection.setListener(new IConnectionListener()
			{
				@Override
				public void OnError(List<clsRequestError> requestErrors)
				{
					clsStatic.BasicErrorHandling(requestErrors, GetActivity());
				}

				@Override
				public void OnData(JSONObject jsonObject, HashMap<String, clsRequestSettings> requestSettings, ArrayList<UIText> translations)
				{
					try
					{
						// Without "TeamState" in the reply, the switch keeps the state it had
						// before the click.
						if (requestSettings.containsKey("TeamState"))
						{
							// The state is true only for the text "true" in any letter case; any
							// other value turns the switch off.
							if (requestSettings.get("TeamState").Value.equalsIgnoreCase("true"))
							{
								tmpSwitch.setChecked(true);
							}
							else
							{
								tmpSwitch.setChecked(false);
							}
							// the row's entity too: the members are taken from it when a person is selected
							for (int i = 0; i < mobjTeamAdapter.getCount(); i++)
								if (mobjTeamAdapter.getItem(i).ID.equals(tmpSwitch.getTag(R.string.TagKey0))) mobjTeamAdapter.getItem(i).IsActive = tmpSwitch.isChecked();
						}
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

			HashMap<String, String> parameters = new HashMap<String, String>();
			// The person ID comes from the switch tag, which TeamArrayAdapter sets only on
			// non-leader rows.
			parameters.put("IDPerson", tmpSwitch.getTag(R.string.TagKey0).toString());

			this.mobjConnection.SendData("SetPersonalState", parameters);
		}
		catch (Exception exception)
		{
			clsStatic.ReportMobileException(GetActivity(), exception);
		}

	}

	/**
	 * Switch to the person selected
	 */
	public void btnTeamSelectPerson_Click(final View v)
	{
		try
		{
			clsStatic.ShowHourglass(TeamActivity.this);

			//Set listener to allow handling the response
			this.mobjConnection.setListener(new IConnectionListener()
			{
				@Override
				public void OnError(List<clsRequestError> requestErrors)
				{
					// On error the user state falls back to owner mode.
					clsStatic.Settings().UserState(clsStatic.UserStateEnum.UserState_Owner);
					clsStatic.BasicErrorHandling(requestErrors, GetActivity());
				}

				@Override
				public void OnData(JSONObject jsonObject, HashMap<String, clsRequestSettings> requestSettings, ArrayList<UIText> translations)
				{

					if (requestSettings.containsKey("UserState"))
					{
						// The value is an ordinal of UserStateEnum; a non-numeric text throws
						// NumberFormatException and an out-of-range index throws
						// ArrayIndexOutOfBoundsException.
						clsStatic.Settings().UserState(clsStatic.UserStateEnum.values()[Integer.valueOf(requestSettings.get("UserState").Value)]);
					}

					//Fill team members
					for (int i = 0; i < mobjTeamAdapter.getCount(); i++)
					{
						TeamEntity item = mobjTeamAdapter.getItem(i);
						if (item != null)
						{
							if (item.IsActive)
							{
								// Only members whose IsActive is set, including changes made by
								// the switch, are added to TeamMembers.
								clsStatic.Settings().TeamMembers().add(item.Person);
							}
						}
					}

					String sTitle = v.getTag(R.string.TagKey2).toString();
					// For "Lehrer: max muster", indexOf(":") is 6, so iPos is 8 and the title
					// becomes "max muster"; this assumes one character after the colon.
					if (sTitle.contains(":")) // handle 'Lehrer: max muster'
					{
						int iPos = sTitle.indexOf(":") + 2;
						sTitle = sTitle.substring(iPos);
					}

					clsStatic.Settings().Title(sTitle);

					finish();
					clsStatic.HideHourglass();
				}
			});

			HashMap<String, String> parameters = new HashMap<String, String>();
			// The tag holds a Long that is unboxed for this test; ID -1 marks the special entry,
			// which picks team mode with no foreign person.
			if ((Long) v.getTag(R.string.TagKey0) == -1)
			{
				parameters.put("Mode", String.valueOf(clsStatic.UserStateEnum.UserState_Team.ordinal()));
				parameters.put("ForeignIDPerson", "0");
			}
			else
			{
				// TagKey1 holds IsLeader: a leader row selects owner mode, any other row selects
				// foreigner mode with that person's ID.
				if (v.getTag(R.string.TagKey1).toString().equalsIgnoreCase("true"))
				{
					parameters.put("Mode", String.valueOf(clsStatic.UserStateEnum.UserState_Owner.ordinal()));
					parameters.put("ForeignIDPerson", "0");
				}
				else
				{
					parameters.put("Mode", String.valueOf(clsStatic.UserStateEnum.UserState_Foreigner.ordinal()));
					parameters.put("ForeignIDPerson", String.valueOf(v.getTag(R.string.TagKey0)));
				}
			}

			// False means nothing was sent and no callback will hide the hourglass, so it is
			// hidden here.
			if (!this.mobjConnection.SendData("Team_SetMode254", parameters))
			{
				clsStatic.HideHourglass();
			}
		}
		catch (Exception exception)
		{
			clsStatic.ReportMobileException(GetActivity(), exception);
		}
	}

	//######################################### Misc #####################################

	/**
	 * Shows a message and then finish the activity
	 *
	 * @param message Message to show
	 */
	private void ShowMessageAndFinish(final String message)
	{
		// Runs the dialog code on the UI thread, whichever thread calls this method.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(GetActivity());
				dlgAlert.setTitle(GetActivity().getString(R.string.msgTitle));
				dlgAlert.setMessage(message);
				dlgAlert.setCancelable(true);
				dlgAlert.setNeutralButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.cancel();
								// The screen closes only after OK is pressed.
								finish();
							}
						});

				dlgAlert.create().show();
			}
		});

	}

	/**
	 * Returns the current activity ('this')
	 */
	private Activity GetActivity()
	{
		// Used inside anonymous listeners, where "this" refers to the listener and not to the
		// activity.
		return this;
	}

}
