/*
 * Shows each checklist entry as one list row whose visible widgets depend on the entry's Control
 * kind, and writes user edits back into the same entity list the adapter was built with. getView
 * fills a row from its entity, tags the input widgets with the row position, then attaches
 * listeners. Those listeners read the tag to find the entity, set its Value and Active flag, and
 * ask the owning RapportCheckListActivity to re-check the list. The index of the last focused text
 * row is kept in focusPosition, which the focus listener writes and later getView calls read. The
 * activity passed in must be a RapportCheckListActivity, because every call to CheckList casts to
 * it.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

public class RapportCheckListNewArrayAdapter extends ArrayAdapter<RapportCheckListNewEntity> {
    private final Context mobjContext;
    private final ArrayList<RapportCheckListNewEntity> marrValues;
    private final Activity mobjActivity;
    /**
     * Row index of the text or number field that last gained focus. It starts at 0, so before any
     * focus change the first row asks for focus if it is a text or number entry.
     */
    private int focusPosition;

    /**
     * The list is held by reference, so edits made through the row listeners show up in the
     * caller's list and in getList.
     */
    public RapportCheckListNewArrayAdapter(Context objContext, ArrayList<RapportCheckListNewEntity> arrValues, Activity objActivity) {
        super(objContext, R.layout.rowlayout_auswertung_checklistnew, arrValues);
        this.mobjContext = objContext;
        this.marrValues = arrValues;
        this.mobjActivity = objActivity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mobjContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is never reused, so each row starts
        // with fresh widgets and fresh listeners.
        final View rowView = inflater.inflate(R.layout.rowlayout_auswertung_checklistnew, parent, false);

        CheckBox objCheckBox = rowView.findViewById(R.id.chkEntry);
        TextView objLabelTextView = rowView.findViewById(R.id.lblText);
        TextView objLabelTextViewTitle = rowView.findViewById(R.id.lblTitle);
        TextView objLabelTextViewTag = rowView.findViewById(R.id.lblTag);
        EditText objEditText = rowView.findViewById(R.id.txtInput);
        RatingBar objRatingBar = rowView.findViewById(R.id.vRating);

        // Common properties
        objLabelTextViewTitle.setText(marrValues.get(position).Name);
        objLabelTextViewTag.setText(marrValues.get(position).Tag);

        // Control is matched case-insensitively against text, number, chk and rating. Any other
        // value runs no branch and leaves the widgets as the layout inflated them.
        if (marrValues.get(position).Control.equalsIgnoreCase("text")) {
            objLabelTextViewTitle.setVisibility(View.VISIBLE);
            objEditText.setVisibility(View.VISIBLE);
            objLabelTextView.setVisibility(View.INVISIBLE);
            objCheckBox.setVisibility(View.INVISIBLE);
            objRatingBar.setVisibility(View.INVISIBLE);

            if (objEditText.getText().toString().equalsIgnoreCase("")) {
                objEditText.setText(marrValues.get(position).Value);
            }
            if (position == focusPosition) {
                objEditText.requestFocus();
            }

            // The position tag is how GenericTextWatcher and GenericOnFocusChangeListener find
            // their entity. Only text and number rows set it on the EditText.
            objEditText.setTag(position);
            objEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (marrValues.get(position).Control.equalsIgnoreCase("number")) {
            objLabelTextViewTitle.setVisibility(View.VISIBLE);
            objEditText.setVisibility(View.VISIBLE);
            objLabelTextView.setVisibility(View.INVISIBLE);
            objCheckBox.setVisibility(View.INVISIBLE);
            objRatingBar.setVisibility(View.INVISIBLE);

            if (objEditText.getText().toString().equalsIgnoreCase("")) {
                objEditText.setText(marrValues.get(position).Value);
            }
            if (position == focusPosition) {
                objEditText.requestFocus();
            }

            objEditText.setTag(position);
        } else if (marrValues.get(position).Control.equalsIgnoreCase("chk")) {
            objLabelTextViewTitle.setVisibility(View.INVISIBLE);
            objEditText.setVisibility(View.INVISIBLE);
            objLabelTextView.setVisibility(View.VISIBLE);
            objCheckBox.setVisibility(View.VISIBLE);
            objRatingBar.setVisibility(View.INVISIBLE);

            // Only a Value equal to true, in any letter case, checks the box; an empty or any
            // other Value leaves it unchecked.
            if (marrValues.get(position).Value.equalsIgnoreCase("true")) {
                objCheckBox.setChecked(true);
            } else {
                objCheckBox.setChecked(false);
            }
            objCheckBox.setTag(position);

            objLabelTextView.setText(marrValues.get(position).Name);
            objLabelTextView.setTag(position);
        } else if (marrValues.get(position).Control.equalsIgnoreCase("rating")) {
            objLabelTextViewTitle.setVisibility(View.VISIBLE);
            objEditText.setVisibility(View.INVISIBLE);
            objLabelTextView.setVisibility(View.INVISIBLE);
            objCheckBox.setVisibility(View.INVISIBLE);
            objRatingBar.setVisibility(View.VISIBLE);

            if (objRatingBar.getRating() == 0) {
                // A non-empty Value must parse as a float, such as 3.5 written back by
                // GenericRatingBarChange; text that does not parse throws NumberFormatException
                // out of getView.
                if (!marrValues.get(position).Value.equalsIgnoreCase("")) {
                    objRatingBar.setRating(Float.parseFloat(marrValues.get(position).Value));
                } else {
                    objRatingBar.setRating(0);
                }
            }
            objRatingBar.setTag(position);
        }

        // Event handling for Generic fields for EditText
        objEditText.addTextChangedListener(new GenericTextWatcher(objEditText));
        // Both listeners are attached only after the row was filled above, so setting the initial
        // text or rating does not write back into the entity, mark it Active or trigger CheckList.
        objEditText.setOnFocusChangeListener(new GenericOnFocusChangeListener(objEditText));

        // Event handling for Generic fields for RatingBar
        objRatingBar.setOnRatingBarChangeListener(new GenericRatingBarChange(objRatingBar));

        // Check if last value or fifth row
        if (position == marrValues.size()-1 || position == 4) {
            // Let the activity re-check the list
            ((RapportCheckListActivity)mobjActivity).CheckList();
        }

        // By this point CheckList has run if the row was the last one or index 4. With three
        // entries it runs when row 2 is drawn, with ten entries at rows 4 and 9, and it runs again
        // whenever those rows are redrawn.
        return rowView;
    }

    /**
     * Returns the live list the adapter edits, holding every Value and Active flag the rows have
     * written so far.
     */
    public ArrayList<RapportCheckListNewEntity> getList() {
        return marrValues;
    }

    /**
     * Keeps the view it was built for so afterTextChanged can read that view's position tag; one
     * watcher is made per inflated row.
     */
    private class GenericTextWatcher implements TextWatcher {
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int after, int count) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            int intPosition = (int)view.getTag();
            // Active only ever goes from false to true here; once set, later edits leave it true.
            if (!marrValues.get(intPosition).Active) {
                marrValues.get(intPosition).Active = !marrValues.get(intPosition).Active;
            }
            // Each change stores the whole current text, so Value mirrors the field, and CheckList
            // then runs once per change.
            marrValues.get(intPosition).Value = s.toString();
            // Let the activity re-check the list
            ((RapportCheckListActivity)mobjActivity).CheckList();
        }
    }

    private class GenericOnFocusChangeListener implements View.OnFocusChangeListener {
        private View view;

        private GenericOnFocusChangeListener(View view) {
            this.view = view;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only gaining focus is recorded. Losing focus leaves focusPosition as it was, so a
            // redrawn row with that index requests focus again in getView.
            if (hasFocus) {
                focusPosition = (int) view.getTag();
            }
        }
    }

    private class GenericRatingBarChange implements RatingBar.OnRatingBarChangeListener {
        private View view;

        private GenericRatingBarChange(View view) {
            this.view = view;
        }

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            int intPosition = (int)view.getTag();
            if (!marrValues.get(intPosition).Active) {
                marrValues.get(intPosition).Active = !marrValues.get(intPosition).Active;
            }
            // The float rating is stored as text, for example 3.5 becomes "3.5", which getView
            // parses back with Float.parseFloat when the row is redrawn.
            marrValues.get(intPosition).Value = String.valueOf(rating);
            // Let the activity re-check the list
            ((RapportCheckListActivity)mobjActivity).CheckList();
        }
    }
}
