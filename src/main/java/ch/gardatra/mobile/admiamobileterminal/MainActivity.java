/*
 * Runs the app's main screen, which shows the current state returned by a server: the Auftrag,
 * Kostenstelle and Operation panels, the KG clocking buttons, four configurable menu slots and a
 * pop-up text menu whose entries the server can enable. On each resume, onResume checks the stored
 * settings and then calls ShowPage, which sends a current-state request and rebuilds the screen
 * from the reply. Every SendData call is preceded by a setListener call on the shared
 * clsConnection that carries the OnData/OnError handlers for that reply. Clicks open other
 * activities, toggle the pop-up menu, or send requests (KG booking, barcode processing,
 * CloseCostOper, DeleteMail), most of which end in another ShowPage. Login state, server version,
 * icons and permissions are read from and written to clsStatic.Settings() throughout.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ch.gardatra.mobile.admiamobileterminal.Barcode.BarcodeScanner;
import ch.gardatra.mobile.admiamobileterminal.JSON.JSONHelper;
import ch.gardatra.mobile.admiamobileterminal.Location.GPS;
import ch.gardatra.mobile.admiamobileterminal.Operation.OperationActivity;
import ch.gardatra.mobile.admiamobileterminal.Permission.Permission;
import ch.gardatra.mobile.admiamobileterminal.Spesen.SpesenActivity;
import ch.gardatra.mobile.admiamobileterminal.TimeEntry.SaldoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Main activity: lifecycle callbacks decide when to reload, click handlers named in the layout
 * start navigation or server requests, and the ShowPage reply handler applies the server's state
 * and access rights to the views.
 */
public class MainActivity extends Activity {

    /**
     * Screen on/off receiver, created and registered in onCreate and unregistered in onDestroy;
     * onPause reads its static wasScreenOn flag.
     */
    private ScreenReceiver mobjReceiver = null;
    /**
     * Cached view lookups for the Auftrag and Kostenstelle panels, built once in onCreate after
     * the layout is set.
     */
    private ViewHolder mViewHolder;

    /**
     * Shared connection for every request on this screen; each request installs its own listener
     * on it first, and onDestroy drops the reference.
     */
    private clsConnection mobjConnection;
    /**
     * True while a barcode scan started by handleMenuButtonClick is pending; onResume then skips
     * its own reload in the ReloadData branch so that onActivityResult's request drives the
     * refresh, and every outcome of that request clears it again.
     */
    private boolean mblnExecuteBarcode = false;

    /**
     * Set by the KG reply and consumed by the next ShowPage reply, which starts the re-enable
     * timer.
     */
    private Boolean mblnKGExecuted = false;
    /**
     * Gate for imgKommenGehen_Click: false from the moment a ShowPage reply starts the KG timer
     * until the timer fires about two seconds later.
     */
    private Boolean mblnTimerDone = true;
    /**
     * Single-shot timer started by StartKGTimer; it cancels itself and clears this field when it
     * runs.
     */
    private Timer mobjKGTimer = null;

    /**
     * Allowed menu options, rebuilt from the MainMenu setting in ShowPage and looked up when
     * enabling the text menu entries; it starts empty and keeps its previous content when a reply
     * has no MainMenu key.
     */
    private HashMap<clsStatic.MenuOptionEnum, Boolean> mhashMainMenuList = new HashMap<clsStatic.MenuOptionEnum, Boolean>();

    /**
     * Default GPS values and the keys looked up in the requestSettings map of a reply.
     */
    private class Constants {
        /**
         * Passed to GPS.Wait4Signal when a reply has no SecondsToWaitForGPS setting.
         */
        static final int DEF_WAIT4SIGNAL = 15;
        /**
         * Passed to GPS.DesiredAccuracy when a reply has no GPSAccuracy setting.
         */
        static final int DEF_ACCURACY = 3;

        /**
         * Key of the setting whose value feeds both IniMenuSettings and getAllowedMenuOptions.
         */
        static final String MAIN_MENU = "MainMenu";

        /**
         * Page key used for every translated-text lookup on this screen.
         */
        static final String PAGE_NAME = "Main";

        /**
         * Keys of the server-chosen icons for menu slots 1 to 4; slot 1 is btnMenuPicBarcode, then
         * btnMenuPicMaterial, btnMenuPicSpesen and btnMenuPicTeam.
         */
        static final String ICON_MENU_1 = "IconMenu1";
        static final String ICON_MENU_2 = "IconMenu2";
        static final String ICON_MENU_3 = "IconMenu3";
        static final String ICON_MENU_4 = "IconMenu4";

        /**
         * Key of the GPS wait time in seconds.
         */
        static final String SET_WAIT4SIGNAL = "SecondsToWaitForGPS";
        /**
         * Key of the GPS accuracy setting.
         */
        static final String SET_ACCURACY = "GPSAccuracy";

    }

    /**
     * Texts for the Main page, replaced in each ShowPage reply; its Values map decides how the
     * lblKG text is built.
     */
    private UIText mUITextPage = new UIText(Constants.PAGE_NAME);
    /**
     * Translated texts from the last ShowPage reply, empty until the first one arrives; used for
     * message lookups and passed as an extra to MengeActivity and SettingsActivity.
     */
    private ArrayList<UIText> mUITexts = new ArrayList<>();


    /**
     * Current Auftrag id from the last reply; 0 means none, and the info icon and
     * imgAuftragInfo_Click act only when it is non-zero and IsAbsenz is false.
     */
    private Long IDAuftrag = 0L;
    /**
     * Set from the reply's IsAbsenz flag; while true the Kostenstelle and Operation panels are
     * disabled and show placeholders.
     */
    private boolean IsAbsenz = false;

    /**
     * Sets the layout first, because ViewHolder and every later findViewById need it, and
     * initialises the settings store before any setting is read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // One connection object for the lifetime of the activity; all requests below reuse it.
        mobjConnection = clsConnection.CreateConnection(this);

        // Must run before onResume reads PersonalNumber, Server or SerialNumber.
        clsStatic.Settings().Init(PreferenceManager.getDefaultSharedPreferences(getBaseContext()));

        // Built only after setContentView; before that, its lookups would find no views.
        mViewHolder = new ViewHolder(this);

        //DEW register Screen on and off event
        try {
            // The same receiver instance is registered with two filters so it gets both screen-on
            // and screen-off broadcasts.
            mobjReceiver = new ScreenReceiver();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            this.registerReceiver(mobjReceiver, intentFilter);
            intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            this.registerReceiver(mobjReceiver, intentFilter);
        } catch (Exception e) {
            // No server reply has filled mUITexts yet at this point, so the lookup is given the
            // string resource as its fallback.
            clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgScreenReceiver",Constants.PAGE_NAME,mUITexts,getString(R.string.msgScreenReceiver)),this);
        }
    }

    /**
     * Picks one of three paths on every resume: open the settings when a required value is
     * missing, a guarded reload when ReloadData is set, or a plain reload.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onResume() {

        super.onResume();

        // Runs before ShowPage and AlignView, which both read the IconMenu1 to IconMenu4 settings
        // it may rewrite.
        ConvertForMultilanguageUpdate();

        //Ask for settings - if empty
        if (clsStatic.Settings().PersonalNumber().equals("") ||
            clsStatic.Settings().Server().equals("") ||
            clsStatic.Settings().SerialNumber().equals("")) {
            // No page load happens on this path; the next onResume after the settings screen
            // closes checks the three values again.
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
        else if (clsStatic.Settings().ReloadData()) {
            switch (clsStatic.Settings().LoginState()) {
                case LoginState_NoConnection:
                case LoginState_WrongSN:
                case LoginState_Failed:
                    break;
                case LoginState_None:
                case LoginState_OK:
                    if (!mblnExecuteBarcode) {
                        ShowPage();
                        AlignView();
                    }
                    break;
            }
            // Cleared after the branch whatever the login state, so a single set flag affects
            // exactly one resume.
            clsStatic.Settings().ReloadData(false);
        } else {
            // Ordinary resume: reload the state from the server and rescale the panels.
            ShowPage();
            AlignView();
        }
    }

    @Override
    protected void onPause() {
        // When the screen was off at pause time, the next resume goes through the ReloadData
        // branch of onResume instead of the plain reload.
        if (!ScreenReceiver.wasScreenOn) {
            clsStatic.Settings().ReloadData(true);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver from onCreate before the activity is destroyed.
        mobjConnection = null;
        this.unregisterReceiver(mobjReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //region Controls Click
    //Title

    public void imgAuftragInfo_Click(@SuppressWarnings("UnusedParameters") View view) {
        // Same condition that ShowPage uses to make imgAuftragInfo visible; the id is passed as a
        // string extra named IDAuftrag.
        if (IDAuftrag != 0 && !IsAbsenz) {
            Intent intent = new Intent(this, AuftragInfoActivity.class);
            intent.putExtra("IDAuftrag", IDAuftrag.toString());
            startActivity(intent);
        }
    }

    public void lblAuftrag_Click(@SuppressWarnings("UnusedParameters") View view) {
        Intent intent = new Intent(this, AuftragActivity.class);
        startActivity(intent);
    }

    public void lblKostenstelle_Click(@SuppressWarnings("UnusedParameters") View view) {
        Intent intent = new Intent(this, KostenstelleActivity.class);
        startActivity(intent);
    }

    public void lblOperation_Click(@SuppressWarnings("UnusedParameters") View view) {
        // Stores the text currently shown on lblOperation in the ManualOperation setting before
        // OperationActivity opens.
        clsStatic.Settings().ManualOperation(((TextView) findViewById(R.id.lblOperation)).getText().toString());
        Intent intent = new Intent(this, OperationActivity.class);
        startActivity(intent);
    }

    /**
     * Books a KG (clock in/out) event: shows the hourglass, installs the reply handlers, greys out
     * both buttons when the request is sent, and leaves the button-reset and timer start to the
     * replies.
     */
    public void imgKommenGehen_Click(@SuppressWarnings("UnusedParameters") View view) {
        // Ignores clicks while the two-second timer started by a previous KG reply is still
        // running.
        if (mblnTimerDone) {
            clsStatic.ShowHourglass(this);

            mobjConnection.setListener(new IConnectionListener() {
                @Override
                public void OnData(JSONObject jsonObject, HashMap<String, clsRequestSettings> requestSettings, ArrayList<UIText> uiTexts) {
                    // Read by the next ShowPage reply, which sets mblnTimerDone to false and
                    // starts StartKGTimer.
                    mblnKGExecuted = true;
                    // When the reply's AskForAbsenz setting is "true" (any case) AbsenzAskActivity
                    // opens; otherwise, or without the key, the page reloads directly.
                    if (requestSettings.containsKey("AskForAbsenz"))
                    {
                        if (requestSettings.get("AskForAbsenz").Value.equalsIgnoreCase("true"))
                        {
                            Intent intent = new Intent(MainActivity.this, AbsenzAskActivity.class);
                            startActivity(intent);
                        }
                        else {
                            ShowPage();
                        }
                    }
                    else {
                        ShowPage();
                    }
                }

                @Override
                public void OnError(List<clsRequestError> errors) {
                    // On failure the normal icons are restored at once, since no timer is started
                    // on this path, and the page is reloaded.
                    clsStatic.BasicErrorHandling(errors, MainActivity.this);
                    ((ImageButton) findViewById(R.id.imgKommen)).setImageDrawable(getResources().getDrawable(R.mipmap.ic_kommen));
                    ((ImageButton) findViewById(R.id.imgGehen)).setImageDrawable(getResources().getDrawable(R.mipmap.ic_gehen));
                    ShowPage();
                }
            });

            // Servers below 2.52 get the ExecuteKG request and newer ones KommenGehen; for example
            // 2.5 sends ExecuteKG and 3.2 sends KommenGehen.
            if (clsStatic.Settings().ServerVersion() < 2.52) {
                // Only when SendData returns true are the buttons greyed out; on false the
                // hourglass is hidden and the buttons keep their normal icons.
                if (mobjConnection.SendData("ExecuteKG", null)) {
                    ((ImageButton) findViewById(R.id.imgKommen)).setImageDrawable(getResources().getDrawable(R.mipmap.ic_kommen_disabled));
                    ((ImageButton) findViewById(R.id.imgGehen)).setImageDrawable(getResources().getDrawable(R.mipmap.ic_gehen_disabled));
                } else clsStatic.HideHourglass();
            }
            else {
                // Same handling as the old request name above.
                if (mobjConnection.SendData("KommenGehen",null)) {
                    ((ImageButton) findViewById(R.id.imgKommen)).setImageDrawable(getResources().getDrawable(R.mipmap.ic_kommen_disabled));
                    ((ImageButton) findViewById(R.id.imgGehen)).setImageDrawable(getResources().getDrawable(R.mipmap.ic_gehen_disabled));
                } else clsStatic.HideHourglass();
            }
        }

    }

