/*
 * Builds one list row per NotizEntity, showing its text with its background and a photo marker. It
 * tags the text view with the entity's ID so a click handler can tell which note was chosen.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class NotizArrayAdapter extends ArrayAdapter<NotizEntity> {

    private final Context mobjContext;
    /**
     * Keeps the same list that was passed to the ArrayAdapter base, so rows are read from the list
     * the adapter was built with.
     */
    private final ArrayList<NotizEntity> marrValues;

    public NotizArrayAdapter(Context context, ArrayList<NotizEntity> values) {
        super(context, R.layout.rowlayout_notiz, values);
        mobjContext = context;
        marrValues = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mobjContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a new row on every call without using convertView.
        View rowView = inflater.inflate(R.layout.rowlayout_notiz, parent, false);
        TextView txtText = rowView.findViewById(R.id.lblText);
        ImageView imgImage = rowView.findViewById(R.id.imgImage);

        txtText.setText(marrValues.get(position).Text);
        // NotizActivity.lblText_Click reads this tag to pass the note's ID to the edit screen.
        txtText.setTag(marrValues.get(position).ID);

        // setBackground exists only from API 16 (JELLY_BEAN), so older devices use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            txtText.setBackgroundDrawable(marrValues.get(position).Background);
        } else {
            txtText.setBackground(marrValues.get(position).Background);
        }


        if (marrValues.get(position).HasPhoto) {
            imgImage.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the image's space, so rows with and without a photo keep the same
            // text layout.
            imgImage.setVisibility(View.INVISIBLE);
        }

        return rowView;

    }
}
