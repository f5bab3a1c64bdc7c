/*
 * Lets the user create or edit one time entry. onCreate reads the action, the date range and an
 * optional entry from the Intent, then asks Request.GetData for starting values and settings, and
 * ShowData fills the form and enables or greys each field from those settings. Auftrag,
 * Kostenstelle, Operation and Absenz are chosen in child activities whose replies arrive in
 * onActivityResult; Auftrag, Kostenstelle and Operation changes go through Request.UpdateData,
 * which returns the dependent values. The hours field and the decimal hours field mirror each
 * other through two text watchers that share three flags. Saving validates the form, may ask
 * whether the entry is for the team, calls Request.CheckVisum and then Request.Save, in that
 * order.
 */
package ch.gardatra.mobile.admiamobileterminal.TimeEntry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import ch.gardatra.mobile.admiamobileterminal.AbsenzActivity;
import ch.gardatra.mobile.admiamobileterminal.AuftragActivity;
import ch.gardatra.mobile.admiamobileterminal.KostenstelleActivity;
import ch.gardatra.mobile.admiamobileterminal.Operation.OperationActivity;
import ch.gardatra.mobile.admiamobileterminal.R;
import ch.gardatra.mobile.admiamobileterminal.TimeEntry.Request.IRequestCheckVisumListener;
import ch.gardatra.mobile.admiamobileterminal.TimeEntry.Request.IRequestGetDataListener;
import ch.gardatra.mobile.admiamobileterminal.TimeEntry.Request.IRequestSaveListener;
import ch.gardatra.mobile.admiamobileterminal.TimeEntry.Request.Request;
import ch.gardatra.mobile.admiamobileterminal.TimeProtection;
import ch.gardatra.mobile.admiamobileterminal.UIText;
import ch.gardatra.mobile.admiamobileterminal.clsStatic;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Form values live in the views rather than in fields: the IDs of the selected Auftrag,
 * Kostenstelle and Absenz are stored as view tags and read back with getTag().toString(), so each
 * of those tags must hold a value before any code reads it.
 */
public class TimeEntryActivity extends AppCompatActivity {

    /**
     * Entry being edited, taken from the EditObj extra; it stays null for a new entry, and then
     * both IDs passed to GetData and Save are 0.
     */
    public SaldoDetailEntity editObj;

