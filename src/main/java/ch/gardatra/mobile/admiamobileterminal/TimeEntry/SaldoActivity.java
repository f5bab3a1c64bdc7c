/*
 * Shows one day's time entries and totals and starts editing, changing, splitting, deleting or
 * adding entries for that day. onResume calls ShowDetail, whose server answer builds the row list
 * and then calls ShowSaldo for the totals. Both answers arrive asynchronously on the one shared
 * connection, and each request installs its listener just before sending. The selected row is kept
 * in mSelectedIndex and in the static SaldoDetailArrayAdapter.SELECTED, and SetButtonState enables
 * buttons from that row's entry type, the date's time protection and the settings. Edit, change,
 * split and delete pass through CheckVisum, which may check and remove a visum before ShowActivity
 * acts.
 */
package ch.gardatra.mobile.admiamobileterminal.TimeEntry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ch.gardatra.mobile.admiamobileterminal.CalendarActivity;
import ch.gardatra.mobile.admiamobileterminal.DateUtils;
import ch.gardatra.mobile.admiamobileterminal.IConnectionListener;
import ch.gardatra.mobile.admiamobileterminal.JSON.JSONHelper;
import ch.gardatra.mobile.admiamobileterminal.R;
import ch.gardatra.mobile.admiamobileterminal.TimeEntry.Request.IRequestCheckVisumListener;
import ch.gardatra.mobile.admiamobileterminal.TimeEntry.Request.Request;
import ch.gardatra.mobile.admiamobileterminal.TimeProtection;
import ch.gardatra.mobile.admiamobileterminal.TrennenActivity;
import ch.gardatra.mobile.admiamobileterminal.UIText;
import ch.gardatra.mobile.admiamobileterminal.clsConnection;
import ch.gardatra.mobile.admiamobileterminal.clsRequestError;
import ch.gardatra.mobile.admiamobileterminal.clsRequestSettings;
import ch.gardatra.mobile.admiamobileterminal.clsStatic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Diese Klasse verwaltet die Saldo Ansicht.
 */
@SuppressWarnings({"ConstantConditions"})
public class SaldoActivity extends AppCompatActivity {
    // #region Variablen deklarieren

    class Constants {
        /**
         * Page key for every GetTranslatedTextOfPageAndKey lookup in this class; it is passed
         * together with mUITexts and a string resource for the same message key.
         */
        final static String PAGE_NAME = "Saldo";
        /**
         * The same request code is used for every child screen started here: calendar, new, edit,
         * change and split. onActivityResult therefore cannot tell them apart, and it reads a
         * "Date_Choose" extra from any RESULT_OK answer.
         */
        final static int RESULTCODE_CALENDAR = 1;
    }
    // widgets
    static class ViewHolder {
        TextView lblTitleText;
        ListView lstDetail;
        ImageButton btnAddNewTime;
        ImageButton btnEditTime;
        ImageButton btnWechselZeit;
        ImageButton btnTrennenZeit;
        ImageButton btnDeleteTime;
        ImageButton btnOpenCalendar;
        RelativeLayout rlButtonBar;

        /**
         * Must be built after setContentView(R.layout.activity_saldo); before that the activity
         * has no view tree, and each findViewById here would return null.
         */
        ViewHolder(Activity activity)
        {
            this.lblTitleText = activity.findViewById(R.id.lblTitleText);
            this.lstDetail = activity.findViewById(R.id.lstDetail);
            this.btnAddNewTime = activity.findViewById(R.id.btnAddNewTime);
            this.btnEditTime = activity.findViewById(R.id.btnEditTime);
            this.btnWechselZeit = activity.findViewById(R.id.btnWechselZeit);
            this.btnTrennenZeit = activity.findViewById(R.id.btnTrennenZeit);
            this.btnDeleteTime =  activity.findViewById(R.id.btnDeleteTime);
            this.btnOpenCalendar = activity.findViewById(R.id.btnOpenCalendar);
            this.rlButtonBar = activity.findViewById(R.id.rlButtonBar);
        }
    }
    // Set once in onCreate. Every button and list method below reads its widgets through this
    // holder.
    private ViewHolder mViewHolder;

    // Used only by CheckVisum when the server version is 3.6 or newer. Older servers are asked
    // through mobjConnection instead.
    private Request mRequest;

    // Date string in the clsStatic.FormatDate format, sent as "ShowDate" and passed to child
    // screens. It stays null until setTextForLblSaldoTitle fills in today, so that method must run
    // before any request or time-protection check reads it.
    public String date = null;
    // Replaced by a new list on each detail answer and null until the first one. Its indices match
    // the list rows, mSelectedIndex and SaldoDetailArrayAdapter.SELECTED.
    ArrayList<SaldoDetailEntity> arrSaldoDetail;
    private JSONArray arrData;
    // Replaced by the texts of each detail answer and empty until then. It is also handed to the
    // calendar and split screens.
    private ArrayList<UIText> mUITexts = new ArrayList<>();

    private SaldoSaldoArrayAdapter mobjSaldoSaldoAdapter = null;
    private SaldoDetailArrayAdapter mobjSaldoDetailAdapter = null;
    // Single connection shared by all server calls of this screen. A caller must set its listener
    // before SendData so that the answer reaches the right handler.
    private clsConnection mobjConnection = null;
    // -1 means no row is selected. The value survives reloads and is checked against the new list
    // length after each detail answer.
    private int mSelectedIndex = -1;

    // #endregion

    // #region Events

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup runs inside one try. A failing step is reported through ReportMobileException,
        // and the steps after it are skipped instead of crashing the activity.
        try {
            // Basic Initialization
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_saldo);
            // The hourglass started here is shown again in onResume and only hidden in ShowSaldo's
            // finally block, after both server answers have been handled.
            clsStatic.ShowHourglass(this);

            // Get widgets and set them to class
            mViewHolder = new ViewHolder(this);

            mRequest = new Request(this);
            mobjConnection = clsConnection.CreateConnection(this);

            // Titel setzen
            clsStatic.SetTitle(SaldoActivity.this);

            // Setzte die Sichtbarkeit der Buttons in Abhängigkeit vom User State.
            setButtonVisibilityInRelationToUserState();

            // Setze den Titel (Datum) der angezeigt wird
            setTextForLblSaldoTitle();

            // Overrides the visibility that setButtonVisibilityInRelationToUserState just set.
            // Non-team users on servers below 3.2 lose the whole bar. With AllowEdit and no time
            // protection for the date they see all buttons; otherwise they see only the calendar.
            // Team users get add and calendar.
            if (clsStatic.Settings().UserState() != clsStatic.UserStateEnum.UserState_Team) {
                if (clsStatic.Settings().ServerVersion() < 3.2) {
                    mViewHolder.rlButtonBar.setVisibility(View.GONE);  // Buttons Verstecken für Server Version < 3.2
                } else {
                    // date was filled with today by setTextForLblSaldoTitle just above, so the
                    // time-protection check never sees a null date on first start.
                    if (clsStatic.Settings().AllowEdit() && !TimeProtection.IsTimeProtectionActive(date)) {
                        showAllButtons();
                    } else {
                        mViewHolder.rlButtonBar.setVisibility(View.VISIBLE);
                        mViewHolder.btnAddNewTime.setVisibility(View.GONE);
                        mViewHolder.btnEditTime.setVisibility(View.GONE);
                        mViewHolder.btnWechselZeit.setVisibility(View.GONE);
                        mViewHolder.btnTrennenZeit.setVisibility(View.GONE);
                        mViewHolder.btnDeleteTime.setVisibility(View.GONE);
                        mViewHolder.btnOpenCalendar.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                mViewHolder.rlButtonBar.setVisibility(View.VISIBLE);
                mViewHolder.btnAddNewTime.setVisibility(View.VISIBLE);
                mViewHolder.btnEditTime.setVisibility(View.GONE);
                mViewHolder.btnWechselZeit.setVisibility(View.GONE);
                mViewHolder.btnTrennenZeit.setVisibility(View.GONE);
                mViewHolder.btnDeleteTime.setVisibility(View.GONE);
                mViewHolder.btnOpenCalendar.setVisibility(View.VISIBLE);
            }
            // Starts without a selection. The -1 path only calls disableAllButtons and never
            // touches mobjSaldoDetailAdapter, which is still null at this point.
            SetButtonState(-1);
        } catch (Exception exception) {
            clsStatic.ReportMobileException(SaldoActivity.this, exception);
        }
    }

