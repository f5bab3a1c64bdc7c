/*
 * Builds one list row per RapportSendEntity. An entity with empty Text becomes a free-entry
 * address field, and any other entity becomes a label with a switch. Each change the user makes is
 * written back into its entity, which the list uses when it rebuilds a row and which the send
 * screen reads.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;

public class RapportSendArrayAdapter extends ArrayAdapter<RapportSendEntity> {
    private final Context mobjContext;
    private final ArrayList<UIText> mUITexts;
    private final ArrayList<RapportSendEntity> marrValues;

    /**
     * The list is kept by reference, so the listeners below update the same entities the caller
     * holds.
     */
    public RapportSendArrayAdapter(Context context, ArrayList<RapportSendEntity> values, ArrayList<UIText> uiTexts) {
        super(context, R.layout.rowlayout_auswertung_send, values);
        mobjContext = context;
        marrValues = values;
        mUITexts = uiTexts;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mobjContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is never reused, so every visible
        // property is set below for both row kinds, and what the user types or switches is kept in
        // the entity for the next build of the row.
        View rowView = inflater.inflate(R.layout.rowlayout_auswertung_send, parent, false);
        SwitchMaterial swiOn = rowView.findViewById(R.id.swiOn);
        TextView lblText = rowView.findViewById(R.id.lblText);
        EditText txtEditText = rowView.findViewById(R.id.txtEMail);

        // Empty Text selects the free-entry row; Text must not be null.
        if (marrValues.get(position).Text.equalsIgnoreCase("")) {
            swiOn.setVisibility(View.GONE);
            // The hidden switch is checked so the send screen, which collects only checked rows,
            // includes the typed address.
            swiOn.setChecked(true);
            lblText.setVisibility(View.GONE);
            txtEditText.setVisibility(View.VISIBLE);
            txtEditText.setHint(clsStatic.GetTranslatedTextOfPageAndKey("txtText","RapportSend",mUITexts,"Weitere E-Mail-Adresse"));
            // The saved input is restored before the watcher is attached, so restoring it causes
            // no write-back.
            txtEditText.setText(marrValues.get(position).Input);
            txtEditText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {
                    marrValues.get(position).Input = s.toString();
                }
            });
        } else {
            swiOn.setVisibility(View.VISIBLE);
            // State is set before the listener is attached, so the initial setChecked does not
            // write into the entity; with Editable false the user cannot toggle it.
            swiOn.setChecked(marrValues.get(position).State);
            swiOn.setEnabled(marrValues.get(position).Editable);
            swiOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    marrValues.get(position).State = isChecked;
                }
            });
            lblText.setVisibility(View.VISIBLE);
            lblText.setText(marrValues.get(position).Text);
            lblText.setTag(position);
            txtEditText.setVisibility(View.GONE);
        }
        return rowView;
    }

}
