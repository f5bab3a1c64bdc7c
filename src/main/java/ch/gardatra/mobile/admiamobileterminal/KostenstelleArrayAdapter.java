/*
 * Turns KostenstelleEntity values into rowlayout_kostenstelle rows. Each row's label shows the
 * text, carries the ID as its tag and uses the entry's background.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class KostenstelleArrayAdapter extends ArrayAdapter<KostenstelleEntity> 
{
  private final Context mobjContext;
  private final ArrayList<KostenstelleEntity> marrValues;

  public KostenstelleArrayAdapter(Context context, ArrayList<KostenstelleEntity> arrValues) 
  {
    super(context, R.layout.rowlayout_kostenstelle, arrValues);
    this.mobjContext = context;
    this.marrValues = arrValues;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) 
  {
    LayoutInflater objInflater = (LayoutInflater) mobjContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A new row is inflated on each call, and convertView is not reused.
    View objRowView = objInflater.inflate(R.layout.rowlayout_kostenstelle, parent, false);
    TextView lblText = objRowView.findViewById(R.id.lblText);
    lblText.setText(marrValues.get(position).Text);    
    // The tag is the Long ID that KostenstelleActivity.lblText_Click reads back.
    lblText.setTag(marrValues.get(position).ID);
   
    // setBackground exists only from API 16 (Jelly Bean), so older versions need
    // setBackgroundDrawable.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
    {
		 lblText.setBackgroundDrawable(marrValues.get(position).Background);
	}
	else
	{
		 lblText.setBackground(marrValues.get(position).Background);
	}
    
    return objRowView;
  }
}
