/*
 * Renders one list row per DocumentsEntity for DocumentsActivity. The row shows the entry's Text,
 * stores its Path in the text view's tag for lblText_Click to send, and picks an icon from its
 * Type.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DocumentsArrayAdapter extends ArrayAdapter<DocumentsEntity> {
    private final Context mobjContext;
    private final ArrayList<DocumentsEntity> marrValues;

    public DocumentsArrayAdapter(Context context, ArrayList<DocumentsEntity> values) {
        super(context, R.layout.rowlayout_documents, values);
        mobjContext = context;
        marrValues = values;
    }

    @Override
    public View getView(int position, View ctlConvertView, ViewGroup ctlParent) {
        LayoutInflater inflater = (LayoutInflater) mobjContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; ctlConvertView is not reused.
        View rowView = inflater.inflate(R.layout.rowlayout_documents, ctlParent, false);
        TextView ctlText = rowView.findViewById(R.id.lblText);
        ImageView ctlImage = rowView.findViewById(R.id.imgType);
        ctlText.setText(marrValues.get(position).Text);
        ctlText.setTag(marrValues.get(position).Path);
        // Upper-casing lets "pdf" and "PDF" both match. Every other type gets the unknown icon. A
        // null Type would throw here.
        switch (marrValues.get(position).Type.toUpperCase()) {
            case "DOC":
                ctlImage.setImageDrawable(mobjContext.getResources().getDrawable(R.mipmap.ic_doc));
                break;
            case "PDF":
                ctlImage.setImageDrawable(mobjContext.getResources().getDrawable(R.mipmap.ic_pdf));
                break;
            default:
                ctlImage.setImageDrawable(mobjContext.getResources().getDrawable(R.mipmap.ic_unknown));
                break;
        }
        ctlImage.setTag(marrValues.get(position).Type);
        return rowView;
    }
}
