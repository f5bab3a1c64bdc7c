/*
 * Shows a searchable list of Kunde records fetched from the server and lets the user pick one or
 * open the add screen. GetOverview loads the first page for the current search text into a fresh
 * KundeArrayAdapter. The scroll listener calls LoadMoreData to page more records in at the list
 * ends, with loading rows marking where more may come. Both requests share one clsConnection, and
 * each installs its own listener before sending. Picking a row stores its ID in the shared
 * settings and finishes; onResume also finishes when KundeAddActivity has left a close mark and an
 * ID there.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/// <summary>
/// Kunde list activity
/// </summary>
public class KundeActivity extends ListActivity implements View.OnKeyListener {
    /**
     * Which end the last page request targeted. The LoadMoreData callback and the scroll listener
     * read the ScrollDirection field, not the method argument, to decide where rows go and whether
     * to hold the selection.
     */
    private enum ScrollDirectionEnum
    {
        ScrollDirection_None,
        ScrollDirection_Down,
        ScrollDirection_Up
    }
    private ScrollDirectionEnum ScrollDirection = ScrollDirectionEnum.ScrollDirection_None;
    /**
     * Replaced by each successful GetOverview answer and null until the first one arrives; until
     * then the list has no rows, so onScroll never reaches getCount.
     */
    private KundeArrayAdapter mobjKundeAdapter = null;
    /**
     * Busy flag for paging: while it is true the scroll listener starts no request. It is true
     * from the start until a first page is set. The scroll listener clears it when nothing is to
     * load, and LoadMoreData's data, error and exception paths clear it after a request.
     */
    private Boolean mblnOnScroll = true;
    /**
     * Row that GetOverview selects after setting a new adapter; it is 0 and nothing in this class
     * changes it.
     */
    private int mintScrollTo = 0;
    /** The first page starts at the top and has no loading row there: nothing is paged in upward. */
    private Boolean mblnBOF = true;
    /**
     * Set when no records exist further down: the first page had fewer than 60 rows, or a downward
     * page answer was empty.
     */
    private Boolean mblnEOF = false;
    private clsConnection mobjConnection = null;
    /**
     * Rows added by the last page answer, the loading row included (records + 1, or 0 when none
     * came); used as the selection index after paging up.
     */
    private Integer mintLoadedRecords = 0;
    /**
     * Becomes true at the first scroll state change and stays true, so onScroll calls made before
     * any scrolling are ignored.
     */
    private Boolean mblnUserScrolls = false;
    private TextView txtSearch = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_kunde);
            //Show wait cursor
            clsStatic.ShowHourglass(this);
            //Instantiate the connection class
            mobjConnection = clsConnection.CreateConnection(this);
            //Set the title
            clsStatic.SetTitle(this);
            //Do we show the search control?
            SetVisibilityForSearch(clsStatic.Settings().KundeShowSearch());
            //Set the key listener for the text box
            txtSearch = findViewById(R.id.txtSearch);
            // Lets Enter in the search box start a search through onKey.
            txtSearch.setOnKeyListener(this);
            //Now we start loading the requested records
            GetOverview();
            //Manages scrolling
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The sum exceeds 1 only when at least two rows are in view or above it;
                    // mblnUserScrolls screens out calls made before the user has scrolled.
                    if (firstVisibleItem + visibleItemCount > 1 && mblnUserScrolls) {
                        // While a page request is pending, no new one starts. After an upward page
                        // the selection is pinned to mintLoadedRecords, the row that was first
                        // before the insert, and it falls back to row 1 if setSelection throws.
                        if (mblnOnScroll == true) {
                            if (ScrollDirection == ScrollDirectionEnum.ScrollDirection_Up) {
                                try {
                                    setSelection(mintLoadedRecords);
                                }
                                catch (Exception e)
                                {
                                    setSelection(1);
                                }
                            }
                        }
                        else {
                            // Claims the busy flag before deciding; each branch below either sends
                            // a request, whose answer clears the flag, or clears it again right
                            // away.
                            mblnOnScroll = true;
                            // Each row counts as 60 units, so this reads first+visible > count -
                            // 3.5. With 60 records plus the loading row (count 61), it fires once
                            // first+visible reaches 58, leaving three rows below the view.
                            if ((firstVisibleItem + visibleItemCount) * 60 > (mobjKundeAdapter.getCount() - 1) * 60 - 150) {
                                if (mblnEOF == true) {
                                    mblnOnScroll = false;
                                }
                                else {
                                    ScrollDirection = ScrollDirectionEnum.ScrollDirection_Down;
                                    // Position totalItemCount-2 is the last real record, just
                                    // above the bottom loading row; its ID is where the next page
                                    // starts.
                                    KundeEntity objKundeEntity = (KundeEntity) getListView().getItemAtPosition(totalItemCount - 2);
                                    LoadMoreData(objKundeEntity.ID, ScrollDirection);
                                }
                            }
                            else {
                                // first*60 <= 70 holds only for first visible positions 0 and 1,
                                // that is, at the top.
                                if (firstVisibleItem * 60 <= 70) {
                                    if (mblnBOF == true) {
                                        mblnOnScroll = false;
                                    }
                                    else {
                                        ScrollDirection = ScrollDirectionEnum.ScrollDirection_Up;
                                        KundeEntity objKundeEntity = (KundeEntity) getListView().getItemAtPosition(0);
                                        LoadMoreData(objKundeEntity.ID, ScrollDirection);
                                    }
                                }
                                else {
                                    // Neither end is near, so the flag is released and later
                                    // scroll calls check again.
                                    mblnOnScroll = false;
                                }
                            }
                        }
                    }
                }
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Fling, idle and touch scroll all mark the user as scrolling; only some other
                    // state value clears it.
                    switch (scrollState) {
                        case OnScrollListener.SCROLL_STATE_FLING:
                            mblnUserScrolls = true;
                            break;
                        case OnScrollListener.SCROLL_STATE_IDLE:
                            mblnUserScrolls = true;
                            break;
                        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            mblnUserScrolls = true;
                            break;
                        default:
                            mblnUserScrolls = false;
                            break;
                    }
                }
            });
        }
        catch (Exception e)
        {
            clsStatic.ReportMobileException(GetActivity(), e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // KundeAddActivity sets this close mark after saving. With an ID stored, this list closes
        // too and leaves that ID for its caller. The mark is cleared first so it acts only once.
        if (clsStatic.Settings().CloseOverview() == true  && clsStatic.Settings().ID() != 0) {
            clsStatic.Settings().CloseOverview(false);
            finish();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter comes as a key down and a key up; only the key down searches.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
             Search();
        }
        // Returning false lets the box still handle the key itself.
        return false;
    }

    /**
     * The row's tag holds the record ID set by KundeArrayAdapter. It is parsed back as a decimal
     * long and left in the shared settings when the list closes.
     */
    public void lblText_Click(View v) {
        //Show wait cursor
        clsStatic.ShowHourglass(this);
        //Store the selected ID
        clsStatic.Settings().ID(Long.parseLong(v.getTag().toString(),10));
        clsStatic.HideHourglass();
        //Go back to previous screen
        finish();
    }

    public void btnSearch_Click(View v){
        Search();
    }

    /**
     * No result is awaited here; onResume handles the return from the add screen.
     */
    public void btnMenuPicAdd_Click(View v){
        Intent objIntent = new Intent(this, KundeAddActivity.class);
        startActivity(objIntent);
    }

    public void btnMenuPicSearch_Click(View v){
        // Flips the stored preference and applies it; hiding the box with text in it also clears
        // the filter and reloads.
        clsStatic.Settings().KundeShowSearch(!clsStatic.Settings().KundeShowSearch());
        SetVisibilityForSearch(clsStatic.Settings().KundeShowSearch());
    }

    /**
     * Requests the page next to the record ID, above or below it, for the current search text. The
     * answer is merged into the existing adapter rather than replacing it.
     */
    private void LoadMoreData(final Long ID, final ScrollDirectionEnum enmScrollDirection){
        IConnectionListener objConnectionOverviewNext = new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> errRequestErrors) {
                // A failed page request leaves the list as it was, and the next scroll may page again.
                mblnOnScroll = false;
                clsStatic.BasicErrorHandling(errRequestErrors, GetActivity());
            }
            @Override
            public void OnData(JSONObject jsonData, HashMap<String, clsRequestSettings> hshRequestSettings, ArrayList<UIText> arrUIText) {
                try {
                    // A null answer means no more records in that direction. The loading row at
                    // that end is removed and the end flag is set, so scrolling there stops
                    // requesting.
                    if (jsonData == null) {
                        mintLoadedRecords = 0;
                        switch (ScrollDirection) {
                            case ScrollDirection_Down:
                                mobjKundeAdapter.remove(mobjKundeAdapter.getItem(mobjKundeAdapter.getCount() - 1));
                                mblnEOF = true;
                                break;
                            case ScrollDirection_Up:
                                mobjKundeAdapter.remove(mobjKundeAdapter.getItem(0));
                                mblnBOF = true;
                                break;
                            case ScrollDirection_None:
                                break;
                        }
                    }
                    else {
                        // clsKunde comes as an array for several records and as a single object
                        // for one, so both shapes are handled.
                        final JSONArray jsonArray = jsonData.optJSONArray("clsKunde");
                        JSONObject jsonNested;
                        if (jsonArray == null) {
                            jsonNested = jsonData.getJSONObject("clsKunde");
                            mintLoadedRecords = 2; //Loading row + single record
                        }
                        else {
                            jsonNested = jsonData.optJSONObject("clsKunde");
                            // Counts the loading row that is added again below; for example, 5
                            // records give 6.
                            mintLoadedRecords = jsonArray.length() + 1; //Loading row + records
                        }
                        switch (ScrollDirection) {
                            case ScrollDirection_Down:
                                // Removes the old bottom loading row, appends the records, then
                                // always adds a new bottom row. A later scroll asks for more, and
                                // an empty answer removes that row.
                                mobjKundeAdapter.remove(mobjKundeAdapter.getItem(mobjKundeAdapter.getCount() - 1));
                                if (jsonArray == null) {
                                    KundeEntity objKundeEntity = new KundeEntity();
                                    objKundeEntity.Text = jsonNested.getString("Text");
                                    objKundeEntity.ID = jsonNested.getLong("ID");
                                    mobjKundeAdapter.add(objKundeEntity);
                                } else {
                                    for (int intCount = 0; intCount < jsonArray.length(); intCount++) {
                                        KundeEntity objKundeEntity = new KundeEntity();
                                        objKundeEntity.Text = jsonArray.getJSONObject(intCount).getString("Text");
                                        objKundeEntity.ID = jsonArray.getJSONObject(intCount).getLong("ID");
                                        mobjKundeAdapter.add(objKundeEntity);
                                    }
                                }
                                KundeEntity objKundeEntity = new KundeEntity();
                                objKundeEntity.EntityType = KundeEntity.EntityTypeEnum.EntityType_Bottom;
                                mobjKundeAdapter.add(objKundeEntity);
                                break;
                            case ScrollDirection_Up:
                                // Each record is inserted at position 0, so the array is reversed
                                // on screen: [A, B, C] ends as C, B, A above the old rows.
                                mobjKundeAdapter.remove(mobjKundeAdapter.getItem(0));
                                if (jsonArray == null) {
                                    objKundeEntity = new KundeEntity();
                                    objKundeEntity.Text = jsonNested.getString("Text");
                                    objKundeEntity.ID = jsonNested.getLong("ID");
                                    mobjKundeAdapter.insert(objKundeEntity, 0);
                                } else {
                                    for (int intCount = 0; intCount < jsonArray.length(); intCount++) {
                                        objKundeEntity = new KundeEntity();
                                        objKundeEntity.Text = jsonArray.getJSONObject(intCount).getString("Text");
                                        objKundeEntity.ID = jsonArray.getJSONObject(intCount).getLong("ID");
                                        mobjKundeAdapter.insert(objKundeEntity, 0);
                                    }
                                }
                                // New top loading row. With 3 records the list reads Top, C, B, A,
                                // then the former first record at position 4, which equals
                                // mintLoadedRecords.
                                objKundeEntity = new KundeEntity();
                                objKundeEntity.EntityType = KundeEntity.EntityTypeEnum.EntityType_Top;
                                mobjKundeAdapter.insert(objKundeEntity, 0);
                                break;
                            case ScrollDirection_None:
                                break;
                        }
                    }

                    // Adapter changes are published and the busy flag is cleared on the UI thread.
                    // After an upward page the selection moves to the former first record, so the
                    // view does not jump.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mobjKundeAdapter.notifyDataSetChanged();
                            // Hide wait cursor
                            clsStatic.HideHourglass();
                            mblnOnScroll = false;
                            if (ScrollDirection == ScrollDirectionEnum.ScrollDirection_Up) {
                                setSelection(mintLoadedRecords);
                            }
                        }
                    });
                }
                catch (Exception e) {
                    mblnOnScroll = false;
                    clsStatic.ReportMobileException(GetActivity(), e);
                }
            }
        };
        // The connection holds one listener, so this replaces any earlier one, including
        // GetOverview's.
        mobjConnection.setListener(objConnectionOverviewNext);
        //Show wait cursor
        clsStatic.ShowHourglass(this);
        //Set the names as they are on the server side
        HashMap<String, String> hshParameters = new HashMap<String, String>();
        if (enmScrollDirection == ScrollDirectionEnum.ScrollDirection_Down) {
            hshParameters.put("ScrollDown", Boolean.toString(true));
        }
        else {
            hshParameters.put("ScrollDown", Boolean.toString(false));
        }
        // ScrollDown and FromID tell the server which side of this record to return; the search
        // text keeps paging within the same filter.
        hshParameters.put("FromID", Long.toString(ID));
        hshParameters.put("Search",((EditText)findViewById(R.id.txtSearch)).getText().toString());
        mobjConnection.SendData("Kunde_GetOverviewNextRestricted", hshParameters);
    }

    private void GetOverview()
    {
        // Loads the first page for the search text and replaces the whole adapter. It is used at
        // start, on search, and when the search box is hidden with text in it.
        IConnectionListener objConnectionOverview = new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> errRequestErrors) {
                clsStatic.BasicErrorHandling(errRequestErrors, GetActivity());
            }
            @Override
            public void OnData(JSONObject jsonData, HashMap<String, clsRequestSettings> hshRequestSettings, ArrayList<UIText> arrUIText){
                final ArrayList<KundeEntity> objKundeEntityArray = new ArrayList<>();
                // No answer leaves the current list and its flags untouched.
                if (jsonData == null){
                    // Hide wait cursor - we have an issue
                    clsStatic.HideHourglass();
                    return;
                }
                try {
                    final JSONArray jsonArray = jsonData.optJSONArray("clsKunde");
                    if (jsonArray == null) { // Single record is returned !
                        final JSONObject jsonNested = jsonData.getJSONObject("clsKunde");
                        KundeEntity objKundeEntity = new KundeEntity();
                        objKundeEntity.Text = jsonNested.getString("Text");
                        objKundeEntity.ID = jsonNested.getLong("ID");
                        objKundeEntityArray.add(objKundeEntity);
                    }
                    else {
                        for (int intCount = 0; intCount < jsonArray.length(); intCount++) {
                            KundeEntity objKundeEntity = new KundeEntity();
                            objKundeEntity.Text = jsonArray.getJSONObject(intCount).getString("Text");
                            objKundeEntity.ID = jsonArray.getJSONObject(intCount).getLong("ID");
                            objKundeEntityArray.add(objKundeEntity);
                        }
                    }
                    // A page of 60 or more records means more may follow, so EOF stays false and a
                    // bottom loading row is appended for the scroll listener to trigger on.
                    mblnEOF = objKundeEntityArray.size() < 60;
                    if (objKundeEntityArray.size() >= 60) {
                        KundeEntity objKundeEntity = new KundeEntity();
                        objKundeEntity.EntityType = KundeEntity.EntityTypeEnum.EntityType_Bottom;
                        objKundeEntityArray.add(objKundeEntity);
                    }
                    // A new adapter drops any rows paged in before, so each search starts over
                    // from its first page.
                    mobjKundeAdapter = new KundeArrayAdapter(KundeActivity.this, objKundeEntityArray);
                    setListAdapter(mobjKundeAdapter);
                    setSelection(mintScrollTo);
                    // Only now may the scroll listener page further.
                    mblnOnScroll = false;
                }
                catch (Exception e)
                {
                    clsStatic.ReportMobileException(GetActivity(), e);
                }
                finally {
                    // Hide wait cursor
                    clsStatic.HideHourglass();
                }
            }
        };
        mobjConnection.setListener(objConnectionOverview);
        HashMap<String, String> hshParameters = new HashMap<String, String>();
        hshParameters.put("Search",((EditText)findViewById(R.id.txtSearch)).getText().toString());
        mobjConnection.SendData("Kunde_GetOverviewRestricted", hshParameters);
    }

    private void SetVisibilityForSearch(boolean blnShow){
        TextView txtSearch = findViewById(R.id.txtSearch);
        if (blnShow) {
            // Refills the box with the saved search string.
            txtSearch.setText(clsStatic.Settings().KundeSearchString());
            txtSearch.setVisibility(android.view.View.VISIBLE);
            findViewById(R.id.btnSearch).setVisibility(android.view.View.VISIBLE);
            ImageButton btnMenuPicSearch = findViewById(R.id.btnMenuPicSearch);
            btnMenuPicSearch.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_search_hide));
        }
        else {
            // Hiding the box with text present clears the text in the box and in the settings and
            // reloads the unfiltered list; an empty box needs no reload.
            if (txtSearch.getText().toString().equals("") == false) {
                clsStatic.ShowHourglass(this);
                txtSearch.setText("");
                clsStatic.Settings().KundeSearchString("");
                GetOverview();
            }
            ImageButton btnMenuPicSearch = findViewById(R.id.btnMenuPicSearch);
            btnMenuPicSearch.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_search_show));
            txtSearch.setVisibility(android.view.View.GONE);
            findViewById(R.id.btnSearch).setVisibility(android.view.View.GONE);
        }
    }

    private void Search() {
        clsStatic.ShowHourglass(this);
        // Saved in the settings so the box is refilled the next time it is shown; GetOverview then
        // reads the text from the box.
        clsStatic.Settings().KundeSearchString(((EditText) findViewById(R.id.txtSearch)).getText().toString());
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the txtSearch field, so onCreate must have set it first.
        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
        GetOverview();
    }

    // returns a reference to the current activity (this)
    private Activity GetActivity() {
        return this;
    }
}
