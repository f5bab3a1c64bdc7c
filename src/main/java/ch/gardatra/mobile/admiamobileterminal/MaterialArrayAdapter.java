/*
 * Turns each MaterialEntity into one list row: its Text goes into lblText and its ID into the
 * label's tag, which MaterialActivity.lblText_Click reads with toString to open the edit screen
 * for that item.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MaterialArrayAdapter extends ArrayAdapter<MaterialEntity> {
	private final Context mobjContext;
	private final ArrayList<MaterialEntity> marrValues;

	public MaterialArrayAdapter(Context context, ArrayList<MaterialEntity> values) {
		super(context, R.layout.rowlayout_material, values);
		this.mobjContext = context;
		this.marrValues = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mobjContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.rowlayout_material, parent, false);

		TextView lblText = rowView.findViewById(R.id.lblText);
		lblText.setText(marrValues.get(position).Text);
		// The tag holds the ID as a Long, so the click handler gets its decimal text, e.g. 42
		// becomes "42".
		lblText.setTag(marrValues.get(position).ID);

		// "Normal" matches in any letter case, "Gruppe" only exactly; both get dark gray, and any
		// other value gets the lighter gray 84,84,84.
		if (marrValues.get(position).Gruppe.equalsIgnoreCase("Normal")) {
			rowView.setBackgroundColor(Color.DKGRAY);
			lblText.setBackgroundColor(Color.DKGRAY);
		} else if (marrValues.get(position).Gruppe.equals("Gruppe")) {
			rowView.setBackgroundColor(Color.DKGRAY);
			lblText.setBackgroundColor(Color.DKGRAY);
		} else {
			rowView.setBackgroundColor(Color.argb(255, 84, 84, 84));
			lblText.setBackgroundColor(Color.argb(255, 84, 84, 84));
		}

		return rowView;
	}
}
