/*
 * Turns KundeEntity items into list rows. Real records get a text row that carries their ID as a
 * tag, and Top or Bottom markers get a loading row.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Kunde array adapter
 */
public class KundeArrayAdapter extends ArrayAdapter<KundeEntity> {
    private final Context mobjContext;
    private final ArrayList<KundeEntity> marrValues;
    public KundeArrayAdapter(Context context, ArrayList<KundeEntity> values) {
        super(context, R.layout.rowlayout_kunde, values);
        mobjContext = context;
        marrValues = values;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call; convertView is not reused.
        LayoutInflater inflater = (LayoutInflater)mobjContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        if (marrValues.get(position).EntityType == KundeEntity.EntityTypeEnum.EntityType_Normal) {
           rowView = inflater.inflate(R.layout.rowlayout_kunde, parent, false);
           TextView txtKunde = rowView.findViewById(R.id.lblText);
           txtKunde.setText(marrValues.get(position).Text);
           // KundeActivity.lblText_Click reads this tag back as the selected ID.
           txtKunde.setTag(marrValues.get(position).ID);
        }
        else {
            rowView = inflater.inflate(R.layout.rowlayout_loading, parent, false);
        }
        return rowView;
    }
}
