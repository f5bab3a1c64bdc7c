/*
 * Lets the user edit the report filter. It loads defaults with Rapport_GetFilterDefault, fills the
 * checkboxes, time radio buttons and four date slots, and sends the choice back with
 * Rapport_SetFilter before closing. The four Calendar slots in mobjCalendar are month, week, from
 * and to. Touching a date field opens RapportFilterSelectDateActivity for one slot, and mintIndex
 * records which one; onActivityResult then writes the picked date into that slot and reformats its
 * field. Each request replaces the connection listener with setListener before SendData, so the
 * response goes to the handler of the call just made.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import ch.gardatra.mobile.admiamobileterminal.JSON.JSONHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RapportFilterActivity extends AppCompatActivity {
    private clsConnection mobjConnection = null;

    private EditText txtRestrictionMonth;
    private EditText txtRestrictionWeek;
    private EditText txtRestrictionFrom;
    private EditText txtRestrictionTo;

    /**
     * Gate for the date screen so only one opens at a time. The first touch that opens the screen
     * clears it, and onActivityResult sets it again whether a date was picked, cancelled or
     * rejected.
     */
    private Boolean mblnShowCalendar = true;
    /**
     * Slot in mobjCalendar that the open date screen belongs to: 0 month, 1 week, 2 from, 3 to.
     * ShowCalendar sets it and onActivityResult reads it.
     */
    private Integer mintIndex = 0;
    /**
     * One Calendar per date field, in the order month, week, from, to. All start at the current
     * time until LoadList applies the server offset.
     */
    private Calendar[] mobjCalendar = {Calendar.getInstance(), Calendar.getInstance(), Calendar.getInstance(), Calendar.getInstance()};
    /**
     * Translated texts from the load response, used for the wrong-input message; the list stays
     * empty until LoadList receives data.
     */
    private ArrayList<UIText> mUITexts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rapport_filter);

        mobjConnection = clsConnection.CreateConnection(this);

        txtRestrictionMonth = findViewById(R.id.txtRestrictionMonth);
        txtRestrictionWeek = findViewById(R.id.txtRestrictionWeek);
        txtRestrictionFrom = findViewById(R.id.txtRestrictionFrom);
        txtRestrictionTo = findViewById(R.id.txtRestrictionTo);

        // TYPE_NULL keeps the soft keyboard from opening on these fields. Their text is only set
        // by the Format methods from the calendar slots.
        txtRestrictionMonth.setInputType(InputType.TYPE_NULL);
        txtRestrictionWeek.setInputType(InputType.TYPE_NULL);
        txtRestrictionFrom.setInputType(InputType.TYPE_NULL);
        txtRestrictionTo.setInputType(InputType.TYPE_NULL);

        clsStatic.SetTitle(this);

        // Touch handlers are set up before the load starts; the load response then fills the
        // controls and decides which date layout is shown.
        InitializeListener();
        LoadList();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    class Constants {
        /**
         * Page key passed with message keys to look up translated texts.
         */
        final static String PAGE_NAME = "RapportFilter";
    }

    public void btnMenuPicSave_Click(View sender) {
        clsStatic.ShowHourglass(RapportFilterActivity.this);
        // The listener is replaced before sending, so this save response, not the earlier load
        // handler, closes the activity on success.
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> arrErrors) {
                // Handle Error
                clsStatic.BasicErrorHandling(arrErrors, RapportFilterActivity.this.GetActivity());
            }

            @Override
            public void OnData(JSONObject jsonData, HashMap<String, clsRequestSettings> objRequestSettings, ArrayList<UIText> uiTexts) {
                clsStatic.HideHourglass();
                RapportFilterActivity.this.finish();
            }
        });

        HashMap<String, String> objRequestSettingsData = new HashMap<>();
        String data = "";
        // Personal is sent as the text true or false, taken from the checkbox state.
        objRequestSettingsData.put("Personal", String.valueOf(((CheckBox) findViewById(R.id.chkPersonal)).isChecked()));

        // TimeSelection is 0 for all time, 1 month, 2 week and 3 from-to, the same numbers
        // LoadList reads as Selection. If no radio button is checked, neither TimeSelection nor
        // SelectedDates is put.
        if (((RadioButton) findViewById(R.id.rbnTimeAll)).isChecked()) {
            objRequestSettingsData.put("TimeSelection", "0");
            objRequestSettingsData.put("SelectedDates", "");
        } else if (((RadioButton) findViewById(R.id.rbnTimeMonth)).isChecked()) {
            objRequestSettingsData.put("TimeSelection", "1");
            objRequestSettingsData.put("SelectedDates", new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(mobjCalendar[0].getTime()));
        } else if (((RadioButton) findViewById(R.id.rbnTimeWeek)).isChecked()) {
            objRequestSettingsData.put("TimeSelection", "2");
            objRequestSettingsData.put("SelectedDates", new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(mobjCalendar[1].getTime()));
        } else if (((RadioButton) findViewById(R.id.rbnTimeFromTo)).isChecked()) {
            objRequestSettingsData.put("TimeSelection", "3");
            // A range sends both dates joined by a semicolon as dd.MM.yyyy;dd.MM.yyyy, from slot 2
            // first and then slot 3.
            objRequestSettingsData.put("SelectedDates", new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(mobjCalendar[2].getTime()) + ";" + new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(mobjCalendar[3].getTime()));
        }

        // Sektion holds four flags in the fixed order Arbeit, Spesen, Material, Notizen, separated
        // by semicolons with none after the last. For example, only Arbeit and Material checked
        // gives 1;0;1;0.
        if (((CheckBox) findViewById(R.id.chkArbeit)).isChecked()) {
            data += "1;";
        } else {
            data += "0;";
        }
        if (((CheckBox) findViewById(R.id.chkSpesen)).isChecked()) {
            data += "1;";
        } else {
            data += "0;";
        }
        if (((CheckBox) findViewById(R.id.chkMaterial)).isChecked()) {
            data += "1;";
        } else {
            data += "0;";
        }
        if (((CheckBox) findViewById(R.id.chkNotizen)).isChecked()) {
            data += "1";
        } else {
            data += "0";
        }

        objRequestSettingsData.put("Sektion", data);

        mobjConnection.SendData("Rapport_SetFilter", objRequestSettingsData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked; in this class ShowCalendar is the only caller of
        // startActivityForResult, always with 0.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (resultCode == RESULT_OK) {
                String value = data.getStringExtra("SelectedDateFromCalendar");
                String[] values = value.split(";");
                // The extra is read as three integers in the order Calendar.set takes them,
                // year;month;day, and Calendar counts months from 0. A field that is not a number
                // lands in the catch below.
                mobjCalendar[mintIndex].set(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]));

                // Only the field for the slot that opened the date screen is reformatted.
                switch (mintIndex) {
                    case 0:
                        FormatMonth();
                        break;
                    case 1:
                        FormatWeek();
                        break;
                    case 2:
                        FormatFrom();
                        break;
                    case 3:
                        FormatTo();
                        break;
                }
            }
            // Re-arms the touch handlers so the next tap can open the date screen again. This also
            // runs when the date screen was cancelled, and after wrong input below.
            mblnShowCalendar = true;
        } catch (NumberFormatException ex) {
            // The gate is re-armed here too, because the assignment in the try block is skipped
            // when parsing throws.
            mblnShowCalendar = true;
            clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgWrongInput", RapportFilterActivity.Constants.PAGE_NAME, mUITexts, getString(R.string.msgWrongInput)), this);
        }
    }

    public void rbnTimeAll_Click(View sender) {
        // Choosing all time hides every date layout; the calendar slots keep their values for a
        // later choice.
        findViewById(R.id.layRestrictionFromTo).setVisibility(View.GONE);
        findViewById(R.id.layRestrictionMonth).setVisibility(View.GONE);
        findViewById(R.id.layRestrictionWeek).setVisibility(View.GONE);
    }

    public void rbnTimeMonth_Click(View sender) {
        // The field text is refreshed from its slot before the layout becomes visible, so it shows
        // the slot's current date, including one set from LoadList's offset.
        FormatMonth();

        findViewById(R.id.layRestrictionFromTo).setVisibility(View.GONE);
        findViewById(R.id.layRestrictionMonth).setVisibility(View.VISIBLE);
        findViewById(R.id.layRestrictionWeek).setVisibility(View.GONE);
    }

    public void rbnTimeWeek_Click(View sender) {
        FormatWeek();

        findViewById(R.id.layRestrictionFromTo).setVisibility(View.GONE);
        findViewById(R.id.layRestrictionMonth).setVisibility(View.GONE);
        findViewById(R.id.layRestrictionWeek).setVisibility(View.VISIBLE);
    }

    public void rbnTimeFromTo_Click(View sender) {
        // The range needs both fields refreshed, from slot 2 and to slot 3.
        FormatFrom();
        FormatTo();

        findViewById(R.id.layRestrictionFromTo).setVisibility(View.VISIBLE);
        findViewById(R.id.layRestrictionMonth).setVisibility(View.GONE);
        findViewById(R.id.layRestrictionWeek).setVisibility(View.GONE);
    }

    private void LoadList() {
        clsStatic.ShowHourglass(RapportFilterActivity.this);
        // The load handler stores the UI texts, then applies each filter entry from the clsEMail
        // array according to its Text value.
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> arrErrors) {
                // Handle Error
                clsStatic.BasicErrorHandling(arrErrors, RapportFilterActivity.this.GetActivity());
            }

            @Override
            public void OnData(JSONObject jsonData, HashMap<String, clsRequestSettings> objRequestSettings, ArrayList<UIText> uiTexts) {
                try {
                    mUITexts = uiTexts;

                    if (jsonData != null) {
                        // Entries are matched on Text case-insensitively, and an entry with an
                        // unknown Text is skipped. For checkbox entries, IsActive sets the check
                        // and IsChangeable enables or locks the box.
                        JSONArray jsonRapportFilter = jsonData.optJSONArray("clsEMail");
                        for (int i = 0; i < jsonRapportFilter.length(); i++) {
                            if (JSONHelper.GetString(jsonRapportFilter.getJSONObject(i), "Text").equalsIgnoreCase("RapportFilterPerson")) {
                                CheckBox chkPersonal = RapportFilterActivity.this.GetActivity().findViewById(R.id.chkPersonal);
                                chkPersonal.setChecked(jsonRapportFilter.getJSONObject(i).getBoolean("IsActive"));
                                chkPersonal.setEnabled(jsonRapportFilter.getJSONObject(i).getBoolean("IsChangeable"));
                            } else if (JSONHelper.GetString(jsonRapportFilter.getJSONObject(i), "Text").equalsIgnoreCase("RapportFilterZeit")) {
                                // One IsChangeable flag enables or locks the whole time group: the
                                // radio group, four radio buttons and four date fields.
                                Boolean canChange = jsonRapportFilter.getJSONObject(i).getBoolean("IsChangeable");
                                RapportFilterActivity.this.GetActivity().findViewById(R.id.rbgTime).setEnabled(canChange);
                                RapportFilterActivity.this.GetActivity().findViewById(R.id.rbnTimeAll).setEnabled(canChange);
                                RapportFilterActivity.this.GetActivity().findViewById(R.id.rbnTimeMonth).setEnabled(canChange);
                                RapportFilterActivity.this.GetActivity().findViewById(R.id.rbnTimeWeek).setEnabled(canChange);
                                RapportFilterActivity.this.GetActivity().findViewById(R.id.rbnTimeFromTo).setEnabled(canChange);
                                txtRestrictionMonth.setEnabled(canChange);
                                txtRestrictionWeek.setEnabled(canChange);
                                txtRestrictionFrom.setEnabled(canChange);
                                txtRestrictionTo.setEnabled(canChange);

                                // Offset shifts each slot from now in its own unit: months for the
                                // month slot, weeks for the week slot and days for the from slot,
                                // while the to slot stays at now. With Offset -1, the month slot
                                // becomes last month, the week slot a week back and the from slot
                                // yesterday.
                                Integer intOffset = jsonRapportFilter.getJSONObject(i).getInt("Offset");
                                mobjCalendar[0].setTime(new Date());
                                mobjCalendar[0].add(Calendar.MONTH, intOffset);
                                mobjCalendar[1].setTime(new Date());
                                mobjCalendar[1].add(Calendar.WEEK_OF_YEAR, intOffset);

                                mobjCalendar[2].setTime(new Date());
                                mobjCalendar[2].add(Calendar.DATE, intOffset);
                                mobjCalendar[3].setTime(new Date());

                                // The slots are set before the radio button is chosen, so the
                                // click handler called below formats the offset dates.
                                int selection = jsonRapportFilter.getJSONObject(i).getInt("Selection");
                                switch (selection) {
                                    // Any Selection outside 1 to 3 falls through default into case
                                    // 0 and shows all time. Each case checks its radio button,
                                    // then calls the click handler itself to refresh the field
                                    // text and layout visibility.
                                    default:
                                    case 0: {
                                        // Zeige den Gesamtzeit
                                        RadioButton rbn = RapportFilterActivity.this.GetActivity().findViewById(R.id.rbnTimeAll);
                                        rbn.setChecked(true);
                                        rbnTimeAll_Click(rbn);
                                    }
                                    break;
                                    // Zeige nur den Monat
                                    case 1: {
                                        RadioButton rbn = RapportFilterActivity.this.GetActivity().findViewById(R.id.rbnTimeMonth);
                                        rbn.setChecked(true);
                                        rbnTimeMonth_Click(rbn);
                                    }
                                    break;
                                    // Zeige nur die Woche
                                    case 2: {
                                        RadioButton rbn = RapportFilterActivity.this.GetActivity().findViewById(R.id.rbnTimeWeek);
                                        rbn.setChecked(true);
                                        rbnTimeWeek_Click(rbn);
                                    }
                                    break;
                                    // Zeige einen bestimmten Zeitraum
                                    case 3: {
                                        RadioButton rbn = RapportFilterActivity.this.GetActivity().findViewById(R.id.rbnTimeFromTo);
                                        rbn.setChecked(true);
                                        rbnTimeFromTo_Click(rbn);
                                    }
                                    break;
                                }
                            } else if (JSONHelper.GetString(jsonRapportFilter.getJSONObject(i), "Text").equalsIgnoreCase("RapportFilterArbeit")) {
                                CheckBox chkArbeit = RapportFilterActivity.this.GetActivity().findViewById(R.id.chkArbeit);
                                chkArbeit.setChecked(jsonRapportFilter.getJSONObject(i).getBoolean("IsActive"));
                                chkArbeit.setEnabled(jsonRapportFilter.getJSONObject(i).getBoolean("IsChangeable"));
                            } else if (JSONHelper.GetString(jsonRapportFilter.getJSONObject(i), "Text").equalsIgnoreCase("RapportFilterSpesen")) {
                                CheckBox chkSpesen = RapportFilterActivity.this.GetActivity().findViewById(R.id.chkSpesen);
                                chkSpesen.setChecked(jsonRapportFilter.getJSONObject(i).getBoolean("IsActive"));
                                chkSpesen.setEnabled(jsonRapportFilter.getJSONObject(i).getBoolean("IsChangeable"));
                            } else if (JSONHelper.GetString(jsonRapportFilter.getJSONObject(i), "Text").equalsIgnoreCase("RapportFilterMaterial")) {
                                CheckBox chkMaterial = RapportFilterActivity.this.GetActivity().findViewById(R.id.chkMaterial);
                                chkMaterial.setChecked(jsonRapportFilter.getJSONObject(i).getBoolean("IsActive"));
                                chkMaterial.setEnabled(jsonRapportFilter.getJSONObject(i).getBoolean("IsChangeable"));
                            } else if (JSONHelper.GetString(jsonRapportFilter.getJSONObject(i), "Text").equalsIgnoreCase("RapportFilterNotizen")) {
                                CheckBox chkNotizen = RapportFilterActivity.this.GetActivity().findViewById(R.id.chkNotizen);
                                chkNotizen.setChecked(jsonRapportFilter.getJSONObject(i).getBoolean("IsActive"));
                                chkNotizen.setEnabled(jsonRapportFilter.getJSONObject(i).getBoolean("IsChangeable"));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as a key missing for getBoolean or getInt, is reported and
                    // the remaining entries are not applied; the finally block hides the hourglass
                    // in every case.
                    clsStatic.ReportMobileException(RapportFilterActivity.this.GetActivity(), e);
                } finally {
                    clsStatic.HideHourglass();
                }
            }
        });

        // Sends with no settings; the handler above runs when the defaults arrive.
        mobjConnection.SendData("Rapport_GetFilterDefault", null);
    }

    private void InitializeListener() {
        // onTouch runs for every motion event of a tap, so the gate lets only the first one open
        // the date screen. Returning true consumes the event so the field does not handle the
        // touch itself; the other three fields follow the same pattern for their slots.
        txtRestrictionMonth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mblnShowCalendar) {
                    mblnShowCalendar = false;
                    ShowCalendar(0);
                }
                return true;
            }
        });
        txtRestrictionWeek.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mblnShowCalendar) {
                    mblnShowCalendar = false;
                    ShowCalendar(1);
                }
                return true;
            }
        });
        txtRestrictionFrom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mblnShowCalendar) {
                    mblnShowCalendar = false;
                    ShowCalendar(2);
                }
                return true;
            }
        });
        txtRestrictionTo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mblnShowCalendar) {
                    mblnShowCalendar = false;
                    ShowCalendar(3);
                }
                return true;
            }
        });
    }

    private void ShowCalendar(Integer index) {
        // The index must be set before the date screen starts so that onActivityResult writes the
        // result into the right slot.
        mintIndex = index;

        Intent SelectDateActivityIntent = new Intent(this, RapportFilterSelectDateActivity.class);
        // The slot's current time is passed under SelectedDate as epoch milliseconds in text form.
        SelectDateActivityIntent.putExtra("SelectedDate", String.valueOf(mobjCalendar[index].getTimeInMillis()));

        startActivityForResult(SelectDateActivityIntent, 0);
    }

    private void FormatMonth() {
        // Full month name and four-digit year, in the device locale.
        txtRestrictionMonth.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(mobjCalendar[0].getTime()));
    }

    private void FormatWeek() {
        // Week of year as two digits, then the year the week belongs to, for example week 5 shows
        // as "05/" and the year, and 29.12.2025 as "01/2026".
        txtRestrictionWeek.setText(new SimpleDateFormat("ww/YYYY", Locale.getDefault()).format(mobjCalendar[1].getTime()));
    }

    private void FormatFrom() {
        // From and to use the same dd.MM.yyyy pattern that btnMenuPicSave_Click sends.
        txtRestrictionFrom.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(mobjCalendar[2].getTime()));
    }

    private void FormatTo() {
        txtRestrictionTo.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(mobjCalendar[3].getTime()));
    }

    /**
     * Gives the anonymous listener classes a short way to reach the activity as an Activity.
     */
    private Activity GetActivity() {
        return this;
    }
}
