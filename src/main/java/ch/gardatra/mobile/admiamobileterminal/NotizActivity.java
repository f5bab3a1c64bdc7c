/*
 * Lists notes from the server and opens NotizEditActivity to add or edit one. Each onResume either
 * finishes, when another screen has set the shared CloseOverview flag, or reloads the list with
 * Notiz_GetOverview. The response is turned into NotizEntity rows for a new NotizArrayAdapter.
 * Only the first response that has no data at all opens the add screen, and mblnNavigate keeps
 * later empty responses from doing it again.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotizActivity extends ListActivity {

    //region Members

    private NotizArrayAdapter mobjAdapter = null;
    private clsConnection mobjConnection = null;
    /**
     * Stays true only until the first overview response is handled, whether or not that handling
     * succeeds.
     */
    private boolean mblnNavigate = true;

    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_notiz);
            mobjConnection = clsConnection.CreateConnection(this);
            clsStatic.SetTitleDefault(this);
        } catch (Exception ex) {
            clsStatic.ReportMobileException(GetActivity(), ex);
        }
    }

    //region Resume

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared before finishing, so it closes only this one overview and does not
        // close the next screen that checks it.
        if (clsStatic.Settings().CloseOverview()) {
            clsStatic.Settings().CloseOverview(false);
            finish();
        } else {
            LoadList();
        }
    }

    //endregion

    //region Add

    public void btnMenuPicAdd_Click(View v) {
        // Starts the edit screen with no extras, which is its new-entry case.
        startActivity(new Intent(this, NotizEditActivity.class));
    }

    //endregion

    //region Edit

    public void lblText_Click(View v) {
        Intent intent = new Intent(this, NotizEditActivity.class);
        // The row's tag holds the note's Long ID set by NotizArrayAdapter, sent on as a decimal
        // string, for example 42 becomes "42".
        intent.putExtra("ID", v.getTag().toString());
        startActivity(intent);
    }

    //endregion

    //region Helper

    private void LoadList() {
        clsStatic.ShowHourglass(NotizActivity.this);
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> colErrors) {
                clsStatic.BasicErrorHandling(colErrors, GetActivity());
            }

            @Override
            public void OnData(JSONObject objData, HashMap<String, clsRequestSettings> Features, ArrayList<UIText> UITexts) {
                ArrayList<NotizEntity> colItems = new ArrayList<>();
                try {
                    // The old rows are removed before parsing, so a failed parse leaves the list
                    // empty rather than stale.
                    if (mobjAdapter != null) {
                        mobjAdapter.clear();
                        mobjAdapter.notifyDataSetChanged();
                    }

                    if (objData != null) {
                        // optJSONArray returns null when clsAuftrag is a single object rather than
                        // an array. The next branch then reads it as one record. If clsAuftrag is
                        // missing, getJSONObject throws, and the exception is reported.
                        JSONArray colChilds = objData.optJSONArray("clsAuftrag");

                        if (colChilds == null) {
                            //It's a JSON object - so we have only one record
                            JSONObject objChild = objData.getJSONObject("clsAuftrag");
                            NotizEntity entity = new NotizEntity();
                            // The Active flag decides whether the row shows the photo marker.
                            entity.HasPhoto = objChild.getBoolean("Active");
                            entity.Text = objChild.getString("Text");
                            entity.ID = objChild.getLong("ID");
                            entity.Background = getResources().getDrawable(R.drawable.back_withaction);
                            colItems.add(entity);

                        } else {
                            for (int i = 0; i < colChilds.length(); i++) {
                                NotizEntity entity = new NotizEntity();
                                entity.HasPhoto = colChilds.getJSONObject(i).getBoolean("Active");
                                entity.Text = colChilds.getJSONObject(i).getString("Text");
                                entity.ID = colChilds.getJSONObject(i).getLong("ID");
                                entity.Background = getResources().getDrawable(R.drawable.back_withaction);
                                colItems.add(entity);
                            }
                        }

                        mobjAdapter = new NotizArrayAdapter(NotizActivity.this, colItems);

                        setListAdapter(mobjAdapter);
                        // Scrolls to the last note, for example to position 2 when three notes
                        // arrive.
                        setSelection(colItems.size() - 1);
                    } else {
                        //There is no Notiz yet --> navigate to Add-Activity
                        if (mblnNavigate) {
                            startActivity(new Intent(GetActivity(), NotizEditActivity.class));
                        }
                    }
                } catch (Exception ex) {
                    clsStatic.ReportMobileException(GetActivity(), ex);
                } finally {
                    // Runs after success and after failure alike, so the automatic jump to the add
                    // screen happens at most once per activity instance.
                    mblnNavigate = false;
                    clsStatic.HideHourglass();
                }
            }
        });
        // Null means the overview request carries no parameters.
        mobjConnection.SendData("Notiz_GetOverview", null);
    }

    private Activity GetActivity() {
        return this;
    }

    //endregion
}
