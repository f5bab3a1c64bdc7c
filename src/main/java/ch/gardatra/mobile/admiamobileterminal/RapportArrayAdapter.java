/*
 * Builds the list rows for report entries, picking a row layout by each entry's Type. Types 0 and
 * 2 show both texts unchanged; 1 and 4 show Text2 with two decimals when it is numeric; 3 and 5
 * show only Text1 in the title layout. Any other Type, or a missing inflater, returns null. Each
 * call inflates a new view, and convertView is not reused.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class RapportArrayAdapter extends ArrayAdapter<RapportEntity> {
    private final Context mobjContext;
    /**
     * The same list given to the ArrayAdapter constructor, read here by position for each row.
     */
    private final ArrayList<RapportEntity> marrValues;

    public RapportArrayAdapter(Context context, ArrayList<RapportEntity> objValues) {
        super(context, R.layout.rowlayout_auswertung_auftrag, objValues);
        this.mobjContext = context;
        this.marrValues = objValues;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mobjContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View rowView;

            // The 0, 1 and 2 cases differ in layout: 0 uses the auftrag layout, while 1 and 2 use
            // the zusatz layout.
            switch (marrValues.get(position).Type) {
                case 0:
                    rowView = inflater.inflate(R.layout.rowlayout_auswertung_auftrag, parent, false);
                    ((TextView) rowView.findViewById(R.id.lblText1)).setText(marrValues.get(position).Text1);
                    ((TextView) rowView.findViewById(R.id.lblText2)).setText(marrValues.get(position).Text2);
                    break;
                case 1:
                    rowView = inflater.inflate(R.layout.rowlayout_auswertung_zusatz, parent, false);
                    ((TextView) rowView.findViewById(R.id.lblText1)).setText(marrValues.get(position).Text1);
                    // Numeric values are parsed and formatted with "%.2f" in the default locale;
                    // for example "3.5" shows as "3.50", or "3,50" where the locale uses a decimal
                    // comma. Other text is shown as it is.
                    if (clsStatic.isNumeric(marrValues.get(position).Text2)) {
                        ((TextView) rowView.findViewById(R.id.lblText2)).setText(String.format("%.2f", Double.parseDouble(marrValues.get(position).Text2)));
                    } else {
                        ((TextView) rowView.findViewById(R.id.lblText2)).setText(marrValues.get(position).Text2);
                    }
                    break;
                case 2:
                    rowView = inflater.inflate(R.layout.rowlayout_auswertung_zusatz, parent, false);
                    ((TextView) rowView.findViewById(R.id.lblText1)).setText(marrValues.get(position).Text1);
                    ((TextView) rowView.findViewById(R.id.lblText2)).setText(marrValues.get(position).Text2);
                    break;
                case 3:
                    rowView = inflater.inflate(R.layout.rowlayout_auswertung_title, parent, false);
                    ((TextView) rowView.findViewById(R.id.lblText)).setText(marrValues.get(position).Text1);
                    break;
                // Same title layout and content as Type 3.
                case 5:
                    rowView = inflater.inflate(R.layout.rowlayout_auswertung_title, parent, false);
                    ((TextView) rowView.findViewById(R.id.lblText)).setText(marrValues.get(position).Text1);
                    break;
                case 4:
                    rowView = inflater.inflate(R.layout.rowlayout_auswertung_total, parent, false);
                    ((TextView) rowView.findViewById(R.id.lblText1)).setText(marrValues.get(position).Text1);
                    // Same two-decimal rule as Type 1, but with the total layout.
                    if (clsStatic.isNumeric(marrValues.get(position).Text2)) {
                        ((TextView) rowView.findViewById(R.id.lblText2)).setText(String.format("%.2f", Double.parseDouble(marrValues.get(position).Text2)));
                    } else {
                        ((TextView) rowView.findViewById(R.id.lblText2)).setText(marrValues.get(position).Text2);
                    }
                    break;
                default:
                    // Types outside 0 to 5 get no row view.
                    return null;
            }

            return rowView;
        } else {
            return null;
        }
    }
}
