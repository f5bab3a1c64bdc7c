/*
 * Lets the user split one time entry, passed in the intent, by picking a from and a to time, and
 * sends the split to the server. onCreate reads the translations, the two dates and the entry, and
 * fills the fields that the picker and save code read later, so it must run first. Touching either
 * text field opens a 24-hour TimePickerDialog that starts at the entry's start or end time and
 * writes the chosen HH:mm back. btnSpeichern_Click puts the fields, the entry IDs and the entry's
 * own times into a map and sends it; a successful reply closes the activity.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import ch.gardatra.mobile.admiamobileterminal.TimeEntry.SaldoDetailEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * TrennenActivity
 * Activity fuer die Aktion Trennen.
 */
public class TrennenActivity extends AppCompatActivity {

    private clsConnection mobjConnection = null;
    private ArrayList<UIText> mUITexts = new ArrayList<>();
    public SaldoDetailEntity editObj;
    /**
     * Sent unchanged as DatumStart; dateEnd goes out as DatumEnde.
     */
    public String date;
    public String dateEnd;
    /**
     * Copied from the entry's Uhrzeit and StartEndZeit in onCreate and sent as StartZeitMin and
     * EndZeitMax.
     */
    public String minTime;
    public String maxTime;
    EditText txtTrennenVon;
    EditText txtTrennenBis;
    public Boolean startUp = false;


    /**
     * Erstellt die Activity, instanziiert die Serververbindung und liest die Uebergebenen Parameter
     * aus dem Intent.
     * @param savedInstanceState Enthaelt moeglicherweise zwischengesicherte Daten
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trennen);
        clsStatic.SetTitle(this);

        //Serververbindung
        mobjConnection = clsConnection.CreateConnection(this);

        if(getIntent().getExtras() != null) {

            // The instanceof check means a missing or differently typed UITexts extra keeps the
            // empty list, so translation lookups fall back to the string resources.
            Object objUITexts = getIntent().getExtras().get("UITexts");
            if (objUITexts instanceof ArrayList<?>) {
                mUITexts = (ArrayList<UIText>) objUITexts;
                clsStatic.SetTranslatedTexts(TrennenActivity.this, mUITexts);
            }
        }

        txtTrennenVon = findViewById(R.id.txtTrennenVon);
        txtTrennenVon.requestFocus();
        SetListener4EditText(txtTrennenVon);
        txtTrennenBis = findViewById(R.id.txtTrennenBis);
        SetListener4EditText(txtTrennenBis);

        Intent intent = getIntent();

        if(intent.hasExtra("Date")) {
            date = intent.getStringExtra("Date");
        }
        if(intent.hasExtra("DateEnd")) {
            dateEnd = intent.getStringExtra("DateEnd");
        }
        // Each extra is optional and a missing one leaves its field null; the next lines read
        // editObj, so the intent must carry EditObj.
        if(intent.hasExtra("EditObj")) {
            editObj = intent.getParcelableExtra("EditObj");
        }

        minTime = editObj.Uhrzeit;
        maxTime = editObj.StartEndZeit;

        startUp = true;
        // Keeps the soft keyboard hidden even though txtTrennenVon asked for focus above, because
        // times are entered only through the picker.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }


    /**
     * Onclick Handler des Saving Buttons.
     * Versendet die Daten an den Server.
     * Bei einer erfolgreichen Antwort wird der User automatisch zurueck auf die letzte Activity gebracht.
     * @param view Button der geklickt wurde
     */
    public void btnSpeichern_Click(View view) {

        // Filled only in the try below and handed to SendData; the reply comes back later in the
        // listener.
        final HashMap<String, String> mapArgs = new HashMap<>();

        //Hourglass einschalten
        clsStatic.ShowHourglass(TrennenActivity.this);

        //Callback Listener des Servers setzen
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> listErrors) {
                //Fehler Behandeln
                clsStatic.BasicErrorHandling(listErrors, TrennenActivity.this);
            }