    public void lblKG_Click(@SuppressWarnings("UnusedParameters") View view) {
        // Opens the saldo screen; ShowPage makes lblKG unclickable in team mode.
        Intent intent = new Intent(this, SaldoActivity.class);
        startActivity(intent);
    }
//endregion

    //Menu
    public void btnMenuPicMenu_Click(@SuppressWarnings("UnusedParameters") View view) {

        // Toggles the pop-up text menu; whether it is open is read from the visibility of
        // lblMenuTxtSettings.
        TextView lblBackgroundMenu = findViewById(R.id.lblBackgroundMenu);

        TextView lblMenuTxtSettings = findViewById(R.id.lblMenuTxtSettings);
        TextView lblMenuTxtLine1 = findViewById(R.id.lblMenuTxtLine1);
        TextView lblMenuTxtMenge = findViewById(R.id.lblMenuTxtMenge);
        TextView lblMenuTxtCamera = findViewById(R.id.lblMenuTxtCamera);
        TextView lblMenuTxtNotiz = findViewById(R.id.lblMenuTxtNotiz);
        TextView lblMenuTxtSpesen = findViewById(R.id.lblMenuTxtSpesen);
        TextView lblMenuTxtMaterial = findViewById(R.id.lblMenuTxtMaterial);
        TextView lblMenuTxtTerminator = findViewById(R.id.lblMenuTxtTerminator);
        TextView lblMenuTxtLine2 = findViewById(R.id.lblMenuTxtLine2);
        TextView lblMenuTxtAuftragAbschl = findViewById(R.id.lblMenuTxtAuftragAbschl);
        TextView lblMenuTxtLine3 = findViewById(R.id.lblMenuTxtLine3);
        TextView lblMenuTxtTeam = findViewById(R.id.lblMenuTxtTeam);
        ImageView imgInfo = findViewById(R.id.imgInfo);

        // Closing hides the background, every entry and every separator line, and shows imgInfo
        // again.
        if (lblMenuTxtSettings.getVisibility() == View.VISIBLE) { //Switch menu off
            lblBackgroundMenu.setVisibility(View.GONE);

            lblMenuTxtSettings.setVisibility(View.GONE);
            lblMenuTxtLine1.setVisibility(View.GONE);
            lblMenuTxtMenge.setVisibility(View.GONE);
            lblMenuTxtNotiz.setVisibility(View.GONE);
            lblMenuTxtCamera.setVisibility(View.GONE);
            lblMenuTxtSpesen.setVisibility(View.GONE);
            lblMenuTxtMaterial.setVisibility(View.GONE);
            lblMenuTxtTerminator.setVisibility(View.GONE);
            lblMenuTxtLine2.setVisibility(View.GONE);
            lblMenuTxtAuftragAbschl.setVisibility(View.GONE);
            lblMenuTxtLine3.setVisibility(View.GONE);
            lblMenuTxtTeam.setVisibility(View.GONE);

            imgInfo.setVisibility(View.VISIBLE);
        } else { //Switch menu on
            // Opening shows the background, which also closes the menu when tapped through
            // lblBackgroundMenu_Click.
            lblBackgroundMenu.setVisibility(View.VISIBLE);

            //Show only enabled entries
            if (lblMenuTxtSettings.isEnabled()) {
                // The settings entry's enabled state is not changed in ShowPage, so it follows the
                // layout.
                lblMenuTxtSettings.setVisibility(View.VISIBLE);
            }
            if (lblMenuTxtMenge.isEnabled()) {
                // Separator lines appear only together with the entry they belong to: Line1 with
                // Menge, Line2 with AuftragAbschl, Line3 with Team.
                lblMenuTxtLine1.setVisibility(View.VISIBLE);
                lblMenuTxtMenge.setVisibility(View.VISIBLE);
            }
            if (lblMenuTxtNotiz.isEnabled()) {
                lblMenuTxtNotiz.setVisibility(View.VISIBLE);
            }
            if (lblMenuTxtCamera.isEnabled()) {
                lblMenuTxtCamera.setVisibility(View.VISIBLE);
            }
            if (lblMenuTxtSpesen.isEnabled()) {
                lblMenuTxtSpesen.setVisibility(View.VISIBLE);
            }
            if (lblMenuTxtMaterial.isEnabled()) {
                lblMenuTxtMaterial.setVisibility(View.VISIBLE);
            }
            if (lblMenuTxtTerminator.isEnabled()) {
                lblMenuTxtTerminator.setVisibility(View.VISIBLE);
            }
            if (lblMenuTxtAuftragAbschl.isEnabled()) {
                lblMenuTxtLine2.setVisibility(View.VISIBLE);
                lblMenuTxtAuftragAbschl.setVisibility(View.VISIBLE);
            }
            if (lblMenuTxtTeam.isEnabled()) {
                lblMenuTxtLine3.setVisibility(View.VISIBLE);
                lblMenuTxtTeam.setVisibility(View.VISIBLE);
            }
            // imgInfo is hidden while the menu is open.
            imgInfo.setVisibility(View.GONE);
        }
    }

    /**
     * The background is visible only while the menu is open, so this toggle always closes it.
     */
    public void lblBackgroundMenu_Click(@SuppressWarnings("UnusedParameters") View view) {
        btnMenuPicMenu_Click(view);
    }

    //region Menu Click
    @SuppressWarnings("UnusedParameters")
    public void btnMenuPicBarcode_Click(View view) {
        handleMenuButtonClick(1);
    }

    /**
     * Maps slot numbers 1 to 4 to the IconMenu1 to IconMenu4 settings and dispatches on the stored
     * icon name, ignoring case; any other number leaves the name empty, and an empty or unknown
     * name does nothing.
     */
    private void handleMenuButtonClick(Integer menuButton) {
        String Icon = "";
        switch (menuButton) {
            case 1:
                Icon = clsStatic.Settings().IconMenu1();
                break;
            case 2:
                Icon = clsStatic.Settings().IconMenu2();
                break;
            case 3:
                Icon = clsStatic.Settings().IconMenu3();
                break;
            case 4:
                Icon = clsStatic.Settings().IconMenu4();
                break;
        }

        if (Icon.equalsIgnoreCase("iconTeam")) {
            Intent intent = new Intent(this, TeamActivity.class);
            startActivity(intent);
        } else if (Icon.equalsIgnoreCase("iconBarcode")) {
            // Scanning starts only when the camera permission is already granted; otherwise the
            // permission is requested and the user has to tap again.
            if (Permission.CheckPermission(this, false, Permission.PermissionEnum.Permission_Camera)) {
                clsStatic.ShowHourglass(this);
                // Set before Scan so that onResume, which follows the scanner's result, skips its
                // own reload.
                mblnExecuteBarcode = true;
                // When Scan returns false, the flag and hourglass are reset at once and a message
                // is shown, since no result will arrive.
                if (!BarcodeScanner.Singleton().Scan(this)) {
                    mblnExecuteBarcode = false;
                    clsStatic.HideHourglass();
                    clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgBarcodeNotWorking", Constants.PAGE_NAME, mUITexts, getString(R.string.msgBarcodeNotWorking)), this);
                }
            } else {
                Permission.RequestPermission(this, Permission.PermissionEnum.Permission_Camera);
            }
        } else if (Icon.equalsIgnoreCase("iconRaport")) {
            Intent intent = new Intent(this, RapportCheckListActivity.class);
            startActivity(intent);
        } else if (Icon.equalsIgnoreCase("iconKamera")) {
            StartCameraActivity();
        } else if (Icon.equalsIgnoreCase("iconNote")) {
            Intent intent = new Intent(this, NotizActivity.class);
            startActivity(intent);
        } else if (Icon.equalsIgnoreCase("iconMaterial")) {
            Intent intent = new Intent(this, MaterialActivity.class);
            startActivity(intent);
        } else if (Icon.equalsIgnoreCase("iconExpenses")) {
            Intent intent = new Intent(this, SpesenActivity.class);
            startActivity(intent);
        } else if (Icon.equalsIgnoreCase("iconMenge")) {
            StartMengenActivity();
        } else if (Icon.equalsIgnoreCase("iconKostOp")) {
            // Passes false because this path does not come from the pop-up menu, so the menu is
            // not toggled after success.
            Terminate(false);
        }

    }

