/*
 * Binds OperationEntity rows to list rows built from rowlayout_operation. Each row shows the
 * entry's text and background, and the entry's ID is stored as the label's tag for
 * OperationActivity's click handler.
 */
package ch.gardatra.mobile.admiamobileterminal.Operation;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.gardatra.mobile.admiamobileterminal.R;

import java.util.ArrayList;

public class OperationArrayAdapter extends ArrayAdapter<OperationEntity> {
    private final Context mobjContext;
    private final ArrayList<OperationEntity> marrValues;

    public OperationArrayAdapter(Context context, ArrayList<OperationEntity> values) {
        super(context, R.layout.rowlayout_operation, values);
        mobjContext = context;
        marrValues = values;
    }

    /**
     * A new row is inflated on every call and convertView is not reused, so each row is built
     * fresh from the entity at that position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mobjContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.rowlayout_operation, parent, false);
        TextView lblText = rowView.findViewById(R.id.lblText);

        lblText.setText(marrValues.get(position).Text);
        lblText.setTag(marrValues.get(position).ID);

        // setBackground exists only from Jelly Bean on, so older versions use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            lblText.setBackgroundDrawable(marrValues.get(position).Background);
        } else {
            lblText.setBackground(marrValues.get(position).Background);
        }

        return rowView;
    }
}
