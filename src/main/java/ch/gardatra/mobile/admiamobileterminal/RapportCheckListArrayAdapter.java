/*
 * Shows each checklist entity as a list row with a checkbox and a text label. Every row is built
 * in getView from the entity at its position, and both views carry that position as their tag so
 * click handlers can find the entry again.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class RapportCheckListArrayAdapter extends ArrayAdapter<RapportCheckListEntity> {

	private final Context mobjContext;
	private final ArrayList<RapportCheckListEntity> marrValues;

	//
	// Constructor
	//
	public RapportCheckListArrayAdapter(Context objContext, ArrayList<RapportCheckListEntity> arrValues) {
		super(objContext, R.layout.rowlayout_auswertung_checklist, arrValues);

		this.mobjContext = objContext;
		this.marrValues = arrValues;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so a new row is inflated on every call.
		LayoutInflater inflater = (LayoutInflater) mobjContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Process row layout
		View rowView = inflater.inflate(R.layout.rowlayout_auswertung_checklist, parent, false);

		// Get row items
		CheckBox chkEntry = rowView.findViewById(R.id.chkEntry);
		TextView lblText = rowView.findViewById(R.id.lblText);

		// Set value of checkboxes
		chkEntry.setChecked(marrValues.get(position).Active);
		// The tag holds the absolute list position, so the third row gets tag 2.
		chkEntry.setTag(position);
		
		// Set entry text
		lblText.setText(marrValues.get(position).Text);
		lblText.setTag(position);
		
		// return row layout
		return rowView;
	}
		
	/*
	 * Returns the bound checklist entries
	 */
	public ArrayList<RapportCheckListEntity> getList() 
	{
		// Get currently bound values
		return marrValues;
	}
}