    private Request mRequest;
    /**
     * Upper-cased action from the Method extra, passed unchanged to GetData and Save; it stays
     * null when the extra is missing.
     */
    private String mAction;
    private ViewHolder mViewHolder;
    /**
     * True only while a time picker empties the two hours fields, so that neither hours watcher
     * clears Startzeit and Endzeit again or converts between the two hours fields.
     */
    private Boolean mChangeStartEnd = false;
    /**
     * True from beforeTextChanged to afterTextChanged of txtStunden; while it is set, the decimal
     * watcher does not convert back into txtStunden, which breaks the loop between the two
     * watchers.
     */
    private boolean mOnTimeChange = false;
    /**
     * Counterpart of mOnTimeChange for txtStundenDezimal; it is still true while the decimal
     * watcher writes into txtStunden, so the txtStunden watcher skips its own update.
     */
    private boolean mOnTimeDecChange = false;
    /**
     * Translated texts from the GetData reply. The list is empty until that reply arrives, so
     * messages shown earlier fall back to the string resources passed as defaults.
     */
    private ArrayList<UIText> mUITexts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timeentry);

        // Starting date when no Date extra is given; without a DateEnd extra the end date copies
        // this value.
        Date dateFrom = clsStatic.MinDate();
        Date dateTo;

        clsStatic.SetTitle(this);

        mRequest = new Request(this);
        // Built after setContentView, because its constructor looks up views in the inflated
        // layout and would find nothing before it.
        mViewHolder = new ViewHolder(this);

        //get parameters
        Intent intent = getIntent();
        if (intent.hasExtra(Constants.EXTRANAME_ACTION)) {
            mAction = intent.getStringExtra(Constants.EXTRANAME_ACTION).toUpperCase();
        }

        if (intent.hasExtra(Constants.EXTRANAME_DATEFROM)) {
            dateFrom = clsStatic.String2Date(intent.getStringExtra(Constants.EXTRANAME_DATEFROM));
        }

        if (intent.hasExtra(Constants.EXTRANAME_DATETO)) {
            dateTo = clsStatic.String2Date(intent.getStringExtra(Constants.EXTRANAME_DATETO));
        } else {
            dateTo = dateFrom;
        }

        if (intent.hasExtra(Constants.EXTRANAME_EDITOBJ)) {
            editObj = intent.getParcelableExtra(Constants.EXTRANAME_EDITOBJ);
        }

        //If Date from is bigger than Date to, swap Dates
        if (dateFrom != null && dateTo != null) {
            // compareTo is positive when dateFrom is later than dateTo. For example, from the 12th
            // to the 10th becomes the 10th to the 12th. Equal dates are left as they are.
            if (dateFrom.compareTo(dateTo) >= 1) {
                Date dateTmp = dateTo;
                dateTo = dateFrom;
                dateFrom = dateTmp;
            }
        }

        // Shows the requested range at once; ShowData overwrites both date fields when GetData
        // replies.
        ShowDatumVonBis(dateFrom, dateTo);


        // Placeholder times showing the current time; ShowData replaces both from the reply.
        mViewHolder.txtStartzeit.setText(clsStatic.FormatTime(new Date()));
        mViewHolder.txtEndzeit.setText(clsStatic.FormatTime(new Date()));

        long idZeit = 0;
        long idZeitEnd = 0;

        if (editObj != null) {
            idZeit = editObj.IDZeiten;
            idZeitEnd = editObj.IDZeitenEnd;
        }

        // The listener below is where the form gets its values, its touch handlers, its watchers
        // and its switch listeners. Until it runs, touching a field opens no picker.
        mRequest.GetData(
                mAction,
                idZeit,
                idZeitEnd,
                dateFrom,
                dateTo,
                new IRequestGetDataListener() {

                    @Override
                    public void OnData(Request.GetData getData, Request.GetSettings getSettings, ArrayList<UIText> uiTexts) {
                        // Only the first element of the returned list is used to fill the form.
                        Request.GetData.Data data = getData.List().get(0);
                        ShowData(data, getSettings);

                        mUITexts = uiTexts;

                        mViewHolder.txtDatumVon.requestFocus();

                        // Each listed field opens a picker or a selection activity on touch
                        // instead of taking typed text; txtStundenDezimal is not in the list and
                        // can still be typed into.
                        SetListener4EditText(mViewHolder.txtDatumVon);
                        SetListener4EditText(mViewHolder.txtDatumBis);
                        SetListener4EditText(mViewHolder.txtStartzeit);
                        SetListener4EditText(mViewHolder.txtEndzeit);
                        SetListener4EditText(mViewHolder.txtStunden);
                        SetListener4EditText(mViewHolder.txtAuftrag);
                        SetListener4EditText(mViewHolder.txtKostenstelle);
                        SetListener4EditText(mViewHolder.txtOperation);
                        SetListener4EditText(mViewHolder.txtAbsenz);

                        // The watchers are added only after ShowData has filled txtStunden and
                        // txtStundenDezimal. Otherwise filling them would fire onTextChanged and
                        // clear the Startzeit and Endzeit just loaded.
                        mViewHolder.txtStunden.addTextChangedListener(txtStunden_TextChanged());
                        mViewHolder.txtStundenDezimal.addTextChangedListener(txtStundenDecimal_TextChanged());

                        // Checked means Absenz mode, whose layout also depends on swAutoManuell;
                        // unchecked shows the Auftrag layout.
                        mViewHolder.sgBtnAuftragAbsenz.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                if (isChecked) {
                                    ShowViewAbsenz(mViewHolder.swAutoManuell.isChecked());
                                } else {
                                    ShowViewAuftrag();
                                }
                            }
                        });

                        // Toggling between manual and automatic only changes whether the time and
                        // hours rows are visible.
                        mViewHolder.swAutoManuell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                ShowViewAbsenz(isChecked);
                            }
                        });

                        clsStatic.HideHourglass();

                    }

                });

        dismissKeyboard();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK replies change the form; a reply with any other result code, such as the
        // one sent when the user backs out, leaves every field as it was.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case Constants.RESULTCODE_ABSENZ: {

                    if (data.hasExtra(Constants.EXTRANAME_IDABSENZ)) {
                        // The Absenz ID arrives as a string and is stored as a Long tag;
                        // Long.parseLong throws NumberFormatException on non-numeric text.
                        mViewHolder.txtAbsenz.setTag(Long.parseLong(data.getStringExtra(Constants.EXTRANAME_IDABSENZ)));
                    }
                    if (data.hasExtra(Constants.EXTRANAME_ABSENZ)) {
                        mViewHolder.txtAbsenz.setText(data.getStringExtra(Constants.EXTRANAME_ABSENZ));
                    }

                    break;
                }
                case Constants.RESULTCODE_AUFTRAG: {

                    if (data.hasExtra(Constants.EXTRANAME_IDAUFTRAG)) {

                        // Only the new Auftrag ID comes from the reply. The current Kostenstelle
                        // tag and operation name are sent along, and UpdateData then rewrites all
                        // three fields from the values it gets back.
                        UpdateData(
                                clsStatic.String2Long(data.getStringExtra(Constants.EXTRANAME_IDAUFTRAG)),
                                clsStatic.String2Long(mViewHolder.txtKostenstelle.getTag().toString()),
                                mViewHolder.txtOperation.getText().toString()
                        );

                    }

                    break;
                }
                case Constants.RESULTCODE_KOSTENSTELLE: {

                    if (data.hasExtra(Constants.EXTRANAME_IDKOSTENSTELLE)) {

                        // Mirror of the Auftrag case: the new Kostenstelle ID is combined with the
                        // current Auftrag tag and operation name.
                        UpdateData(
                                clsStatic.String2Long(mViewHolder.txtAuftrag.getTag().toString()),
                                clsStatic.String2Long(data.getStringExtra(Constants.EXTRANAME_IDKOSTENSTELLE)),
                                mViewHolder.txtOperation.getText().toString()
                        );

                    }

                    break;
                }
                case Constants.RESULTCODE_OPERATION: {

                    if (data.hasExtra(Constants.EXTRANAME_IDOPERATION)) {
                        // The operation ID is kept only as a tag, while UpdateData receives the
                        // operation name. That call happens only when the Operation extra is
                        // present.
                        mViewHolder.txtOperation.setTag(Long.parseLong(data.getStringExtra(Constants.EXTRANAME_IDOPERATION)));
                    }
                    if (data.hasExtra(Constants.EXTRANAME_OPERATION)) {

                        UpdateData(
                                clsStatic.String2Long(mViewHolder.txtAuftrag.getTag().toString()),
                                clsStatic.String2Long(mViewHolder.txtKostenstelle.getTag().toString()),
                                data.getStringExtra(Constants.EXTRANAME_OPERATION)

                        );

                    }
                    break;
                }
            }
        }
    }

    /**
     * Runs the checks in this order: time protection for the from date, then either a chosen
     * Absenz in Absenz mode, or a chosen Auftrag plus hours or a full time pair in Auftrag mode.
     * The first check that fails shows its message and stops the save.
     */
    public void btnSpeichern_Click(View view) {

        // Only the shown from date is passed to TimeProtection; the to date is not checked here.
        if ((TimeProtection.IsTimeProtectionActive(mViewHolder.txtDatumVon.getText().toString()))) {
            clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgZeitenschutz", Constants.PAGE_NAME, mUITexts, this.getString(R.string.msgZeitenschutz)), this);
            return;
        }

        if (mViewHolder.sgBtnAuftragAbsenz.isChecked()) {
            // A tag of 0 means nothing is selected. Tags set from data hold Longs, whose toString
            // gives "0" for that case.
            if (mViewHolder.txtAbsenz.getTag().toString().equals("0")) {
                clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgNoAbsenzSelected", Constants.PAGE_NAME, mUITexts, this.getString(R.string.msgNoAbsenzSelected)), this);
                return;
            }
        } else {
            // An Auftrag is required only while its field is enabled, so a greyed field with a 0
            // tag passes when AllowAuftragSelect is false.
            if (mViewHolder.txtAuftrag.isEnabled() && mViewHolder.txtAuftrag.getTag().toString().equals("0")) {
                clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgNoAuftragSelected", Constants.PAGE_NAME, mUITexts, this.getString(R.string.msgNoAuftragSelected)), this);
                return;
            }

            // Either hours or both times are enough. For example, hours 2:30 with empty times
            // passes, while empty hours with only a Startzeit fails.
            if (mViewHolder.txtStunden.getText().toString().equals("")) {
                if (mViewHolder.txtStartzeit.getText().toString().equals("") || mViewHolder.txtEndzeit.getText().toString().equals("")) {
                    clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgNoTime", Constants.PAGE_NAME, mUITexts, this.getString(R.string.msgNoTime)), this);
                    return;
                }
            }

        }

        // Shown before the team question and hidden in the CheckVisum reply, so both dialog
        // buttons lead to CheckVisum; dismissing the question hides it.
        clsStatic.ShowHourglass(this);

        // In team state the user is asked first, and both yes and no go on to CheckVisum with the
        // matching flag.
        if (clsStatic.Settings().UserState().equals(clsStatic.UserStateEnum.UserState_Team)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.msgTitle));
            builder.setMessage(clsStatic.Get4TeamMessage(this, false));

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    CheckVisum(true);
                }
            });

            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    CheckVisum(false);
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    clsStatic.HideHourglass();
                }
            });

            builder.create().show();

        } else {
            CheckVisum(false);
        }

    }

    /**
     * The four click handlers are public and take a single View, the shape Android needs for
     * handlers named in a layout's onClick attribute. Each one only forwards to the matching
     * ShowActivity method.
     */
    public void btnSearchAbsenz_Click(View view) {
        ShowActivityAbsenz();
    }

    public void btnSearchAuftrag_Click(View view) {
        ShowActivityAuftrag();
    }

    public void btnSearchKostenstelle_Click(View view) {
        ShowActivityKostenstelle();
    }

    public void btnSearchOperation_Click(View view) {
        ShowActivityOperation();
    }

    /**
     * Keeps txtStundenDezimal in step with txtStunden. For example, "7:30" goes through
     * StundenDezCalc to 7.5, which FormatDecimal then shows. Every edit that does not come from a
     * time picker also empties Startzeit and Endzeit, because the form takes either hours or a
     * time range.
     */
    public TextWatcher txtStunden_TextChanged() {
        return new TextWatcher() {

            public void afterTextChanged(Editable editable) {

                // Skipped while mOnTimeDecChange is set, which means the decimal watcher is the
                // one writing here, and while a time picker is emptying both fields.
                if (!mOnTimeDecChange && !mChangeStartEnd) {
                    mViewHolder.txtStundenDezimal.setText(clsStatic.FormatDecimal(StundenDezCalc(mViewHolder.txtStunden.getText().toString())));
                }
                // Cleared after the update so that later user edits in the decimal field convert
                // back again.
                mOnTimeChange = false;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mOnTimeChange = true;
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // mChangeStartEnd is checked so that the times a picker has just set survive the
                // picker's own clearing of the hours fields.
                if (!mChangeStartEnd) {
                    mViewHolder.txtStartzeit.setText("");
                    mViewHolder.txtEndzeit.setText("");
                }
            }
        };
    }

    /**
     * Converts decimal hours back to H:MM. For example, "1,25" becomes 1.25 and then 1 hour 15
     * minutes through StundenCalc. An empty field counts as 0, and text that does not parse
     * empties txtStunden.
     */
    public TextWatcher txtStundenDecimal_TextChanged() {
        return new TextWatcher() {

            public void afterTextChanged(Editable editable) {
                if (!mOnTimeChange && !mChangeStartEnd) {
                    String s = mViewHolder.txtStundenDezimal.getText().toString();
                    if (s.isEmpty()) {
                        s = "0";
                    }
                    // A comma is accepted as decimal separator because Double.parseDouble only
                    // understands a dot.
                    s = s.replace(",", ".");
                    try {
                        double decval = Double.parseDouble(s);
                        // This setText runs the txtStunden watcher while mOnTimeDecChange is still
                        // true, so that watcher does not write back into this field.
                        mViewHolder.txtStunden.setText(StundenCalc(decval));
                    } catch (Exception ex) {
                        mViewHolder.txtStunden.setText("");
                    }
                }
                mOnTimeDecChange = false;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mOnTimeDecChange = true;
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as in the txtStunden watcher: typing decimal hours replaces any
                // start/end times.
                if (!mChangeStartEnd) {
                    mViewHolder.txtStartzeit.setText("");
                    mViewHolder.txtEndzeit.setText("");
                }
            }
        };
    }

    /**
     * Sends the chosen Auftrag, Kostenstelle and operation name to Request.UpdateData and refills
     * those three fields from the first element of the reply. It then reapplies their enable
     * settings from the same reply; the Absenz, date and time fields are not touched.
     */
    private void UpdateData(long idAuftrag, long idKostenstelle, String operationName) {
        mRequest.UpdateData(
                idAuftrag,
                idKostenstelle,
                operationName,
                new IRequestGetDataListener() {

                    @Override
                    public void OnData(Request.GetData getData, Request.GetSettings getSettings, ArrayList<UIText> uiTexts) {

                        Request.GetData.Data data = getData.List().get(0);

                        // The tags are replaced too, so the IDs that later checks and Save read
                        // match the texts shown.
                        mViewHolder.txtAuftrag.setTag(data.IDAuftrag());
                        mViewHolder.txtAuftrag.setText(data.AuftragText());
                        mViewHolder.txtKostenstelle.setTag(data.IDKostenstelle());
                        mViewHolder.txtKostenstelle.setText(data.KostenstelleText());
                        mViewHolder.txtOperation.setText(data.OperationText());

                        SetProperty2Object(mViewHolder.txtAuftrag, getSettings.AllowAuftragSelect());
                        SetProperty2Object(mViewHolder.btnSearchAuftrag, getSettings.AllowAuftragSelect());
                        SetProperty2Object(mViewHolder.txtKostenstelle, getSettings.AllowKostenstelleSelect());
                        SetProperty2Object(mViewHolder.btnSearchKostenstelle, getSettings.AllowKostenstelleSelect());
                        SetProperty2Object(mViewHolder.txtOperation, getSettings.AllowOperationSelect());
                        SetProperty2Object(mViewHolder.btnSearchOperation, getSettings.AllowOperationSelect());


                    }

                });
    }

    private void dismissKeyboard() {
        // Hides the soft keyboard for the window of the focused view. When nothing has focus, a
        // new View that is not attached to any window stands in for it.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds full from/to moments out of the date and time fields and asks Request.CheckVisum
     * about them. Without a Visum it saves at once; with a removable Visum it asks first;
     * otherwise it only shows msgHasVisum and does not save.
     */
    private void CheckVisum(final boolean aIs4Team) {

        Date dateFrom = combineDateTime(
                mViewHolder.txtDatumVon.getText().toString(),
                mViewHolder.txtStartzeit.getText().toString()
        );

        Date dateTo = combineDateTime(
                mViewHolder.txtDatumBis.getText().toString(),
                mViewHolder.txtEndzeit.getText().toString()
        );

        mRequest.CheckVisum(
                dateFrom,
                dateTo,
                new IRequestCheckVisumListener() {

                    @Override
                    public void OnData(Request.CheckVisumSettings checkVisumSettings) {

                        // Hides the hourglass shown in btnSpeichern_Click; Save shows it again for
                        // its own request.
                        clsStatic.HideHourglass();

                        if (checkVisumSettings.HasVisum()) {
                            // A removable Visum needs the user's consent: yes saves, while no or
                            // cancelling only closes the dialog.
                            if (checkVisumSettings.IsVisumRemovable()) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(TimeEntryActivity.this);
                                builder.setTitle(getString(R.string.msgTitle));
                                builder.setMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgRemoveVisum", Constants.PAGE_NAME, mUITexts, getString(R.string.msgRemoveVisum)));
                                builder.setCancelable(true);

                                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        Save(aIs4Team);
                                    }
                                });

                                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                builder.create().show();

                            } else {
                                clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgHasVisum", Constants.PAGE_NAME, mUITexts, getString(R.string.msgHasVisum)), TimeEntryActivity.this);
                            }
                        } else {
                            Save(aIs4Team);
                        }

                    }

                });
    }

    /**
     * Parses the date as dd.MM.yyyy and the time as HH:mm with a fixed de-CH locale, then merges
     * them. For example, a date and "14:30" give that day at 14:30:00.000 in the default time
     * zone. If the time fails to parse, for example an empty Startzeit when only hours were
     * entered, the exception is caught and the date is returned at midnight; if the date fails,
     * null is returned.
     */
    private Date combineDateTime(String datePart, String timePart) {
        Locale locale = new Locale("de", "CH");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);

        Date date = null;

        try {
            date = dateFormat.parse(datePart);
            Date time = timeFormat.parse(timePart);

            Calendar dateCalendar = Calendar.getInstance();
            Calendar timeCalendar = Calendar.getInstance();

            if (date == null || time == null) {
                return date;
            }

            dateCalendar.setTime(date);
            timeCalendar.setTime(time);

            // Only hour and minute are copied, so the epoch day that a parsed HH:mm value carries
            // is dropped.
            dateCalendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
            dateCalendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
            dateCalendar.set(Calendar.SECOND, 0);
            dateCalendar.set(Calendar.MILLISECOND, 0);

            return dateCalendar.getTime();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Enables or greys out a field. A disabled view gets no OnTouchListener calls, so a greyed
     * field also opens no picker or selection activity.
     */
    private void SetProperty2Object(EditText aEditText, boolean aIsValid) {

        if (aIsValid) {
            aEditText.setEnabled(true);
            aEditText.setFocusable(true);
            aEditText.setBackgroundColor(Color.WHITE);
            aEditText.setTextColor(Color.BLACK); // Standard text color
            aEditText.setHintTextColor(Color.BLACK); // Hint text color
        } else {

            aEditText.setEnabled(false);
            aEditText.setFocusable(false);
            aEditText.setBackgroundColor(Color.GRAY);

            aEditText.setTextColor(Color.DKGRAY); // Greyed out text color
            aEditText.setHintTextColor(Color.DKGRAY); // Greyed out hint text color
        }

    }

    /**
     * The MULTIPLY filter with white leaves the icon's colors unchanged, and gray darkens them.
     * setEnabled(false) stops the button's clicks.
     */
    private void SetProperty2Object(ImageButton aImageButton, boolean aIsValid) {
        if (aIsValid) {
            aImageButton.setEnabled(true);
            aImageButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            aImageButton.setEnabled(false);
            aImageButton.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Dispatches on the identity of the field: date fields open DatePickerDialogs, the time and
     * hours fields open 24-hour TimePickerDialogs, and the four selection fields start their
     * selection activities.
     */
    private void ShowPickerDialog(final EditText aEditText) {

        Calendar cal = Calendar.getInstance();
        DatePickerDialog datePickerDialog;
        TimePickerDialog timePickerDialog;

        // TYPE_NULL stops the field from taking keyboard input, so values arrive only through the
        // dialogs.
        aEditText.setInputType(InputType.TYPE_NULL);

        dismissKeyboard();

        if (aEditText == mViewHolder.txtDatumVon) {

            // The picker opens at the from date that is shown.
            cal.setTime(clsStatic.String2Date(mViewHolder.txtDatumVon.getText().toString()));

            DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar dateFrom = Calendar.getInstance();
                    Calendar dateTo = Calendar.getInstance();

                    // Calendar.set keeps the current time of day and only replaces year, month
                    // (0-based, as the picker delivers it) and day.
                    dateFrom.set(year, monthOfYear, dayOfMonth);
                    dateTo.setTime(clsStatic.String2Date(mViewHolder.txtDatumBis.getText().toString()));

                    // With an empty to field, both ends take the picked date. Otherwise the shown
                    // to date is kept as it is.
                    if (mViewHolder.txtDatumBis.getText().toString().equals("")) {
                        ShowDatumVonBis(dateFrom.getTime(), dateFrom.getTime());
                    } else {
                        ShowDatumVonBis(dateFrom.getTime(), dateTo.getTime());
                    }

                    dismissKeyboard();
                }
            };

            datePickerDialog = new DatePickerDialog(this, dateListener,
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)
            );

            datePickerDialog.setTitle(clsStatic.GetTranslatedTextOfPageAndKey("datePickerTitleFrom", Constants.PAGE_NAME, mUITexts, getString(R.string.TimeEntry_txtDatum_Von)));
            datePickerDialog.show();


        } else if (aEditText == mViewHolder.txtDatumBis) {

            Date date = clsStatic.String2Date(mViewHolder.txtDatumBis.getText().toString());

            // MinDate stands for "no date", and then the picker opens at today.
            if (date.compareTo(clsStatic.MinDate()) == 0) {
                date = new Date();
            }

            cal.setTime(date);

            DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar dateFrom = Calendar.getInstance();
                    Calendar dateTo = Calendar.getInstance();

                    dateFrom.setTime(clsStatic.String2Date(mViewHolder.txtDatumVon.getText().toString()));
                    dateTo.set(year, monthOfYear, dayOfMonth);

                    // Mirror of the from-date case: with an empty from field, both ends take the
                    // picked date.
                    if (mViewHolder.txtDatumVon.getText().toString().equals("")) {
                        ShowDatumVonBis(dateTo.getTime(), dateTo.getTime());
                    } else {
                        ShowDatumVonBis(dateFrom.getTime(), dateTo.getTime());
                    }

                    dismissKeyboard();
                }

            };

            datePickerDialog = new DatePickerDialog(this, dateListener,
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)
            );

            datePickerDialog.setTitle(clsStatic.GetTranslatedTextOfPageAndKey("datePickerTitleTo", Constants.PAGE_NAME, mUITexts, getString(R.string.TimeEntry_txtDatum_Bis)));
            datePickerDialog.show();

        } else if (aEditText == mViewHolder.txtStartzeit) {

            Date time = clsStatic.String2Time(mViewHolder.txtStartzeit.getText().toString());

            // MinTime stands for "no time", and then the picker opens at the current time.
            if (time.compareTo(clsStatic.MinTime()) == 0) {
                time = new Date();
            }

            cal.setTime(time);

            TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    Calendar timeFrom = Calendar.getInstance();
                    Calendar timeTo = Calendar.getInstance();

                    // Seconds are set to 0, so start times carry whole minutes only.
                    timeFrom.setTime(clsStatic.Convert2Time(hourOfDay, minute, 0));
                    timeTo.setTime(clsStatic.String2Time(mViewHolder.txtEndzeit.getText().toString()));

                    // With an empty Endzeit, the end is set equal to the new start.
                    if (mViewHolder.txtEndzeit.getText().toString().equals("")) {
                        ShowTimeVonBis(timeFrom.getTime(), timeFrom.getTime());
                    } else {
                        ShowTimeVonBis(timeFrom.getTime(), timeTo.getTime());
                    }

                    // mChangeStartEnd guards both clears, so the hours watchers neither wipe the
                    // times just set nor convert between each other.
                    mChangeStartEnd = true;
                    mViewHolder.txtStunden.setText("");
                    mViewHolder.txtStundenDezimal.setText("");
                    mChangeStartEnd = false;

                    dismissKeyboard();
                }

            };

            timePickerDialog = new TimePickerDialog(this, timeListener,
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                    true
            );

            timePickerDialog.setTitle(clsStatic.GetTranslatedTextOfPageAndKey("timePickerTitleFrom", Constants.PAGE_NAME, mUITexts, getString(R.string.TimeEntry_txtStartzeit)));
            timePickerDialog.show();


        } else if (aEditText == mViewHolder.txtEndzeit) {

            Date time = clsStatic.String2Time(mViewHolder.txtEndzeit.getText().toString());

            if (time.compareTo(clsStatic.MinTime()) == 0) {
                time = new Date();
            }

            cal.setTime(time);

            TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    Calendar timeFrom = Calendar.getInstance();
                    Calendar timeTo = Calendar.getInstance();

                    timeFrom.setTime(clsStatic.String2Time(mViewHolder.txtStartzeit.getText().toString()));
                    timeTo.setTime(clsStatic.Convert2Time(hourOfDay, minute, 0));

                    // Mirror of the start case: with an empty Startzeit, the start is set equal to
                    // the new end.
                    if (mViewHolder.txtStartzeit.getText().toString().equals("")) {
                        ShowTimeVonBis(timeTo.getTime(), timeTo.getTime());
                    } else {
                        ShowTimeVonBis(timeFrom.getTime(), timeTo.getTime());
                    }

                    mChangeStartEnd = true;
                    mViewHolder.txtStunden.setText("");
                    mViewHolder.txtStundenDezimal.setText("");
                    mChangeStartEnd = false;

                    dismissKeyboard();
                }

            };

            timePickerDialog = new TimePickerDialog(this, timeListener,
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                    true
            );

            timePickerDialog.setTitle(clsStatic.GetTranslatedTextOfPageAndKey("timePickerTitleTo", Constants.PAGE_NAME, mUITexts, getString(R.string.TimeEntry_txtEndzeit)));
            timePickerDialog.show();

        } else if (aEditText == mViewHolder.txtStunden) {

            // Opens the picker at the current hours. For example, 7:45 gives 7.75, which splits
            // into hour 7 and minute 0.75 × 60 = 45; an empty field opens at 0:00.
            double dHour = StundenDezCalc(mViewHolder.txtStunden.getText().toString());

            TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                    // This setText runs the txtStunden watcher, which also updates
                    // txtStundenDezimal.
                    mViewHolder.txtStunden.setText(clsStatic.FormatTime(hourOfDay, minute));
                    mViewHolder.txtStartzeit.setText("");
                    mViewHolder.txtEndzeit.setText("");

                    dismissKeyboard();
                }

            };

            timePickerDialog = new TimePickerDialog(this, timeListener,
                    (int) dHour, (int) ((dHour - (int) dHour) * 60),
                    true
            );

            timePickerDialog.setTitle(clsStatic.GetTranslatedTextOfPageAndKey("hourPickerTitle", Constants.PAGE_NAME, mUITexts, getString(R.string.TimeEntry_txtStunden)));
            timePickerDialog.show();

        } else if (aEditText == mViewHolder.txtAuftrag) {

            ShowActivityAuftrag();

        } else if (aEditText == mViewHolder.txtKostenstelle) {

            ShowActivityKostenstelle();

        } else if (aEditText == mViewHolder.txtOperation) {

            ShowActivityOperation();

        } else if (aEditText == mViewHolder.txtAbsenz) {

            ShowActivityAbsenz();

        }
    }

    private void ShowActivityAbsenz() {

        Intent intent = new Intent(this, AbsenzActivity.class);
        // The Activity extra set to Edit is passed to each selection activity; the reply comes
        // back under RESULTCODE_ABSENZ.
        intent.putExtra(Constants.EXTRANAME_ACTIVITY, Constants.EXTRAVALUE_ACTIVITY);
        startActivityForResult(intent, Constants.RESULTCODE_ABSENZ);

        dismissKeyboard();
    }

    private void ShowActivityAuftrag() {

        Intent intent = new Intent(this, AuftragActivity.class);
        intent.putExtra(Constants.EXTRANAME_ACTIVITY, Constants.EXTRAVALUE_ACTIVITY);
        // The current Auftrag ID is passed along as text, and ShowAbsenz is false for this list.
        intent.putExtra(Constants.EXTRANAME_IDAUFTRAG, mViewHolder.txtAuftrag.getTag().toString());
        intent.putExtra(Constants.EXTRANAME_SHOWABSENZ, false);
        startActivityForResult(intent, Constants.RESULTCODE_AUFTRAG);

        dismissKeyboard();
    }

    private void ShowActivityKostenstelle() {
        // Kostenstelle and Operation are chosen per Auftrag, so with tag 0 only
        // msgNoAuftragSelected is shown and no activity starts.
        long idAuftrag = clsStatic.String2Long(mViewHolder.txtAuftrag.getTag().toString());

        if (idAuftrag == 0) {
            clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgNoAuftragSelected", Constants.PAGE_NAME, mUITexts, getString(R.string.msgNoAuftragSelected)), this);
        } else {
            Intent intent = new Intent(this, KostenstelleActivity.class);
            intent.putExtra(Constants.EXTRANAME_ACTIVITY, Constants.EXTRAVALUE_ACTIVITY);
            intent.putExtra(Constants.EXTRANAME_IDAUFTRAG, mViewHolder.txtAuftrag.getTag().toString());
            intent.putExtra(Constants.EXTRANAME_IDKOSTENSTELLE, mViewHolder.txtKostenstelle.getTag().toString());
            startActivityForResult(intent, Constants.RESULTCODE_KOSTENSTELLE);

            dismissKeyboard();
        }
    }

    private void ShowActivityOperation() {
        long idAuftrag = clsStatic.String2Long(mViewHolder.txtAuftrag.getTag().toString());

        if (idAuftrag == 0) {
            clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgNoAuftragSelected", Constants.PAGE_NAME, mUITexts, getString(R.string.msgNoAuftragSelected)), this);
        } else {
            Intent intent = new Intent(this, OperationActivity.class);
            intent.putExtra(Constants.EXTRANAME_ACTIVITY, Constants.EXTRAVALUE_ACTIVITY);
            intent.putExtra(Constants.EXTRANAME_IDAUFTRAG, mViewHolder.txtAuftrag.getTag().toString());
            // "OperationName" is a literal key rather than one of Constants.
            intent.putExtra("OperationName", mViewHolder.txtOperation.getText().toString());
            startActivityForResult(intent, Constants.RESULTCODE_OPERATION);

            dismissKeyboard();
        }
    }

    /**
     * Passes both mode switches, the IDs of the edited entry, the selected IDs and every time
     * field to Request.Save. An empty Information text in the reply closes the activity at once;
     * otherwise that text is shown through ShowMessageFinish.
     */
    private void Save(boolean aIs4Team) {

        clsStatic.ShowHourglass(this);

        long idZeiten = 0;
        long idZeitenEnd = 0;

        if (editObj != null) {
            idZeiten = editObj.IDZeiten;
            idZeitenEnd = editObj.IDZeitenEnd;
        }

        mRequest.Save(
                mAction,
                mViewHolder.sgBtnAuftragAbsenz.isChecked(),
                mViewHolder.swAutoManuell.isChecked(),
                idZeiten,
                idZeitenEnd,
                Long.parseLong(mViewHolder.txtAuftrag.getTag().toString()),
                Long.parseLong(mViewHolder.txtAbsenz.getTag().toString()),
                Long.parseLong(mViewHolder.txtKostenstelle.getTag().toString()),
                mViewHolder.txtOperation.getText().toString(),
                clsStatic.String2Date(mViewHolder.txtDatumVon.getText().toString()),
                clsStatic.String2Date(mViewHolder.txtDatumBis.getText().toString()),
                clsStatic.String2Time(mViewHolder.txtStartzeit.getText().toString()),
                clsStatic.String2Time(mViewHolder.txtEndzeit.getText().toString()),
                clsStatic.String2Decimal(mViewHolder.txtStundenDezimal.getText().toString()),
                aIs4Team,
                new IRequestSaveListener() {

                    @Override
                    public void OnData(Request.SaveSettings saveSettings) {

                        clsStatic.HideHourglass();

                        // The activity closes only when the reply's Information is exactly the
                        // empty string.
                        if (saveSettings.Information().equals("")) {

                            TimeEntryActivity.this.finish();

                        } else {

                            clsStatic.ShowMessageFinish(saveSettings.Information(), TimeEntryActivity.this);

                        }
                    }

                });
    }

    /**
     * Splits decimal hours into hours and rounded minutes, for example 7.75 into 7 and 45 or 1.25
     * into 1 and 15. Values above 24 give FormatTime(0, 0), and exactly 24 is still split
     * normally.
     */
    private String StundenCalc(Double aHourDec) {

        if (aHourDec > 24) {
            return clsStatic.FormatTime(0, 0);
        } else {
            int iHour = aHourDec.intValue();
            int iMinute = (int) Math.round((aHourDec - iHour) * 60);
            return clsStatic.FormatTime(iHour, iMinute);
        }

    }

    /**
     * Reads "H:MM" text as decimal hours: "7:30" gives 7 + 30/60 = 7.5, and "8" gives 8. Empty
     * text gives 0, parts after a second colon are ignored, and a non-numeric hour or minute
     * throws NumberFormatException.
     */
    private double StundenDezCalc(String aHourMinute) {

        if (aHourMinute.equals("")) return 0;

        String[] tokens = aHourMinute.trim().split(":");

        // Integer.parseInt is used for the hour, so an hour written with a decimal point, such as
        // "7.5", throws.
        double dHour = Integer.parseInt(tokens[0]);

        if (tokens.length >= 2) {
            double dMinute = Double.valueOf(tokens[1]);
            dHour += dMinute / 60;
            return dHour;
        } else {
            return dHour;
        }
    }

    /**
     * Fills the form from the GetData reply, then applies the settings: which fields are enabled,
     * how the two switches start, and which layout is visible.
     */
    private void ShowData(Request.GetData.Data aGetData, Request.GetSettings aGetSettings) {

        // When the date is blocked by the chrono, both ends take the date clsStatic.AddDays
        // derives from SperrDatum instead of the reply's range.
        if (aGetData.IsDateBlockedByChrono()) {
            ShowDatumVonBis(clsStatic.AddDays(aGetData.SperrDatum()), clsStatic.AddDays(aGetData.SperrDatum()));
        } else {
            ShowDatumVonBis(aGetData.FromDate(), aGetData.ToDate());
        }

        if (editObj != null) {
            // entry type 2: start/end time entry
            if (editObj.ErfassungsTyp == 2) {
                // Entries of that type take their start from editObj.StartEndZeit, and every other
                // case uses the reply's FromTime; the end time always comes from the reply.
                mViewHolder.txtStartzeit.setText(editObj.StartEndZeit);
            } else {
                mViewHolder.txtStartzeit.setText(clsStatic.FormatTime(aGetData.FromTime()));
            }
        } else {
            mViewHolder.txtStartzeit.setText(clsStatic.FormatTime(aGetData.FromTime()));
        }

        mViewHolder.txtEndzeit.setText(clsStatic.FormatTime(aGetData.ToTime()));
        // Zero hours leaves both hours fields untouched, so an entry given as a time range keeps
        // its empty hours fields.
        if (aGetData.Hour().doubleValue() != 0) {
            mViewHolder.txtStunden.setText(StundenCalc(aGetData.Hour()));
            mViewHolder.txtStundenDezimal.setText(clsStatic.FormatDecimal(aGetData.Hour()));
        }

        mViewHolder.txtAuftrag.setTag(aGetData.IDAuftrag());
        mViewHolder.txtAuftrag.setText(aGetData.AuftragText());

        mViewHolder.txtKostenstelle.setTag(aGetData.IDKostenstelle());
        mViewHolder.txtKostenstelle.setText(aGetData.KostenstelleText());

        mViewHolder.txtOperation.setText(aGetData.OperationText());

        mViewHolder.txtAbsenz.setText(aGetData.AbsenzText());
        mViewHolder.txtAbsenz.setTag(aGetData.IDAbsenz());

        SetProperty2Object(mViewHolder.txtAuftrag, aGetSettings.AllowAuftragSelect());
        SetProperty2Object(mViewHolder.btnSearchAuftrag, aGetSettings.AllowAuftragSelect());
        SetProperty2Object(mViewHolder.txtKostenstelle, aGetSettings.AllowKostenstelleSelect());
        SetProperty2Object(mViewHolder.btnSearchKostenstelle, aGetSettings.AllowKostenstelleSelect());
        SetProperty2Object(mViewHolder.txtOperation, aGetSettings.AllowOperationSelect());
        SetProperty2Object(mViewHolder.btnSearchOperation, aGetSettings.AllowOperationSelect());
        SetProperty2Object(mViewHolder.btnSearchAbsenz, aGetSettings.AllowAbsenzSelect());
        SetProperty2Object(mViewHolder.txtAbsenz, aGetSettings.AllowAbsenzSelect());

        SetProperty2Object(mViewHolder.txtDatumVon, aGetSettings.DateFromEnabled());
        SetProperty2Object(mViewHolder.txtDatumBis, aGetSettings.DateToEnabled());
        SetProperty2Object(mViewHolder.txtStartzeit, aGetSettings.TimeFromEnabled());
        SetProperty2Object(mViewHolder.txtEndzeit, aGetSettings.TimeToEnabled());
        SetProperty2Object(mViewHolder.txtStunden, aGetSettings.EnableHours());
        SetProperty2Object(mViewHolder.txtStundenDezimal, aGetSettings.EnableHours());

        // setChecked fires no listener here, because the switch listeners are attached only after
        // ShowData returns; for that reason the layout is chosen below from the same settings.
        mViewHolder.sgBtnAuftragAbsenz.setEnabled(aGetSettings.EnableAuftragAbsenz());
        mViewHolder.sgBtnAuftragAbsenz.setChecked(aGetSettings.CheckedAuftragAbsenz());

        mViewHolder.swAutoManuell.setEnabled(aGetSettings.EnableAutoManuell());
        mViewHolder.swAutoManuell.setChecked(aGetSettings.CheckedAutoManuell());

        if (aGetSettings.CheckedAuftragAbsenz()) {
            if (aGetSettings.CheckedAutoManuell()) {
                ShowViewAbsenz(true);
            } else {
                ShowViewAbsenz(false);
            }
        } else {
            ShowViewAuftrag();
        }
    }

    /**
     * Absenz layout: the Auftrag, Kostenstelle and Operation rows are hidden, while the Absenz row
     * and the auto/manual switch are shown. Manual mode also hides the start/end and hours rows,
     * and automatic mode shows them.
     */
    private void ShowViewAbsenz(boolean aIsManuell) {

        if (aIsManuell) {
            mViewHolder.lStartEndLabel.setVisibility(View.GONE);
            mViewHolder.lStartEndText.setVisibility(View.GONE);

            mViewHolder.lblStunden.setVisibility(View.GONE);
            mViewHolder.lStunden.setVisibility(View.GONE);

            mViewHolder.lblAuftrag.setVisibility(View.GONE);
            mViewHolder.rlAuftrag.setVisibility(View.GONE);

            mViewHolder.lblKostenstelle.setVisibility(View.GONE);
            mViewHolder.rlKostenstelle.setVisibility(View.GONE);

            mViewHolder.lblOperation.setVisibility(View.GONE);
            mViewHolder.rlOperation.setVisibility(View.GONE);

            mViewHolder.lblAbsenz.setVisibility(View.VISIBLE);
            mViewHolder.rlAbsenz.setVisibility(View.VISIBLE);

            mViewHolder.lAutoManuell.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.lStartEndLabel.setVisibility(View.VISIBLE);
            mViewHolder.lStartEndText.setVisibility(View.VISIBLE);

            mViewHolder.lblStunden.setVisibility(View.VISIBLE);
            mViewHolder.lStunden.setVisibility(View.VISIBLE);

            mViewHolder.lblAuftrag.setVisibility(View.GONE);
            mViewHolder.rlAuftrag.setVisibility(View.GONE);

            mViewHolder.lblKostenstelle.setVisibility(View.GONE);
            mViewHolder.rlKostenstelle.setVisibility(View.GONE);

            mViewHolder.lblOperation.setVisibility(View.GONE);
            mViewHolder.rlOperation.setVisibility(View.GONE);

            mViewHolder.lblAbsenz.setVisibility(View.VISIBLE);
            mViewHolder.rlAbsenz.setVisibility(View.VISIBLE);

            mViewHolder.lAutoManuell.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Auftrag layout: the time, hours, Auftrag, Kostenstelle and Operation rows are shown, while
     * the Absenz row and the auto/manual switch are hidden.
     */
    private void ShowViewAuftrag() {

        mViewHolder.lStartEndLabel.setVisibility(View.VISIBLE);
        mViewHolder.lStartEndText.setVisibility(View.VISIBLE);

        mViewHolder.lblStunden.setVisibility(View.VISIBLE);
        mViewHolder.lStunden.setVisibility(View.VISIBLE);

        mViewHolder.lblAuftrag.setVisibility(View.VISIBLE);
        mViewHolder.rlAuftrag.setVisibility(View.VISIBLE);

        mViewHolder.lblKostenstelle.setVisibility(View.VISIBLE);
        mViewHolder.rlKostenstelle.setVisibility(View.VISIBLE);

        mViewHolder.lblOperation.setVisibility(View.VISIBLE);
        mViewHolder.rlOperation.setVisibility(View.VISIBLE);

        mViewHolder.lblAbsenz.setVisibility(View.GONE);
        mViewHolder.rlAbsenz.setVisibility(View.GONE);

        mViewHolder.lAutoManuell.setVisibility(View.GONE);
    }


    private void ShowDatumVonBis(Date aDateFrom, Date aDateTo) {

        mViewHolder.txtDatumVon.setText(clsStatic.FormatDate(aDateFrom));

        // A null end date or one equal to MinDate is shown as the from date, so the to field does
        // not display the MinDate placeholder.
        if (aDateTo == null || aDateTo.compareTo(clsStatic.MinDate()) == 0) {
            mViewHolder.txtDatumBis.setText(clsStatic.FormatDate(aDateFrom));
        } else {
            mViewHolder.txtDatumBis.setText(clsStatic.FormatDate(aDateTo));
        }

    }

    private void ShowTimeVonBis(Date aTimeFrom, Date aTimeTo) {

        mViewHolder.txtStartzeit.setText(clsStatic.FormatTime(aTimeFrom));

        // An end time not later than MinDate falls back to the start time, so both fields show the
        // same value.
        if (aTimeTo.compareTo(clsStatic.MinDate()) <= 0) {
            mViewHolder.txtEndzeit.setText(clsStatic.FormatTime(aTimeFrom));
        } else {
            mViewHolder.txtEndzeit.setText(clsStatic.FormatTime(aTimeTo));
        }
    }

    /**
     * Replaces typing with pickers: focusing the field hides the keyboard, and lifting a finger on
     * it opens ShowPickerDialog.
     */
    private void SetListener4EditText(final EditText aEditText) {

        aEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                dismissKeyboard();
            }
        });

        aEditText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ShowPickerDialog((EditText) v);
                }
                // Returning true consumes every touch event, so the EditText's own touch handling,
                // such as cursor placement and showing the keyboard, does not run.
                return true;
            }

        });
    }

    /**
     * Holds the views looked up once in onCreate. Each field type must match the view type in
     * activity_timeentry, or the lookup throws ClassCastException.
     */
    static class ViewHolder {

        /**
         * findViewById returns null for an ID missing from the layout, and later use of that field
         * then throws NullPointerException.
         */
        ViewHolder(Activity aActivity) {

            txtDatumVon = aActivity.findViewById(R.id.txtDatumVon);
            txtDatumBis = aActivity.findViewById(R.id.txtDatumBis);
            txtStartzeit = aActivity.findViewById(R.id.txtStartzeit);
            txtEndzeit = aActivity.findViewById(R.id.txtEndzeit);
            txtStunden = aActivity.findViewById(R.id.txtStunden);
            txtStundenDezimal = aActivity.findViewById(R.id.txtStundenDezimal);
            txtAuftrag = aActivity.findViewById(R.id.txtAuftrag);
            txtKostenstelle = aActivity.findViewById(R.id.txtKostenstelle);
            txtOperation = aActivity.findViewById(R.id.txtOperation);
            txtAbsenz = aActivity.findViewById(R.id.txtAbsenz);

            btnSearchAuftrag = aActivity.findViewById(R.id.btnSearchAuftrag);
            btnSearchKostenstelle = aActivity.findViewById(R.id.btnSearchKostenstelle);
            btnSearchOperation = aActivity.findViewById(R.id.btnSearchOperation);
            btnSearchAbsenz = aActivity.findViewById(R.id.btnSearchAbsenz);

            btnSpeichern = aActivity.findViewById(R.id.btnSpeichern);

            sgBtnAuftragAbsenz = aActivity.findViewById(R.id.sgBtnAuftragAbsenz);
            swAutoManuell = aActivity.findViewById(R.id.swAutoManuell);

            lStartEndLabel = aActivity.findViewById(R.id.lStartEndLabel);
            lStartEndText = aActivity.findViewById(R.id.lStartEndText);

            lblStunden = aActivity.findViewById(R.id.lblStunden);
            lStunden = aActivity.findViewById(R.id.lStunden);

            lblAuftrag = aActivity.findViewById(R.id.lblAuftrag);
            rlAuftrag = aActivity.findViewById(R.id.rlAuftrag);

            lblKostenstelle = aActivity.findViewById(R.id.lblKostenstelle);
            rlKostenstelle = aActivity.findViewById(R.id.rlKostenstelle);

            lblOperation = aActivity.findViewById(R.id.lblOperation);
            rlOperation = aActivity.findViewById(R.id.rlOperation);

            lblAbsenz = aActivity.findViewById(R.id.lblAbsenz);
            rlAbsenz = aActivity.findViewById(R.id.rlAbsenz);

            lAutoManuell = aActivity.findViewById(R.id.lAutoManuell);

        }

        /**
         * For txtAuftrag, txtKostenstelle, txtOperation and txtAbsenz, the tag holds the selected
         * ID and the text holds the shown name.
         */
        EditText txtDatumVon;
        EditText txtDatumBis;
        EditText txtStartzeit;
        EditText txtEndzeit;
        EditText txtStunden;
        EditText txtStundenDezimal;
        EditText txtAuftrag;
        EditText txtKostenstelle;
        EditText txtOperation;
        EditText txtAbsenz;

        ImageButton btnSearchAuftrag;
        ImageButton btnSearchKostenstelle;
        ImageButton btnSearchOperation;
        ImageButton btnSearchAbsenz;

        ImageButton btnSpeichern;

        /**
         * For sgBtnAuftragAbsenz, checked means Absenz mode and unchecked means Auftrag mode.
         * swAutoManuell checked means manual, which hides the time rows in Absenz mode.
         */
        Switch sgBtnAuftragAbsenz;
        Switch swAutoManuell;

        LinearLayout lStartEndLabel;
        LinearLayout lStartEndText;

        TextView lblStunden;
        LinearLayout lStunden;

        TextView lblAuftrag;
        RelativeLayout rlAuftrag;

        TextView lblKostenstelle;
        RelativeLayout rlKostenstelle;

        TextView lblOperation;
        RelativeLayout rlOperation;

        TextView lblAbsenz;
        RelativeLayout rlAbsenz;

        LinearLayout lAutoManuell;
    }

    /**
     * Intent extra keys, the PAGE_NAME used to look up translated texts, and request codes. The
     * extra names must match the keys used by the callers of this activity and by the selection
     * activities.
     */
    class Constants {

        static final String PAGE_NAME = "TimeEntry";

        static final String EXTRANAME_ACTION = "Method";
        static final String EXTRANAME_DATEFROM = "Date";
        static final String EXTRANAME_DATETO = "DateEnd";
        static final String EXTRANAME_EDITOBJ = "EditObj";

        static final String EXTRANAME_ACTIVITY = "Activity";
        static final String EXTRAVALUE_ACTIVITY = "Edit";
        static final String EXTRANAME_SHOWABSENZ = "ShowAbsenz";

        static final String EXTRANAME_IDAUFTRAG = "IDAuftrag";
        static final String EXTRANAME_IDKOSTENSTELLE = "IDKostenstelle";
        static final String EXTRANAME_IDOPERATION = "OperationID";
        static final String EXTRANAME_IDABSENZ = "AbsenzID";

        static final String EXTRANAME_OPERATION = "Operation";
        static final String EXTRANAME_ABSENZ = "Absenz";

        /**
         * Despite their names, these are the request codes given to startActivityForResult and
         * matched in onActivityResult; the result code checked there is RESULT_OK.
         */
        static final int RESULTCODE_AUFTRAG = 1;
        static final int RESULTCODE_KOSTENSTELLE = 2;
        static final int RESULTCODE_OPERATION = 3;
        static final int RESULTCODE_ABSENZ = 4;

    }
}
