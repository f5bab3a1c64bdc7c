/*
 * Lets the user pick a day on a calendar. It starts at the day the caller passes as milliseconds
 * and, on save, returns the chosen day to the caller as a "year;month;day" string.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CalendarView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class RapportFilterSelectDateActivity extends AppCompatActivity {
    private String mstrDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rapport_filter_select_date);
        clsStatic.SetTitle(this);
        Calendar calendar = Calendar.getInstance();
        CalendarView calendarView = findViewById(R.id.cvwCalendar);
        // The caller must pass "SelectedDate" as decimal milliseconds in a string, or parseLong
        // throws.
        calendar.setTimeInMillis(Long.parseLong(getIntent().getStringExtra("SelectedDate")));
        // Calendar months are zero-based, so the first of March of year Y becomes "Y;2;1". This
        // preset value is returned if the user never changes the day.
        mstrDate = calendar.get(Calendar.YEAR) + ";" + calendar.get(Calendar.MONTH) + ";" + calendar.get(Calendar.DAY_OF_MONTH);
        calendarView.setDate(calendar.getTimeInMillis(), true, true);
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // The listener also reports zero-based months, so both paths give the same format.
                mstrDate = year + ";" + month + ";" + dayOfMonth;
            }
        });
    }

    public void btnMenuPicSave_Click(View view) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("SelectedDateFromCalendar", mstrDate);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

}
