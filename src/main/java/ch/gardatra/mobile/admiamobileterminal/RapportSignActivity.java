/*
 * Collects the customer's signature and saves it with a request chosen by server version. Below
 * 2.41 one save sends the drawing's bounds and PNG and then ends the flow. Below 2.52 the save
 * also carries the remark. From 2.52 the signature is uploaded alone; then, below 3.7, a PDF
 * request follows, and from 3.7 the customer name is handed to the send screen. All requests share
 * one clsConnection whose listener is replaced before each SendData, so a chained step sets its
 * listener inside the previous step's OnData. From 3.2 a customer name field is shown and filled
 * from the server on resume.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RapportSignActivity extends AppCompatActivity {
    /**
     * PAGE_NAME is the page key used to look up this screen's translated texts.
     */
    class Constants {
        final static String PAGE_NAME = "RapportSign";
    }

    /**
     * Drawing view whose bitmap is sent as PNG; below 2.52 its bounds and direction are sent as
     * well.
     */
    private DrawView drvSign;

    private clsConnection mobjConnection = null;
    private ArrayList<UIText> mUITexts = new ArrayList<>();
    // Set once the customer name has been loaded, so a later resume keeps the user's edit.
    private boolean mblnKundenNameLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rapport_sign);

        // Create connection object
        mobjConnection = clsConnection.CreateConnection(this);

        clsStatic.SetTitle(this);

        drvSign = findViewById(R.id.drvSign);

        // Below 3.2 the customer name field is hidden and never filled from the server.
        if(clsStatic.Settings().ServerVersion() < 3.2){
            findViewById(R.id.txtNameKunde).setVisibility(View.GONE);
        } else {
            findViewById(R.id.txtNameKunde).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // From 3.2 the customer name is loaded on resume until one load has succeeded, so an edit
        // made before going to the remark screen stays. This runs before the CloseOverview check,
        // so the request is sent even when the screen then closes.
        if (clsStatic.Settings().ServerVersion() >= 3.2 && !mblnKundenNameLoaded){
            clsStatic.ShowHourglass(GetActivity());
            GetKundenName();
        }
        if (clsStatic.Settings().CloseOverview()) {
            finish();
        }
    }

    @Override
    public void onBackPressed(){
        try {
            // Back asks for confirmation: "Yes" ends the whole report flow through CloseOverview,
            // and "No" only closes the dialog and keeps the signature.
            AlertDialog.Builder builder = new AlertDialog.Builder(GetActivity());
            builder.setTitle(GetActivity().getString(R.string.msgTitle));
            builder.setMessage(clsStatic.GetTranslatedTextOfPageAndKey("AuswertungSignQuestionAbortText", Constants.PAGE_NAME, mUITexts, GetActivity().getString(R.string.AuswertungSignQuestionAbortText)));
            builder.setCancelable(true);
            // Button labels are looked up by key in the settings' translated-text map; an
            // exception while building the dialog is passed to ReportMobileException.
            builder.setNegativeButton(clsStatic.Settings().TranslatedTexts().get("msgNo"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.setPositiveButton(clsStatic.Settings().TranslatedTexts().get("msgYes"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            clsStatic.Settings().CloseOverview(true);
                            finish();
                        }
                    }
            );
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            clsStatic.ReportMobileException(GetActivity(),e);
        }
    }

    public void btnClearSign_Click(View view){
        drvSign.clearBitmap();
    }

    public void btnMenuPicSave_Click(View view){
        // On the success path the hourglass stays up through chained requests until the last
        // response hides it.
        clsStatic.ShowHourglass(this);
        // Define connection listener for saving the report
        mobjConnection.setListener(new IConnectionListener() {
            public void OnData(JSONObject jsonResponse, HashMap<String, clsRequestSettings> objRequestSettings, ArrayList<UIText> translatedTexts) {
                clsStatic.HideHourglass();
                // Below 2.41 the response is not inspected, and any data response ends the flow.
                if (clsStatic.Settings().ServerVersion() < 2.41) {
                    clsStatic.Settings().CloseOverview(true);
                    finish();
                } else {
                    // Without "IsReportSaved" only the hourglass goes away; "true" in any letter
                    // case opens the send screen, and anything else shows the save-failure text.
                    if (objRequestSettings.containsKey("IsReportSaved")) {
                        if (objRequestSettings.get("IsReportSaved").Value.equalsIgnoreCase("true")) {
                            startActivity(new Intent(GetActivity(), RapportSendActivity.class));
                        } else {
                            clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgRapportSaveFailed",Constants.PAGE_NAME,mUITexts,getString(R.string.msgRapportSaveFailed)), RapportSignActivity.this);
                        }
                    }
                }
            }

            public void OnError(List<clsRequestError> objErrors) {
                Boolean blnCloseActivity = false;
                String strMessage = "";

                // Each error text is followed by two line separators, so several errors appear as
                // separate paragraphs in one dialog.
                for (int i = 0; i < objErrors.size(); i++) {
                    strMessage += objErrors.get(i).Text + System.getProperty("line.separator") + System.getProperty("line.separator");
                    // An error numbered 40205 raises CloseOverview, and the OK button then also
                    // closes this screen.
                    if(objErrors.get(i).Number == 40205){
                        clsStatic.Settings().CloseOverview(true);
                        blnCloseActivity = true;
                    }
                }
                clsStatic.HideHourglass();

                AlertDialog.Builder builder = new AlertDialog.Builder(GetActivity());
                builder.setTitle(GetActivity().getString(R.string.msgTitle));
                builder.setMessage(strMessage);
                builder.setCancelable(true);
                // The flag is copied into a final local because the anonymous listener can only
                // capture effectively final variables, and blnCloseActivity is reassigned in the
                // loop.
                final Boolean blnClose = blnCloseActivity;
                builder.setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                if(blnClose){
                                    finish();
                                }
                            }
                        }
                );
                builder.create().show();
            }
        });
        if (clsStatic.Settings().ServerVersion() < 2.41) {
            HashMap<String, String> arrParameters = new HashMap<String, String>();
            // Bounds are sent as the drawing's corners: Top and Bottom from Y, Left and Right from
            // X.
            arrParameters.put("Top", String.valueOf(drvSign.getTopLeft().Y));
            arrParameters.put("Left", String.valueOf(drvSign.getTopLeft().X));
            arrParameters.put("Bottom", String.valueOf(drvSign.getBottomRight().Y));
            arrParameters.put("Right", String.valueOf(drvSign.getBottomRight().X));
            arrParameters.put("Direction", String.valueOf(drvSign.getDirection()));
            arrParameters.put("Photo", clsStatic.SerializePNG(drvSign.getBitmap()));
            arrParameters.put("Action", "1");
            mobjConnection.SendData("AuswertungSign_Save", arrParameters);
        } else if (clsStatic.Settings().ServerVersion() < 2.52) {
            HashMap<String, String> arrParameters = new HashMap<String, String>();
            arrParameters.put("Top", String.valueOf(drvSign.getTopLeft().Y));
            arrParameters.put("Left", String.valueOf(drvSign.getTopLeft().X));
            arrParameters.put("Bottom", String.valueOf(drvSign.getBottomRight().Y));
            arrParameters.put("Right", String.valueOf(drvSign.getBottomRight().X));
            arrParameters.put("Direction", String.valueOf(drvSign.getDirection()));
            arrParameters.put("Photo", clsStatic.SerializePNG(drvSign.getBitmap()));
            // The remark typed on the remark screen is read from the shared settings and travels
            // with the signature.
            arrParameters.put("RemarkClient", clsStatic.Settings().RemarkClient());
            mobjConnection.SendData("Rapport_SaveWithRemark", arrParameters);
        } else {
            SaveSignClient();
        }
    }

    public void btnMenuPicRemarkClient_Click(View view){
        Intent intent = new Intent(RapportSignActivity.this, RapportRemarkClientActivity.class);
        // Passes on the texts loaded with the customer name so the remark screen shows the same
        // translations; below 3.2 this list stays empty.
        intent.putExtra("UITexts", mUITexts);
        startActivity(intent);
    }

    /**
     * Uploads only the signature PNG as "Sign"; the handler then picks the next step by server
     * version.
     */
    private void SaveSignClient(){
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnData(JSONObject jsonResponse, HashMap<String, clsRequestSettings> objRequestSettings, ArrayList<UIText> translatedTexts) {
                // The hourglass stays up here because SaveRapport continues the chain and hides it
                // on its response.
                if (clsStatic.Settings().ServerVersion() < 3.7) {
                    SaveRapport();
                } else {
                    clsStatic.HideHourglass();
                    Intent intent = new Intent(RapportSignActivity.this, RapportSendActivity.class);
                    // From 3.7 nothing more is saved here: the send screen forwards this name,
                    // with the remark, in Rapport_SaveAndSendAsync.
                    intent.putExtra("KundenName",((EditText)findViewById(R.id.txtNameKunde)).getText().toString());
                    startActivity(intent);
                }
            }

            @Override
            public void OnError(List<clsRequestError> errors) {
                clsStatic.BasicErrorHandling(errors,GetActivity());
            }
        });
        HashMap<String, String> arrParameters = new HashMap<String, String>();
        arrParameters.put("Sign",clsStatic.SerializePNG(drvSign.getBitmap()));
        mobjConnection.SendData("Rapport_SaveSignClient",arrParameters);
    }

    /**
     * Asks the server to create the report PDF from the stored remark and the name field, then
     * opens the send screen if "IsReportSaved" is "true" in any letter case.
     */
    private void SaveRapport() {
        mobjConnection.setListener(new IConnectionListener() {
            public void OnData(JSONObject jsonResponse, HashMap<String, clsRequestSettings> objRequestSettings, ArrayList<UIText> translatedTexts) {
                clsStatic.HideHourglass();
                if (objRequestSettings.get("IsReportSaved").Value.equalsIgnoreCase("true")) {
                    startActivity(new Intent(GetActivity(), RapportSendActivity.class));
                } else {
                    clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgRapportSaveFailed",Constants.PAGE_NAME,mUITexts,getString(R.string.msgRapportSaveFailed)), RapportSignActivity.this);
                }
            }

            public void OnError(List<clsRequestError> objErrors) {
                Boolean blnCloseActivity = false;
                String strMessage = "";
                for (int i = 0; i < objErrors.size(); i++) {
                    strMessage += objErrors.get(i).Text + System.getProperty("line.separator") + System.getProperty("line.separator");
                    if(objErrors.get(i).Number == 40205){
                        clsStatic.Settings().CloseOverview(true);
                        blnCloseActivity = true;
                    }
                }
                clsStatic.HideHourglass();

                AlertDialog.Builder builder = new AlertDialog.Builder(GetActivity());
                builder.setTitle(GetActivity().getString(R.string.msgTitle));
                builder.setMessage(strMessage);
                builder.setCancelable(true);
                final Boolean blnClose = blnCloseActivity;
                builder.setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                if(blnClose){
                                    finish();
                                }
                            }
                        }
                );
                builder.create().show();
            }
        });
        HashMap<String, String> arrParameters = new HashMap<>();
        arrParameters.put("RemarkClient", clsStatic.Settings().RemarkClient());
        // The field's current text is sent, so a name the user edited after loading replaces the
        // server's value.
        arrParameters.put("KundenName",((EditText)findViewById(R.id.txtNameKunde)).getText().toString());

        mobjConnection.SendData("Rapport_CreatePDF", arrParameters);
    }

    /**
     * Requests the customer name; the response also supplies the translated texts for this screen.
     */
    private void GetKundenName() {
        // Define connection listener for loading data
        mobjConnection.setListener(new IConnectionListener() {
            public void OnData(JSONObject jsonResponse, HashMap<String, clsRequestSettings> objRequestSettings, ArrayList<UIText> translatedTexts) {
                JSONObject objAuftragInfo;

                try {
                    // The list is replaced by the one in this response and is later passed to the
                    // remark screen.
                    mUITexts = translatedTexts;
                    objAuftragInfo = jsonResponse.getJSONObject("clsAuftragInfo");
                    ((EditText)findViewById(R.id.txtNameKunde)).setText(objAuftragInfo.getString("Kunde"));
                    // Set only after the name is in the field, so a failed parse lets the next
                    // resume try again.
                    mblnKundenNameLoaded = true;
                } catch (Exception e) {
                    clsStatic.ReportMobileException(GetActivity(),e);
                } finally {
                    // Hides the hourglass shown by onResume, also when parsing fails.
                    clsStatic.HideHourglass();
                }
            }

            public void OnError(List<clsRequestError> objErrors) {
               clsStatic.BasicErrorHandling(objErrors,GetActivity());
            }
        });

        mobjConnection.SendData("Rapport_GetKundeName",null);
    }

    /**
     * Lets the anonymous listeners and dialogs reach this activity, where "this" would mean the
     * listener.
     */
    private Activity GetActivity(){return this;};
}