    /**
     * Handles every returned result as a barcode scan, since requestCode is not checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // RESULT_OK: the parsed barcode is sent to the server; any other code counts as a
        // cancelled scan.
        if (resultCode == Activity.RESULT_OK) {
                // The following onResume takes the ReloadData branch and, with mblnExecuteBarcode
                // still true, leaves the refresh to the reply handlers below.
                clsStatic.Settings().ReloadData(true);

                mobjConnection.setListener(new IConnectionListener() {
                    @Override
                    public void OnData(JSONObject jsonObject, HashMap<String, clsRequestSettings> requestSettings, ArrayList<UIText> uiTexts) {
                        mblnExecuteBarcode = false;
                        // A NumberOfPiecesNeeded setting in the reply opens the quantity screen
                        // instead of reloading the page.
                        if (requestSettings.containsKey("NumberOfPiecesNeeded")) {   //Stk Page
                            clsStatic.HideHourglass();
                            StartMengenActivity();
                        } else {
                            ShowPage();
                        }
                    }

                    @Override
                    public void OnError(List<clsRequestError> errors) {
                        // Joins every error text followed by two line separators into one message.
                        StringBuilder strMsg = new StringBuilder();
                        for (int i = 0; i < errors.size(); i++) {
                            strMsg.append(errors.get(i).Text);
                            strMsg.append(System.getProperty("line.separator"));
                            strMsg.append(System.getProperty("line.separator"));
                        }
                        // Clears the flag so the next resume reloads normally.
                        mblnExecuteBarcode = false;
                        clsStatic.HideHourglass();
                        clsStatic.ShowMessage(strMsg.toString(), MainActivity.this);
                    }
                });
                HashMap<String, String> params = new HashMap<>();
                // BarcodeScanner turns the result intent into the barcode string sent as the
                // Barcode parameter.
                params.put("Barcode", BarcodeScanner.Singleton().ParseResult(intent));
                // Same 2.52 threshold as the KG request: older servers get ProcessBarcode and
                // newer ones Main_ProcessBarcode.
                if (clsStatic.Settings().ServerVersion() < 2.52)
                    mobjConnection.SendData("ProcessBarcode", params);
                else
                    mobjConnection.SendData("Main_ProcessBarcode", params);
        } else {
            // A cancelled or failed scan clears the flag and reloads the page directly.
            mblnExecuteBarcode = false;
            ShowPage();
        }
    }

    /**
     * Opens the quantity screen with the current translated texts as the UITexts extra.
     */
    private void StartMengenActivity() {
        Intent intent = new Intent(this, MengeActivity.class);
        // Holds whatever the last ShowPage reply delivered; before any reply the list is empty.
        intent.putExtra("UITexts", mUITexts);
        startActivity(intent);
    }

    @SuppressWarnings("UnusedParameters")
    public void btnMenuPicMaterial_Click(View view) {
        handleMenuButtonClick(2);
    }


