package ch.gardatra.mobile.admiamobileterminal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ch.gardatra.mobile.admiamobileterminal.Location.GPS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Shows distance and duration from the company and from the current position to the order's
 * destination. It also starts navigation and expense entry.
 */
public class VerkehrActivity extends AppCompatActivity {

    private clsConnection            mobjConnection = null;
    private Timer                       mTimer = null;
    /**
     * Stays empty until the first GPS fix, then holds "latitude,longitude".
     */
    private String                      mstrStartHere = "";
    private String                      mstrStartCompany = "";
    private String                      mstrDestination = "";
    private ArrayList<UIText> mUITexts = new ArrayList<>();

    /**
     * Erstellt die Activity, instanziiert die Serververbindung und laedt die Routenpositionen.
     * @param savedInstanceState Enthaelt moeglicherweise zwischengesicherte Daten
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verkehr);

        clsStatic.ShowHourglass(VerkehrActivity.this);

        //Setzt Kommunikationsobjekt
        mobjConnection = clsConnection.CreateConnection(this);

        clsStatic.SetTitleDefault(this);

        GetRoutePositions();
    }


    /**
     *  Schliesst die Activity, falls CloseOverview gesetzt ist, sonst wird GPS gestartet.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Navigate sets CloseOverview before opening Maps. When the user comes back, this screen
        // closes instead of showing old values.
        if(clsStatic.Settings().CloseOverview()){
            finish();
        } else {
            GPS.CheckAndStart(this, true, true);
        }
    }

    @Override
    protected void onDestroy() {
        // The position timer must not outlive the screen.
        KillTimer();
        // GPS is shut down only if nothing else still needs a signal.
        if(!GPS.NeedSignal()) {
            GPS.Destroy();
        }
        super.onDestroy();
    }

    /**
     * lblSpesenH_Click
     * onclick fuer die Spesen nach Dauer
     * @param objView View Objekt das uebergeben wurde
     */
    public void lblSpesenH_Click(View objView) {
        // start der Activity um Spesen zu erzeugen, (H)
        //Tag vom angeklickten Objekt auslesen
        Intent objIntent = new Intent(this, VerkehrSpesenActivity.class);
        // An empty label means no value has been computed yet, so the click is ignored. The tag
        // holds the unformatted number.
        if (!((TextView)objView).getText().toString().equals("")) {
            // Only one kind of expense is passed, and the other is set to "0".
            objIntent.putExtra("FahrspesenKm", "0");
            objIntent.putExtra("FahrspesenH", objView.getTag().toString());
            objIntent.putExtra("UITexts", mUITexts);
            startActivity(objIntent);
        }
    }

    /**
     * lblSpesenKm_Click
     * onclick fuer die Spesen nach Distanz
     * @param objView View Objekt das uebergeben wurde
     */
    public void lblSpesenKm_Click(View objView) {
        // start der Activity um Spesen zu erzeugen, (Km)
        //Tag vom angeklickten Objekt auslesen
        Intent objIntent = new Intent(this, VerkehrSpesenActivity.class);
        if (!((TextView)objView).getText().toString().equals("")) {
            objIntent.putExtra("FahrspesenKm", objView.getTag().toString());
            objIntent.putExtra("FahrspesenH", "0");
            objIntent.putExtra("UITexts", mUITexts);
            startActivity(objIntent);
        }
    }

    /**
     * lblFromHere_Click
     * onclick fuer Navigation vom aktuellen Standort zur Zieladresse
     * @param objView View Objekt das uebergeben wurde
     */
    public void lblFromHere_Click(View objView) {
        // Does nothing until a GPS fix has filled mstrStartHere.
        Navigate(mstrStartHere, mstrDestination);
    }

    /**
     * lblFromCompany_Click
     * onclick fuer Navigation von der Firma aus zur Zieladresse
     * @param objView View Objekt das uebergeben wurde
     */
    public void lblFromCompany_Click(View objView) {
        Navigate(mstrStartCompany, mstrDestination);
    }

