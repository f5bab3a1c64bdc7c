/*
 * Binds AbsenzEntity items to rows of rowlayout_absenz. Each row shows the item's Text and stores
 * its ID as the text view's tag, which the activities' click handlers read back.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AbsenzArrayAdapter extends ArrayAdapter<AbsenzEntity>
{
	private final Context mobjContext;
	private final ArrayList<AbsenzEntity> marrValues;

	public AbsenzArrayAdapter(Context context, ArrayList<AbsenzEntity> values)
	{
		super(context, R.layout.rowlayout_absenz, values);
		this.mobjContext = context;
		this.marrValues = values;
	}

	@Override
	public View getView(int pintPosition, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) mobjContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored, so every call inflates a new row.
		View rowView = inflater.inflate(R.layout.rowlayout_absenz, parent, false);
		TextView textView = rowView.findViewById(R.id.lblText);

		textView.setText(marrValues.get(pintPosition).Text);
		// The tag holds the Long ID; callers turn it into a string for their requests.
		textView.setTag(marrValues.get(pintPosition).ID);

		return rowView;
	}
}