    // Runs after onCreate and again each time a child screen returns. The list is therefore
    // reloaded after every edit, delete or date change.
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // load data for Activity Saldo
            clsStatic.ShowHourglass(SaldoActivity.this);

            // Refresh the output
            setTextForLblSaldoTitle();
            // ShowDetail chains into ShowSaldo. The two requests run one after the other, not in
            // parallel.
            ShowDetail();
        } catch (Exception exception) {
            clsStatic.ReportMobileException(SaldoActivity.this, exception);
        }
    }

    // Setzt die Auswahl zurück und geht zurück
    @Override
    public void onBackPressed() {
        // SELECTED is static on the adapter, so it is cleared here as well. Otherwise the next
        // instance of this screen would start with a stale highlighted row.
        SaldoDetailArrayAdapter.SELECTED = -1;
        mSelectedIndex = -1;
        super.onBackPressed();
    }

    // Behandelt verschiedene Result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Wählt Datum aus
        if (resultCode == RESULT_OK) {
            // Only the calendar result carries a new date, but every child screen shares this
            // code. A new date replaces the shown day, and the following onResume reloads the list
            // for it.
            if (requestCode == Constants.RESULTCODE_CALENDAR) {
                date = data.getStringExtra("Date_Choose"); // get date from calendar activity
                setTextForLblSaldoTitle();
                // Recomputes the button states with the new date. A date under time protection
                // then disables everything except the calendar.
                SetButtonState(mSelectedIndex);
            }
        }
    }

    // region OnTap Actions

    // region Calendar clicked
    public void btnOpenCalendar_Click(View view) {
        // The selection is dropped before leaving, because the list of the other date will not
        // match the current row indices.
        Intent intent = new Intent(SaldoActivity.this, CalendarActivity.class);
        SaldoDetailArrayAdapter.SELECTED = -1;
        mSelectedIndex = -1;

        intent.putExtra("DateChoose", date);

        // UITexte aus dieser Activity mitgeben
        intent.putExtra("UITexts", mUITexts);

        startActivityForResult(intent, Constants.RESULTCODE_CALENDAR);
    }
    // endregion

    // region Trennen
    public void btnTrennen_Click(View view) {
        // Split applies to entry types 0, 1 and 2. A type-2 row first moves the selection to the
        // nearest row above that is not type 6, and the split then works on that row.
        clsStatic.ShowHourglass(SaldoActivity.this);
        if (mSelectedIndex >= 0) {
            switch (arrSaldoDetail.get(mSelectedIndex).ErfassungsTyp) {
                case 2: case 1: case 0:
                    // Bei Typ 2 das Vorgänger Element wählen und weitermachen.
                    if (arrSaldoDetail.get(mSelectedIndex).ErfassungsTyp == 2) {
                        // Versuche das nächste Element nach oben zu finden, welches nicht Typ 6 ist.
                        // Wenn gefunden -> Index auf dieses legen. wenn nicht gefunden, machen wir so weiter
                        SetPreviousEntityIndex();
                    }

                    CheckVisum("Trennen");
                    break;
                default:
                    clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgNotSplitable", Constants.PAGE_NAME, mUITexts, getString(R.string.msgNotSplitable)), SaldoActivity.this);
                    break;
                // default is written above case 6, but Java still matches case 6 first. default
                // only catches values that have no case label.
                case 6:
                    clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgBrakeNotChangeable", Constants.PAGE_NAME, mUITexts, getString(R.string.msgBrakeNotChangeable)), SaldoActivity.this);
            }
        } else {
            clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgSelectTimeEntrie", Constants.PAGE_NAME, mUITexts, getString(R.string.msgSelectTimeEntrie)), SaldoActivity.this);
        }
    }
    // endregion

    // region Wechsel
    public void btnWechselZeit_Click(View view) {
        // Type 2 moves the selection upward and then falls through into the type 0 and 1 branch,
        // because that case has no break. Type 3 is only changed when its Konto is empty; type 6
        // and every other type get a message.
        clsStatic.ShowHourglass(SaldoActivity.this);
        if (mSelectedIndex >= 0) {
            switch (arrSaldoDetail.get(mSelectedIndex).ErfassungsTyp) {
                case 2:
                    // Bei Typ 2 wird das nächste Vorgängerelement gesucht, welches nicht Typ 6 ist.
                    // Wenn es eines findet, wird die Auswahl darauf gesetzt und die Aktion Wechsel ausgeführt.
                    SetPreviousEntityIndex();
                case 1: case 0: // Wechsel bzw. Ahnliches
                    CheckVisum("Wechsel");
                    break;
                case 3:
                    if (arrSaldoDetail.get(mSelectedIndex).Konto.equals(""))
                        CheckVisum("Wechsel");
                    else {
                        clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgChangeAbsenceNotPossible", Constants.PAGE_NAME, mUITexts, getString(R.string.msgChangeAbsenceNotPossible)), SaldoActivity.this);
                        clsStatic.HideHourglass();
                    }
                    break;
                case 6:
                    clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgBrakeNotChangeable", Constants.PAGE_NAME, mUITexts, getString(R.string.msgBrakeNotChangeable)), SaldoActivity.this);
                    clsStatic.HideHourglass();
                    break;
                default:
                    clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgChangeTimeEntrieNotPossible", Constants.PAGE_NAME, mUITexts, getString(R.string.msgChangeTimeEntrieNotPossible)), SaldoActivity.this);
                    clsStatic.HideHourglass();
                    clsStatic.HideHourglass();
            }
        } else {
            clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgSelectTimeEntrie", Constants.PAGE_NAME, mUITexts, getString(R.string.msgSelectTimeEntrie)), SaldoActivity.this);
            clsStatic.HideHourglass();
        }
    }
    // endregion

    // region Delete
    public void btnDeleteTime_Click(View view) {
        // The entry type is not checked here. Whether delete is allowed for the selected row was
        // already decided by SetButtonState when it enabled this button.
        clsStatic.ShowHourglass(SaldoActivity.this);

        if (mSelectedIndex >= 0) {
            CheckVisum("Delete");
        } else {
            clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgSelectTimeEntrie", Constants.PAGE_NAME, mUITexts, getString(R.string.msgSelectTimeEntrie)), this);
        }
    }
    // endregion

    // region Edit
    public void btnEditTime_Click(View view) {
        // Every type except 6 reaches CheckVisum("Edit"). Type 2 moves the selection to the row
        // above only on servers below 3.6, then falls through.
        clsStatic.ShowHourglass(this);
        if (mSelectedIndex >= 0) {
            switch (arrSaldoDetail.get(mSelectedIndex).ErfassungsTyp) {
                case 2:
                    // Bei Server Version < 3.6 wird die Auswahl auf das Vorgängerelement gesetzt.
                    if (clsStatic.Settings().ServerVersion() < 3.6)
                        SetPreviousEntityIndex();
                case 1: case 0: // Wechsel bzw. Ahnliches
                case 3: // Kurzabsenz
                    CheckVisum("Edit");
                    break;
                case 6:
                    clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgBrakeNotChangeable", Constants.PAGE_NAME, mUITexts, getString(R.string.msgBrakeNotChangeable)), SaldoActivity.this);
                    break;
                // Types 13 and all unlisted types share the default branch and are edited like the
                // others.
                case 13: // Absenzen
                default:
                    CheckVisum("Edit");
            }
        } else {
            clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgSelectTimeEntrie", Constants.PAGE_NAME, mUITexts, getString(R.string.msgSelectTimeEntrie)), SaldoActivity.this);
        }
    }
    // endregion

    // region Add new
    public void btnAddNewTime_Click(View view) {
        // The target screen depends on the server version through GetIntentByServerVersion. The
        // result comes back under the shared request code.
        Intent intent = this.GetIntentByServerVersion();

        clsStatic.ShowHourglass(this);
        intent.putExtra("Method", "New");
        intent.putExtra("Date", date);

        // From server 3.6 on, a reference row is sent as "EditObj": the selected row or, with no
        // selection, the last row. Example: types [0, 6, 2] with no selection give index 2. It is
        // type 2, so GetPreviousEntityIndex skips the type-6 row at index 1 and returns 0, and row
        // 0 is sent. Unlike edit, the selection itself is not moved.
        if (clsStatic.Settings().ServerVersion() >= 3.6) {
            // Ist das ausgewählte Element vom Typ 2, dann wird das Vorgängerobjekt mitgegeben, ansonsten das aktuelle.
            if (this.arrSaldoDetail != null && this.arrSaldoDetail.size() > 0) {
                int index = mSelectedIndex >= 0 ? mSelectedIndex : arrSaldoDetail.size() - 1;  // ohne Auswahl das letzte Element verwenden
                SaldoDetailEntity aktuellesObjektAuswahl = this.arrSaldoDetail.get(index);

                if (aktuellesObjektAuswahl.ErfassungsTyp == 2) {
                    int indexVorgaenger = this.GetPreviousEntityIndex(index);

                    if (indexVorgaenger >= 0)
                        intent.putExtra("EditObj", this.arrSaldoDetail.get(indexVorgaenger));
                } else
                    intent.putExtra("EditObj", aktuellesObjektAuswahl);
            }
        }

        startActivityForResult(intent, Constants.RESULTCODE_CALENDAR);
    }
    // endregion

    // endregion

    // endregion

    // #region Methods

    private void SetPreviousEntityIndex() {
        // Walks upward from mSelectedIndex and selects the first row whose type is not 6. Example:
        // types [1, 6, 6, 2] with row 3 selected check rows 2 and 1 (both type 6) and select row
        // 0. When no row qualifies, the selection stays unchanged. At most size−1 steps are needed
        // because only that many rows can lie above.
        for (int i = 1; i < arrSaldoDetail.size(); i++) { // ab dem nächsten Element prüfen -> i beginnt bei 1... Prüfen bis die List komplett durchgesehen wurde.
            int index = mSelectedIndex - i;
            if (index >= 0 && index < arrSaldoDetail.size() && arrSaldoDetail.get(index).ErfassungsTyp != 6) { // wenn dieses Element nicht Typ 6 ist.. dann verwenden wir diesen Index
                // All four selection stores are updated together: list position, static adapter
                // index, adapter redraw and field. This keeps the highlight and the later
                // arrSaldoDetail.get(mSelectedIndex) on the same row.
                mViewHolder.lstDetail.setSelection(index); // Index setzen im Gui
                SaldoDetailArrayAdapter.SELECTED = index; // Index setzen
                mobjSaldoDetailAdapter.notifyDataSetChanged(); // Neuer Index bekanntgeben und Aussehen anpassen
                mSelectedIndex = index; // Aktuellen Index setzen
                break;
            }
        }
    }

    // Same upward search as SetPreviousEntityIndex, but without side effects. It returns -1 when
    // the top is reached, e.g. for aObjektIndex 0, and the loop is not entered at all for a
    // one-row list.
    private int GetPreviousEntityIndex(int aObjektIndex) {
        // Wenn ergebnis = -1 dann wurde kein zutreffender Index gefunden.

        for (int i = 1; i < arrSaldoDetail.size(); i++) // ab dem nächsten Element prüfen -> i beginnt bei 1.. Prüfen bis das List komplett durchgesehen wurde.
        {
            int index = aObjektIndex - i;

            // Wenn es kein Element mehr davor gibt dann -> -1
            if (index < 0)
                return -1;

            if (this.arrSaldoDetail.get(index).ErfassungsTyp != 6) // wenn dieses Element nicht Typ 6 ist.. dann verwenden wir diesen Index
                return index;
        }

        return -1;
    }

    /// Setzte den Titel (Datum) der angezeigt wird
    private void setTextForLblSaldoTitle() {
        // With no date yet, today is stored in date as well as shown, so later requests send a
        // real date. Any date equal to today is shown as "Heute"; others are shown as their
        // string.
        StringBuilder sb = new StringBuilder();
        sb.append("Tages-Übersicht: ");
        if (date == null) {
            date = clsStatic.FormatDate(Calendar.getInstance().getTime());
            sb.append("Heute");
        } else {
            if (DateUtils.isToday(clsStatic.String2Date(date)))
                sb.append("Heute");
            else
                sb.append(date);
        }
        mViewHolder.lblTitleText.setText(sb.toString());
    }

    /// Setzte die Sichtbarkeit der Buttons in Abhängigkeit vom User State.
    private void setButtonVisibilityInRelationToUserState() {
        // Team users get only the add button; foreigners get all six buttons. Any other state goes
        // through showAllButtons, which additionally makes the button bar itself visible.
        switch (clsStatic.Settings().UserState()) {
            case UserState_Team:
                mViewHolder.btnAddNewTime.setVisibility(View.VISIBLE);
                mViewHolder.btnEditTime.setVisibility(View.GONE);
                mViewHolder.btnWechselZeit.setVisibility(View.GONE);
                mViewHolder.btnTrennenZeit.setVisibility(View.GONE);
                mViewHolder.btnDeleteTime.setVisibility(View.GONE);
                mViewHolder.btnOpenCalendar.setVisibility(View.GONE);
                break;
            case UserState_Foreigner:
                mViewHolder.btnAddNewTime.setVisibility(View.VISIBLE);
                mViewHolder.btnEditTime.setVisibility(View.VISIBLE);
                mViewHolder.btnWechselZeit.setVisibility(View.VISIBLE);
                mViewHolder.btnTrennenZeit.setVisibility(View.VISIBLE);
                mViewHolder.btnDeleteTime.setVisibility(View.VISIBLE);
                mViewHolder.btnOpenCalendar.setVisibility(View.VISIBLE);
                break;
            default:
                showAllButtons();
                break;
        }
    }

    /**
     * Disables all buttons except the calendar. The add button stays enabled only
     * if the time protection is not active and the settings allow editing.
     * @param timeProtection true if the time protection is active
     */
    private void disableAllButtons(Boolean timeProtection){
        // Changes the enabled state and tint only, never the visibility. The calendar is always
        // enabled. Add follows AllowEdit unless time protection is active, in which case it is
        // disabled.
        if (timeProtection){
            SetButtonEnabled(mViewHolder.btnAddNewTime, false);
        } else {
            // enable button only if the settings allow it
            // the button will be disabled if AllowEdit is false
            SetButtonEnabled(mViewHolder.btnAddNewTime, clsStatic.Settings().AllowEdit());
        }
        SetButtonEnabled(mViewHolder.btnOpenCalendar, true);
        SetButtonEnabled(mViewHolder.btnEditTime, false);
        SetButtonEnabled(mViewHolder.btnWechselZeit, false);
        SetButtonEnabled(mViewHolder.btnTrennenZeit, false);
        SetButtonEnabled(mViewHolder.btnDeleteTime, false);

    }

    // Only visibility is changed; the enabled state set by SetButtonState remains as it was.
    private void showAllButtons() {
        mViewHolder.rlButtonBar.setVisibility(View.VISIBLE);
        mViewHolder.btnAddNewTime.setVisibility(View.VISIBLE);
        mViewHolder.btnEditTime.setVisibility(View.VISIBLE);
        mViewHolder.btnWechselZeit.setVisibility(View.VISIBLE);
        mViewHolder.btnTrennenZeit.setVisibility(View.VISIBLE);
        mViewHolder.btnDeleteTime.setVisibility(View.VISIBLE);
        mViewHolder.btnOpenCalendar.setVisibility(View.VISIBLE);
    }

    // Joins three fields with clsStatic.LineSeparator(). Example: values "A", "B" and "C" give
    // "A", "B" and "C" on three lines.
    private String ConcatInfoText(JSONObject aObjRoot, String aParam1, String aParam2, String aParam3) {
        return JSONHelper.GetString(aObjRoot, aParam1) + clsStatic.LineSeparator() + JSONHelper.GetString(aObjRoot, aParam2) + clsStatic.LineSeparator() +
                JSONHelper.GetString(aObjRoot, aParam3);
    }

    // Daten werden angezeigt
    private void ShowDetail() {
        // The listener is installed before SendData at the end of this method, so OnData runs
        // later and asynchronously with the server's answer.
        mobjConnection.setListener(new IConnectionListener() {
            public void OnError(List<clsRequestError> aReturnValue) {
                clsStatic.BasicErrorHandling(aReturnValue, SaldoActivity.this);
            }

            public void OnData(JSONObject aDataRequestSettings, HashMap<String, clsRequestSettings> aClientRequestSettings, ArrayList<UIText> aUITexts) {
                // A new list is built for every answer. mSelectedIndex is kept and reapplied below
                // when it is set and still lies in the new list.
                arrSaldoDetail = new ArrayList<>();
                mUITexts = aUITexts;
                try {
                    // The previous adapter is emptied first, so an answer without rows does not
                    // leave the old day's rows on screen.
                    if (mobjSaldoDetailAdapter != null) {
                        mobjSaldoDetailAdapter.clear();
                        mobjSaldoDetailAdapter.notifyDataSetChanged();
                    }

                    // When the answer has no "clsInfoDetail" array, no adapter or click listener
                    // is set, and the list stays empty.
                    arrData = JSONHelper.AsArray(aDataRequestSettings, "clsInfoDetail");

                    if (arrData != null) {
                        for (int i = 0; i < arrData.length(); i++) {
                            JSONObject objRoot = arrData.optJSONObject(i);
                            SaldoDetailEntity saldoDetailEntity = new SaldoDetailEntity();
                            saldoDetailEntity.Uhrzeit = JSONHelper.GetString(objRoot, "Uhrzeit");
                            saldoDetailEntity.ZZM = JSONHelper.GetString(objRoot, "ZZM");

                            // Ist die Server Version älter als 3.2, dann sollen nur diese Angaben angezeigt werden.
                            if (clsStatic.Settings().ServerVersion() < 3.2) {
                                saldoDetailEntity.Auftrag = JSONHelper.GetString(objRoot, "Text1");
                                saldoDetailEntity.Kostenstelle = JSONHelper.GetString(objRoot, "Text2");
                                saldoDetailEntity.Operation = JSONHelper.GetString(objRoot, "Text3");

                                saldoDetailEntity.Info = ConcatInfoText(objRoot, "Text1", "Text2", "Text3");
                            }
                            else // ab Version 3.2
                            {
                                if (clsStatic.Settings().ServerVersion() < 3.4) {
                                    saldoDetailEntity.Auftrag = JSONHelper.GetString(objRoot, "Text1");
                                    saldoDetailEntity.Kostenstelle = JSONHelper.GetString(objRoot, "Text3");
                                    saldoDetailEntity.Operation = JSONHelper.GetString(objRoot, "Text4");

                                    saldoDetailEntity.Info = ConcatInfoText(objRoot, "Text1", "Text3", "Text4");
                                    saldoDetailEntity.Konto = JSONHelper.GetString(objRoot, "Konto");

                                    // getInt from org.json throws a JSONException when the key is
                                    // missing or not numeric. The catch below then reports it, and
                                    // the rows from that one on are not added.
                                    saldoDetailEntity.IDAbsenz = arrData.getJSONObject(i).getInt("IDAbsenz");
                                    saldoDetailEntity.IDAuftrag = arrData.getJSONObject(i).getInt("IDAuftrag");
                                    saldoDetailEntity.IDKostenstelle = arrData.getJSONObject(i).getInt("IDKostenstelle");
                                    saldoDetailEntity.IDZeiten = JSONHelper.GetLong(objRoot, "IDZeiten");
                                    saldoDetailEntity.StartEndZeitInt = arrData.getJSONObject(i).getInt("StartEndZeitInt");
                                    saldoDetailEntity.StartEndZeit = JSONHelper.GetString(objRoot, "StartEndZeit");
                                    saldoDetailEntity.IDZeitenEnd = arrData.getJSONObject(i).getInt("IDZeitenEnd");
                                } else {
                                    saldoDetailEntity.Auftrag = JSONHelper.GetString(objRoot, "Auftrag");
                                    saldoDetailEntity.AuftragName2 = JSONHelper.GetString(objRoot, "AuftragName2");
                                    saldoDetailEntity.Kostenstelle = JSONHelper.GetString(objRoot, "Kostenstelle");
                                    saldoDetailEntity.Operation = JSONHelper.GetString(objRoot, "Operation");

                                    saldoDetailEntity.Info = ConcatInfoText(objRoot, "Auftrag", "Kostenstelle", "Operation");

                                    saldoDetailEntity.ErfassungsTyp = arrData.getJSONObject(i).getInt("ErfassungsTyp");
                                    saldoDetailEntity.Korrektur = arrData.getJSONObject(i).getInt("Korrektur");
                                    saldoDetailEntity.UZeit = JSONHelper.GetString(objRoot, "UZeit");
                                    saldoDetailEntity.Konto = JSONHelper.GetString(objRoot, "Konto"); // Achtung: Konto != Kostenstelle

                                    saldoDetailEntity.IDAbsenz = arrData.getJSONObject(i).getInt("IDAbsenz");
                                    saldoDetailEntity.IDAuftrag = arrData.getJSONObject(i).getInt("IDAuftrag");
                                    saldoDetailEntity.IDKostenstelle = arrData.getJSONObject(i).getInt("IDKostenstelle");
                                    saldoDetailEntity.IDZeiten = JSONHelper.GetLong(objRoot, "IDZeiten");
                                    saldoDetailEntity.StartEndZeitInt = arrData.getJSONObject(i).getInt("StartEndZeitInt");
                                    saldoDetailEntity.StartEndZeit = JSONHelper.GetString(objRoot, "StartEndZeit");
                                    saldoDetailEntity.IDZeitenEnd = arrData.getJSONObject(i).getInt("IDZeitenEnd");
                                }
                            }

                            saldoDetailEntity.BackgroundZZM = (getResources().getColor(R.color.BackgroundBlack));
                            saldoDetailEntity.ForegroundZZM = (getResources().getColor(R.color.ForeColorWhite));

                            saldoDetailEntity.BackgroundInfo = (getResources().getColor(R.color.BackgroundBlack));
                            saldoDetailEntity.ForegroundInfo = (getResources().getColor(R.color.ForeColorWhite));

                            // Uhrzeit
                            switch (arrData.getJSONObject(i).getInt("ErfassungsTyp")) {
                                case 0: // Wechsel
                                case 10:
                                    saldoDetailEntity.BackgroundUhrzeit = getResources().getColor(R.color.BackgroundGreen);
                                    saldoDetailEntity.ForegroundUhrzeit = getResources().getColor(R.color.ForeColorWhite);
                                    break;
                                case 1: // Ahnliches
                                case 11:
                                    saldoDetailEntity.BackgroundUhrzeit = getResources().getColor(R.color.BackgroundWhite);
                                    saldoDetailEntity.ForegroundUhrzeit = getResources().getColor(R.color.ForeColorBlack);
                                    break;
                                case 2:
                                case 12:
                                    saldoDetailEntity.BackgroundUhrzeit = getResources().getColor(R.color.BackgroundRed);
                                    saldoDetailEntity.ForegroundUhrzeit = getResources().getColor(R.color.ForeColorWhite);
                                    // Rows of types 2 and 12 are drawn red and lose ZZM, Info and
                                    // the three text fields, so only their time remains visible.
                                    saldoDetailEntity.ZZM = ""; // ZZM leer

                                    saldoDetailEntity.Info = "";
                                    saldoDetailEntity.Auftrag = "";
                                    saldoDetailEntity.Kostenstelle = "";
                                    saldoDetailEntity.Operation = "";

                                    break;
                                case 6: // Pause
                                    // Bei Korrektur 7 wird "Pausenkorrektur" ohne Uhrzeit angezeigt, sonst "Pause"
                                    if (saldoDetailEntity.Korrektur == 7) {
                                        saldoDetailEntity.Info = "Pausenkorrektur";
                                        saldoDetailEntity.Uhrzeit = "";    // keine Uhrzeit zeigen
                                    } else {
                                        saldoDetailEntity.Info = "Pause";
                                    }

                                    saldoDetailEntity.BackgroundUhrzeit = getResources().getColor(R.color.BackgroundWithAction); // Hintergrund für Uhrzeit
                                    saldoDetailEntity.ForegroundUhrzeit = getResources().getColor(R.color.ForeColorBlack); // Schriftfarbe für Uhrzeit
                                    break;
                            }

                            arrSaldoDetail.add(saldoDetailEntity);

                        }
                        // A new adapter and a new click listener are bound on every answer. A row
                        // tap passes its position to SetButtonState.
                        mobjSaldoDetailAdapter = new SaldoDetailArrayAdapter(SaldoActivity.this, arrSaldoDetail);

                        // Bind Adapter to our field
                        mViewHolder.lstDetail.setAdapter(mobjSaldoDetailAdapter);

                        mViewHolder.lstDetail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View item, int position, long rowid) {
                                SetButtonState(position);
                            }
                        });

                        // A kept selection is scrolled back into view. Without one, the scroll to
                        // the last row is posted so it runs after the current message, once the
                        // list has taken the new adapter.
                        if (mSelectedIndex > -1) {
                            mViewHolder.lstDetail.setSelection(mSelectedIndex);
                        } else {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Scroll to the bottom line
                                    mViewHolder.lstDetail.smoothScrollToPosition(arrSaldoDetail.size() - 1);
                                }
                            });
                        }
                    }
                } catch (Exception exception) {
                    clsStatic.ReportMobileException(SaldoActivity.this, exception);
                } finally {
                    // A kept selection past the end of the new list (its row was deleted) is dropped.
                    if (mSelectedIndex >= arrSaldoDetail.size()) {
                        SaldoDetailArrayAdapter.SELECTED = -1;
                        SetButtonState(-1);
                    }
                    // Called in finally, so the totals are requested and the hourglass is
                    // eventually hidden even when parsing the detail answer failed.
                    ShowSaldo();
                }
            }
        });

        // Runs right away, before the answer arrives, so it checks mSelectedIndex against the list
        // of the previous load.
        SetButtonState(mSelectedIndex);

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("ShowDate", this.date);

        // Servers below 3.4 are sent "TagDetail"; all newer ones are sent "TagDetail_34".
        if (3.4 > clsStatic.Settings().ServerVersion())
            mobjConnection.SendData("TagDetail", parameters);
        else
            mobjConnection.SendData("TagDetail_34", parameters);
    }

    // Stores the index, highlights the row and derives every button's enabled state. With -1 it
    // only calls disableAllButtons. Otherwise time protection on the date disables everything but
    // the calendar; without protection, add depends on the edit permissions and the other four
    // depend on the selected row's type.
    private void SetButtonState(int aSelectedIndex) {
        mSelectedIndex = aSelectedIndex;
        mViewHolder.lstDetail.setSelection(aSelectedIndex);

        if (aSelectedIndex == -1) {
            disableAllButtons(false);
        } else {
            SaldoDetailArrayAdapter.SELECTED = aSelectedIndex;
            mobjSaldoDetailAdapter.notifyDataSetChanged();

            if (TimeProtection.IsTimeProtectionActive(date)){
                disableAllButtons(true);
            } else {
                SetButtonEnabled(mViewHolder.btnOpenCalendar, true);

                if (clsStatic.Settings().ServerVersion() >= 3.2) {
                    // From server 3.2 on, the absence-request permission can also enable add;
                    // older servers use only AllowAbsenzenEdit and AllowKGEdit.
                    SetButtonEnabled(mViewHolder.btnAddNewTime, clsStatic.Settings().AllowAbsenzenEdit()
                            || clsStatic.Settings().AllowAbsenzenBeantragungEdit() || clsStatic.Settings().AllowKGEdit());
                } else {
                    SetButtonEnabled(mViewHolder.btnAddNewTime, clsStatic.Settings().AllowAbsenzenEdit() || clsStatic.Settings().AllowKGEdit());
                }

                // An index past the end of the list leaves the four row buttons as they were; only
                // calendar and add have been updated.
                if (arrSaldoDetail.size() > aSelectedIndex) {
                    SaldoDetailEntity objElement = arrSaldoDetail.get(mSelectedIndex);

                    switch (objElement.ErfassungsTyp) {
                        case 10:
                            SetButtonEnabled(mViewHolder.btnWechselZeit, false);
                            SetButtonEnabled(mViewHolder.btnEditTime, clsStatic.Settings().AllowKGEdit());
                            SetButtonEnabled(mViewHolder.btnTrennenZeit, false);
                            SetButtonEnabled(mViewHolder.btnDeleteTime, false);
                            break;
                        case 11:
                            SetButtonEnabled(mViewHolder.btnWechselZeit, clsStatic.Settings().AllowWechselEdit());
                            SetButtonEnabled(mViewHolder.btnEditTime, clsStatic.Settings().AllowWechselEdit());
                            SetButtonEnabled(mViewHolder.btnTrennenZeit, false);
                            // For types 11, 0 and 2, delete additionally needs Korrektur 3, 4 or
                            // 5. Example: type 0 with AllowKGEdit and Korrektur 4 enables delete;
                            // Korrektur 0 keeps it disabled.
                            SetButtonEnabled(mViewHolder.btnDeleteTime, clsStatic.Settings().AllowWechselEdit() && (objElement.Korrektur == 3 || objElement.Korrektur == 4 || objElement.Korrektur == 5));
                            break;
                        case 13:
                            SetButtonEnabled(mViewHolder.btnWechselZeit, false);
                            SetButtonEnabled(mViewHolder.btnTrennenZeit, false);

                            if (clsStatic.Settings().ServerVersion() >= 3.2) {
                                SetButtonEnabled(mViewHolder.btnEditTime, clsStatic.Settings().AllowAbsenzenEdit() || clsStatic.Settings().AllowAbsenzenBeantragungEdit());
                                SetButtonEnabled(mViewHolder.btnDeleteTime, clsStatic.Settings().AllowAbsenzenEdit() || clsStatic.Settings().AllowAbsenzenBeantragungEdit());
                            } else {
                                SetButtonEnabled(mViewHolder.btnEditTime, false);
                                SetButtonEnabled(mViewHolder.btnDeleteTime, clsStatic.Settings().AllowAbsenzenEdit());
                            }
                            break;
                        case 6:
                            SetButtonEnabled(mViewHolder.btnWechselZeit, false);
                            SetButtonEnabled(mViewHolder.btnEditTime, false);
                            SetButtonEnabled(mViewHolder.btnTrennenZeit, false);
                            SetButtonEnabled(mViewHolder.btnDeleteTime, false);
                            break;
                        case 1:  // Ahnliche
                            SetButtonEnabled(mViewHolder.btnWechselZeit, clsStatic.Settings().AllowWechselEdit());
                            SetButtonEnabled(mViewHolder.btnEditTime, clsStatic.Settings().AllowWechselEdit());
                            SetButtonEnabled(mViewHolder.btnTrennenZeit, clsStatic.Settings().AllowKGEdit());
                            SetButtonEnabled(mViewHolder.btnDeleteTime, clsStatic.Settings().AllowWechselEdit());
                            break;
                        case 0:  // Wechseln
                            SetButtonEnabled(mViewHolder.btnWechselZeit, clsStatic.Settings().AllowWechselEdit());
                            SetButtonEnabled(mViewHolder.btnEditTime, clsStatic.Settings().AllowKGEdit());
                            SetButtonEnabled(mViewHolder.btnTrennenZeit, clsStatic.Settings().AllowKGEdit());
                            SetButtonEnabled(mViewHolder.btnDeleteTime, clsStatic.Settings().AllowKGEdit() && (objElement.Korrektur == 3 || objElement.Korrektur == 4 || objElement.Korrektur == 5));
                            break;
                        case 2:
                            SetButtonEnabled(mViewHolder.btnWechselZeit, clsStatic.Settings().AllowWechselEdit());
                            SetButtonEnabled(mViewHolder.btnEditTime, clsStatic.Settings().AllowKGEdit());
                            SetButtonEnabled(mViewHolder.btnTrennenZeit, clsStatic.Settings().AllowKGEdit());
                            SetButtonEnabled(mViewHolder.btnDeleteTime, clsStatic.Settings().AllowKGEdit() && (objElement.Korrektur == 3 || objElement.Korrektur == 4 || objElement.Korrektur == 5));
                            break;
                        case 3:  // Kurzabsenz
                            SetButtonEnabled(mViewHolder.btnWechselZeit, false);

                            // Type 3 rows with a Konto are governed by AllowAbsenzenEdit, and
                            // those without one by AllowKGEdit. Change and split stay disabled for
                            // either kind.
                            if (!objElement.Konto.equals("")) {
                                SetButtonEnabled(mViewHolder.btnEditTime, clsStatic.Settings().AllowAbsenzenEdit());
                                SetButtonEnabled(mViewHolder.btnDeleteTime, clsStatic.Settings().AllowAbsenzenEdit());
                            } else {
                                SetButtonEnabled(mViewHolder.btnEditTime, clsStatic.Settings().AllowKGEdit());
                                SetButtonEnabled(mViewHolder.btnDeleteTime, clsStatic.Settings().AllowKGEdit());
                            }

                            SetButtonEnabled(mViewHolder.btnTrennenZeit, false);
                            break;
                        default:
                            SetButtonEnabled(mViewHolder.btnWechselZeit, false);
                            SetButtonEnabled(mViewHolder.btnEditTime, false);
                            SetButtonEnabled(mViewHolder.btnTrennenZeit, false);
                            SetButtonEnabled(mViewHolder.btnDeleteTime, false);
                    }
                }
            }
        }
    }

    // Installs its own listener, which replaces the detail listener for the "TagOverview" answer.
    // Its finally block hides the hourglass shown in onCreate, onResume or before a delete reload.
    private void ShowSaldo() {
        mobjConnection.setListener(new IConnectionListener() {
            public void OnError(List<clsRequestError> aReturnValue) {
                clsStatic.BasicErrorHandling(aReturnValue, SaldoActivity.this);
            }

            public void OnData(JSONObject aDataRequestSettings, HashMap<String, clsRequestSettings> aClientRequestSettings, ArrayList<UIText> aUITexts) {
                ArrayList<SaldoSaldoEntity> arrSaldoSaldo = new ArrayList<>();

                try {
                    if (mobjSaldoSaldoAdapter != null) {
                        mobjSaldoSaldoAdapter.clear();
                        mobjSaldoSaldoAdapter.notifyDataSetChanged();
                    }

                    // getJSONArray throws when "clsInfoOverview" is missing. The catch reports it,
                    // and the totals list stays cleared.
                    if (aDataRequestSettings != null) {
                        // Liste von Json Objekt als Array aus dem Object
                        JSONArray arrData = aDataRequestSettings.getJSONArray("clsInfoOverview");

                        for (int i = 0; i < arrData.length(); i++) {
                            SaldoSaldoEntity objSaldoSaldo = new SaldoSaldoEntity();
                            objSaldoSaldo.Name = arrData.getJSONObject(i).getString("Text") + ": ";
                            objSaldoSaldo.Value = arrData.getJSONObject(i).getString("Value");

                            objSaldoSaldo.Background = getResources().getColor(R.color.BackgroundBlack);
                            objSaldoSaldo.Foreground = getResources().getColor(R.color.ForeColorWhite);

                            arrSaldoSaldo.add(objSaldoSaldo);
                        }

                        // SaldoArrayAdapter = ListView für data display
                        mobjSaldoSaldoAdapter = new SaldoSaldoArrayAdapter(SaldoActivity.this, arrSaldoSaldo);

                        final ListView lv_Saldo = findViewById(R.id.lstSaldo);
                        lv_Saldo.setAdapter(mobjSaldoSaldoAdapter);

                        // Sizes the list to show every total without scrolling: the first row is
                        // measured unconstrained, and its height is multiplied by the row count
                        // plus 10 pixels. Example: 40-pixel rows and 3 totals give 130.
                        View item = mobjSaldoSaldoAdapter.getView(0, null, lv_Saldo);
                        item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED));

                        // The cast holds only while lstSaldo sits directly in a LinearLayout; any
                        // other parent makes it throw a ClassCastException.
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lv_Saldo.getLayoutParams();
                        params.height = (item.getMeasuredHeight() * arrSaldoSaldo.size() + 10);

                        lv_Saldo.setLayoutParams(params);
                    }
                } catch (Exception exception) {
                    clsStatic.ReportMobileException(SaldoActivity.this, exception);
                } finally {
                    clsStatic.HideHourglass();
                }
            }
        });

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("ShowDate", this.date);
        mobjConnection.SendData("TagOverview", parameters);
    }

    // The strings match those passed to CheckVisum by the click handlers. Any other value does
    // nothing.
    private void ShowActivity(String aActivityToShow) {
        //noinspection SwitchStatementWithoutDefaultBranch
        switch (aActivityToShow) {
            case "Edit":
                ShowEditActivity();
                break;
            case "Delete":
                ShowDeleteActivity();
                break;
            case "Wechsel":
                ShowWechselActivity();
                break;
            case "Trennen":
                ShowTrennenActivity();
                break;
        }
    }

    /// Zeigt die Aktivität TrennenActivity an
    private void ShowTrennenActivity() {
        // Start and end date are both the shown day. The row sent is the current selection, which
        // a type-2 row may already have moved upward.
        Intent intent = new Intent(SaldoActivity.this, TrennenActivity.class);
        intent.putExtra("Date", this.date);
        intent.putExtra("DateEnd", this.date);
        SaldoDetailEntity saldoDetailEntity = arrSaldoDetail.get(mSelectedIndex);
        intent.putExtra("EditObj", saldoDetailEntity);

        intent.putExtra("UITexts", mUITexts);
        startActivityForResult(intent, Constants.RESULTCODE_CALENDAR);
    }

    /// Zeigt die Aktivität für einen Wechsel an
    private void ShowWechselActivity() {
        // EditTyp is "Absenz" when Konto is all digits and "Auftrag" otherwise. Example: "12"
        // gives Absenz, while "" and "A1" give Auftrag. Edit classifies the same Konto values
        // differently.
        Intent intent = this.GetIntentByServerVersion();

        SaldoDetailEntity saldoDetailEntity = arrSaldoDetail.get(mSelectedIndex);
        String Konto = saldoDetailEntity.Konto;

        intent.putExtra("Method", "Wechsel");
        intent.putExtra("Date", this.date);
        intent.putExtra("EditObj", saldoDetailEntity);
        if (!Konto.equals("") && Konto.matches("[0-9]+")) {
            intent.putExtra("EditTyp", "Absenz");
        } else {
            intent.putExtra("EditTyp", "Auftrag");
        }

        startActivityForResult(intent, Constants.RESULTCODE_CALENDAR);
    }

    /// Löscht den ausgewählten Zeiteintrag
    private void ShowDeleteActivity() {
        // method that should be call when the connection with server was successful
        mobjConnection.setListener(new IConnectionListener() {
            // All error texts are joined with a blank line between them. If any error carries
            // ErrorImportance_YesNo, a yes/no prompt is shown instead of a plain message, and a
            // yes resends the delete.
            public void OnError(List<clsRequestError> aReturnValue) {
                StringBuilder sb = new StringBuilder();
                boolean bolShowYesNo = false;

                for (int i = 0; i < aReturnValue.size(); i++) {
                    if (i > 0) {
                        sb.append(System.getProperty("line.separator"));
                        sb.append(System.getProperty("line.separator"));
                    }
                    sb.append(aReturnValue.get(i).Text);
                    if (aReturnValue.get(i).Importance.contains("ErrorImportance_YesNo"))
                        bolShowYesNo = true;
                }

                clsStatic.HideHourglass();

                if (bolShowYesNo)
                    ShowMessageWithYesNo(sb.toString(), SaldoActivity.this);
                else
                    clsStatic.ShowMessage(sb.toString(), SaldoActivity.this);
            }

            // A successful delete reloads the day. ShowDetail installs its own listener, which
            // replaces this one.
            public void OnData(JSONObject aDataRequestSettings, HashMap<String, clsRequestSettings> aClientRequestSettings, ArrayList<UIText> aUITexts) {
                try {
                    clsStatic.ShowHourglass(SaldoActivity.this);
                    ShowDetail();
                } catch (Exception exception) {
                    clsStatic.ReportMobileException(SaldoActivity.this, exception);
                } finally {
                    clsStatic.HideHourglass();
                }
            }
        });

        SaldoDetailEntity saldoDetailEntity = arrSaldoDetail.get(mSelectedIndex);

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("PersNo", clsStatic.Settings().PersonalNumber());
        parameters.put("IDZeiten", String.valueOf(saldoDetailEntity.IDZeiten));
        parameters.put("ErfTyp", String.valueOf(saldoDetailEntity.ErfassungsTyp));
        parameters.put("Korrektur", String.valueOf(saldoDetailEntity.Korrektur));
        parameters.put("UZeit", saldoDetailEntity.UZeit);
        parameters.put("DatumStart", this.date);
        parameters.put("DatumEnde", this.date);
        // The first attempt sends both dialog flags as "False", so the server can answer with a
        // confirmation question first.
        parameters.put("DialogAccepted", "False");
        parameters.put("DialogAcceptedSecound", "False");
        mobjConnection.SendData("DeleteTimeEntry", parameters);

        // Stores the call so that ShowMessageWithYesNo can resend it with changed flags after the
        // user confirms.
        clsStatic.Settings().LastCallName("DeleteTimeEntry");
        clsStatic.Settings().LastCallParameters(parameters);
    }

    /// Zeigt die Aktivität zum Bearbeiten an
    private void ShowEditActivity() {
        Intent intent = this.GetIntentByServerVersion();
        SaldoDetailEntity saldoDetailEntity = arrSaldoDetail.get(mSelectedIndex);

        intent.putExtra("Method", "Edit");
        intent.putExtra("Date", this.date);
        intent.putExtra("EditObj", saldoDetailEntity);
        String edittype = "Auftrag";

        String Konto = saldoDetailEntity.Konto;

        // Digit-only Konto values up to 8 give "Auftrag" and larger ones "Absenz". Example: "5"
        // gives Auftrag and "15" gives Absenz. In this branch Konto cannot be empty, because the
        // pattern needs at least one digit.
        if (Konto.matches("[0-9]+")) {
            int intKonto = !Konto.equalsIgnoreCase("") ? Integer.parseInt(Konto) : 0;

            // Numerische Konten kleiner 9 sind Auftrag, sonst Absenz.
            if (intKonto > 8) {
                edittype = "Absenz";
            }

            intent.putExtra("EditTyp", edittype);
        }
        else if (Konto.equalsIgnoreCase("")) {
            edittype = "Auftrag";
            intent.putExtra("EditTyp", edittype);
        }
        else {
            edittype = "Absenz";
            intent.putExtra("EditTyp", edittype);
        }

        startActivityForResult(intent, Constants.RESULTCODE_CALENDAR);
    }

    // Servers from 3.6 on use TimeEntryActivity and older ones UpdateZeiteintraegeActivity. Add,
    // edit and change all pick their screen here.
    private Intent GetIntentByServerVersion()
    {
        if (clsStatic.Settings().ServerVersion() >= 3.6)
            return new Intent(this, TimeEntryActivity.class);

        return new Intent(this, UpdateZeiteintraegeActivity.class);
    }

    /// Prueft ob ein Visum vorhanden ist
    /// Wennn nicht, so wird die User Action ausgeführt
    /// Wenn ein Visum vorhanden ist, so wird nach Bestätigung versucht es zu löschen
    private void CheckVisum(String aActivityToShow)
    {
        // Visum checks only run when visum protection is active for the shown date; otherwise the
        // action runs at once. From 3.6 on, one Request call with the selected row's UZeit as both
        // bounds decides everything. Older servers use the CheckVisumExists, CheckVisumRemovable
        // and RemoveVisum chain.
        if (TimeProtection.IsVisumProtectionActive(this.date)) {
            if (clsStatic.Settings().ServerVersion() >= 3.6) {
                mRequest.CheckVisum(clsStatic.String2Date(arrSaldoDetail.get(mSelectedIndex).UZeit), clsStatic.String2Date(arrSaldoDetail.get(mSelectedIndex).UZeit), new IRequestCheckVisumListener() {
                    @Override
                    public void OnData(final Request.CheckVisumSettings aVisum)
                    {
                        clsStatic.HideHourglass();

                        // No visum runs the action directly. A removable visum asks first and, on
                        // yes, removes it before acting. A visum that cannot be removed only shows
                        // a message.
                        if (aVisum.HasVisum()) {
                            if (aVisum.IsVisumRemovable()) {
                                AlertDialog.Builder objAlert = new AlertDialog.Builder(SaldoActivity.this);
                                objAlert.setTitle(getString(R.string.msgTitle));
                                objAlert.setMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgRemoveVisum", Constants.PAGE_NAME, mUITexts, getString(R.string.msgRemoveVisum)));
                                objAlert.setCancelable(true);
                                objAlert.setPositiveButton(
                                        android.R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                RemoveVisum(aActivityToShow);
                                            }
                                        });

                                objAlert.setNegativeButton(
                                        android.R.string.no,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                                AlertDialog alert = objAlert.create();
                                alert.show();
                            } else {
                                clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgHasVisum", Constants.PAGE_NAME, mUITexts, getString(R.string.msgHasVisum)), SaldoActivity.this);
                            }
                        } else {
                            ShowActivity(aActivityToShow);
                        }
                    }
                });
            } else { // Version < 3.6
                CheckVisumExists(aActivityToShow);
            }
        } else { // visum protection ist nicht aktiv
            ShowActivity(aActivityToShow);
        }
    }

    /// Prueft ob ein Visum vorhanden ist
    /// Wennn nicht, so wird die User Action ausgeführt
    /// Wenn ein Visum vorhanden ist, so wird geprüft ob es löschbar ist
    private void CheckVisumExists(String aActivityToShow) {
        // optBoolean treats a missing "boolean" key as false, so such an answer counts as no visum
        // and the action proceeds.
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> aReturnValue) {
                clsStatic.BasicErrorHandling(aReturnValue, SaldoActivity.this);
            }

            @Override
            public void OnData(JSONObject aDataRequestSettings, HashMap<String, clsRequestSettings> aClientRequestSettings, ArrayList<UIText> aUITexts) {
                try {
                    if (aDataRequestSettings.optBoolean("boolean", false)) {
                        CheckVisumRemovable(aActivityToShow);
                    } else {
                        ShowActivity(aActivityToShow);
                    }
                } catch (Exception exception) {
                    clsStatic.ReportMobileException(SaldoActivity.this, exception);
                }
            }
        });

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("aPersonNr", clsStatic.Settings().PersonalNumber());
        parameters.put("aAffectedDate", arrSaldoDetail.get(mSelectedIndex).UZeit);
        mobjConnection.SendData("CheckVisumExists", parameters);
    }

    /// Prueft ob das Visum löschbar ist
    /// Wenn ja, wird nachgefragt ob es gelöscht werden soll
    /// Wenn nicht, wird eine Fehlermeldung angezeigt
    private void CheckVisumRemovable(final String aActivityToShow) {
        // Unlike the exists check, this uses getBoolean, so a missing key throws. The exception is
        // reported, and no dialog or message appears.
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> aReturnValue) {
                clsStatic.BasicErrorHandling(aReturnValue, SaldoActivity.this);
            }

            @Override
            public void OnData(JSONObject aDataRequestSettings, HashMap<String, clsRequestSettings> aClientRequestSettings, ArrayList<UIText> aUITexts) {
                try {
                    if (aDataRequestSettings.getBoolean("boolean")) {
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener; only the positive button
                                // removes the visum, and the negative one just closes the dialog.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    RemoveVisum(aActivityToShow);
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(SaldoActivity.this);
                        builder.setTitle(clsStatic.GetTranslatedTextOfPageAndKey("msgTitle", Constants.PAGE_NAME, mUITexts, getString(R.string.msgTitle)));
                        builder.setMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgRemoveVisum", Constants.PAGE_NAME, mUITexts, getString(R.string.msgRemoveVisum)));
                        builder.setPositiveButton(clsStatic.GetTranslatedTextOfPageAndKey("msgYes", Constants.PAGE_NAME, mUITexts, getString(R.string.msgYes)), clickListener);
                        builder.setNegativeButton(clsStatic.GetTranslatedTextOfPageAndKey("msgNo", Constants.PAGE_NAME, mUITexts, getString(R.string.msgNo)), clickListener);
                        builder.setCancelable(true);
                        builder.create().show();
                    } else {
                        clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgHasVisum", Constants.PAGE_NAME, mUITexts, getString(R.string.msgHasVisum)), SaldoActivity.this);
                    }
                } catch (Exception exception) {
                    clsStatic.ReportMobileException(SaldoActivity.this, exception);
                }
            }
        });

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("aPersonNr", clsStatic.Settings().PersonalNumber());
        parameters.put("aAffectedDate", arrSaldoDetail.get(mSelectedIndex).UZeit);
        mobjConnection.SendData("CheckVisumRemovable", parameters);
    }

    /// Loescht den Visum
    private void RemoveVisum(final String aActivityToShow) {
        // The action only runs after the server confirms the removal with true. False or a missing
        // key shows the failure message.
        mobjConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> aReturnValue) {
                clsStatic.BasicErrorHandling(aReturnValue, SaldoActivity.this);
            }

            @Override
            public void OnData(JSONObject aDataRequestSettings, HashMap<String, clsRequestSettings> aClientRequestSettings, ArrayList<UIText> aUITexts) {
                try {
                    if (aDataRequestSettings.optBoolean("boolean", false))
                        ShowActivity(aActivityToShow);
                    else
                        clsStatic.ShowMessage(clsStatic.GetTranslatedTextOfPageAndKey("msgFailedRemoveVisum", Constants.PAGE_NAME, mUITexts, getString(R.string.msgFailedRemoveVisum)), SaldoActivity.this);
                } catch (Exception exception) {
                    clsStatic.ReportMobileException(SaldoActivity.this, exception);
                }
            }
        });

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("aPersonNr", clsStatic.Settings().PersonalNumber());
        parameters.put("aAffectedDate", arrSaldoDetail.get(mSelectedIndex).UZeit);
        mobjConnection.SendData("RemoveVisum", parameters);
    }

    ///Erzeugt ein Dialog auf dem Bildschirm
    public void ShowMessageWithYesNo(String aText, Activity aActivity) {
        // Define Buttons
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The negative button does nothing, so declining leaves the entry and the stored
                // call as they are.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Resends the stored delete call. No listener is set here, so the answer goes
                    // to whichever listener the connection holds, normally the one from
                    // ShowDeleteActivity. The first yes sets only DialogAccepted. A second
                    // question then sends both flags as "True" and clears the stored call.
                    clsStatic.ShowHourglass(aActivity);
                    HashMap<String, String> parameters = clsStatic.Settings().LastCallParameters();

                    if (parameters.get("DialogAccepted").equalsIgnoreCase("False")) { // Wenn dieser (Dialog) erste angezeigt wurde
                        parameters.put("DialogAccepted", "True");
                        parameters.put("DialogAcceptedSecound", "False");
                        mobjConnection.SendData("DeleteTimeEntry", parameters);
                        clsStatic.Settings().LastCallName("DeleteTimeEntry");
                        clsStatic.Settings().LastCallParameters(parameters);
                    } else { // Dieser Dialog wurde schon angezeigt
                        parameters.put("DialogAccepted", "True");
                        parameters.put("DialogAcceptedSecound", "True");
                        mobjConnection.SendData("DeleteTimeEntry", parameters);
                        clsStatic.Settings().LastCallName("");
                        clsStatic.Settings().LastCallParameters(null);
                    }
                }
            }
        };

        // A dialog cannot be shown for an activity that is already finishing, so the prompt is
        // skipped in that case.
        if (!aActivity.isFinishing()) {
            // Create Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(aActivity);
            builder.setTitle(aActivity.getString(R.string.msgTitle));
            builder.setMessage(aText);
            builder.setCancelable(true);
            builder.setPositiveButton(clsStatic.GetTranslatedTextOfPageAndKey("msgYes", Constants.PAGE_NAME, mUITexts, getString(R.string.msgYes)), dialogClickListener);
            builder.setNegativeButton(clsStatic.GetTranslatedTextOfPageAndKey("msgNo", Constants.PAGE_NAME, mUITexts, getString(R.string.msgNo)), dialogClickListener);
            // Show Dialog
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    ///Setzt den Button auf enabled oder disabled und aendert die Farbe entsprechend.
    private void SetButtonEnabled(ImageButton aButton, boolean aState) {
        // MULTIPLY with white leaves the icon colours unchanged, while gray darkens them. The tint
        // therefore shows the enabled state alongside setEnabled.
        if (aState) {
            aButton.setEnabled(true);
            aButton.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            aButton.setEnabled(false);
            aButton.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        }
    }

    // #endregion
}