            @Override
            public void OnData(JSONObject jsonObj, HashMap<String, clsRequestSettings> objRequestSettings, ArrayList<UIText> uiTexts) {
                try {
                    // The reply's content is not read; any successful reply just returns to the
                    // previous screen.
                    finish();
                } catch (Exception ex) {
                    clsStatic.ReportMobileException(TrennenActivity.this, ex);

                } finally {
                    clsStatic.HideHourglass();
                }
            }

        });

        //Parameter fuer den Funktionsaufruf
        try {
            mapArgs.put("PersNo", clsStatic.Settings().PersonalNumber());
            mapArgs.put("DatumStart", date);
            mapArgs.put("DatumEnde", dateEnd);
            mapArgs.put("StartZeit", txtTrennenVon.getText().toString());
            mapArgs.put("EndZeit", txtTrennenBis.getText().toString());
            mapArgs.put("StartZeitMin", minTime);
            mapArgs.put("EndZeitMax", maxTime);
            mapArgs.put("IDZeitenStart", editObj.IDZeiten.toString());
            mapArgs.put("IDZeitenEnde", String.valueOf(editObj.IDZeitenEnd));
            // Only entries with an IDAuftrag other than 0 are sent; otherwise the translated
            // msgNotSplitable message is shown and nothing goes to the server.
            if(editObj.IDAuftrag != 0) {
                mapArgs.put("IDAuftrag", String.valueOf(editObj.IDAuftrag));
                // A cost centre of 0 is sent as an empty string, and an Operation of "0" is sent
                // the same way.
                if(editObj.IDKostenstelle == 0) mapArgs.put("IDKostenstelle", "");
                else mapArgs.put("IDKostenstelle", String.valueOf(editObj.IDKostenstelle));
                if("0".equals(editObj.Operation)) mapArgs.put("Operation", "");
                else mapArgs.put("Operation", editObj.Operation);

                // The server version picks the call name: version 23 or higher uses
                // SplitTimeEntryV23, version 22 uses SplitTimeEntry, with the same arguments.
                if(clsStatic.Settings().ServerVersion() >= 23)mobjConnection.SendData("SplitTimeEntryV23", mapArgs);
                else mobjConnection.SendData("SplitTimeEntry", mapArgs);
            } else {
                clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgNotSplitable", Constants.PAGE_NAME,
                        mUITexts, getString(R.string.msgNotSplitable)), TrennenActivity.this);
            }

        } finally {
            //In jedem Falle Hourglass ausschalten
            clsStatic.HideHourglass();
        }
    }

    /**
     * Each picker starts at the entry's time parsed as HH:mm, for example "08:30" opens at 8:30;
     * if parsing fails, the current time stays as the start.
     */
    private void ShowPickerDialog(EditText editText) {

        // The field is matched by reference, so only the two fields of this activity open a
        // picker.
        if(editText == txtTrennenVon) {

            Calendar currentTime = Calendar.getInstance();

            try {
                // parse a date
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

                Date d = sdf.parse(editObj.Uhrzeit);
                if(d != null) {
                    currentTime.setTime(d);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

            int hour = currentTime.get(Calendar.HOUR_OF_DAY);
            int minute = currentTime.get(Calendar.MINUTE);
            TimePickerDialog timePickerDialog;
            timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                    // Pads single digits with a leading zero, so 7 and 5 become "07:05", while 12
                    // and 45 stay "12:45".
                    String hour = String.valueOf(selectedHour).length() == 1 ? "0" + String.valueOf(selectedHour) : String.valueOf(selectedHour);
                    String minute = String.valueOf(selectedMinute).length() == 1 ? "0" + String.valueOf(selectedMinute) : String.valueOf(selectedMinute) ;
                    txtTrennenVon.setText(hour + ":" + minute);
                    // After the time is written, the field's parent is told that it gives up
                    // focus.
                    txtTrennenVon.getParent().clearChildFocus(editText);
                }
            }, hour, minute, true);
            timePickerDialog.setTitle(clsStatic.GetTranslatedTextOfPageAndKey("timePickerTitleFrom", Constants.PAGE_NAME,
                    mUITexts, getString(R.string.Trennen_TimePickerTitleFrom)));
            timePickerDialog.show();

        } else if(editText == txtTrennenBis){

            Calendar currentTime = Calendar.getInstance();

            try {
                // parse a date
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

                Date d = sdf.parse(editObj.StartEndZeit);
                if(d != null) {
                    currentTime.setTime(d);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

            int hour = currentTime.get(Calendar.HOUR_OF_DAY);
            int minute = currentTime.get(Calendar.MINUTE);
            TimePickerDialog timePickerDialog;
            timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                    String hour = String.valueOf(selectedHour).length() == 1 ? "0" + String.valueOf(selectedHour) : String.valueOf(selectedHour);
                    String minute = String.valueOf(selectedMinute).length() == 1 ? "0" + String.valueOf(selectedMinute) : String.valueOf(selectedMinute) ;
                    txtTrennenBis.setText(hour + ":" + minute);
                    txtTrennenBis.getParent().clearChildFocus(editText);
                }
            }, hour, minute, true);
            timePickerDialog.setTitle(clsStatic.GetTranslatedTextOfPageAndKey("timePickerTitleTo", Constants.PAGE_NAME,
                    mUITexts, getString(R.string.Trennen_TimePickerTitleTo)));
            timePickerDialog.show();
        }
    }

    /**
     * Wires a field so that any focus change hides the keyboard and a finished touch opens the
     * time picker.
     */
    private void SetListener4EditText(EditText editText) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                dismissKeyboard();
            }
        });

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reacts only when the finger lifts, so one tap opens one dialog and not one
                // dialog per touch event.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ShowPickerDialog((EditText) v);
                }
                // Returning true consumes every touch event, so the EditText's own touch handling
                // never runs and typing is only possible through the picker.
                return true;
            }
        });
    }

    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // With no focused view, a new View is created so that there is still a view whose window
        // token can be passed to the call.
        if (view == null) {
            view = new View(this);
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /*
     Enthält konstanten Texte für diese Activiry
      */
    class Constants {
        /**
         * Page key used with GetTranslatedTextOfPageAndKey to find this screen's texts in
         * mUITexts.
         */
        static final String PAGE_NAME = "Trennen";
    }
}