    /**
     * Does not close the menu first, unlike the other entry handlers; Terminate closes it only
     * after the server confirms.
     */
    public void lblMenuTxtTerminator_Click(@SuppressWarnings("UnusedParameters") View view) {
        Terminate(true);
    }
    /**
     * Shows a yes/no dialog; yes sends CloseCostOper, and the success reply shows a confirmation,
     * toggles the pop-up menu closed when IsMenuOpen is true, and hides the hourglass.
     */
    private void Terminate(final Boolean IsMenuOpen) {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
            // The button captions come from TranslatedTexts, which SetSettingsTranslatedTexts
            // fills during ShowPage.
            alertDialogBuilder
                    .setTitle(getString(R.string.msgTitle))
                    .setMessage(clsStatic.GetTranslatedTextOfPageAndKey("MainTerminateText",Constants.PAGE_NAME,mUITexts,getString(R.string.MainTerminateText)))
                    .setCancelable(true)
                    .setNegativeButton(clsStatic.Settings().TranslatedTexts().get("msgNo"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // No: only closes the dialog, so a menu opened from the text
                                    // entry stays open.
                                    dialog.cancel();
                                }
                            })
                    .setPositiveButton(clsStatic.Settings().TranslatedTexts().get("msgYes"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Yes: the dialog is closed before the hourglass is shown and
                                    // the request is sent.
                                    dialog.cancel();
                                    clsStatic.ShowHourglass(MainActivity.this);
                                    mobjConnection.setListener(new IConnectionListener() {
                                        @Override
                                        public void OnData(JSONObject jsonObject, HashMap<String, clsRequestSettings> requestSettings, ArrayList<UIText> uiTexts) {
                                            clsStatic.ShowMessage(
                                                    clsStatic.GetTranslatedTextOfPageAndKey("msgTerminatorGesetzt", Constants.PAGE_NAME, mUITexts, getString(R.string.msgTerminatorGesetzt)),
                                                    MainActivity.this);
                                            // btnMenuPicMenu_Click toggles, so the call closes the
                                            // menu only because it is open on this path; for the
                                            // slot-icon path the flag is false and nothing is
                                            // toggled.
                                            if(IsMenuOpen)
                                                btnMenuPicMenu_Click(null);

                                            clsStatic.HideHourglass();
                                        }
                                        @Override
                                        public void OnError(List<clsRequestError> errors) {
                                            // Errors go to the shared handler.
                                            clsStatic.BasicErrorHandling(errors, MainActivity.this);
                                        }
                                    });
                                    // The request has no parameters.
                                    mobjConnection.SendData("CloseCostOper", null);
                                }
                            });
                // The try block also covers building the dialog, and any exception there is
                // reported.
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } catch (Exception e) {
                clsStatic.ReportMobileException(this, e);
            }
    }

    /**
     * Slot 3 click.
     */
    public void btnMenuPicSpesen_Click(View view) {
        handleMenuButtonClick(3);
    }

    /**
     * Slot 4 click.
     */
    public void btnMenuPicTeam_Click(View view) {
        handleMenuButtonClick(4);
    }


    /**
     * Each text-menu handler first toggles the menu, which closes it because entries are clickable
     * only while shown.
     */
    public void lblMenuTxtTeam_Click(@SuppressWarnings("UnusedParameters") View view) {
        btnMenuPicMenu_Click(view);
        Intent intent = new Intent(this, TeamActivity.class);
        startActivity(intent);
    }

    /**
     * The AuftragAbschl entry opens the same checklist screen as the iconRaport slot.
     */
    public void lblMenuTxtAuftragAbschl_Click(@SuppressWarnings("UnusedParameters") View view) {
        btnMenuPicMenu_Click(view);
        Intent intent = new Intent(this, RapportCheckListActivity.class);
        startActivity(intent);
    }

    public void lblMenuTxtMaterial_Click(@SuppressWarnings("UnusedParameters") View view) {
        btnMenuPicMenu_Click(view);
        Intent intent = new Intent(this, MaterialActivity.class);
        startActivity(intent);
    }

    public void lblMenuTxtSpesen_Click(@SuppressWarnings("UnusedParameters") View view) {
        btnMenuPicMenu_Click(view);
        Intent intent = new Intent(this, SpesenActivity.class);
        startActivity(intent);
    }

    public void lblMenuTxtNotiz_Click(@SuppressWarnings("UnusedParameters") View view) {
        btnMenuPicMenu_Click(view);
        Intent intent = new Intent(this, NotizActivity.class);
        startActivity(intent);
    }

    /**
     * Below API 33 (TIRAMISU) the camera screen opens only if CheckPermissions reports camera,
     * read-storage and write-storage as granted; from API 33 on it opens without the check.
     */
    private void StartCameraActivity() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU)
        {
            if (Permission.CheckPermissions(this,getString(R.string.msgCameraAndStorage), Permission.PermissionEnum.Permission_Camera, Permission.PermissionEnum.Permission_ReadStorage, Permission.PermissionEnum.Permission_WriteStorage) == true) {
                Intent intent = new Intent(this, CameraActivity.class);
                startActivity(intent);
            }
        }
        else
        {
            Intent intent = new Intent(this, CameraActivity.class);
            startActivity(intent);
        }
    }

    public void lblMenuTxtCamera_Click(@SuppressWarnings("UnusedParameters") View view) {
        btnMenuPicMenu_Click(view);
        StartCameraActivity();
    }

    public void lblMenuTxtMenge_Click(@SuppressWarnings("UnusedParameters") View view) {
        btnMenuPicMenu_Click(view);
        StartMengenActivity();
    }

    public void lblMenuTxtSettings_Click(@SuppressWarnings("UnusedParameters") View view) {
        btnMenuPicMenu_Click(view);
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("UITexts", mUITexts);
        startActivity(intent);
    }
    //endregion

    //region Private functions
    private void SetBackground(int Color) {
        // Colours the title image and title text backgrounds, and from API 21 (LOLLIPOP) the
        // status bar.
        findViewById(R.id.imgTitle).setBackgroundColor(Color);
        findViewById(R.id.lblTitleText).setBackgroundColor(Color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // The window must draw the system bar backgrounds for setStatusBarColor to take
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color);
        }
    }

    //Set Team style
    private void SetBackground() {
        // Applies the look for the current UserState: Team uses brown and Foreigner blue, both
        // showing the Title setting as text instead of the title image, while Owner and any other
        // state use black with the title image and an empty title text.
        Drawable drawable;
        TextView lblTitleText = findViewById(R.id.lblTitleText);
        // Each case also stores its colour in the StatusBarColor setting and picks the matching
        // team icon for the slot icon below.
        switch (clsStatic.Settings().UserState()) {
            case UserState_Team:
                SetBackground(getResources().getColor(R.color.BackgroundBrown));
                clsStatic.Settings().StatusBarColor(getResources().getColor(R.color.BackgroundBrown));
                drawable = getResources().getDrawable(R.mipmap.ic_menu_team_team);

                lblTitleText.setText(clsStatic.Settings().Title());
                lblTitleText.setVisibility(View.VISIBLE);
                findViewById(R.id.imgTitle).setVisibility(View.INVISIBLE);
                break;
            case UserState_Foreigner:
                SetBackground(getResources().getColor(R.color.BackgroundBlue));
                clsStatic.Settings().StatusBarColor(getResources().getColor(R.color.BackgroundBlue));
                drawable = getResources().getDrawable(R.mipmap.ic_menu_team_foreign);

                lblTitleText.setText(clsStatic.Settings().Title());
                lblTitleText.setVisibility(View.VISIBLE);
                findViewById(R.id.imgTitle).setVisibility(View.INVISIBLE);
                break;
            default:
                SetBackground(getResources().getColor(R.color.BackgroundBlack));
                clsStatic.Settings().StatusBarColor(getResources().getColor(R.color.BackgroundBlack));
                drawable = getResources().getDrawable(R.mipmap.ic_menu_team_einzel);

                lblTitleText.setText("");
                lblTitleText.setVisibility(View.INVISIBLE);
                findViewById(R.id.imgTitle).setVisibility(View.VISIBLE);
                break;
        }

        // The team icon goes only to the first slot, in order 1 to 4, whose stored icon is
        // iconTeam.
        if (clsStatic.Settings().IconMenu1().equalsIgnoreCase("iconTeam"))
            ((ImageButton) findViewById(R.id.btnMenuPicBarcode)).setImageDrawable(drawable);
        else if (clsStatic.Settings().IconMenu2().equalsIgnoreCase("iconTeam"))
            ((ImageButton) findViewById(R.id.btnMenuPicMaterial)).setImageDrawable(drawable);
        else if (clsStatic.Settings().IconMenu3().equalsIgnoreCase("iconTeam"))
            ((ImageButton) findViewById(R.id.btnMenuPicSpesen)).setImageDrawable(drawable);
        else if (clsStatic.Settings().IconMenu4().equalsIgnoreCase("iconTeam"))
            ((ImageButton) findViewById(R.id.btnMenuPicTeam)).setImageDrawable(drawable);
    }

    /**
     * Posts the dialog to the UI thread, so it can be called from any thread.
     */
    private void ShowMessageAndNavigate(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                alertDialogBuilder.setTitle(getString(R.string.msgTitle));
                alertDialogBuilder.setMessage(msg).setCancelable(true)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only the OK button reloads the page; closing the dialog with
                                // back or outside taps does not, because no cancel listener is
                                // set.
                                dialog.cancel();
                                ShowPage();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Makes the button visible and sets the drawable for the icon name, ignoring case; an unknown
     * name hides it with INVISIBLE, which keeps its place in the layout.
     */
    private void SetMenuPictures(ImageButton imgbtn, String Icon) {
        imgbtn.setVisibility(View.VISIBLE);
        // For iconTeam the drawable follows UserState; a state other than Owner, Team or Foreigner
        // leaves the previous drawable in place.
        if (Icon.equalsIgnoreCase("iconTeam")) {
            switch (clsStatic.Settings().UserState()) {
                case UserState_Owner:
                    imgbtn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_team_einzel));
                    break;
                case UserState_Team:
                    imgbtn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_team_team));
                    break;
                case UserState_Foreigner:
                    imgbtn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_team_foreign));
                    break;
            }
        } else if (Icon.equalsIgnoreCase("iconBarcode")) {
            imgbtn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_barcode));
        } else if (Icon.equalsIgnoreCase("iconRaport")) {
            imgbtn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_rapport));
        } else if (Icon.equalsIgnoreCase("iconKamera")) {
            imgbtn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_camera));
        } else if (Icon.equalsIgnoreCase("iconNote")) {
            imgbtn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_notizfoto));
        } else if (Icon.equalsIgnoreCase("iconMaterial")) {
            imgbtn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_material));
        } else if (Icon.equalsIgnoreCase("iconExpenses")) {
            imgbtn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_spesen));
        } else if (Icon.equalsIgnoreCase("iconMenge")) {
            imgbtn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_menge));
        } else if (Icon.equalsIgnoreCase("iconKostOp")) {
            imgbtn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_menu_terminate));
        } else {
            imgbtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * For each slot, looks up the key whose value equals the stored icon name and stores that key
     * instead; when the lookup returns an empty string the stored name stays unchanged.
     */
    private void ConvertForMultilanguageUpdate(){
        // switch icon names according the current language
        String strIconName;
        // The same map is used for all four slots.
        LinkedHashMap<String,String> iconMap = clsStatic.GetMenuIconMap(62);

        strIconName = clsStatic.GetKeyFromValueLinkedHashMap(clsStatic.Settings().IconMenu1(), iconMap);
        if (!strIconName.isEmpty()) {
            clsStatic.Settings().IconMenu1(strIconName);
        }
        strIconName = clsStatic.GetKeyFromValueLinkedHashMap(clsStatic.Settings().IconMenu2(), iconMap);
        if (!strIconName.isEmpty()) {
            clsStatic.Settings().IconMenu2(strIconName);
        }
        strIconName = clsStatic.GetKeyFromValueLinkedHashMap(clsStatic.Settings().IconMenu3(), iconMap);
        if (!strIconName.isEmpty()) {
            clsStatic.Settings().IconMenu3(strIconName);
        }
        strIconName = clsStatic.GetKeyFromValueLinkedHashMap(clsStatic.Settings().IconMenu4(), iconMap);
        if (!strIconName.isEmpty()) {
            clsStatic.Settings().IconMenu4(strIconName);
        }
    }



    //Scale the heights relative to a display height of 854 pixels
    private void AlignView() {

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // For a display height of 1280 the ratio is about 1.4988, so the heights 34, 180 and 122
        // become 50, 269 and 182 after the int cast truncates.
        double ratio = (double) size.y / 854;

        // The Auftrag panel: title, text and time rows.
        mViewHolder.lblAuftragTitle.setHeight((int) (34 * ratio));
        mViewHolder.lblAuftrag.setHeight((int) (180 * ratio));
        mViewHolder.lblAuftragZeit.setHeight((int) (34 * ratio));

        // The Kostenstelle panel uses the same scale as the Operation panel below.
        mViewHolder.lblKostenstelleTitle.setHeight((int) (34 * ratio));
        mViewHolder.lblKostenstelle.setHeight((int) (122 * ratio));
        mViewHolder.lblKostenstelleZeit.setHeight((int) (34 * ratio));

        ((TextView) findViewById(R.id.lblOperationTitle)).setHeight((int) (34 * ratio));
        ((TextView) findViewById(R.id.lblOperation)).setHeight((int) (122 * ratio));
        ((TextView) findViewById(R.id.lblOperationZeit)).setHeight((int) (34 * ratio));

        // Re-applies the slot pictures, because the icon settings may have been converted in
        // ConvertForMultilanguageUpdate.
        SetMenuPictures((ImageButton) findViewById(R.id.btnMenuPicBarcode), clsStatic.Settings().IconMenu1());
        // Slot 2 picture.
        SetMenuPictures((ImageButton) findViewById(R.id.btnMenuPicMaterial), clsStatic.Settings().IconMenu2());
        // Slot 3 picture.
        SetMenuPictures((ImageButton) findViewById(R.id.btnMenuPicSpesen), clsStatic.Settings().IconMenu3());
        // Slot 4 picture.
        SetMenuPictures((ImageButton) findViewById(R.id.btnMenuPicTeam), clsStatic.Settings().IconMenu4());
    }

    /**
     * Loads the current state and rebuilds the screen: shows the hourglass, installs the reply
     * handlers, then sends GetCurrentState or GetCurrentStateWithNumber; the OnData handler hides
     * the hourglass in its finally block on every path, and OnError hides it first.
     */
    public void ShowPage() {

        // The failed-login branch below hides the hourglass again before deciding whether to leave
        // for the settings.
        clsStatic.ShowHourglass(this);

        //Without a verified connection go to the settings after a failed login
        switch (clsStatic.Settings().LoginState()) {
            // When the connection is verified, the switch falls through to a new request despite
            // the failed state.
            case LoginState_Failed:
            case LoginState_NoConnection:
            case LoginState_WrongSN:
                clsStatic.HideHourglass();
                if (!clsStatic.Settings().IsConnectionVerified()) {
                    Intent intent = new Intent(this, SettingsActivity.class);
                    startActivity(intent);
                    return;
                }
                break;
        }

        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnData(JSONObject jsonObject, HashMap<String, clsRequestSettings> requestSettings, ArrayList<UIText> uiTexts) {

                try {
                    // The texts are stored first so that every message shown below uses the newest
                    // translations.
                    mUITexts = uiTexts;
                    mUITextPage = clsStatic.GetUITextsForPage(Constants.PAGE_NAME, mUITexts);
                    clsStatic.SetSettingsTranslatedTexts(mUITexts, MainActivity.this, Constants.PAGE_NAME);
                    // A "true" IsBusinessAccountExpired clears the current and last-config
                    // personal number and opens the settings; the return still runs the finally
                    // block, which hides the hourglass.
                    if (requestSettings.containsKey("IsBusinessAccountExpired") && requestSettings.get("IsBusinessAccountExpired").Value.equalsIgnoreCase("true")) {
                        //Reset Person Number
                        clsStatic.Settings().PersonalNumber("");
                        clsStatic.Settings().LastConfigPersonalNumber("");

                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        startActivity(intent);
                        return;
                    }
                    else if (requestSettings.containsKey("IsPrivateAccountExpired") && requestSettings.get("IsPrivateAccountExpired").Value.equalsIgnoreCase("true")) {
                        //Reset all connection parameters
                        clsStatic.Settings().SerialNumber("");
                        clsStatic.Settings().LastConfigSerialNumber("");
                        clsStatic.Settings().Server("");
                        clsStatic.Settings().LastConfigServer("");

                        clsStatic.Settings().PersonalNumber("");
                        clsStatic.Settings().LastConfigPersonalNumber("");

                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        startActivity(intent);
                        return;
                    }

                    // A reply without a JSON body sets LoginState_NoConnection, so the reload
                    // offered by the message's OK button goes through the failed-login check at
                    // the top of ShowPage.
                    if (jsonObject == null) {
                        clsStatic.Settings().LoginState(clsStatic.LoginStateEnum.LoginState_NoConnection);
                        ShowMessageAndNavigate(clsStatic.GetTranslatedTextOfPageAndKey("msgNoData",Constants.PAGE_NAME,mUITexts,getString(R.string.msgNoData)));
                    } else {

                        //Without a title fall back to owner mode and reload the page
                        if (clsStatic.Settings().Title().isEmpty() && clsStatic.Settings().UserState() != clsStatic.UserStateEnum.UserState_Owner) {

                            // Switches locally to owner mode first, so the reload triggered by the
                            // mode request no longer meets this condition.
                            clsStatic.Settings().UserState(clsStatic.UserStateEnum.UserState_Owner);
                            SetBackground();

                            // Both success and failure of the mode request reload the page.
                            mobjConnection.setListener(new IConnectionListener() {
                                @Override
                                public void OnData(JSONObject jsonObject, HashMap<String, clsRequestSettings> requestSettings, ArrayList<UIText> uiTexts) {
                                    ShowPage();
                                }

                                @Override
                                public void OnError(List<clsRequestError> errors) {
                                    ShowPage();
                                }
                            });

                            // Mode is the ordinal of UserState_Owner sent as a string, with
                            // ForeignIDPerson "0", to the path given as the third argument.
                            HashMap<String, String> params = new HashMap<>();
                            params.put("Mode", String.valueOf(clsStatic.UserStateEnum.UserState_Owner.ordinal()));
                            params.put("ForeignIDPerson", "0");
                            mobjConnection.SendData("Team_SetMode254", params, "/TeamService.asmx");
                            // The rest of this reply is skipped; the reload started by the mode
                            // request rebuilds the screen.
                            return;
                        } //else continue


                        // The value is an index into UserStateEnum; an index outside the enum
                        // throws and ends in the catch below.
                        if (requestSettings.containsKey("UserState")) {
                            clsStatic.Settings().UserState(clsStatic.UserStateEnum.values()[Integer.valueOf(requestSettings.get("UserState").Value)]);
                        }

                        // Server values for the GPS wait time and accuracy, or the defaults 15 and
                        // 3 when missing; a non-numeric value throws into the catch.
                        if (requestSettings.containsKey(Constants.SET_WAIT4SIGNAL)) {
                            GPS.Wait4Signal(Integer.parseInt(requestSettings.get(Constants.SET_WAIT4SIGNAL).Value));
                        } else {
                            GPS.Wait4Signal(Constants.DEF_WAIT4SIGNAL);
                        }
                        if (requestSettings.containsKey(Constants.SET_ACCURACY)) {
                            GPS.DesiredAccuracy(Integer.parseInt(requestSettings.get(Constants.SET_ACCURACY).Value));
                        } else {
                            GPS.DesiredAccuracy(Constants.DEF_ACCURACY);
                        }

                        // GPS.NeedSignal decides whether location tracking is started or a running
                        // tracker is stopped.
                        if (GPS.NeedSignal()) {
                            GPS.CheckAndStart(MainActivity.this, false, false);
                        } else {
                            if (GPS.IsStarted()) {
                                GPS.Destroy();
                            }
                        }

                        // The allowed-options map depends on both the license type derived from
                        // the serial number and the MainMenu value.
                        if ( requestSettings.containsKey(Constants.MAIN_MENU)) {
                            clsStatic.Settings().IniMenuSettings(requestSettings.get(Constants.MAIN_MENU).Value);
                            mhashMainMenuList = clsStatic.getAllowedMenuOptions(clsStatic.GetLicenseType(clsStatic.Settings().SerialNumber()), requestSettings.get(Constants.MAIN_MENU).Value);
                        }

                        // Each slot icon present in the reply is passed to setMenuIcon with the
                        // stored value, then the slot picture is redrawn from the stored setting.
                        if (requestSettings.containsKey(Constants.ICON_MENU_1)) {
                            clsStatic.setMenuIcon(clsStatic.Settings().IconMenu1(), requestSettings.get(Constants.ICON_MENU_1).Value, clsStatic.MenuIconEnum.IconMenu1);
                            SetMenuPictures((ImageButton) findViewById(R.id.btnMenuPicBarcode), clsStatic.Settings().IconMenu1());
                        }
                        if (requestSettings.containsKey(Constants.ICON_MENU_2)) {
                            clsStatic.setMenuIcon(clsStatic.Settings().IconMenu2(), requestSettings.get(Constants.ICON_MENU_2).Value, clsStatic.MenuIconEnum.IconMenu2);

                            SetMenuPictures((ImageButton) findViewById(R.id.btnMenuPicMaterial), clsStatic.Settings().IconMenu2());
                        } else clsStatic.Settings().IconMenu2Selectable(true);

                        if (requestSettings.containsKey(Constants.ICON_MENU_3)) {
                            clsStatic.setMenuIcon(clsStatic.Settings().IconMenu3(), requestSettings.get(Constants.ICON_MENU_3).Value, clsStatic.MenuIconEnum.IconMenu3);

                            SetMenuPictures((ImageButton) findViewById(R.id.btnMenuPicSpesen), clsStatic.Settings().IconMenu3());
                        } else clsStatic.Settings().IconMenu3Selectable(true);

                        if (requestSettings.containsKey(Constants.ICON_MENU_4)) {
                            clsStatic.setMenuIcon(clsStatic.Settings().IconMenu4(), requestSettings.get(Constants.ICON_MENU_4).Value, clsStatic.MenuIconEnum.IconMenu4);

                            SetMenuPictures((ImageButton) findViewById(R.id.btnMenuPicTeam), clsStatic.Settings().IconMenu4());
                        } else clsStatic.Settings().IconMenu4Selectable(true);


                        //region Access Rights

                        Boolean blnAllEnabledFlag = false;
                        // A missing IsAppVersionCorrect key or a value other than "true" shows a
                        // message and stops here, leaving the rest of the screen as it was.
                        if (requestSettings.containsKey("IsAppVersionCorrect")) {
                            if (requestSettings.get("IsAppVersionCorrect").Value.equalsIgnoreCase("true")) {
                                // The colours are applied before the version check, whatever its
                                // outcome.
                                SetBackground();

                                // For example "2.4" fails the check, shows the wrong-version
                                // message and keeps the flag false while processing goes on,
                                // whereas "2.41" is stored as ServerVersion and sets the flag.
                                if (requestSettings.containsKey("ServerVersion") && !(Double.valueOf(requestSettings.get("ServerVersion").Value) <= 2.4)) {
                                    clsStatic.Settings().ServerVersion(Double.parseDouble(requestSettings.get("ServerVersion").Value));
                                    blnAllEnabledFlag = true;
                                } else {
                                    clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgWrongVersion", Constants.PAGE_NAME, mUITexts,getString(R.string.msgWrongVersion)), MainActivity.this);
                                }

                                // ServerVersionText is shown to the user when present; otherwise
                                // the raw ServerVersion value is stored.
                                if (requestSettings.containsKey("ServerVersionText")) {   //to display user friendly version text
                                    clsStatic.Settings().ServerVersionText(requestSettings.get("ServerVersionText").Value);
                                } else {
                                    clsStatic.Settings().ServerVersionText(requestSettings.get("ServerVersion").Value);
                                }
                            } else {
                                clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgWrongApp", Constants.PAGE_NAME, mUITexts, getString(R.string.msgWrongApp)), MainActivity.this);
                                return;
                            }
                        } else {
                            clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgWrongVersion", Constants.PAGE_NAME, mUITexts, getString(R.string.msgWrongVersion)), MainActivity.this);
                            return;
                        }

                        // The slot 1 button is enabled when the AllowMenuBarcode key exists and
                        // the flag is true; the key's value is not checked.
                        ImageButton imgButton = findViewById(R.id.btnMenuPicBarcode);
                        if (requestSettings.containsKey("AllowMenuBarcode"))
                            imgButton.setEnabled(blnAllEnabledFlag);
                        else
                            imgButton.setEnabled(false);

                        // Each text-menu entry follows the same rule: enabled only when its Allow
                        // setting is "true", the allowed-options map permits it and
                        // blnAllEnabledFlag is set; btnMenuPicMenu_Click later shows only the
                        // enabled entries.
                        TextView lblMenuTxtMaterial = findViewById(R.id.lblMenuTxtMaterial);
                        if (requestSettings.containsKey("AllowMenuMaterial")) {
                            if (requestSettings.get("AllowMenuMaterial").Value.equalsIgnoreCase("true") && mhashMainMenuList.get(clsStatic.MenuOptionEnum.Material)) { //Check Mobile App Settings
                                lblMenuTxtMaterial.setEnabled(blnAllEnabledFlag);
                            } else {
                                lblMenuTxtMaterial.setEnabled(false);
                            }
                        }
                        else {
                            lblMenuTxtMaterial.setEnabled(false);
                        }

                        // Without an AllowMenuSpesen key the slot 3 button is also hidden and
                        // disabled, not just the text entry.
                        imgButton = findViewById(R.id.btnMenuPicSpesen);
                        TextView lblMenuTxtSpesen = findViewById(R.id.lblMenuTxtSpesen);
                        if (requestSettings.containsKey("AllowMenuSpesen")) {
                            if (requestSettings.get("AllowMenuSpesen").Value.equalsIgnoreCase("true") && mhashMainMenuList.get(clsStatic.MenuOptionEnum.Spesen)) { //Check Mobile App Settings
                                lblMenuTxtSpesen.setEnabled(blnAllEnabledFlag);
                            } else {
                                lblMenuTxtSpesen.setEnabled(false);
                            }
                        } else {
                            imgButton.setVisibility(View.INVISIBLE);
                            imgButton.setEnabled(false);
                            lblMenuTxtSpesen.setEnabled(false);
                        }

                        // Team entry, gated by the Team option.
                        TextView lblMenuTxtTeam = findViewById(R.id.lblMenuTxtTeam);
                        if (requestSettings.containsKey("AllowMenuTeam")) {
                            if (requestSettings.get("AllowMenuTeam").Value.equalsIgnoreCase("true") && mhashMainMenuList.get(clsStatic.MenuOptionEnum.Team)) { //Check Mobile App Settings
                                lblMenuTxtTeam.setEnabled(blnAllEnabledFlag);
                            } else {
                                lblMenuTxtTeam.setEnabled(false);
                            }
                        }
                        else {
                            lblMenuTxtTeam.setEnabled(false);
                        }

                        //AuftragAbschl is Rapport
                        TextView lblMenuTxtAuftragAbschl = findViewById(R.id.lblMenuTxtAuftragAbschl);
                        if (requestSettings.containsKey("AllowMenuAuftragClose")) {
                            if (requestSettings.get("AllowMenuAuftragClose").Value.equalsIgnoreCase("true") && mhashMainMenuList.get(clsStatic.MenuOptionEnum.Rapport)) { //Check Mobile App Settings
                                lblMenuTxtAuftragAbschl.setEnabled(blnAllEnabledFlag);
                            } else {
                                lblMenuTxtAuftragAbschl.setEnabled(false);
                            }
                        }
                        else {
                            lblMenuTxtAuftragAbschl.setEnabled(false);
                        }


                        // One AllowMenuNotiz setting governs both the Notiz and the Camera
                        // entries, and each is then further gated by its own option.
                        TextView lblMenuTxtNotiz = findViewById(R.id.lblMenuTxtNotiz);
                        TextView lblMenuTxtCamera = findViewById(R.id.lblMenuTxtCamera);
                        if (requestSettings.containsKey("AllowMenuNotiz")) {
                            if (requestSettings.get("AllowMenuNotiz").Value.equalsIgnoreCase("true")) {
                                if (mhashMainMenuList.get(clsStatic.MenuOptionEnum.NotizenFotos)) { //Check Mobile App Settings
                                    lblMenuTxtNotiz.setEnabled(blnAllEnabledFlag);
                                } else {
                                    lblMenuTxtNotiz.setEnabled(false);
                                }

                                if (mhashMainMenuList.get(clsStatic.MenuOptionEnum.Kamera)) { //Check Mobile App Settings
                                    lblMenuTxtCamera.setEnabled(blnAllEnabledFlag);
                                } else {
                                    lblMenuTxtCamera.setEnabled(false);
                                }
                            }
                            else {
                                lblMenuTxtNotiz.setEnabled(false);
                                lblMenuTxtCamera.setEnabled(false);
                            }
                        }
                        else {
                            lblMenuTxtNotiz.setEnabled(false);
                            lblMenuTxtCamera.setEnabled(false);
                        }

                            // Menge entry, gated by the Menge option.
                            TextView lblMenuTxtMenge = findViewById(R.id.lblMenuTxtMenge);
                        if (requestSettings.containsKey("AllowMenuMenge")) {
                            if (requestSettings.get("AllowMenuMenge").Value.equalsIgnoreCase("true") && mhashMainMenuList.get(clsStatic.MenuOptionEnum.Menge)) { //Check Mobile App Settings
                                lblMenuTxtMenge.setEnabled(blnAllEnabledFlag);
                            } else {
                                lblMenuTxtMenge.setEnabled(false);
                            }
                        }
                        else {
                            lblMenuTxtMenge.setEnabled(false);
                        }

                        // Terminator entry, gated by the CostOpAbschliessen option.
                        TextView lblMenuTxtTerminator = findViewById(R.id.lblMenuTxtTerminator);
                        if (requestSettings.containsKey("AllowMenuTerminator")) {
                            if (requestSettings.get("AllowMenuTerminator").Value.equalsIgnoreCase("true") && mhashMainMenuList.get(clsStatic.MenuOptionEnum.CostOpAbschliessen)) { //Check Mobile App Settings
                                lblMenuTxtTerminator.setEnabled(blnAllEnabledFlag);
                            } else {
                                lblMenuTxtTerminator.setEnabled(false);
                            }
                        }
                        else {
                            lblMenuTxtTerminator.setEnabled(false);
                        }
                        //endregion

                        //Change labels
                        JSONObject objMain = jsonObject.getJSONObject("clsMain");

                        // From server version 3.2 on, the edit rights and the two lock dates are
                        // copied into the settings; Boolean.parseBoolean yields true only for
                        // "true", ignoring case.
                        if (clsStatic.Settings().ServerVersion() >= 3.2 ) {
                            clsStatic.Settings().AllowEdit(Boolean.parseBoolean(requestSettings.get("AllowEdit").Value));
                            clsStatic.Settings().AllowKGEdit(Boolean.parseBoolean(requestSettings.get("AllowKGEdit").Value));
                            clsStatic.Settings().AllowWechselEdit(Boolean.parseBoolean(requestSettings.get("AllowWechselEdit").Value));
                            clsStatic.Settings().AllowAbsenzenEdit(Boolean.parseBoolean(requestSettings.get("AllowAbsenzenEdit").Value));
                            clsStatic.Settings().AllowAbsenzenBeantragungEdit(Boolean.parseBoolean(requestSettings.get("AllowAbsenzenBeantragungEdit").Value));

                            clsStatic.Settings().ChronoSperrDatum(requestSettings.get("ChronoSperrDatum").Value);
                            clsStatic.Settings().VisumSperrDatum(requestSettings.get("VisumSperrDatum").Value);
                        }

                        // These two values also drive imgAuftragInfo_Click and the IsAbsenz checks
                        // of the Kostenstelle and Operation panels.
                        IDAuftrag = JSONHelper.GetLong(objMain, "IDAuftrag");
                        IsAbsenz = JSONHelper.GetBoolean(objMain, "IsAbsenz");
                        if (IDAuftrag != 0 && !IsAbsenz) {
                            mViewHolder.imgAuftragInfo.setVisibility(View.VISIBLE);
                        }
                        else {
                            mViewHolder.imgAuftragInfo.setVisibility(View.INVISIBLE);
                        }

                        // Auftrag panel: selectable and white-on-action-colour only when
                        // AllowAuftragSelect is "true", blnAllEnabledFlag is set and the function
                        // is not stopped.
                        if (requestSettings.containsKey("AllowAuftragSelect")) {
                            //Disable if KG is set and badge access is denied

                            boolean blnStopFunction = false;
                            // The function is stopped only when AllowBadge is present and false
                            // while KG is true; for example AllowBadge "false" with KG true
                            // disables the panel, but with KG false it stays selectable.
                            if (requestSettings.containsKey("AllowBadge") && !Boolean.parseBoolean(requestSettings.get("AllowBadge").Value)) {
                                blnStopFunction = true;
                            }
                            blnStopFunction = objMain.getBoolean("KG") && blnStopFunction;

                            if (requestSettings.get("AllowAuftragSelect").Value.equalsIgnoreCase("true") && !blnStopFunction) {
                                // When enabled, the text depends on the server version: below 3.2
                                // only Auftrag; from 3.2 on the formatted three-part text, unless
                                // the IDAuftrag string is empty.
                                if (blnAllEnabledFlag) {
                                    //Versiondependent
                                    if (clsStatic.Settings().ServerVersion() < 3.2) {
                                        mViewHolder.lblAuftrag.setText(JSONHelper.GetString(objMain, "Auftrag"));
                                    } else if (JSONHelper.GetString(objMain, "IDAuftrag").length() == 0) {
                                        mViewHolder.lblAuftrag.setText(JSONHelper.GetString(objMain, "Auftrag"));
                                    }
                                    else {
                                        mViewHolder.lblAuftrag.setText(getString(R.string.Main_lblAuftrag_Text2, JSONHelper.GetString(objMain, "Auftrag"), JSONHelper.GetString(objMain, "AuftragBezeichnung2"), JSONHelper.GetString(objMain, "AuftragBezeichnung")));

                                    }

                                    mViewHolder.lblAuftrag.setEnabled(true);
                                    mViewHolder.lblAuftrag.setBackgroundColor(getResources().getColor(R.color.BackgroundWithAction));
                                    mViewHolder.lblAuftrag.setTextColor(getResources().getColor(R.color.ForeColorWhite));

                                    mViewHolder.lblAuftragZeit.setText(JSONHelper.GetString(objMain, "AuftragZeit"));
                                    mViewHolder.lblAuftragZeit.setEnabled(true);
                                    mViewHolder.lblAuftragZeit.setBackgroundColor(getResources().getColor(R.color.BackgroundWithAction));
                                    mViewHolder.lblAuftragZeit.setTextColor(getResources().getColor(R.color.ForeColorWhite));
                                } else {
                                    // Without a valid server version the panel shows placeholder
                                    // strings and is greyed out.
                                    mViewHolder.lblAuftrag.setText(getString(R.string.Main_lblAuftrag_Text));
                                    mViewHolder.lblAuftrag.setEnabled(false);
                                    mViewHolder.lblAuftrag.setTextColor(getResources().getColor(R.color.ForeColorGrey));
                                    mViewHolder.lblAuftrag.setBackgroundColor(getResources().getColor(R.color.BackgroundWithoutAction));

                                    mViewHolder.lblAuftragZeit.setText(getString(R.string.Main_lblAuftragZeit_Text));
                                    mViewHolder.lblAuftragZeit.setEnabled(false);
                                    mViewHolder.lblAuftragZeit.setTextColor(getResources().getColor(R.color.ForeColorGrey));
                                    mViewHolder.lblAuftragZeit.setBackgroundColor(getResources().getColor(R.color.BackgroundWithoutAction));
                                }
                            } else {
                                // Not selectable: the server's text is still shown, but greyed
                                // out.
                                mViewHolder.lblAuftrag.setText(JSONHelper.GetString(objMain, "Auftrag"));

                                mViewHolder.lblAuftrag.setEnabled(false);
                                mViewHolder.lblAuftrag.setTextColor(getResources().getColor(R.color.ForeColorGrey));
                                mViewHolder.lblAuftrag.setBackgroundColor(getResources().getColor(R.color.BackgroundWithoutAction));

                                mViewHolder.lblAuftragZeit.setText(JSONHelper.GetString(objMain, "AuftragZeit"));
                                mViewHolder.lblAuftragZeit.setEnabled(false);
                                mViewHolder.lblAuftragZeit.setTextColor(getResources().getColor(R.color.ForeColorGrey));
                                mViewHolder.lblAuftragZeit.setBackgroundColor(getResources().getColor(R.color.BackgroundWithoutAction));
                            }
                        } else {
                            // No AllowAuftragSelect key: same greyed-out display as the
                            // not-selectable case.
                            mViewHolder.lblAuftrag.setText(JSONHelper.GetString(objMain, "Auftrag"));
                            mViewHolder.lblAuftrag.setEnabled(false);
                            mViewHolder.lblAuftrag.setTextColor(getResources().getColor(R.color.ForeColorGrey));
                            mViewHolder.lblAuftrag.setBackgroundColor(getResources().getColor(R.color.BackgroundWithoutAction));

                            mViewHolder.lblAuftragZeit.setText(JSONHelper.GetString(objMain, "AuftragZeit"));
                            mViewHolder.lblAuftragZeit.setEnabled(false);
                            mViewHolder.lblAuftragZeit.setTextColor(getResources().getColor(R.color.ForeColorGrey));
                            mViewHolder.lblAuftragZeit.setBackgroundColor(getResources().getColor(R.color.BackgroundWithoutAction));
                        }

                        // Kostenstelle panel: same stop rule as the Auftrag panel, plus a
                        // placeholder text whenever IsAbsenz is true.
                        if (requestSettings.containsKey("AllowKostenstelleSelect") && !IsAbsenz) {
                            boolean blnStopFunction = false;
                            if (requestSettings.containsKey("AllowBadge") && !Boolean.parseBoolean(requestSettings.get("AllowBadge").Value)) {
                                blnStopFunction = true;
                            }
                            blnStopFunction = objMain.getBoolean("KG") && blnStopFunction;
                            if (requestSettings.get("AllowKostenstelleSelect").Value.equalsIgnoreCase("true") && !blnStopFunction ) {

                                // Enabled state follows blnAllEnabledFlag; the colours are set
                                // afterwards from the final enabled state.
                                mViewHolder.lblKostenstelle.setEnabled(blnAllEnabledFlag);
                                mViewHolder.lblKostenstelleZeit.setEnabled(blnAllEnabledFlag);

                                if (blnAllEnabledFlag) {
                                    mViewHolder.lblKostenstelle.setText(JSONHelper.GetString(objMain, "Kostenstelle"));
                                    mViewHolder.lblKostenstelleZeit.setText(JSONHelper.GetString(objMain, "KostenstelleZeit"));
                                } else {
                                    mViewHolder.lblKostenstelle.setText(getString(R.string.Main_lblKostenstelle_Text));
                                    mViewHolder.lblKostenstelleZeit.setText(getString(R.string.Main_lblKostenstelleZeit_Text));
                                }
                            } else {
                                // Not selectable: server text, disabled.
                                mViewHolder.lblKostenstelle.setEnabled(false);
                                mViewHolder.lblKostenstelleZeit.setEnabled(false);

                                mViewHolder.lblKostenstelle.setText(JSONHelper.GetString(objMain, "Kostenstelle"));
                                mViewHolder.lblKostenstelleZeit.setText(JSONHelper.GetString(objMain, "KostenstelleZeit"));

                            }
                        } else {
                            // No key or an absence: placeholders, disabled.
                            mViewHolder.lblKostenstelle.setEnabled(false);
                            mViewHolder.lblKostenstelleZeit.setEnabled(false);

                            mViewHolder.lblKostenstelle.setText(getString(R.string.Main_lblKostenstelle_Text));
                            mViewHolder.lblKostenstelleZeit.setText(getString(R.string.Main_lblKostenstelleZeit_Text));
                        }
                        // The colours are derived from whichever enabled state the branches above
                        // left.
                        if (mViewHolder.lblKostenstelle.isEnabled()) {
                            mViewHolder.lblKostenstelle.setBackgroundColor(getResources().getColor(R.color.BackgroundWithAction));
                            mViewHolder.lblKostenstelle.setTextColor(getResources().getColor(R.color.ForeColorWhite));
                            mViewHolder.lblKostenstelleZeit.setBackgroundColor(getResources().getColor(R.color.BackgroundWithAction));
                            mViewHolder.lblKostenstelleZeit.setTextColor(getResources().getColor(R.color.ForeColorWhite));
                        } else {
                            mViewHolder.lblKostenstelle.setBackgroundColor(getResources().getColor(R.color.BackgroundWithoutAction));
                            mViewHolder.lblKostenstelle.setTextColor(getResources().getColor(R.color.ForeColorGrey));
                            mViewHolder.lblKostenstelleZeit.setBackgroundColor(getResources().getColor(R.color.BackgroundWithoutAction));
                            mViewHolder.lblKostenstelleZeit.setTextColor(getResources().getColor(R.color.ForeColorGrey));
                        }

                        TextView lblOperation = findViewById(R.id.lblOperation);
                        TextView lblOperationZeit = findViewById(R.id.lblOperationZeit);
                        // Operation panel: same structure and colour rule as the Kostenstelle
                        // panel.
                        if (requestSettings.containsKey("AllowOperationSelect") && !IsAbsenz) {

                            boolean blnStopFunction = false;
                            if (requestSettings.containsKey("AllowBadge") && !Boolean.parseBoolean(requestSettings.get("AllowBadge").Value)) {
                                blnStopFunction = true;
                            }
                            blnStopFunction = objMain.getBoolean("KG") && blnStopFunction;

                            if (requestSettings.get("AllowOperationSelect").Value.equalsIgnoreCase("true") && !blnStopFunction ) {

                                lblOperation.setEnabled(blnAllEnabledFlag);
                                lblOperationZeit.setEnabled(blnAllEnabledFlag);

                                if (blnAllEnabledFlag) {
                                    // Servers below 3.2 send the label in Operation and newer ones
                                    // in OperationText; every "|" is shown as ".", so "10|20"
                                    // becomes "10.20".
                                    if (clsStatic.Settings().ServerVersion() < 3.2) {
                                        lblOperation.setText(JSONHelper.GetString(objMain, "Operation").replace("|","."));
                                    }
                                    else {
                                        lblOperation.setText(JSONHelper.GetString(objMain, "OperationText").replace("|","."));
                                    }
                                            lblOperationZeit.setText(JSONHelper.GetString(objMain, "OperationZeit"));
                                } else {
                                    // Placeholders while blnAllEnabledFlag is false.
                                    lblOperation.setText(getString(R.string.Main_lblOperation_Text));
                                    lblOperationZeit.setText(getString(R.string.Main_lblOperationZeit_Text));
                                }
                            } else {
                                // Not selectable: server text shown, disabled.
                                lblOperation.setEnabled(false);
                                lblOperationZeit.setEnabled(false);

                                if (clsStatic.Settings().ServerVersion() < 3.2) {
                                    lblOperation.setText(JSONHelper.GetString(objMain, "Operation").replace("|","."));
                                }
                                else {
                                    lblOperation.setText(JSONHelper.GetString(objMain, "OperationText").replace("|","."));
                                }
                                lblOperationZeit.setText(JSONHelper.GetString(objMain, "OperationZeit"));
                            }
                        } else {
                            // No key or an absence: placeholders, disabled.
                            lblOperation.setEnabled(false);
                            lblOperationZeit.setEnabled(false);

                            lblOperation.setText(getString(R.string.Main_lblOperation_Text));
                            lblOperationZeit.setText(getString(R.string.Main_lblOperationZeit_Text));
                        }
                        if (lblOperation.isEnabled()) {
                            lblOperation.setBackgroundColor(getResources().getColor(R.color.BackgroundWithAction));
                            lblOperation.setTextColor(getResources().getColor(R.color.ForeColorWhite));
                            lblOperationZeit.setBackgroundColor(getResources().getColor(R.color.BackgroundWithAction));
                            lblOperationZeit.setTextColor(getResources().getColor(R.color.ForeColorWhite));
                        } else {
                            lblOperation.setBackgroundColor(getResources().getColor(R.color.BackgroundWithoutAction));
                            lblOperation.setTextColor(getResources().getColor(R.color.ForeColorGrey));
                            lblOperationZeit.setBackgroundColor(getResources().getColor(R.color.BackgroundWithoutAction));
                            lblOperationZeit.setTextColor(getResources().getColor(R.color.ForeColorGrey));
                        }

                        // KG true shows the Gehen button with the KommenZM time on green; KG false
                        // shows the Kommen button with the GehenZM time on red.
                        TextView lblKG = findViewById(R.id.lblKG);
                        if (objMain.getBoolean("KG")) {
                            findViewById(R.id.imgKommen).setVisibility(View.INVISIBLE);
                            findViewById(R.id.imgGehen).setVisibility(View.VISIBLE);
                            // Servers below 3.7, or a page without a translated lblKG text, use
                            // the formatted resource string; otherwise a space and the time are
                            // appended to the label's current text.
                            if (clsStatic.Settings().ServerVersion() < 3.7 || !mUITextPage.Values.containsKey("lblKG")) {
                                lblKG.setText(getResources().getString(R.string.Main_Kommen, objMain.getString("KommenZM")));
                            } else {
                                lblKG.setText(lblKG.getText().toString().concat(" ").concat(objMain.getString("KommenZM")));
                            }
                            lblKG.setBackgroundColor(getResources().getColor(R.color.BackgroundGreen));
                        } else {
                            findViewById(R.id.imgKommen).setVisibility(View.VISIBLE);
                            findViewById(R.id.imgGehen).setVisibility(View.INVISIBLE);
                            if (clsStatic.Settings().ServerVersion() < 3.7 || !mUITextPage.Values.containsKey("lblKG")) {
                                lblKG.setText(getResources().getString(R.string.Main_Gehen, objMain.getString("GehenZM")));
                            } else {
                                lblKG.setText(lblKG.getText().toString().concat(" ").concat(objMain.getString("GehenZM")));
                            }
                            lblKG.setBackgroundColor(getResources().getColor(R.color.BackgroundRed));
                        }

                        // In team mode lblKG does not open the saldo screen and imgInfo is hidden.
                        if (clsStatic.Settings().UserState().equals(clsStatic.UserStateEnum.UserState_Team)) {
                            lblKG.setClickable(false);
                            findViewById(R.id.imgInfo).setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            lblKG.setClickable(true);
                            findViewById(R.id.imgInfo).setVisibility(View.VISIBLE);
                        }

                        // Must follow the KG block above: when AllowBadge is present and false,
                        // both clocking buttons are hidden and unclickable, overriding the
                        // visibility set there.
                        if (requestSettings.containsKey("AllowBadge") && !Boolean.parseBoolean(requestSettings.get("AllowBadge").Value)) {
                            findViewById(R.id.imgKommen).setClickable(false);
                            findViewById(R.id.imgGehen).setClickable(false);
                            findViewById(R.id.imgKommen).setVisibility(View.INVISIBLE);
                            findViewById(R.id.imgGehen).setVisibility(View.INVISIBLE);
                        } else {
                            findViewById(R.id.imgKommen).setClickable(true);
                            findViewById(R.id.imgGehen).setClickable(true);
                        }

                        // After a KG booking, further KG clicks are blocked until StartKGTimer
                        // fires and restores the normal icons.
                        if (mblnKGExecuted) {   
                            mblnKGExecuted = false;
                            mblnTimerDone = false;
                            StartKGTimer();
                        }

                        // A PersonalMessage setting is shown in a dialog; the positive button also
                        // sends DeleteMail, while the negative one only closes it.
                        if (requestSettings.containsKey("PersonalMessage")){
                            try {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                                alertDialogBuilder.setTitle(getString(R.string.msgTitle));
                                alertDialogBuilder.setMessage(requestSettings.get("PersonalMessage").Value).setCancelable(true);
                                alertDialogBuilder.setPositiveButton(clsStatic.GetTranslatedTextOfPageAndKey("OkWithDelete", Constants.PAGE_NAME, mUITexts,getString(R.string.OkWithDelete)), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        DeleteMail();
                                        dialog.cancel();
                                    }
                                });
                                alertDialogBuilder.setNegativeButton(clsStatic.GetTranslatedTextOfPageAndKey("OkWithoutDelete", Constants.PAGE_NAME, mUITexts,getString(R.string.OkWithoutDelete)), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            } catch (Exception e) {
                                clsStatic.ReportMobileException(MainActivity.this, e);
                            }
                        }

                    }

                } catch (Exception e) {
                    clsStatic.ReportMobileException(MainActivity.this, e);
                } finally {
                    // Runs on every path out of OnData, including the early returns.
                    clsStatic.HideHourglass();
                }
            }

            @Override
            public void OnError(List<clsRequestError> errors) {
                StringBuilder msg = new StringBuilder();
                clsStatic.Settings().LoginState(clsStatic.LoginStateEnum.LoginState_Failed);
                clsStatic.HideHourglass();
                for (int i = 0; i < errors.size(); i++) {
                    msg.append(errors.get(i).Text);
                    msg.append(System.getProperty("line.separator"));
                    msg.append(System.getProperty("line.separator"));

                    // 40108 and 40119 set LoginState_WrongSN and clear IsConnectionVerified, and
                    // 40113 only clears it; all three continue with the next error.
                    switch (errors.get(i).Number) {
                        case 40108:
                            clsStatic.Settings().LoginState(clsStatic.LoginStateEnum.LoginState_WrongSN);
                            clsStatic.Settings().IsConnectionVerified(false);
                            break;
                        case 40119:
                            clsStatic.Settings().LoginState(clsStatic.LoginStateEnum.LoginState_WrongSN);
                            clsStatic.Settings().IsConnectionVerified(false);
                            break;
                        case 40113:
                            clsStatic.Settings().IsConnectionVerified(false);
                            break;
                        // 40140 and 40149 show the messages so far without the reload button and
                        // stop processing further errors.
                        case 40140:
                        case 40149:
                            clsStatic.ShowMessage(msg.toString(), MainActivity.this);
                            return;
                        // Number 0 stops processing; the messages are shown with the reload button
                        // unless the collected text contains "GetCurrentState".
                        case 0:
                            if (!msg.toString().contains("GetCurrentState"))
                                ShowMessageAndNavigate(msg.toString());
                            return;
                    }
                }
                // Reached only when no error stopped the loop; for errors 40113 then 40108 the
                // state ends as WrongSN, unverified, with both texts in one dialog.
                ShowMessageAndNavigate(msg.toString());
            }
        });

        // Without a personal number the settings open instead of a request, and the listener
        // installed above waits for the next request.
        if (clsStatic.Settings().PersonalNumber().equals("")) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else {
            // ServerVersion here is the value stored from an earlier reply; from 16.09 on the
            // personal number is sent, so for example 3.7 still uses GetCurrentState.
            if (clsStatic.Settings().ServerVersion() >= 16.09) {
                HashMap<String, String> params = new HashMap<>();
                params.put("PersonalNumber", clsStatic.Settings().PersonalNumber().toString());
                mobjConnection.SendData("GetCurrentStateWithNumber", params);
            } else {
                mobjConnection.SendData("GetCurrentState", null);
            }
        }
    }

    /**
     * Sends DeleteMail with handlers that do nothing, so the reply and any errors are ignored and
     * the page is not reloaded.
     */
    private void DeleteMail(){
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnData(JSONObject jsonObject, HashMap<String, clsRequestSettings> requestSettings, ArrayList<UIText> uiTexts) {
            }

            @Override
            public void OnError(List<clsRequestError> errors) {
            }
        });
        mobjConnection.SendData("DeleteMail", null);
    }
    //endregion

    //Re-enable the KG buttons after a short delay
    private void StartKGTimer() {
        // Delay and period are both 2000 ms, but the first run cancels the timer, so it fires
        // once; the flags are set on the timer thread and the icons are reset on the UI thread.
        mobjKGTimer = new Timer();
        mobjKGTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mobjKGTimer.cancel();
                mobjKGTimer = null;
                mblnTimerDone = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageButton) findViewById(R.id.imgKommen)).setImageDrawable(getResources().getDrawable(R.mipmap.ic_kommen));
                        ((ImageButton) findViewById(R.id.imgGehen)).setImageDrawable(getResources().getDrawable(R.mipmap.ic_gehen));
                    }
                });
            }
        }, 2000L, 2000L);
    }

    /**
     * Caches the Auftrag and Kostenstelle views, which ShowPage and AlignView use repeatedly; the
     * Operation views are looked up each time instead.
     */
    private static class ViewHolder {
        private TextView lblAuftragTitle;
        private TextView lblAuftrag;
        private TextView lblAuftragZeit;

        private ImageButton imgAuftragInfo;

        private TextView lblKostenstelleTitle;
        private TextView lblKostenstelle;
        private TextView lblKostenstelleZeit;


        /**
         * Needs an activity whose content view is already set, otherwise every field is null.
         */
        ViewHolder(Activity mainActivity) {
            this.lblAuftragTitle = mainActivity.findViewById(R.id.lblAuftragTitle);
            this.lblAuftrag = mainActivity.findViewById(R.id.lblAuftrag);
            this.lblAuftragZeit = mainActivity.findViewById(R.id.lblAuftragZeit);

            this.imgAuftragInfo = mainActivity.findViewById(R.id.imgAuftragInfo);

            this.lblKostenstelleTitle = mainActivity.findViewById(R.id.lblKostenstelleTitle);
            this.lblKostenstelle = mainActivity.findViewById(R.id.lblKostenstelle);
            this.lblKostenstelleZeit = mainActivity.findViewById(R.id.lblKostenstelleZeit);



        }
    }

}
