/*
 * Adapts a list of FoldersEntity values to list rows. Each row is a freshly inflated
 * rowlayout_folders view whose label shows the entry's text in its colour and carries the entry's
 * data as keyed tags.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class FoldersArrayAdapter extends ArrayAdapter<FoldersEntity> 
{
  private final Context mobjContext;
  private final ArrayList<FoldersEntity> marrValues;

  public FoldersArrayAdapter(Context context, ArrayList<FoldersEntity> arrValues) 
  {
    super(context, R.layout.rowlayout_folders, arrValues);
    this.mobjContext = context;
    this.marrValues = arrValues;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) 
  {
    LayoutInflater objInflater = (LayoutInflater) mobjContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A new row is inflated on every call, and convertView is not reused.
    View objRowView = objInflater.inflate(R.layout.rowlayout_folders, parent, false);
    
    TextView lblText = objRowView.findViewById(R.id.lblText);
    lblText.setText(marrValues.get(position).Text);
    // Keyed tags need resource ids as keys. TagKey0, TagKey1 and TagKey2 hold the path, the
    // children flag and the general flag, which FoldersActivity.lblText_Click reads back.
    lblText.setTag(R.string.TagKey0, marrValues.get(position).Path);
    lblText.setTag(R.string.TagKey1, marrValues.get(position).HasChildren);
    lblText.setTag(R.string.TagKey2, marrValues.get(position).General);
    
    lblText.setTextColor(marrValues.get(position).TextColor);
    
    return objRowView;
  }
}
