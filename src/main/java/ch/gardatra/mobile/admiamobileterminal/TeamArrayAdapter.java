/*
 * Builds one list row per TeamEntity with a name label, an active switch and a coming/going status
 * text. The label and the status text get the same three tags: the ID under TagKey0, IsLeader
 * under TagKey1 and Person under TagKey2. The switch gets them only on rows that are not a leader.
 * TeamActivity reads these tags in its click handlers.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;

public class TeamArrayAdapter extends ArrayAdapter<TeamEntity>
{

	private final Context mobjContext;
	/**
	 * The same list is passed to the base class, so getItem in TeamActivity returns these entries.
	 */
	private final ArrayList<TeamEntity> marrValues;

	//***************************** Konstruktoren *****************************

	/**
	 * Fills attributes
	 */
	public TeamArrayAdapter(Context context, ArrayList<TeamEntity> values)
	{
		super(context, R.layout.rowlayout_team, values);
		this.mobjContext = context;
		this.marrValues = values;
	}

	//****************************** Interface ******************************

	/**
	 * Returns the contents of a row
	 */
	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView;

		LayoutInflater inflater = (LayoutInflater) mobjContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is never reused, which is why the
		// lint warning is suppressed.
		rowView = inflater.inflate(R.layout.rowlayout_team, parent, false);

		try
		{
			SwitchMaterial tmpSwitch = rowView.findViewById(R.id.btnTeamActive);
			TextView lblPerson = rowView.findViewById(R.id.lblTeamPerson);
			TextView lblKGStatus = rowView.findViewById(R.id.lblTeamKG);

			// Calculate 'Aktiv' State by person
			if (this.marrValues.get(position).IsLeader)
			{
				// Leaders get no switch; INVISIBLE keeps the layout space, so the rows stay
				// aligned.
				tmpSwitch.setVisibility(View.INVISIBLE);
			}
			else
			{
				tmpSwitch.setChecked(this.marrValues.get(position).IsActive);

				// These tags are set only on visible switches, and btnTeamActive_Click reads them.
				tmpSwitch.setTag(R.string.TagKey0, this.marrValues.get(position).ID);
				tmpSwitch.setTag(R.string.TagKey1, this.marrValues.get(position).IsLeader);
				tmpSwitch.setTag(R.string.TagKey2, this.marrValues.get(position).Person);

				tmpSwitch.setVisibility(View.VISIBLE);
			}

			// Person
			lblPerson.setText(this.marrValues.get(position).Person);
			// btnTeamSelectPerson_Click reads these label tags to choose the mode and the title.
			lblPerson.setTag(R.string.TagKey0, this.marrValues.get(position).ID);
			lblPerson.setTag(R.string.TagKey1, this.marrValues.get(position).IsLeader);
			lblPerson.setTag(R.string.TagKey2, this.marrValues.get(position).Person);

			// Special entry (ID -1): no switch and no status
			if (this.marrValues.get(position).ID == -1)
			{
				// The ID -1 row keeps its name but has no switch and an empty status.
				tmpSwitch.setVisibility(View.INVISIBLE);
				lblKGStatus.setText("");
			}
			else
			{
				// KG true shows "Status: Kommen" in ForeColorKommen; false shows "Status: Gehen"
				// in ForeColorGehen.
				if (this.marrValues.get(position).KG)
				{
					// Set KommenGehen Status
					lblKGStatus.setText("Status: Kommen");

					// ForeColor
					lblKGStatus.setTextColor(this.marrValues.get(position).ForeColorKommen);
				}
				else
				{
					// Set KommenGehen Status
					lblKGStatus.setText("Status: Gehen");

					// ForeColor
					lblKGStatus.setTextColor(this.marrValues.get(position).ForeColorGehen);
				}
			}

			lblKGStatus.setTag(R.string.TagKey0, this.marrValues.get(position).ID);
			lblKGStatus.setTag(R.string.TagKey1, this.marrValues.get(position).IsLeader);
			lblKGStatus.setTag(R.string.TagKey2, this.marrValues.get(position).Person);
		}
		catch (Exception e)
		{
			// Errors are ignored, the row is returned as far as filled
		}

		// If filling the row threw, the row is still returned with whatever was set before the
		// error.
		return rowView;
	}

}
