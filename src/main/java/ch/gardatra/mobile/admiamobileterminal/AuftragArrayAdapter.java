/*
 * Fills list rows from a list of AuftragEntity. Entries of type EntityType_Normal get a
 * rowlayout_auftrag row showing their text and background. Every other type gets the
 * rowlayout_loading placeholder. getView inflates a fresh row on each call and does not reuse
 * convertView.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class AuftragArrayAdapter extends ArrayAdapter<AuftragEntity> {
  private final Context mobjContext;
  private final ArrayList<AuftragEntity> marrValues;
 
  public AuftragArrayAdapter(Context context, ArrayList<AuftragEntity> values) {
    super(context, R.layout.rowlayout_auftrag, values);
    this.mobjContext = context;
    this.marrValues = values;
  }
 
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater objInflater = (LayoutInflater) mobjContext
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View objRowView = null;
    TextView objTextView = null;
    ImageButton objImageView = null;
    
    if (marrValues.get(position).EntityType ==  AuftragEntity.EntityTypeEnum.EntityType_Normal) {
	   objRowView = objInflater.inflate(R.layout.rowlayout_auftrag, parent, false);
	   objTextView = objRowView.findViewById(R.id.lblText);
	   objImageView = objRowView.findViewById(R.id.imgInfo);
	   objTextView.setText(marrValues.get(position).Text);
	   // The entry ID goes on both the label and the info button, so a handler given either view
	   // can read which entry it belongs to.
	   objTextView.setTag(marrValues.get(position).ID);
	   objTextView.setBackground(marrValues.get(position).Background);
	   objImageView.setTag(marrValues.get(position).ID);

    }
    else {
    	 // EntityType_Top and EntityType_Bottom entries show the loading row with no data bound.
    	 objRowView = objInflater.inflate(R.layout.rowlayout_loading, parent, false);
    }
   
    return objRowView;
  }
}
