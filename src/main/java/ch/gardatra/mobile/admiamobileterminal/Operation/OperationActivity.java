/*
 * Shows the list of operations a user can pick for an order, and either hands the choice back to
 * the caller or sends it to the server. onCreate reads the launch extras and then loads the list
 * by one of two routes, chosen by server version. The newer route is a single GetActivityData
 * request; the older one is GetSecurity followed by GetOverview, and each step installs its own
 * listener on the shared connection before sending. Both routes turn the answer into
 * OperationEntity rows for OperationArrayAdapter, or open OperationNewActivity for free entry
 * instead. The shared CloseOverview setting, which that screen sets, makes onResume close this
 * one.
 */
package ch.gardatra.mobile.admiamobileterminal.Operation;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.gardatra.mobile.admiamobileterminal.IConnectionListener;
import ch.gardatra.mobile.admiamobileterminal.Operation.Request.IRequestOperationActivityDataListener;
import ch.gardatra.mobile.admiamobileterminal.Operation.Request.Request;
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

public class OperationActivity extends ListActivity {
    /**
     * Order ID taken from the IDAuftrag extra; it stays 0 when the extra is missing and is sent as
     * text in the edit requests.
     */
    private Long mIDAuftrag = 0L;
    /**
     * Operation name from the OperationName extra; it is sent with GetOverviewEdit and prefills
     * OperationNewActivity in edit mode.
     */
    private String mOperation = "";
    /**
     * True only when the Activity extra equals Edit, ignoring case; it switches every step to
     * returning a result to the caller instead of sending changes to the server.
     */
    private Boolean mUseResult = false;
    /**
     * Translated UI texts handed to OperationNewActivity; only GetSecurity replaces this list, so
     * on the GetActivityData route the empty list is passed on.
     */
    private ArrayList<UIText> mUITexts = new ArrayList<>();

    private OperationArrayAdapter mDataAdapter;
    /**
     * The connection holds one listener at a time, so each request method installs its listener
     * immediately before sending.
     */
    private clsConnection mobjConnection = null;
    private ViewHolder mViewHolder;
    private Request mRequest;

    class Constants { //Request Codes auslagern
        /**
         * Request code for OperationNewActivity in edit mode; onActivityResult does not check it.
         */
        static final int RESULTCODE_OPERATION = 3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // The layout must be set before ViewHolder is built, because ViewHolder looks the add
            // button up in it.
            setContentView(R.layout.activity_operation);

            Intent intent = getIntent();
            if (intent.hasExtra("Activity")) {
                mUseResult = intent.getStringExtra("Activity").equalsIgnoreCase("Edit");
            }
            if (intent.hasExtra("IDAuftrag")) {
                mIDAuftrag = clsStatic.String2Long(intent.getStringExtra("IDAuftrag"));
            }
            if (intent.hasExtra("OperationName")) {
                mOperation = intent.getStringExtra("OperationName");
            }

            // The hourglass stays up until one of the data callbacks hides it.
            clsStatic.ShowHourglass(this);

            mobjConnection = clsConnection.CreateConnection(this);
            mRequest = new Request(OperationActivity.this);
            mViewHolder = new ViewHolder(OperationActivity.this);

            clsStatic.SetTitle(OperationActivity.this);

