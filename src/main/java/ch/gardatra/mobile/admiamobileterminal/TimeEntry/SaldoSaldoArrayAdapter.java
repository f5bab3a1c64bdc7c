/*
 * Shows each SaldoSaldoEntity as a name/value row of the rowlayout_saldo layout. getView inflates
 * a new row on every call, ignoring convertView. It then reads the entity at that position from
 * the constructor's list and paints both labels with the entity's background and text colours.
 * Numeric values are shown with two decimals; other text is shown as it is.
 */
package ch.gardatra.mobile.admiamobileterminal.TimeEntry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.gardatra.mobile.admiamobileterminal.R;
import ch.gardatra.mobile.admiamobileterminal.clsStatic;

import java.util.ArrayList;

public class SaldoSaldoArrayAdapter extends ArrayAdapter<SaldoSaldoEntity> {
    private final Context mobjContext;
    private final ArrayList<SaldoSaldoEntity> marrValues;

    public SaldoSaldoArrayAdapter(Context context, ArrayList<SaldoSaldoEntity> values) {
        super(context, R.layout.rowlayout_saldo, values);
        mobjContext = context;
        marrValues = values;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mobjContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.rowlayout_saldo, parent, false);

        TextView lblName = rowView.findViewById(R.id.lblName);
        TextView lblValue = rowView.findViewById(R.id.lblValue);

        lblName.setText(marrValues.get(position).Name);
        lblName.setBackgroundColor(marrValues.get(position).Background);
        lblName.setTextColor(marrValues.get(position).Foreground);

        // String.format without a locale uses the device default, so a Value of "3.5" shows as
        // "3.50" or "3,50". Text that clsStatic.isNumeric rejects is shown unchanged.
        if (clsStatic.isNumeric(marrValues.get(position).Value)) {
            double dTmp = Double.parseDouble(marrValues.get(position).Value);
            lblValue.setText(String.format("%.2f", dTmp));
        }
        else {
            lblValue.setText(marrValues.get(position).Value);
        }
        lblValue.setBackgroundColor(marrValues.get(position).Background);
        lblValue.setTextColor(marrValues.get(position).Foreground);

        return rowView;
    }
}
