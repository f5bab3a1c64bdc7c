/*
 * Shows a server-backed material catalog as a list of groups and materials. The user can open a
 * group, step back to its parent or to the root, filter by a search text, or open one material for
 * editing. LoadList fetches the rows of currentGroupID for the current search. On servers of
 * version 3.2 or later, LoadGroup then fetches the subgroups and puts them above those rows.
 * LoadMoreData adds further rows when a downward scroll nears the end, throttled by the scroll
 * listener, and every loader sets its own listener on the shared mobjConnection just before
 * SendData. The search text, group ID and group name are written to clsStatic.Settings() on each
 * load and read back whenever the search bar is toggled, including at startup.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaterialCatalogActivity extends ListActivity implements View.OnKeyListener
{
    /**
     * True once the list has reported any known scroll state. onScroll only pages while it is
     * true, so scroll callbacks that arrive before the list reports a scroll state never load more
     * rows. An unknown state sets it back to false.
     */
    private Boolean mblnUserScrolls;
    private Boolean mblnOnScroll;
    private Boolean mblnEOF;
    private Boolean mblnBOF;
    /**
     * Number of rows the last LoadMoreData reply put into the list, plus one. After an upward page
     * the list is positioned at this index.
     */
    private int mintLoadedRecords;
    /**
     * Rebuilt from scratch by LoadList and LoadGroup. LoadMoreData adds to or inserts into
     * whichever instance is current, so it needs a completed LoadList first.
     */
    private MaterialArrayAdapter mobjAdapter;
    private clsConnection mobjConnection;
    private TextView txtSearch;
    /**
     * Texts returned with the last list or group reply; handed to MaterialEditActivity as an
     * extra.
     */
    private ArrayList<UIText> mUITexts = new ArrayList<UIText>();
    private int mintScrollTo;
    private enum ScrollDirectionEnum{ScrollDirection_None, ScrollDirection_Down, ScrollDirection_Up}
    private ScrollDirectionEnum ScrollDirection = ScrollDirectionEnum.ScrollDirection_None;				//default: ScrollDirection_None
    private int PreviousFirstVisibleItem = 0;     //default: 0
    private int LastLoadFirstVisibleItem = 0;     //default: 0
    /**
     * ID of the group whose contents are shown. "0" means the root level, and an empty value is
     * turned into "0" before a load.
     */
    private String currentGroupID = "";
    /**
     * Its text has the form "Material-Katalog: <group name>"; LoadList recovers the group name
     * from the part after the first colon.
     */
    private TextView lblTitle = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_material_catalog);

            // The hourglass shown here is hidden in the finally block of the load reply.
            clsStatic.ShowHourglass(GetActivity());
            mobjConnection = clsConnection.CreateConnection(GetActivity());

            clsStatic.SetTitleDefault(GetActivity());

            mblnUserScrolls = false;									//set default values
            mblnOnScroll = false;
            mblnEOF = false;
            mblnBOF = false;

            txtSearch = findViewById(R.id.txtSearch);
            txtSearch.setOnKeyListener(this);

            lblTitle = findViewById(R.id.lblTitleText);
            ImageButton imgBtnBack = findViewById(R.id.btnMenuPicBack);
            ImageButton imgBtnDelete = findViewById(R.id.btnMenuPicDelete);

            // Starts at the root. On servers of version 3.2 or later, SetVisibilityForSearch
            // replaces it with the group ID saved by an earlier load, so the catalog reopens at
            // that group.
            currentGroupID = "0";

            // Runs before LoadList because it restores the saved search text and group that
            // LoadList sends. If it hides the bar while the box holds text, it also clears that
            // text and starts a load of its own.
            SetVisibilityForSearch(clsStatic.Settings().MaterialCatalogShowSearch());			//handle txtSearch & btnSearch

            LoadList();

            // Paging: onScroll compares the first visible row with the previous one to pick a
            // direction, and asks for more rows when fewer than ten remain below it.
            getListView().setOnScrollListener(new AbsListView.OnScrollListener()
            {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                    switch (scrollState)
                    {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            // Fully stopped
                            mblnUserScrolls = true;
                            break;

                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            // Touch is still happening, treat this like scrolling
                            mblnUserScrolls = true;
                            break;

                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            // When the Fling ends, this will re-trigger with SCROLL_STATE_IDLE

                            mblnUserScrolls = true;
                            break;

                        default:
                            // For other future states not known by this API level, better cancel!
                            mblnUserScrolls = false;
                            break;
                    }

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    if (LastLoadFirstVisibleItem > 0)
                    {        //Verzögerung von 50 Einträgen vom Server Aufruf bis zu erneuten Serveraufruf
                        // Example: after a load at first visible row 40, every callback up to row
                        // 89 returns here, including any upward scroll, and the direction is not
                        // updated meanwhile. The check is skipped while LastLoadFirstVisibleItem
                        // is 0, which LoadList resets.
                        if ((firstVisibleItem - LastLoadFirstVisibleItem) < 50)
                        {
                            return;
                        }
                    }

                    //Scrollrichtung (hoch oder runter  mit firstVisibleItem ermitteln
                    if (firstVisibleItem > PreviousFirstVisibleItem)
                    {
                        ScrollDirection = ScrollDirectionEnum.ScrollDirection_Down;
                    }
                    else if (firstVisibleItem == PreviousFirstVisibleItem)
                    {
                        ScrollDirection = ScrollDirectionEnum.ScrollDirection_None;
                    }
                    else
                    {
                        ScrollDirection = ScrollDirectionEnum.ScrollDirection_Up;
                    }
                    // Stored only after the throttle check, so the next comparison spans all rows
                    // skipped while throttled.
                    PreviousFirstVisibleItem = firstVisibleItem;

                    //nachladen wenn weniger als 10 Einträge zum Schwanz fehlen
                    if (((totalItemCount - firstVisibleItem) < 10) && (totalItemCount > 10) && (mblnUserScrolls) && (ScrollDirection == ScrollDirectionEnum.ScrollDirection_Down))
                    {
                        // Example: with 50 rows loaded and first visible row 41, 50 - 41 = 9 is
                        // below 10, so a downward user scroll loads more. Lists of 10 rows or
                        // fewer never page. Recording the row starts the 50-row throttle above.
                        LastLoadFirstVisibleItem = firstVisibleItem;
                        // The paging key is the ID of the last row (this list has no loading row).
                        LoadMoreData(((MaterialEntity) getListView().getItemAtPosition(totalItemCount - 1)).ID, ScrollDirection);
                    }

                }
            });

            // The back and delete buttons appear only for servers of version 3.2 or later, the
            // same limit under which LoadList asks for subgroups.
            if(clsStatic.Settings().ServerVersion() < 3.2){
                imgBtnBack.setVisibility(View.GONE);
                imgBtnDelete.setVisibility(View.GONE);
            } else{
                imgBtnBack.setVisibility(View.VISIBLE);
                imgBtnDelete.setVisibility(View.VISIBLE);
            }

        }
        catch (Exception ex)
        {
            // An exception anywhere in setup is reported here and the remaining setup steps are
            // skipped.
            clsStatic.ReportMobileException(GetActivity(), ex);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The flag is cleared before finish, so one setting of it closes this screen only once.
        if (clsStatic.Settings().CloseOverview())
        {
            clsStatic.Settings().CloseOverview(false);
            finish();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Enter arrives as key down and key up; only the key down searches.
        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))
        {
            Search();
        }
        // Returning false leaves the key unconsumed, so the text box still gets its normal Enter
        // handling.
        return false;
    }

    /**
     * Click handler of a list row. The row's tag holds the ID, and a dark gray label background
     * marks a group, which is opened in place; any other row opens MaterialEditActivity for that
     * material. The cast needs the label background to be a ColorDrawable; any other drawable type
     * throws ClassCastException.
     */
    public void lblText_Click(View view)
    {
        TextView lblText = view.findViewById(R.id.lblText);

        if(((ColorDrawable)(lblText.getBackground())).getColor() == Color.DKGRAY){
            //Group handling
            currentGroupID = view.getTag().toString();
            // Set before LoadList so that LoadList can read the group name back from the title and
            // save it.
            lblTitle.setText("Material-Katalog: "+lblText.getText().toString());
            LoadList();
        } else{
            //Material handling

            Intent intent = new Intent(this, MaterialEditActivity.class);
            intent.putExtra("IDMaterialCatalog", view.getTag().toString());
            intent.putExtra("UITexts", mUITexts);
            startActivity(intent);
        }
    }

    public void btnSearch_Click(View view)
    {
        Search();
    }

    /**
     * Flips the saved visibility setting and applies it. Hiding the bar while it holds text also
     * clears the search and reloads.
     */
    public void btnMenuPicSearch_Click(View view){
        clsStatic.Settings().MaterialCatalogShowSearch(!clsStatic.Settings().MaterialCatalogShowSearch());

        SetVisibilityForSearch(clsStatic.Settings().MaterialCatalogShowSearch());
    }

    /**
     * Returns to the root level. When already at the root, nothing is sent.
     */
    public void btnMenuPicDelete_Click(View view){
        if(!currentGroupID.equals("0")){
            currentGroupID = "0";
            lblTitle.setText("Material-Katalog: ");
            LoadList();
        }
    }

    /**
     * Asks the server for the parent of the current group and then loads that group; at the root
     * nothing happens.
     */
    public void btnMenuPicBack_Click(View view){
        if(!currentGroupID.equals("0")){
            mobjConnection.setListener(new IConnectionListener()
            {

                @Override
                public void OnError(List<clsRequestError> errors)
                {
                    clsStatic.BasicErrorHandling(errors, GetActivity());
                }

                @Override
                public void OnData(JSONObject requestData, HashMap<String, clsRequestSettings> requests, ArrayList<UIText> UITexts)
                {
                    try
                    {
                        if (mobjAdapter != null)
                        {
                            // The list is emptied before the reply is checked, so a null reply
                            // leaves it empty and currentGroupID unchanged.
                            mobjAdapter.clear();
                            mobjAdapter.notifyDataSetChanged();
                        }

                        if (requestData != null)
                        {
                            JSONArray jsonArray = requestData.optJSONArray("clsMiscellaneous");

                            if (jsonArray == null)
                            {
                                JSONObject jsonObject = requestData.getJSONObject("clsMiscellaneous");
                                lblTitle.setText("Material-Katalog: "+jsonObject.getString("Line1"));
                                currentGroupID = String.valueOf(jsonObject.getLong("ID"));
                            }
                            else
                            {
                                // With several entries, each pass overwrites the title and ID, so
                                // the last entry decides which group is loaded.
                                for (int i = 0; i < jsonArray.length(); i++)
                                {

                                    lblTitle.setText("Material-Katalog: "+jsonArray.getJSONObject(i).getString("Line1"));
                                    currentGroupID = String.valueOf(jsonArray.getJSONObject(i).getLong("ID"));
                                }
                            }
                            // LoadList replaces this listener on the connection with its own
                            // before sending its request.
                            LoadList();
                        }
                        else
                        {
                            mblnOnScroll = false;
                        }
                    }
                    catch (Exception e)
                    {
                        clsStatic.ReportMobileException(GetActivity(), e);
                    }
                    finally
                    {
                        clsStatic.HideHourglass();
                    }
                }
            });

            HashMap<String, String> params = new HashMap<String, String>();
            // The current group is sent as IDParent; the reply describes the group to show next.
            params.put("IDParent", currentGroupID);

            mobjConnection.SendData("MaterialCatalog_GetGruppenBack", params);
        }
    }

    /**
     * Reloads the list for currentGroupID and the search box text. The reply becomes
     * MaterialEntity rows that replace the adapter, and on servers of version 3.2 or later those
     * rows go to LoadGroup, which puts the subgroups in front. Before sending, it resets the
     * paging throttle and saves the search text, group ID and group name to the settings.
     */
    private void LoadList()
    {
        mobjConnection.setListener(new IConnectionListener()
        {

            @Override
            public void OnError(List<clsRequestError> errors)
            {
                clsStatic.BasicErrorHandling(errors, GetActivity());
            }

            @Override
            public void OnData(JSONObject requestData, HashMap<String, clsRequestSettings> requests, ArrayList<UIText> UITexts)
            {
                // Declared outside try so the finally block can pass it to LoadGroup even when
                // parsing fails part way; then only the rows parsed so far, or none, are used.
                ArrayList<MaterialEntity> arrEntities = new ArrayList<MaterialEntity>();
                try
                {
                    mUITexts = UITexts;
                    if (mobjAdapter != null)
                    {
                        mobjAdapter.clear();
                        mobjAdapter.notifyDataSetChanged();
                    }

                    if (requestData != null)
                    {
                        // clsMiscellaneous may be an array or a single object. optJSONArray gives
                        // null for a single object, which is then read with getJSONObject.
                        JSONArray jsonArray = requestData.optJSONArray("clsMiscellaneous");

                        if (jsonArray == null)
                        {
                            JSONObject jsonObject = requestData.getJSONObject("clsMiscellaneous");

                            MaterialEntity objEntity = new MaterialEntity();
                            objEntity.Text = jsonObject.getString("Line1");
                            objEntity.ID = jsonObject.getLong("ID");

                            // A row counts as a group only when Line2 is exactly "Gruppe".
                            // getString throws when Line2 is missing, which stops parsing of the
                            // remaining rows.
                            if(jsonObject.getString("Line2").equals("Gruppe")){
                                objEntity.Gruppe = "Gruppe";
                            } else{
                                objEntity.Gruppe = "";
                            }

                            arrEntities.add(objEntity);
                        }
                        else
                        {
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                MaterialEntity objEntity = new MaterialEntity();
                                objEntity.Text = jsonArray.getJSONObject(i).getString("Line1");
                                objEntity.ID = jsonArray.getJSONObject(i).getLong("ID");

                                if(jsonArray.getJSONObject(i).getString("Line2").equals("Gruppe")){
                                    objEntity.Gruppe = "Gruppe";
                                } else{
                                    objEntity.Gruppe = "";
                                }

                                arrEntities.add(objEntity);
                            }
                        }
                        mobjAdapter = new MaterialArrayAdapter(GetActivity(), arrEntities);

                        setListAdapter(mobjAdapter);

                        setSelection(mintScrollTo);
                        // Saved again after a successful reply, so the settings hold the group
                        // that is actually shown.
                        clsStatic.Settings().MaterialCatalogGruppeIDString(currentGroupID);
                    }
                    else
                    {
                        mblnOnScroll = false;
                    }

                }
                catch (Exception e)
                {
                    clsStatic.ReportMobileException(GetActivity(), e);
                }
                finally
                {
                    // Runs even after a null reply or an exception, so LoadGroup still fetches
                    // subgroups and combines them with whatever rows were parsed. The hourglass is
                    // hidden here, before that second reply arrives.
                    if(clsStatic.Settings().ServerVersion() >= 3.2) {
                        LoadGroup(arrEntities);
                    }
                    clsStatic.HideHourglass();

                }
            }
        });

        LastLoadFirstVisibleItem = 0;            //Verzögerungswert bis zum erneuten Serveraufruf zurücksetzen
        // Resetting the previous row makes the first scroll after a reload count from the top of
        // the new list.
        PreviousFirstVisibleItem = 0;

        // Recovers the group name from the title. Example: "Material-Katalog: Schrauben" gives ":
        // Schrauben", which is not ":" and becomes "Schrauben", while "Material-Katalog:" gives
        // ":" and an empty name. A title without a colon makes indexOf return -1 and substring
        // throw.
        String currentGroupString = lblTitle.getText().toString().substring(lblTitle.getText().toString().indexOf(":")).trim();
        currentGroupString = currentGroupString.equals(":") ? "" : currentGroupString.substring(1, currentGroupString.length()).trim();

        if(currentGroupID.equalsIgnoreCase("")) currentGroupID = "0";

        // These saved values are what SetVisibilityForSearch restores into the search box and
        // title.
        clsStatic.Settings().MaterialCatalogSearchString(txtSearch.getText().toString());
        clsStatic.Settings().MaterialCatalogGruppeIDString(currentGroupID);
        clsStatic.Settings().MaterialCatalogGruppeString(currentGroupString);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Search", ((EditText) findViewById(R.id.txtSearch)).getText().toString());
        params.put("IDGruppe", currentGroupID);

        mobjConnection.SendData("MaterialCatalog_GetOverviewRestricted", params);
    }

    /**
     * Fetches the subgroups of currentGroupID and rebuilds the list with them on top of
     * arrEntitiesBefore, the rows LoadList just parsed. It replaces the listener that LoadList set
     * on the shared connection.
     */
    private void LoadGroup(ArrayList<MaterialEntity> arrEntitiesBefore){
        mobjConnection.setListener(new IConnectionListener()
        {

            @Override
            public void OnError(List<clsRequestError> errors)
            {
                clsStatic.BasicErrorHandling(errors, GetActivity());
            }

            @Override
            public void OnData(JSONObject requestData, HashMap<String, clsRequestSettings> requests, ArrayList<UIText> UITexts)
            {
                ArrayList<MaterialEntity> arrEntities = new ArrayList<MaterialEntity>();
                try
                {
                    mUITexts = UITexts;


                    if (requestData != null)
                    {
                        JSONArray jsonArray = requestData.optJSONArray("clsMiscellaneous");

                        if (jsonArray == null)
                        {
                            JSONObject jsonObject = requestData.getJSONObject("clsMiscellaneous");

                            MaterialEntity objEntity = new MaterialEntity();
                            objEntity.Text = jsonObject.getString("Line1");
                            objEntity.ID = jsonObject.getLong("ID");

                            if(jsonObject.getString("Line2").equals("Gruppe")){
                                objEntity.Gruppe = "Gruppe";
                            } else{
                                objEntity.Gruppe = "";
                            }

                            arrEntities.add(objEntity);
                        }
                        else
                        {
                            // Walking backwards and inserting each row at index 0 keeps the
                            // server's order: for entries a, b, c it inserts c, then b before it,
                            // then a, giving a, b, c.
                            for (int i = jsonArray.length() - 1; i >= 0; i--)
                            {
                                MaterialEntity objEntity = new MaterialEntity();
                                objEntity.Text = jsonArray.getJSONObject(i).getString("Line1");
                                objEntity.ID = jsonArray.getJSONObject(i).getLong("ID");

                                if(jsonArray.getJSONObject(i).getString("Line2").equals("Gruppe")){
                                    objEntity.Gruppe = "Gruppe";
                                } else{
                                    objEntity.Gruppe = "";
                                }

                                arrEntities.add(0, objEntity);
                            }
                        }

                        // The rows from LoadList follow the subgroups.
                        arrEntities.addAll(arrEntitiesBefore);

                        // Unlike in LoadList, the old adapter is cleared only after the reply is
                        // parsed, so a null reply leaves the list from LoadList in place.
                        if (mobjAdapter != null)
                        {
                            mobjAdapter.clear();
                            mobjAdapter.notifyDataSetChanged();
                        }

                        mobjAdapter = new MaterialArrayAdapter(GetActivity(), arrEntities);

                        setListAdapter(mobjAdapter);

                        setSelection(mintScrollTo);
                    }

                }
                catch (Exception e)
                {
                    clsStatic.ReportMobileException(GetActivity(), e);
                }
                finally
                {
                    clsStatic.HideHourglass();
                }
            }
        });

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("IDParent", currentGroupID);

        mobjConnection.SendData("MaterialCatalog_GetGruppen", params);
    }

    /**
     * Requests the rows next to fromId in the given direction with the current search text, and
     * adds them to the existing adapter instead of replacing it. A downward reply appends rows in
     * server order; an upward one inserts each row at the top.
     */
    private void LoadMoreData(final Long fromId, final ScrollDirectionEnum scrollDirection)
    {
        mobjConnection.setListener(new IConnectionListener()
        {
            @Override
            public void OnError(List<clsRequestError> errors)
            {
                clsStatic.BasicErrorHandling(errors, GetActivity());
            }

            @Override
            public void OnData(JSONObject requestData, HashMap<String, clsRequestSettings> requests, ArrayList<UIText> UITexts)
            {
                try
                {
                    if (requestData == null)
                    {
                        // An empty response ends paging in that direction: EOF is set (down), or one
                        // row is removed from the start and BOF is set (up).
                        mintLoadedRecords = 0;
                        // The branch follows the field ScrollDirection as it stands when the reply
                        // arrives, not the scrollDirection argument that set the request's
                        // ScrollDown flag.
                        switch (ScrollDirection)
                        {
                            case ScrollDirection_None:
                                break;
                            case ScrollDirection_Down:
                                mblnEOF = true;
                                break;
                            case ScrollDirection_Up:
                                mobjAdapter.remove(mobjAdapter.getItem(0));
                                mblnBOF = true;
                                break;
                        }
                    }
                    else
                    {
                        JSONArray jsonArray = requestData.optJSONArray("clsMiscellaneous");
                        JSONObject jsonObject;
                        if (jsonArray == null)
                        {
                            jsonObject = requestData.getJSONObject("clsMiscellaneous");
                            // Example: one row gives 2, the same as length + 1 for an array of
                            // one.
                            mintLoadedRecords = 2;

                            switch (ScrollDirection)
                            {
                                case ScrollDirection_None:
                                    break;
                                case ScrollDirection_Down:
                                    // Gruppe is not set on rows added while paging, unlike in
                                    // LoadList.
                                    MaterialEntity objEntity = new MaterialEntity();
                                    objEntity.Text = jsonObject.getString("Line1");
                                    objEntity.ID = jsonObject.getLong("ID");
                                    mobjAdapter.add(objEntity);
                                    break;
                                case ScrollDirection_Up:
                                    MaterialEntity objEntity2 = new MaterialEntity();
                                    objEntity2.Text = jsonObject.getString("Line1");
                                    objEntity2.ID = jsonObject.getLong("ID");
                                    mobjAdapter.insert(objEntity2, 0);
                                    break;
                            }
                        }
                        else
                        {
                            jsonObject = requestData.optJSONObject("clsMiscellaneous");
                            mintLoadedRecords = jsonArray.length() + 1;

                            switch (ScrollDirection)
                            {
                                case ScrollDirection_None:
                                    break;
                                case ScrollDirection_Down:
                                    for (int i = 0; i < jsonArray.length(); i++)
                                    {
                                        MaterialEntity objEntity = new MaterialEntity();
                                        objEntity.Text = jsonArray.getJSONObject(i).getString("Line1");
                                        objEntity.ID = jsonArray.getJSONObject(i).getLong("ID");

                                        mobjAdapter.add(objEntity);
                                    }
                                    break;
                                case ScrollDirection_Up:
                                    // Each row goes to index 0, so the array lands at the top in
                                    // reverse order: a, b, c becomes c, b, a above the old first
                                    // row.
                                    for (int j = 0; j < jsonArray.length(); j++)
                                    {
                                        MaterialEntity objEntity = new MaterialEntity();
                                        objEntity.Text = jsonArray.getJSONObject(j).getString("Line1");
                                        objEntity.ID = jsonArray.getJSONObject(j).getLong("ID");
                                        mobjAdapter.insert(objEntity, 0);
                                    }
                                    break;
                            }
                        }
                    }

                    // The adapter refresh, the hourglass and the reset of mblnOnScroll are posted
                    // to the UI thread.
                    runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            mobjAdapter.notifyDataSetChanged();
                            clsStatic.HideHourglass();
                            mblnOnScroll = false;

                            if (ScrollDirection == ScrollDirectionEnum.ScrollDirection_Up)
                            {
                                // Example: three rows inserted above give mintLoadedRecords 4, so
                                // the list jumps to index 4, the row just after the one that was
                                // first before the insert.
                                MaterialCatalogActivity.this.setSelection(mintLoadedRecords);
                            }
                        }
                    });

                }
                catch (Exception e)
                {
                    clsStatic.ReportMobileException(GetActivity(), e);
                }
            }
        });

        // Hidden again by the runnable above once a reply has been applied.
        clsStatic.ShowHourglass(GetActivity());

        HashMap<String, String> params = new HashMap<String, String>();
        if (scrollDirection == ScrollDirectionEnum.ScrollDirection_Down)
        {
            params.put("ScrollDown", Boolean.toString(true));
        }
        else
        {
            params.put("ScrollDown", Boolean.toString(false));
        }

        // The caller passes the ID of the last row. Long.toString takes a primitive, so a null ID
        // throws when it is unboxed here.
        params.put("FromID", Long.toString(fromId));
        params.put("Search", ((EditText) findViewById(R.id.txtSearch)).getText().toString());

        mobjConnection.SendData("MaterialCatalog_GetOverviewNextRestricted", params);
    }

    /**
     * Shows or hides the search box and button and swaps the menu icon to match. It then sets the
     * title and, on servers of version 3.2 or later, restores the saved group name and ID.
     */
    private void SetVisibilityForSearch(boolean blnMakeVisible){
        // The same view as the txtSearch field, looked up again.
        TextView txtSearch = findViewById(R.id.txtSearch);

        if(blnMakeVisible){
            // Restores the search text saved by the last load or search.
            txtSearch.setText(clsStatic.Settings().MaterialCatalogSearchString());

            txtSearch.setVisibility(View.VISIBLE);
            findViewById(R.id.btnSearch).setVisibility(View.VISIBLE);

            ((ImageButton)findViewById(R.id.btnMenuPicSearch)).setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_search_hide));
        }else{
            // Hiding a non-empty search clears it on screen and in the settings and reloads the
            // unfiltered list, so a hidden box does not keep filtering the list.
            if(!txtSearch.getText().toString().equals("")){
                clsStatic.ShowHourglass(this);

                txtSearch.setText("");

                clsStatic.Settings().MaterialCatalogSearchString("");

                LoadList();
            }

            ((ImageButton)findViewById(R.id.btnMenuPicSearch)).setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_search_show));

            txtSearch.setVisibility(View.GONE);
            findViewById(R.id.btnSearch).setVisibility(View.GONE);
        }

        // Below version 3.2 no group name is shown. Otherwise a null saved name becomes empty and
        // a null saved ID becomes "0", the root.
        if(clsStatic.Settings().ServerVersion() < 3.2) {
            lblTitle.setText("Material-Katalog:");
        } else{
            String currentGroupString = clsStatic.Settings().MaterialCatalogGruppeString()==null?"":clsStatic.Settings().MaterialCatalogGruppeString();
            lblTitle.setText("Material-Katalog: "+currentGroupString);

            currentGroupID = clsStatic.Settings().MaterialCatalogGruppeIDString();
            currentGroupID = currentGroupID==null?"0":currentGroupID;
        }
    }

    /**
     * Saves the typed text, hides the soft keyboard and reloads the list; the hourglass is hidden
     * when the load reply is handled.
     */
    private void Search(){
        clsStatic.ShowHourglass(this);

        clsStatic.Settings().MaterialCatalogSearchString(((EditText) findViewById(R.id.txtSearch)).getText().toString());

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

        LoadList();
    }

    /**
     * Lets the anonymous listener classes, where this is the listener, pass the activity to
     * helpers.
     */
    private Activity GetActivity(){
        return this;
    }
}
