/*
 * Renders each SaldoDetailEntity as one row of the rowlayout_detail layout for a list view.
 * getView takes the entity at the requested position from the list passed to the constructor,
 * which is also the list the ArrayAdapter superclass holds. A row takes its column colours from
 * the entity unless its index equals the static SELECTED, which greys it. The ZZM column is
 * reformatted when numeric, and the info column shows either Info or Auftrag.
 */
package ch.gardatra.mobile.admiamobileterminal.TimeEntry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.gardatra.mobile.admiamobileterminal.R;
import ch.gardatra.mobile.admiamobileterminal.clsStatic;

import java.util.ArrayList;
import java.util.Locale;

public class SaldoDetailArrayAdapter extends ArrayAdapter<SaldoDetailEntity> {
    private Context mContext;
    private final ArrayList<SaldoDetailEntity> marrValues;
    /**
     * Static, so every instance of this adapter shares one highlighted index. The default of -1
     * matches no position, so no row is greyed. A change takes effect only when getView runs again
     * for the affected rows.
     */
    static int SELECTED = -1;

    public SaldoDetailArrayAdapter(Context context, ArrayList<SaldoDetailEntity> values) {
        super(context, R.layout.rowlayout_detail, values);
        mContext = context;
        marrValues = values;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is ignored, which is why the
        // ViewHolder lint warning is suppressed. Passing false leaves adding the row to the list
        // itself.
        View rowView = inflater.inflate(R.layout.rowlayout_detail, parent, false);

        SaldoDetailEntity objEntry = marrValues.get(position);

        TextView lblUhrzeit = rowView.findViewById(R.id.lblUhrzeit);
        TextView lblZZM = rowView.findViewById(R.id.lblZZM);
        TextView lblInfo = rowView.findViewById(R.id.lblInfo);
        TextView lblText2 = rowView.findViewById(R.id.lblText2);
        TextView lblText3 = rowView.findViewById(R.id.lblText3);

        // A selected row greys every column except lblUhrzeit, whose own colours are set further
        // down in both cases.
        if (position == SELECTED) {
            rowView.setBackgroundColor(Color.GRAY);
            lblZZM.setBackgroundColor(Color.GRAY);
            lblInfo.setBackgroundColor(Color.GRAY);
            lblText2.setBackgroundColor(Color.GRAY);
            lblText3.setBackgroundColor(Color.GRAY);
        }
        else {
            rowView.setBackgroundColor(Color.BLACK);

            lblZZM.setBackgroundColor(objEntry.BackgroundZZM);
            lblInfo.setBackgroundColor(objEntry.BackgroundInfo);
            lblText2.setBackgroundColor(objEntry.BackgroundInfo);
            lblText3.setBackgroundColor(objEntry.BackgroundInfo);
        }

        lblUhrzeit.setText(objEntry.Uhrzeit);
        lblUhrzeit.setBackgroundColor(objEntry.BackgroundUhrzeit);
        lblUhrzeit.setTextColor(objEntry.ForegroundUhrzeit);

        // Text that clsStatic.isNumeric accepts is parsed and reformatted through FormatDecimal.
        // Any other ZZM text is shown as received.
        if (clsStatic.isNumeric(objEntry.ZZM)) {
            double dValue = Double.parseDouble(objEntry.ZZM);
            lblZZM.setText(clsStatic.FormatDecimal(dValue));
        }
        else {
            lblZZM.setText(objEntry.ZZM);
        }
        lblZZM.setTextColor(objEntry.ForegroundZZM);

        // The match ignores case under Locale.ROOT, so an Info such as "Pause" or "PAUSE" is shown
        // itself. For any other Info, the column shows the Auftrag.
        if (objEntry.Info.toLowerCase(Locale.ROOT).contains("pause")) {
            lblInfo.setText(objEntry.Info);
        }
        else {
            lblInfo.setText(objEntry.Auftrag);
        }

        lblText2.setText(objEntry.Kostenstelle);
        lblText3.setText(objEntry.Operation);

        lblInfo.setTextColor(objEntry.ForegroundInfo);
        lblText2.setTextColor(objEntry.ForegroundInfo);
        lblText3.setTextColor(objEntry.ForegroundInfo);

        return rowView;
    }
}
