/*
 * Shows the report overview list from the server and drives closing and signing. onCreate loads
 * the list with Auswertung_GetOverview. Closing sends a close request whose reply reloads the list
 * and shows the sign button. Signing either opens the remark screen directly, on servers below
 * 2.52, or first asks the server which signature screen to open. Each request sets its own
 * listener on the shared connection just before sending. The shared CloseOverview setting ends
 * this screen on resume, and a confirmed back press sets it.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ch.gardatra.mobile.admiamobileterminal.JSON.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RapportActivity extends ListActivity {
    /**
     * Rebuilt on every list load and then set as the list adapter.
     */
    private RapportArrayAdapter mobjAdapter = null;
    private clsConnection mobjConnection = null;
    /**
     * Translated texts from the last overview reply, looked up under page "Rapport" and handed to
     * the employee signing screen.
     */
    private ArrayList<UIText> mUITexts = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rapport);

        mobjConnection = clsConnection.CreateConnection(this);

        clsStatic.SetTitle(this);

        LoadList();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so once the flag is true, coming back to this screen closes it.
        if (clsStatic.Settings().CloseOverview()) {
            finish();
        }
    }

    /**
     * Replaces the default back behaviour with a confirmation. "Yes" sets CloseOverview and
     * finishes; "No" keeps the screen open.
     */
    @Override
    public void onBackPressed() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.msgTitle));
            builder.setMessage(clsStatic.GetTranslatedTextOfPageAndKey("AuswertungSignQuestionAbortText", Constants.PAGE_NAME, mUITexts, getString(R.string.AuswertungSignQuestionAbortText)));
            builder.setCancelable(true);

            builder.setNegativeButton(
                    clsStatic.Settings().TranslatedTexts().get("msgNo"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder.setPositiveButton(
                    clsStatic.Settings().TranslatedTexts().get("msgYes"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Set before finishing, so the flag is already true when any screen
                            // checks it in onResume.
                            clsStatic.Settings().CloseOverview(true);
                            finish();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            clsStatic.ReportMobileException(this, e);
        }
    }

    /**
     * Hides the close button while the request runs. The reply reloads the list and shows the sign
     * button; an error shows the close button again.
     */
    public void btnMenuPicClose_Click(View view) {
        // Hidden by the finally block of the reply that LoadList handles.
        clsStatic.ShowHourglass(this);

        findViewById(R.id.btnMenuPicClose).setVisibility(View.INVISIBLE);
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> aerrRequestError) {
                RapportActivity.this.findViewById(R.id.btnMenuPicClose).setVisibility(View.VISIBLE);
                clsStatic.BasicErrorHandling(aerrRequestError, RapportActivity.this);
            }

            @Override
            public void OnData(JSONObject objData, HashMap<String, clsRequestSettings> objRequestSettings, ArrayList<UIText> arrUITexts) {
                // LoadList installs its own listener before sending, so the overview reply does
                // not come back here.
                RapportActivity.this.LoadList();
                RapportActivity.this.findViewById(R.id.btnMenuPicSign).setVisibility(View.VISIBLE);
            }
        });

        // Servers below 2.52 get Auswertung_CloseAuftrag, later ones Rapport_CloseAuftrag; both
        // are sent without parameters. For example 2.51 uses the Auswertung name.
        if (clsStatic.Settings().ServerVersion() < 2.52) {
            mobjConnection.SendData("Auswertung_CloseAuftrag", null);
        } else {
            mobjConnection.SendData("Rapport_CloseAuftrag", null);
        }
    }

    /**
     * Servers below 2.52 open the remark screen with no request. Later servers reply to
     * Rapport_GetSettingForSign, and that reply picks the signature screen.
     */
    public void btnMenuPicSign_Click(View view) {
        if (clsStatic.Settings().ServerVersion() < 2.52) {
            startActivity(new Intent(this, RapportRemarkClientActivity.class));
        } else {
            mobjConnection.setListener(new IConnectionListener() {
                @Override
                public void OnError(List<clsRequestError> aerrRequestError) {
                    clsStatic.BasicErrorHandling(aerrRequestError, RapportActivity.this);
                }

                @Override
                public void OnData(JSONObject objData, HashMap<String, clsRequestSettings> objRequestSettings, ArrayList<UIText> arrUITexts) {
                    Intent i;
                    // The reply must carry SignEmployee with an integer Value. 0 opens
                    // RapportSignActivity; any other number, for example 2, opens the employee
                    // screen with that number, the reply's Title or a fixed default title, and the
                    // current texts.
                    if (Integer.valueOf(objRequestSettings.get("SignEmployee").Value) == 0) {
                        i = new Intent(RapportActivity.this, RapportSignActivity.class);
                    } else {
                        i = new Intent(RapportActivity.this, RapportSignEmployeeActivity.class);
                        i.putExtra("SignEmployee", Integer.valueOf(objRequestSettings.get("SignEmployee").Value));
                        if (objRequestSettings.containsKey("Title")) {
                            i.putExtra("EmployeeTitle", objRequestSettings.get("Title").Value);
                        } else {
                            i.putExtra("EmployeeTitle", "Unterschrift MitarbeiterIn");
                        }
                        i.putExtra("UITexts", RapportActivity.this.mUITexts);
                    }
                    startActivity(i);
                }
            });
            mobjConnection.SendData("Rapport_GetSettingForSign", null);
        }
    }

    /**
     * Shows the hourglass, installs the overview listener and requests Auswertung_GetOverview. The
     * reply replaces the whole list.
     */
    private void LoadList() {
        clsStatic.ShowHourglass(this);

        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> aerrRequestError) {
                clsStatic.BasicErrorHandling(aerrRequestError, RapportActivity.this);
            }

            @Override
            public void OnData(JSONObject objData, HashMap<String, clsRequestSettings> objRequestSettings, ArrayList<UIText> arrUITexts) {
                ArrayList<RapportEntity> arrAuswertungen = new ArrayList<RapportEntity>();

                try {
                    mUITexts = arrUITexts;

                    // A warning is shown as a message, and the list is still built from the same
                    // reply.
                    if (objRequestSettings.containsKey("Warning")) {
                        clsStatic.ShowMessage(objRequestSettings.get("Warning").Value, RapportActivity.this);
                    }

                    // "clsAuswertung" may be an array or a single object. optJSONArray gives null
                    // for the single object, which is then read as a list of one row. If it is
                    // neither, getJSONObject throws, the exception is reported and the old adapter
                    // stays.
                    JSONArray objAuswertungen = objData.optJSONArray("clsAuswertung");
                    if (objAuswertungen == null) {
                        objData = objData.getJSONObject("clsAuswertung");

                        RapportEntity obj = new RapportEntity();

                        obj.Text1 = JSONHelper.GetString(objData, "Text1");
                        obj.Text2 = JSONHelper.GetString(objData, "Text2");
                        // Type later picks the row layout in RapportArrayAdapter.
                        obj.Type = objData.getInt("Type");

                        arrAuswertungen.add(obj);
                    } else {
                        for (int i = 0; i < objAuswertungen.length(); i++) {
                            RapportEntity obj = new RapportEntity();

                            obj.Text1 = JSONHelper.GetString(objAuswertungen.getJSONObject(i), "Text1");
                            obj.Text2 = JSONHelper.GetString(objAuswertungen.getJSONObject(i), "Text2");
                            obj.Type = objAuswertungen.getJSONObject(i).getInt("Type");
                            arrAuswertungen.add(obj);
                        }
                    }

                    mobjAdapter = new RapportArrayAdapter(RapportActivity.this, arrAuswertungen);
                    mobjAdapter.notifyDataSetChanged();

                    setListAdapter(mobjAdapter);
                } catch (Exception e) {
                    clsStatic.ReportMobileException(RapportActivity.this, e);
                } finally {
                    clsStatic.HideHourglass();
                }
            }
        });
        mobjConnection.SendData("Auswertung_GetOverview", null);
    }

    /**
     * Page key used to look up this screen's translated texts.
     */
    class Constants {
        static final String PAGE_NAME = "Rapport";
    }
}
