/*
 * Shows a searchable list of expense catalogue entries; tapping one opens the edit screen with
 * that entry's catalogue ID. Each load sets callbacks on the activity's connection and sends the
 * search field's text with the request SpesenCatalog_GetOverviewRestricted. The callback turns the
 * response's clsMiscellaneous array into SpesenEntity rows, adds loading rows at both ends of a
 * full page and installs a new adapter. The search bar's visibility and search text are kept in
 * the global settings, so they carry over between visits. A set CloseOverview flag makes the
 * catalogue close itself when resumed.
 */
package ch.gardatra.mobile.admiamobileterminal.Spesen;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.gardatra.mobile.admiamobileterminal.IConnectionListener;
import ch.gardatra.mobile.admiamobileterminal.JSON.JSONHelper;
import ch.gardatra.mobile.admiamobileterminal.R;
import ch.gardatra.mobile.admiamobileterminal.UIText;
import ch.gardatra.mobile.admiamobileterminal.clsConnection;
import ch.gardatra.mobile.admiamobileterminal.clsRequestError;
import ch.gardatra.mobile.admiamobileterminal.clsRequestSettings;
import ch.gardatra.mobile.admiamobileterminal.clsStatic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpesenCatalogActivity extends ListActivity implements View.OnKeyListener  {
    //region Konstanten

    //endregion

    //region Felder

    // Bildlauf
    private ScrollDirectionEnum ScrollDirection = ScrollDirectionEnum.ScrollDirection_None;
    /**
     * mblnOnScroll starts true and is set to false when a load returns no response.
     */
    private Boolean mblnOnScroll = true;
    private Boolean mblnBOF = false;
    private Boolean mblnEOF = false;
    private Boolean mblnUserScrolls = false;
    private int mintScrollTo = 0;
    private int mintLoadedRecords = 0;

    /**
     * Replaced on every load that has a response; the previous adapter is emptied first.
     */
    private SpesenSearchArrayAdapter mobjAdapter = null;
    private clsConnection mobjConnection = null;

    private ViewHolder mViewHolder = new ViewHolder();

    private ArrayList<UIText> mUITexts = new ArrayList<>();
    //endregion

    //region Konstruktor
    //endregion

    //region Öffentliche Methoden

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_spesen_catalog);
            clsStatic.ShowHourglass(this);

            // New Connection
            mobjConnection = clsConnection.CreateConnection(this);

            clsStatic.SetTitle(this);

            // Viewholder vorbereiten
            mViewHolder.txtSearch = findViewById(R.id.txtSearch);
            mViewHolder.lblText = findViewById(R.id.lblText);

            mViewHolder.txtSearch.setOnKeyListener(this);

            // Runs after the holder is filled because it reads and writes txtSearch. When visible,
            // it restores the stored search text, which the LoadList below then sends as the
            // search.
            SetVisibilityForSearch(clsStatic.Settings().SpesenCatalogShowSearch());

            LoadList();

        } catch (Exception ex) {
            clsStatic.ReportMobileException(this, ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the flag is set, the catalogue clears it so the next catalogue opened is not closed
        // at once, then finishes and returns to the screen beneath.
        if(clsStatic.Settings().CloseOverview())
        {
            clsStatic.Settings().CloseOverview(false);
            finish();
        }
    }

    // Suchen starten, wenn Enter gedrückt wurde
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent objEvent) {
        // Enter arrives as key down and key up; only the key down searches.
        if (keyCode == KeyEvent.KEYCODE_ENTER && objEvent.getAction() == KeyEvent.ACTION_DOWN) {
            Search();
        }

        // Returning false leaves the key unconsumed, so the field still handles it as usual.
        return false;
    }

    // Click auf einen Eintrag
    public void lblText_Click(View v){
        Intent objIntent = new Intent(this, SpesenEditActivity.class);
        // The tag holds the Long ID set in the adapter; it goes to the edit screen as
        // IDSpesenCatalog, not as an expense ID.
        objIntent.putExtra("IDSpesenCatalog", v.getTag().toString());
        objIntent.putExtra("UITexts", mUITexts);
        startActivity(objIntent);
    }

    // Click auf Suchen
    public void btnSearch_Click(View v) {
        Search();
    }

    // Click auf den Suche-Button
    public void btnMenuPicSearch_Click(View v) {
        // Flips the stored flag before applying it, so the choice is also used by the next
        // onCreate.
        clsStatic.Settings().SpesenCatalogShowSearch(!clsStatic.Settings().SpesenCatalogShowSearch());
        SetVisibilityForSearch(clsStatic.Settings().SpesenCatalogShowSearch());
    }

    //endregion

    //region Private Methoden

    // Suchen triggern
    private void Search() {
        clsStatic.ShowHourglass(this);
        // Storing the text lets a later visit with the search bar shown restore it into the field.
        clsStatic.Settings().SpesenCatalogSearchString(((EditText) findViewById(R.id.txtSearch)).getText().toString());
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard so the reloaded list is not covered.
        imm.hideSoftInputFromWindow(mViewHolder.txtSearch.getWindowToken(), 0);

        LoadList();
    }

    private Activity GetActivity() {
        // Inside the anonymous listener, this refers to the listener, so this method supplies the
        // activity for error handling and the adapter.
        return SpesenCatalogActivity.this;
    }

    private void LoadList() {
        // The callbacks are set before SendData so that the response to this request is handled by
        // them.
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> errors) {
                clsStatic.BasicErrorHandling(errors, GetActivity());
            }

            @Override
            public void OnData(JSONObject jsonResponse, HashMap<String, clsRequestSettings> settings, ArrayList<UIText> pageText) {
                JSONArray objJsonArray;
                SpesenEntity objEntity;
                ArrayList<SpesenEntity> objList = new ArrayList<>();

                mUITexts = pageText;

                try {
                    // Liste leeren
                    if (mobjAdapter != null) {
                        // The old list is emptied first, so a null response leaves an empty list
                        // on screen.
                        mobjAdapter.clear();
                        mobjAdapter.notifyDataSetChanged();
                    }

                    if (jsonResponse != null) {
                        // Daten anreichern
                        objJsonArray = JSONHelper.AsArray(jsonResponse, "clsMiscellaneous");

                        for (int i = 0; i < objJsonArray.length(); i++) {
                            objEntity = new SpesenEntity();
                            // A missing Line1 falls back to an empty text and a missing ID to 0.
                            objEntity.Text = objJsonArray.optJSONObject(i).optString("Line1", "");
                            objEntity.ID = objJsonArray.optJSONObject(i).optLong("ID", 0);
                            objList.add(objEntity);
                        }

                        // Bei vollen Seiten Lade-Einträge oben und unten anfügen
                        if (objList.size() >= 60) {
                            objEntity = new SpesenEntity();
                            objEntity.EntityType = EntityTypeEnum.EntityType_Top;
                            objList.add(0, objEntity);
                            objEntity = new SpesenEntity();
                            objEntity.EntityType = EntityTypeEnum.EntityType_Bottom;
                            objList.add(objEntity);
                        }

                        mobjAdapter = new SpesenSearchArrayAdapter(GetActivity(), objList);
                        setListAdapter(mobjAdapter);
                        // Scrolls to the position held in mintScrollTo, which starts at 0.
                        setSelection(mintScrollTo);

                    } else {
                        mblnOnScroll = false;
                    }

                } catch (Exception ex) {
                    // Any exception while building the list is reported, and finally still hides
                    // the hourglass.
                    clsStatic.ReportMobileException(GetActivity(), ex);

                } finally {
                    clsStatic.HideHourglass();
                }
            }
        });

        HashMap<String, String> params = new HashMap<>();
        // The field's current text is sent, not the stored search string; Search stores it just
        // before, and hiding the bar clears both.
        params.put("Search", ((EditText) findViewById(R.id.txtSearch)).getText().toString());

        mobjConnection.SendData("SpesenCatalog_GetOverviewRestricted", params);
    }

    // Layout an/ausblenden
    private void SetVisibilityForSearch(boolean blnVisible) {
        if (blnVisible) {
            // Showing the bar only restores the stored text and does not reload the list.
            mViewHolder.txtSearch.setText(clsStatic.Settings().SpesenCatalogSearchString());
            mViewHolder.txtSearch.setVisibility(TextView.VISIBLE);
            findViewById(R.id.btnSearch).setVisibility(View.VISIBLE);
            ((ImageButton) findViewById(R.id.btnMenuPicSearch)).setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_search_hide));

        } else {
            // Hiding the bar with text in it clears the field and the stored search string and
            // reloads the unfiltered list; the load callback hides the hourglass shown here. An
            // empty field needs no reload.
            if (!mViewHolder.txtSearch.getText().toString().equals("")) {
                clsStatic.ShowHourglass(this);
                mViewHolder.txtSearch.setText("");
                clsStatic.Settings().SpesenCatalogSearchString("");
                LoadList();
            }

            ((ImageButton) findViewById(R.id.btnMenuPicSearch)).setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_search_show));
            mViewHolder.txtSearch.setVisibility(TextView.GONE);
            findViewById(R.id.btnSearch).setVisibility(View.GONE);
        }

    }

    private void LoadMoreData(Long lngCurrentID, ScrollDirectionEnum eumScrollDirection) {
    }

    //endregion

    //region Interne Klassen

    private enum ScrollDirectionEnum {
        ScrollDirection_None,
        ScrollDirection_Down,
        ScrollDirection_Up
    }

    /**
     * Normal rows show catalogue text; Top and Bottom mark the loading rows put at both ends of a
     * full page.
     */
    private enum EntityTypeEnum {
        EntityType_Normal,
        EntityType_Top,
        EntityType_Bottom
    }

    /**
     * Loading rows are created with only EntityType set, so they keep ID 0 and an empty text.
     */
    class SpesenEntity {
        Long ID = 0L;
        String Text = "";
        EntityTypeEnum EntityType = EntityTypeEnum.EntityType_Normal;
    }

    /**
     * Shows normal entries as tappable text rows and Top or Bottom entries as loading rows.
     */
    public class SpesenSearchArrayAdapter extends ArrayAdapter<SpesenEntity> {
        //region Felder

        private final Context mContext;
        private final List<SpesenEntity> mValues;
        private ViewHolder mViewHolder = new ViewHolder();

        //endregion

        //region Konstruktor

        SpesenSearchArrayAdapter(Context context, List<SpesenEntity> values) {
            super(context, R.layout.rowlayout_spesen, values);
            mContext = context;
            mValues = values;
        }

        //endregion

        //region Öffentliche Methoden

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;

            // No view is recycled: each call inflates either the text row or the loading row, so a
            // view of the other layout is never reused in its place.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (mValues.get(position).EntityType == EntityTypeEnum.EntityType_Normal) {
                rowView = inflater.inflate(R.layout.rowlayout_spesen, parent, false);
                TextView lblText = rowView.findViewById(R.id.lblText);
                lblText.setText(mValues.get(position).Text);
                // The Long ID tag is read back by lblText_Click when the row is tapped.
                lblText.setTag(mValues.get(position).ID);

            } else {
                rowView = inflater.inflate(R.layout.rowlayout_loading, parent, false);
            }

            return rowView;
        }

        //endregion
    }

    /**
     * Holds the search field and label of the activity layout, filled in onCreate after
     * setContentView.
     */
    private static class ViewHolder {
        private TextView lblText;
        private TextView txtSearch;
    }

    //endregion
}