    /**
     * GetRoutePositions()
     * fuellt Variablen mit Start und Ziel Adressen fuer Routenberechnung
     */
    public void GetRoutePositions() {
        //Server-Verbindung
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> listErrors) {
                //Fehler behandeln
                clsStatic.BasicErrorHandling(listErrors, VerkehrActivity.this);
            }

            @Override
            public void OnData(JSONObject jsonObj, HashMap<String, clsRequestSettings> objRequestSettings, ArrayList<UIText> uiTexts) {
                //daten enpfangen und verarbeiten

                mUITexts = uiTexts;

                //Wenn ein Ziel vorhanden ist...
                if (objRequestSettings.containsKey("HasDestination")) {
                    // The value is compared case-insensitively. Anything other than "true" is
                    // treated as no destination.
                    if (objRequestSettings.get("HasDestination").Value.equalsIgnoreCase("true")) {
                        //... Buttons enablen
                        SetEnabled(true);

                        //... Start-String auslesen (fuer Firma)
                        if (objRequestSettings.containsKey("Start")) {
                            mstrStartCompany = objRequestSettings.get("Start").Value;
                        }
                        //... Ziel-String auslesen
                        if (objRequestSettings.containsKey("Destination")) {
                            mstrDestination = objRequestSettings.get("Destination").Value;
                        }

                        // Distrace -, Dauer - und Kostenberechnung von Firma aus
                        GetDistanceFromCompany();
                    }
                    else {
                        //Buttons disablen
                        SetEnabled(false);
                        //Hour Glass Loeschen
                        clsStatic.HideHourglass();
                        //Fehlermeldung (keine Adresse...)
                        ShowLocalMessage();
                    }
                }
                else {
                    //Buttons disablen
                    SetEnabled(false);
                    //Hour Glass Loeschen
                    clsStatic.HideHourglass();
                    //Fehlermeldung (keine Adresse...)
                    ShowLocalMessage();
                }
            }
        });

        HashMap<String, String> mapArgs = new HashMap<>();

        //Auftrags-ID uebergeben
        Bundle objBundle = getIntent().getExtras();

        // Without extras no request is sent.
        if (objBundle != null) {
            mapArgs.put("IDAuftrag", objBundle.getString("IDAuftrag"));

            mobjConnection.SendData("Verkehr_GetRoutePositions", mapArgs);
        }
    }

    /**
     * SetEnabled(boolean bolEnable)
     * enabled/disabled die Verkehrsknoepfe
     * @param bolEnable Status des Views
     */
    public void SetEnabled(boolean bolEnable) {

        ImageButton imbHere =       findViewById(R.id.imgVerkehrFromHere);
        ImageButton imbCompany =    findViewById(R.id.imgVerkehrFromCompany);
        findViewById(R.id.lblFromHere).setEnabled(bolEnable);
        findViewById(R.id.lblFromCompany).setEnabled(bolEnable);
        findViewById(R.id.lblSpesenKmFromHere).setEnabled(bolEnable);
        findViewById(R.id.lblSpesenKmFromCompany).setEnabled(bolEnable);
        findViewById(R.id.lblSpesenHFromHere).setEnabled(bolEnable);
        findViewById(R.id.lblSpesenHFromCompany).setEnabled(bolEnable);
        imbHere.setEnabled(bolEnable);
        imbCompany.setEnabled(bolEnable);

        if (bolEnable) {
            imbHere.setImageDrawable(getResources().getDrawable(R.mipmap.ic_verkehr));
            imbCompany.setImageDrawable(getResources().getDrawable(R.mipmap.ic_verkehr));
        }
        else {
            imbHere.setImageDrawable(getResources().getDrawable(R.mipmap.ic_verkehr_disabled));
            imbCompany.setImageDrawable(getResources().getDrawable(R.mipmap.ic_verkehr_disabled));
        }
    }

    /**
     * GetDistanceFromCompany()
     * Ruft die Distanzberechnugn von der Firma aus auf
     */
    public void GetDistanceFromCompany(){

        //Server-Verbindung
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> listErrors) {
                //Fehler behandeln
                clsStatic.BasicErrorHandling(listErrors, VerkehrActivity.this);
            }

            @Override
            public void OnData(JSONObject jsonObj, HashMap<String, clsRequestSettings> objRequestSettings, ArrayList<UIText> uiTexts) {

                TextView txvDistance = findViewById(R.id.lblSpesenKmFromCompany);
                TextView txvTime =     findViewById(R.id.lblSpesenHFromCompany);

                // Distanz Anzeigen, auf eine stelle runden
                String distance = String.valueOf(Math.round(Float.valueOf(objRequestSettings.get("Distanz").Value)/100.0F)/10.0F);

                //Daten uebergeben für Distanz
                txvDistance.setTag(distance);
                //Daten gerundet Anzeigen
                txvDistance.setText(String.format(getResources().getString(R.string.Verkehr_KM_Text), distance));

                // Kosten uebergeben fuer Dauer auf Default, : in Stunden (z.b. 0,25h fuer 15min)
                long timeInMinutes= Math.round(Float.parseFloat(objRequestSettings.get("Dauer").Value)/60.0F);
                // Converts minutes to hours with two decimals. For example, 15 becomes 25 / 100 =
                // 0.25, and 26 becomes round(43.33) / 100 = 0.43.
                txvTime.setTag(String.valueOf(Math.round(timeInMinutes*1.6666666F)/100.0F));

                //Dauer Anzeigen, von Minuten in h:min umrechnen
                txvTime.setText(FormatTime(timeInMinutes));

                //GPS-Objekt starten
                GPS.CheckAndStart(VerkehrActivity.this, true, true);
                // Runs on the Timer's background thread every 500 ms until GPS delivers a
                // location.
                TimerTask task = new TimerTask()
                {
                    @Override
                    public void run() {
                        Location loc = GPS.Data().Raw();

                        if(loc != null) {
                            // The timer is stopped before the request so that a later tick cannot
                            // start a second request.
                            KillTimer();

                            //Koordinaten uebergeben
                            mstrStartHere = loc.getLatitude() + "," + loc.getLongitude();
                            GetDistanceFromHere();
                        }
                    }
                };

                //Timer neu erstellen (sonst kann er nicht gecancelt werden!!!)
                mTimer = new Timer();
                mTimer.schedule(task, 0, 500);

                //Ladebild ausschalten
                clsStatic.HideHourglass();
            }
        });

        //Route von Google Maps abfragen
        mobjConnection.GetJSONFromGoogleMaps(mstrStartCompany, mstrDestination);
    }

    /**
     * GetDistanceFromHere()
     * Ruft die Distanzberechnugn vom aktuellen Standort aus auf
     */
    public void GetDistanceFromHere () {

        //Server-Verbindung zu Googlemaps
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> listErrors) {
                //Fehler behandeln
                clsStatic.BasicErrorHandling(listErrors, VerkehrActivity.this);
            }

            @Override
            public void OnData(JSONObject jsonObj, HashMap<String, clsRequestSettings> objRequestSettings, ArrayList<UIText> uiTexts) {
                TextView txvDistance = findViewById(R.id.lblSpesenKmFromHere);
                TextView txvTime = findViewById(R.id.lblSpesenHFromHere);

                // Distanz Anzeigen
                String distance = String.valueOf(Math.round(Float.valueOf(objRequestSettings.get("Distanz").Value)/100.0F)/10.0F);

                //Daten uebergeben für Distanz
                txvDistance.setTag(distance);
                //Daten gerundet Anzeigen
                txvDistance.setText(String.format(getResources().getString(R.string.Verkehr_KM_Text), distance));

                // Kosten uebergeben für Dauer auf Default, : in Stunden (z.b. 0,25h fuer 15min)
                long timeInMinutes= Math.round(Float.parseFloat(objRequestSettings.get("Dauer").Value)/60.0F);
                txvTime.setTag(String.valueOf(Math.round(timeInMinutes*1.6666666F)/100.0F));

                //Dauer Anzeigen, von Minuten in h:min umrechnen
                txvTime.setText(FormatTime(timeInMinutes));

                //Hour Glass Loeschen
                clsStatic.HideHourglass();
            }
        });

        //Wenn noch keine Koordinaten vorhanden sind ... LadeBild ausschalten
        if(mstrStartHere.equals(""))clsStatic.HideHourglass();
        else mobjConnection.GetJSONFromGoogleMaps(mstrStartHere, mstrDestination);
    }

    /**
     * KillTimer()
     * Beendet und loescht den Timer
     */
    private synchronized void KillTimer() {
        // The nested finally blocks null the field even if cancel or purge throws. Repeated calls
        // do nothing. Synchronized: the timer's own thread and the main thread both call it.
        if (mTimer != null) {
            try {
                mTimer.cancel();
            } finally {
                try {
                    mTimer.purge();
                } finally {
                    mTimer = null;
                }
            }
        }
    }

    /**
     * FormatTime(long lngTimeInMinutes)
     * Formatiert die Zeit in einen String im Format h:min
     * @param lngTimeInMinutes Zeit in Minuten
     * @return formatierte Zeit
     */
    private String FormatTime  (long lngTimeInMinutes) {
        // The input is minutes. For example, 125 gives "2:05 h" and 60 gives "1:00 h".
        int intHours = (int)(lngTimeInMinutes / 60);
        int intMinutes = (int)(lngTimeInMinutes -intHours*60);

        //neuer String in h:min
        return new StringBuilder()
                .append(intHours)
                .append(":")
                .append((intMinutes < 10) ? "0" : "")
                .append(intMinutes)
                .append(" h")
                .toString();
    }

    /**
     * Navigate(String strStart, String strDestination)
     * Ruft die Google Maps Navigation auf
     *
     * @param strStart String der Startadresse
     * @param strDestination String der Zieladresse
     */
    private void Navigate (String strStart, String strDestination) {
        //Timer loeschen (only when navigation starts; otherwise it keeps waiting for the first fix)
        if (!strStart.equals("") && !strDestination.equals("")) KillTimer();
        // An empty start does nothing at all. An empty destination shows the no-destination
        // message.
        if (!strStart.equals("")) {
            if(strDestination.equals("")) {

                ShowLocalMessage();
            }
            else {
                // Set before leaving so that this activity and VerkehrSpesenActivity finish in
                // onResume when the user returns from Maps.
                clsStatic.Settings().CloseOverview(true);
                Intent objIntent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?&saddr=" +
                                strStart + "&daddr=" + strDestination + "&mode=driving&sensor=true&region=ch"));
                // This pins the Google Maps app. If no such activity exists, startActivity throws
                // ActivityNotFoundException.
                objIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(objIntent);
            }
        }
    }

    /**
     * ShowLocalMessage()
     * Zeigt App interne Meldungen an
     */
    private void ShowLocalMessage() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.msgTitle));
        // Uses the texts of the last route response. Before that response mUITexts is an empty
        // list, and the default string is shown.
        builder.setMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgNoDestination", Constants.PAGE_NAME,
                mUITexts, getString(R.string.msgNoDestination)));
        builder.setCancelable(true);

        builder.setNeutralButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /*
        Enthält konstanten Texte für diese Activiry
     */
    class Constants {
        /**
         * Page key used to look up the translated texts of this activity in mUITexts.
         */
        static final String PAGE_NAME = "Verkehr";
    }
}