            // Servers at version 9.9 or later answer with the whole screen in one request; older
            // ones need the two-step chain of GetSecurity, then GetOverview.
            if (clsStatic.Settings().ServerVersion() >= 9.9) {
                mRequest.GetActivityData(mIDAuftrag, mOperation, new IRequestOperationActivityDataListener() {
                    @Override
                    public void OnData(ArrayList<Request.OperationActivityData.Data> data, Request.OperationActivitySettings settings) {
                        // Redirect skips the list and opens the free-entry screen right away.
                        if (settings.Redirect()) {
                            ShowActivityNew();
                        } else {
                            // The add button is shown enabled, or greyed out and disabled,
                            // according to the server setting.
                            if (settings.AllowMenuAdd()) {
                                mViewHolder.btnMenuPicAdd.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_add));
                                mViewHolder.btnMenuPicAdd.setEnabled(true);
                            } else {
                                mViewHolder.btnMenuPicAdd.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_add_disabled));
                                mViewHolder.btnMenuPicAdd.setEnabled(false);
                            }

                            ArrayList<OperationEntity> arrEntities = new ArrayList<>();
                            int intScrollPos = -1;

                            try {
                                if (data != null) {
                                    for (int i = 0; i < data.size(); i++) {
                                        Request.OperationActivityData.Data objData = data.get(i);
                                        OperationEntity Entity = new OperationEntity();
                                        Entity.ID = objData.ID();
                                        Entity.Text = objData.Text();

                                        // Active rows get the background without action and record
                                        // their index; with several active rows the last one sets
                                        // the scroll position, e.g. active rows 1 and 4 scroll to
                                        // 4.
                                        if (objData.Active()) {
                                            Entity.Background = getResources().getDrawable(R.drawable.back_withoutaction);
                                            intScrollPos = i;
                                        } else {
                                            Entity.Background = getResources().getDrawable(R.drawable.back_withaction);
                                        }

                                        arrEntities.add(Entity);
                                    }

                                    // Use a custom adapter to show the elements in a ListView
                                    mDataAdapter = new OperationArrayAdapter(OperationActivity.this, arrEntities);
                                    setListAdapter(mDataAdapter);

                                    // -1 means no row was active, so the list keeps its default
                                    // position.
                                    if (intScrollPos != -1) {
                                        setSelection(intScrollPos);
                                    }
                                } else {
                                    // Missing data is treated like a redirect.
                                    ShowActivityNew();
                                }
                            } catch (Exception ex) {
                                clsStatic.ReportMobileException(OperationActivity.this, ex);
                            } finally {
                                clsStatic.HideHourglass();
                            }
                        }
                        // Runs on both branches, so the redirect case also clears the hourglass.
                        clsStatic.HideHourglass();
                    }
                });
            } else {
                GetSecurity();
            }
        } catch (Exception ex) {
            clsStatic.ReportMobileException(this, ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // OperationNewActivity sets this flag on back press and after a save; it is reset before
        // finish so that the next overview opened does not close as well.
        if (clsStatic.Settings().CloseOverview()) {
            clsStatic.Settings().CloseOverview(false);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The child's result becomes this screen's own result, with OperationID forced to "0".
        // This screen is not finished here; when CloseOverview is set, onResume, which Android
        // runs after this callback, closes it and the caller receives that result.
        if (data != null) {
            data.putExtra("OperationID", "0");
        }

        setResult(resultCode, data);
    }

    public void lblText_Click(View v) {
        // The tag of the clicked label holds the operation ID that OperationArrayAdapter stored on
        // it.
        TextView lblSelected = v.findViewById(R.id.lblText);

        clsStatic.ShowHourglass(this);

        // In edit mode the choice goes back to the caller as OperationID and Operation text, with
        // no server call.
        if (mUseResult) {
            Intent intent = new Intent();
            intent.putExtra("OperationID", v.getTag().toString());
            intent.putExtra("Operation", lblSelected.getText());
            setResult(Activity.RESULT_OK, intent);
            clsStatic.HideHourglass();
            finish();
        } else {
            // Otherwise the choice is sent to the server, and the screen closes once the answer
            // arrives.
            mobjConnection.setListener(new IConnectionListener() {
                @Override
                public void OnError(List<clsRequestError> errors) {
                    clsStatic.BasicErrorHandling(errors, OperationActivity.this);
                }

                @Override
                public void OnData(JSONObject jobjData, HashMap<String, clsRequestSettings> objSettings, ArrayList<UIText> arrUITexts) {
                    clsStatic.HideHourglass();
                    OperationActivity.this.finish();
                }
            });

            HashMap<String, String> objParams = new HashMap<>();
            objParams.put("OperationID", v.getTag().toString());
            // Servers before version 2.52 know the command as Change, later ones as
            // Operation_Change; on a false return from SendData the hourglass is hidden at once
            // instead of in OnData.
            if (clsStatic.Settings().ServerVersion() < 2.52)
            {
                if (! mobjConnection.SendData("Change", objParams)) {
                    clsStatic.HideHourglass();
                }
            } else {
                if (!mobjConnection.SendData("Operation_Change", objParams)) {
                    clsStatic.HideHourglass();
                }
            }
        }
    }

    public void btnMenuPicAdd_Click(View view) {
        ShowActivityNew();
    }

    private void ShowActivityNew() {
        Intent intent = new Intent(OperationActivity.this, OperationNewActivity.class);
        // Passes the UI texts that OperationNewActivity uses to translate its own labels.
        intent.putExtra("UITexts", mUITexts);

        // In edit mode the new screen gets the current name as a starting value and is started for
        // a result, which onActivityResult passes on.
        if (mUseResult) {
            intent.putExtra("Activity", "Edit");
            intent.putExtra("OperationName", mOperation);
            startActivityForResult(intent, Constants.RESULTCODE_OPERATION);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Asks the server which actions are allowed and whether to redirect, then continues with
     * GetOverview or OperationNewActivity.
     */
    private void GetSecurity() {
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> errors) {
                clsStatic.BasicErrorHandling(errors, OperationActivity.this);
            }

            @Override
            public void OnData(JSONObject jobjData, HashMap<String, clsRequestSettings> objSettings, ArrayList<UIText> arrUITexts) {
                mUITexts = arrUITexts;
                // Each setting is applied only when its key is present; any value other than true,
                // ignoring case, disables the add button.
                if (objSettings.containsKey("AllowMenuAdd")) {
                    ImageButton btnMenuPicAdd = findViewById(R.id.btnMenuPicAdd);
                    if (objSettings.get("AllowMenuAdd").Value.equalsIgnoreCase("true")) {
                        btnMenuPicAdd.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_add));
                        btnMenuPicAdd.setEnabled(true);
                    } else {
                        btnMenuPicAdd.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_add_disabled));
                        btnMenuPicAdd.setEnabled(false);
                    }
                }

                // Hidden before the next step, so the overview's own hourglass stays until its answer.
                clsStatic.HideHourglass();
                // Without a Redirect key nothing further is requested, and the list stays empty.
                if (objSettings.containsKey("Redirect")) {
                    if (objSettings.get("Redirect").Value.equalsIgnoreCase("true")) {
                        ShowActivityNew();
                    } else {
                        GetOverview();
                    }
                }
            }
        });

        // Edit mode asks with the order ID; otherwise the request goes without parameters.
        if (mUseResult) {
            HashMap<String, String> objParams = new HashMap<>();
            objParams.put("IDAuftrag", mIDAuftrag.toString());
            mobjConnection.SendData("Operation_GetSecurityEdit", objParams);
            clsStatic.ShowHourglass(this);
        } else {
            clsStatic.ShowHourglass(this);
            mobjConnection.SendData("Operation_GetSecurity", null);
        }
    }

    /**
     * Requests the operation list and fills the ListView from the clsOperation entries in the
     * answer.
     */
    private void GetOverview() {
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> errors) {
                clsStatic.BasicErrorHandling(errors, OperationActivity.this);
            }

            @Override
            public void OnData(JSONObject jobjData, HashMap<String, clsRequestSettings> objSettings, ArrayList<UIText> arrUITexts) {
                ArrayList<OperationEntity> arrEntities = new ArrayList<>();
                int intScrollPos = -1;

                try {
                    if (jobjData != null) {
                        // clsOperation arrives as an array for several operations and as a single
                        // object for one, so optJSONArray returning null selects the single-object
                        // branch; if the key is missing, getJSONObject throws and the catch
                        // reports it.
                        JSONArray arrClsOperation = jobjData.optJSONArray("clsOperation");
                        if (arrClsOperation == null) {
                            OperationEntity Entity = new OperationEntity();
                            Entity.Text = jobjData.getJSONObject("clsOperation").getString("Text").trim();
                            // Drops one trailing dash and trims again, e.g. "Abc -" becomes "Abc".
                            if (Entity.Text.endsWith("-")) {
                                Entity.Text = Entity.Text.substring(0, Entity.Text.length() - 1).trim();
                            }
                            Entity.ID = jobjData.getJSONObject("clsOperation").getLong("ID");
                            // getBoolean and getLong throw when a field is missing, which ends the
                            // loading in the catch block.
                            if (jobjData.getJSONObject("clsOperation").getBoolean("Active")) {
                                Entity.Background = getResources().getDrawable(R.drawable.back_withoutaction);
                                intScrollPos = 0;
                            } else {
                                Entity.Background = getResources().getDrawable(R.drawable.back_withaction);
                            }
                            arrEntities.add(Entity);
                        } else {
                            // Same mapping for each element; the index of the last active entry
                            // becomes the scroll position.
                            for (int i = 0; i < arrClsOperation.length(); i++) {
                                OperationEntity Entity = new OperationEntity();
                                Entity.Text = arrClsOperation.getJSONObject(i).getString("Text").trim();
                                if (Entity.Text.endsWith("-")) {
                                    Entity.Text = Entity.Text.substring(0, Entity.Text.length() - 1).trim();
                                }
                                Entity.ID = arrClsOperation.getJSONObject(i).getLong("ID");
                                if (arrClsOperation.getJSONObject(i).getBoolean("Active")) {
                                    Entity.Background = getResources().getDrawable(R.drawable.back_withoutaction);
                                    intScrollPos = i;
                                } else {
                                    Entity.Background = getResources().getDrawable(R.drawable.back_withaction);
                                }
                                arrEntities.add(Entity);
                            }
                        }

                        // Use a custom adapter to show the elements in a ListView
                        mDataAdapter = new OperationArrayAdapter(OperationActivity.this, arrEntities);
                        setListAdapter(mDataAdapter);

                        if (intScrollPos != -1) {
                            setSelection(intScrollPos);
                        }
                    } else {
                        // An answer without data opens the free-entry screen instead of an empty
                        // list.
                        ShowActivityNew();
                    }
                } catch (Exception ex) {
                    clsStatic.ReportMobileException(OperationActivity.this, ex);
                } finally {
                    // Hides the hourglass after success and after a reported failure alike.
                    clsStatic.HideHourglass();
                }
            }
        });

        // Edit mode sends the order ID and current name with GetOverviewEdit; otherwise
        // GetOverview goes without parameters.
        if (mUseResult) {
            HashMap<String, String> objParams = new HashMap<>();
            objParams.put("IDAuftrag", mIDAuftrag.toString());
            objParams.put("Operation", mOperation);
            mobjConnection.SendData("GetOverviewEdit", objParams);
            clsStatic.ShowHourglass(this);
        } else {
            mobjConnection.SendData("GetOverview", null);
            clsStatic.ShowHourglass(this);
        }
    }

    /**
     * Caches the add button so the GetActivityData callback need not look it up again.
     */
    static class ViewHolder {
        ImageButton btnMenuPicAdd;

        ViewHolder(Activity activity) {
            btnMenuPicAdd = activity.findViewById(R.id.btnMenuPicAdd);
        }
    }
}
