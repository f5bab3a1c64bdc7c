/*
 * Lets the user edit an expense list filter made of two checkboxes and a time restriction: all,
 * one month, one week or a from/to range. onCreate hooks the four read-only date fields to
 * ShowCalendar, then asks Request.GetFilter for the saved filter and the UI texts. Its callback
 * seeds the four calendar slots, applies the enabled states and selects the matching radio button.
 * Touching a date field opens RapportFilterSelectDateActivity, and onActivityResult writes the
 * returned date into the slot chosen by mIndex. Saving turns the checked radio button into a
 * selection code with dates, sends it through Request.SetFilter and closes the screen.
 */
package ch.gardatra.mobile.admiamobileterminal.Spesen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ch.gardatra.mobile.admiamobileterminal.R;
import ch.gardatra.mobile.admiamobileterminal.RapportFilterSelectDateActivity;
import ch.gardatra.mobile.admiamobileterminal.Spesen.Request.IRequestFilterDataListener;
import ch.gardatra.mobile.admiamobileterminal.Spesen.Request.IRequestSetFilterListener;
import ch.gardatra.mobile.admiamobileterminal.Spesen.Request.Request;
import ch.gardatra.mobile.admiamobileterminal.UIText;
import ch.gardatra.mobile.admiamobileterminal.clsStatic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SpesenFilterActivity extends AppCompatActivity implements View.OnTouchListener {
    private ViewHolder mViewHolder;
    /**
     * One calendar per date field: slot 0 is the month, 1 the week, 2 the range start and 3 the
     * range end. The same indexes are used by ShowCalendar, onActivityResult, the click handlers
     * and the save method.
     */
    private Calendar[] mCalendar = new Calendar[]{Calendar.getInstance(), Calendar.getInstance(), Calendar.getInstance(), Calendar.getInstance()};
    /**
     * Slot that the pending picker result is written into; ShowCalendar sets it before starting
     * the picker.
     */
    private int mIndex = 0;
    /**
     * Gate against opening the picker twice. It starts false, is set once the filter has loaded
     * and is cleared while a picker is open. A single touch delivers several events (down, up),
     * each of which calls onTouch.
     */
    private boolean mShowCalendar;
    private Request mRequest;
    /**
     * Replaced by the texts delivered with the filter and used to translate the toast messages.
     * Until then it is an empty list.
     */
    private ArrayList<UIText> mUITexts = new ArrayList<>();

    class Constants{
        /**
         * Page key for the translated-text lookups in this screen.
         */
        static final String PAGE_NAME = "SpesenFilter";
    }

    private static class ViewHolder{
        private CheckBox chkAuftrag;
        private CheckBox chkBezahlt;
        private RadioGroup rgpTime;
        private RadioButton rbnTimeAll;
        private RadioButton rbnTimeMonth;
        private RadioButton rbnTimeWeek;
        private RadioButton rbnTimeFromTo;
        private LinearLayout layRestrictionMonth;
        private EditText txtRestrictionMonth;
        private LinearLayout layRestrictionWeek;
        private EditText txtRestrictionWeek;
        private RelativeLayout layRestrictionFromTo;
        private EditText txtRestrictionFrom;
        private EditText txtRestrictionTo;
        /**
         * Must run after setContentView, otherwise findViewById finds no views. TYPE_NULL keeps
         * the soft keyboard away, so the date fields change only through the picker.
         */
        private ViewHolder(Activity activity){
            chkAuftrag = activity.findViewById(R.id.chkAuftrag);
            chkBezahlt = activity.findViewById(R.id.chkBezahlt);
            rgpTime = activity.findViewById(R.id.rgpTime);
            rbnTimeAll = activity.findViewById(R.id.rbnTimeAll);
            rbnTimeMonth = activity.findViewById(R.id.rbnTimeMonth);
            rbnTimeWeek = activity.findViewById(R.id.rbnTimeWeek);
            rbnTimeFromTo = activity.findViewById(R.id.rbnTimeFromTo);
            layRestrictionMonth = activity.findViewById(R.id.layRestrictionMonth);
            txtRestrictionMonth = activity.findViewById(R.id.txtRestrictionMonth);
            layRestrictionWeek = activity.findViewById(R.id.layRestrictionWeek);
            txtRestrictionWeek = activity.findViewById(R.id.txtRestrictionWeek);
            layRestrictionFromTo = activity.findViewById(R.id.layRestrictionFromTo);
            txtRestrictionFrom = activity.findViewById(R.id.txtRestrictionFrom);
            txtRestrictionTo = activity.findViewById(R.id.txtRestrictionTo);
            txtRestrictionMonth.setInputType(InputType.TYPE_NULL);
            txtRestrictionWeek.setInputType(InputType.TYPE_NULL);
            txtRestrictionFrom.setInputType(InputType.TYPE_NULL);
            txtRestrictionTo.setInputType(InputType.TYPE_NULL);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spesen_filter);

        // The hourglass stays up until the GetFilter callback hides it.
        clsStatic.ShowHourglass(this);
        clsStatic.SetTitle(this);

        mViewHolder = new ViewHolder(SpesenFilterActivity.this);
        mRequest = new Request(this);

        // Each date field opens the picker for its own calendar slot. Returning true consumes the
        // touch, so the EditText does no cursor or focus handling of its own.
        mViewHolder.txtRestrictionMonth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return SpesenFilterActivity.this.ShowCalendar(0);
            }
        });

        mViewHolder.txtRestrictionWeek.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return SpesenFilterActivity.this.ShowCalendar(1);
            }
        });

        mViewHolder.txtRestrictionFrom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return SpesenFilterActivity.this.ShowCalendar(2);
            }
        });

        mViewHolder.txtRestrictionTo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return SpesenFilterActivity.this.ShowCalendar(3);
            }
        });

        mRequest.GetFilter(new IRequestFilterDataListener() {
            @Override
            public void OnData(final Request.FilterData filterData,ArrayList<UIText> uiTexts) {
                mUITexts = uiTexts;
                Date dateFrom;
                Date dateTo;
                // A missing stored date falls back to the current moment.
                if (filterData.Zeit().DateFrom() == null) {
                    dateFrom = new Date();
                } else {
                    dateFrom = filterData.Zeit().DateFrom();
                }

                if (filterData.Zeit().DateTo() == null) {
                    dateTo = new Date();
                } else {
                    dateTo = filterData.Zeit().DateTo();
                }
                // The same Offset is added in each slot's own unit: months for slot 0, weeks for
                // slot 1 and days for slots 2 and 3. With an Offset of 1, a DateFrom of day 15
                // becomes day 15 of the next month in slot 0, day 22 in slot 1 and day 16 in slot
                // 2.
                mCalendar[0].setTime(dateFrom);
                mCalendar[0].add(Calendar.MONTH, filterData.Zeit().Offset());

                mCalendar[1].setTime(dateFrom);
                mCalendar[1].add(Calendar.WEEK_OF_YEAR, filterData.Zeit().Offset());

                mCalendar[2].setTime(dateFrom);
                mCalendar[2].add(Calendar.DATE, filterData.Zeit().Offset());

                mCalendar[3].setTime(dateTo);
                mCalendar[3].add(Calendar.DATE, filterData.Zeit().Offset());

                // Each checkbox shows the stored state and is locked when the filter marks it as
                // not changeable.
                mViewHolder.chkAuftrag.setChecked(filterData.OrderOnly().IsActive());
                mViewHolder.chkAuftrag.setEnabled(filterData.OrderOnly().IsChangeable());
                mViewHolder.chkBezahlt.setChecked(filterData.Bezahlt().IsActive());
                mViewHolder.chkBezahlt.setEnabled(filterData.Bezahlt().IsChangeable());
                // A single Zeit flag enables or disables the whole time section. Android delivers
                // touch listener calls only to enabled views, so a locked section also cannot open
                // the picker.
                mViewHolder.rgpTime.setEnabled(filterData.Zeit().IsChangeable());
                mViewHolder.rbnTimeAll.setEnabled(filterData.Zeit().IsChangeable());
                mViewHolder.rbnTimeMonth.setEnabled(filterData.Zeit().IsChangeable());
                mViewHolder.txtRestrictionMonth.setEnabled(filterData.Zeit().IsChangeable());
                mViewHolder.rbnTimeWeek.setEnabled(filterData.Zeit().IsChangeable());
                mViewHolder.txtRestrictionWeek.setEnabled(filterData.Zeit().IsChangeable());
                mViewHolder.rbnTimeFromTo.setEnabled(filterData.Zeit().IsChangeable());
                mViewHolder.txtRestrictionFrom.setEnabled(filterData.Zeit().IsChangeable());
                mViewHolder.txtRestrictionTo.setEnabled(filterData.Zeit().IsChangeable());

                // Selection codes are 1 for month, 2 for week and 3 for range; any other value
                // means all. btnMenuPicSave_Click sends the same codes. Calling the click handler
                // fills the date text and shows the matching panel, which setChecked alone does
                // not do.
                switch (filterData.Zeit().Selection()) {
                    case 1: {
                        mViewHolder.rbnTimeMonth.setChecked(true);
                        rbnTimeMonth_Click(mViewHolder.rbnTimeMonth);
                        break;
                    }
                    case 2: {
                        mViewHolder.rbnTimeWeek.setChecked(true);
                        rbnTimeWeek_Click(mViewHolder.rbnTimeWeek);
                        break;
                    }
                    case 3: {
                        mViewHolder.rbnTimeFromTo.setChecked(true);
                        rbnTimeFromTo_Click(mViewHolder.rbnTimeFromTo);
                        break;
                    }
                    default: {
                        mViewHolder.rbnTimeAll.setChecked(true);
                        rbnTimeAll_Click(mViewHolder.rbnTimeAll);
                        break;
                    }
                }
                // Pickers are allowed only now, so they always start from the loaded dates.
                mShowCalendar = true;
                clsStatic.HideHourglass();
            }
       });
   }

    /**
     * Opens the picker for the month slot (index 0).
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return ShowCalendar(0);
    }

    /**
     * All-time needs no date, so every restriction panel is hidden.
     */
    public void rbnTimeAll_Click(View view) {
        mViewHolder.layRestrictionMonth.setVisibility(View.GONE);
        mViewHolder.layRestrictionWeek.setVisibility(View.GONE);
        mViewHolder.layRestrictionFromTo.setVisibility(View.GONE);
    }

    /**
     * The text is refreshed from the calendar before the panel is shown, so the current slot value
     * is displayed.
     */
    public void rbnTimeMonth_Click(View view) {
        mViewHolder.txtRestrictionMonth.setText(clsStatic.FormatDateMonth(mCalendar[0].getTime()));
        mViewHolder.layRestrictionMonth.setVisibility(View.VISIBLE);
        mViewHolder.layRestrictionWeek.setVisibility(View.GONE);
        mViewHolder.layRestrictionFromTo.setVisibility(View.GONE);
    }

    /**
     * Same pattern as the month handler, using slot 1 and the week format.
     */
    public void rbnTimeWeek_Click(View view) {
        mViewHolder.txtRestrictionWeek.setText(clsStatic.FormatDateWeek(mCalendar[1].getTime()));
        mViewHolder.layRestrictionMonth.setVisibility(View.GONE);
        mViewHolder.layRestrictionWeek.setVisibility(View.VISIBLE);
        mViewHolder.layRestrictionFromTo.setVisibility(View.GONE);
    }

    /**
     * Fills both range fields, from slots 2 and 3.
     */
    public void rbnTimeFromTo_Click(View view) {
        mViewHolder.txtRestrictionFrom.setText(clsStatic.FormatDate(mCalendar[2].getTime()));
        mViewHolder.txtRestrictionTo.setText(clsStatic.FormatDate(mCalendar[3].getTime()));
        mViewHolder.layRestrictionMonth.setVisibility(View.GONE);
        mViewHolder.layRestrictionWeek.setVisibility(View.GONE);
        mViewHolder.layRestrictionFromTo.setVisibility(View.VISIBLE);
    }

    /**
     * Code 0 with both dates null means all time. Month and week send only dateFrom, from slot 0
     * or 1, while the range sends slots 2 and 3. For example, a checked week button gives code 2,
     * the slot 1 date and a null dateTo.
     */
    public void btnMenuPicSave_Click(View view) {
        int timeSelection = 0;
        Date dateFrom = null;
        Date dateTo = null;

        if (mViewHolder.rbnTimeMonth.isChecked()) {
            timeSelection = 1;
            dateFrom = mCalendar[0].getTime();
        } else {
            if (mViewHolder.rbnTimeWeek.isChecked()) {
                timeSelection = 2;
                dateFrom = mCalendar[1].getTime();
            } else {
                if (mViewHolder.rbnTimeFromTo.isChecked()) {
                    timeSelection = 3;
                    dateFrom = mCalendar[2].getTime();
                    dateTo = mCalendar[3].getTime();
                }
            }
        }

        mRequest.SetFilter(timeSelection, dateFrom, dateTo, mViewHolder.chkAuftrag.isChecked(), mViewHolder.chkBezahlt.isChecked(), new IRequestSetFilterListener() {
            @Override
            public void OnData(Request.FilterSettings settings) {
                // A rejected filter only shows a toast; the screen closes in either case.
                if (!settings.Successfull()) {
                    Toast.makeText(getApplicationContext(), clsStatic.GetTranslatedTextOfPageAndKey("msgIncorrectFilter", Constants.PAGE_NAME, mUITexts, getString(R.string.msgIncorrectFilter)), Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        });
    }

    /**
     * The picker returns a semicolon-separated string. Its three parts go, in order, into
     * Calendar.set as year, zero-based month and day of month. The time of day in the slot stays
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (resultCode == Activity.RESULT_OK) {
                String[] arrFromCalendar = data.getStringExtra("SelectedDateFromCalendar").split(";");
                mCalendar[mIndex].set(Integer.parseInt(arrFromCalendar[0]), Integer.parseInt(arrFromCalendar[1]), Integer.parseInt(arrFromCalendar[2]));

                // Only the field that belongs to the edited slot is reformatted.
                switch (mIndex) {
                    case 0: {
                        mViewHolder.txtRestrictionMonth.setText(clsStatic.FormatDateMonth(mCalendar[mIndex].getTime()));
                        break;
                    }
                    case 1: {
                        mViewHolder.txtRestrictionWeek.setText(clsStatic.FormatDateWeek(mCalendar[mIndex].getTime()));
                        break;
                    }
                    case 2: {
                        mViewHolder.txtRestrictionFrom.setText(clsStatic.FormatDate(mCalendar[mIndex].getTime()));
                        break;
                    }
                    case 3: {
                        mViewHolder.txtRestrictionTo.setText(clsStatic.FormatDate(mCalendar[mIndex].getTime()));
                        break;
                    }
                }
            }
            // Runs for cancelled results as well as OK ones, so closing the picker without a
            // choice re-opens the gate.
            mShowCalendar = true;
        }
        catch (NumberFormatException ex){
            Toast.makeText(getApplicationContext(), clsStatic.GetTranslatedTextOfPageAndKey("msgIncorrectInput", Constants.PAGE_NAME, mUITexts, getString(R.string.msgIncorrectInput)), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the date picker only when the gate is open. It hands over the slot's current time as a
     * millisecond string and uses request code 0. It returns true in every case, so touch events
     * are always consumed.
     */
    private boolean ShowCalendar(int paramNr) {
        if (mShowCalendar) {
            mIndex = paramNr;
            mShowCalendar = false;
            Intent activityFilterSelectDate = new Intent(this, RapportFilterSelectDateActivity.class);
            activityFilterSelectDate.putExtra("SelectedDate", String.valueOf(mCalendar[mIndex].getTimeInMillis()));
            startActivityForResult(activityFilterSelectDate, 0);
        }
        return true;
    }
}
