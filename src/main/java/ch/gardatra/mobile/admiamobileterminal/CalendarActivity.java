/*
 * Shows a server-hosted calendar page in a WebView and lets the user pick a day or a range of
 * days. CalenderWebViewClient catches commands from the page and writes the selection into
 * dateChoose and dateChooseEnd. btnChoose_Click returns the day to the caller as the "Date_Choose"
 * result. btnNew_Click opens a time-entry screen for the selection, and the server version decides
 * which screen.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import ch.gardatra.mobile.admiamobileterminal.TimeEntry.TimeEntryActivity;
import ch.gardatra.mobile.admiamobileterminal.TimeEntry.UpdateZeiteintraegeActivity;

import java.util.ArrayList;
import java.util.Date;

public class CalendarActivity extends AppCompatActivity {

    /**
     * These fields are public because CalenderWebViewClient writes the page's selection into them
     * directly.
     */
    public String dateChoose = "";
    public String dateChooseEnd = "";
    private ArrayList<UIText> mUITexts = new ArrayList<>();

    static class ViewHolder {
        Button btnCalendarChoose;
        Button btnCalendarNew;
        WebView Calendar_webView;

        ViewHolder(Activity activity) {
            btnCalendarChoose = activity.findViewById(R.id.btnCalendarChoose);
            btnCalendarNew = activity.findViewById(R.id.btnCalendarNew);
            Calendar_webView = activity.findViewById(R.id.Calendar_webView);
        }
    }

    private CalendarActivity.ViewHolder mViewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_calendar);
        mViewHolder = new ViewHolder(this);

        if (getIntent().getExtras() != null) {
            Object objUITexts = getIntent().getExtras().get("UITexts");
            if (objUITexts instanceof ArrayList) {
                // Only the list type is checked; its elements are taken to be UIText.
                mUITexts = (ArrayList<UIText>) objUITexts;
                clsStatic.SetTranslatedTexts(this, mUITexts);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        clsStatic.ShowHourglass(this);

        Intent objIntent = getIntent();

        if (objIntent.hasExtra("DateChoose")) {
            dateChoose = objIntent.getStringExtra("DateChoose");
            // Removing the extra means a later resume keeps the day the user last picked instead
            // of going back to the one passed in.
            objIntent.removeExtra("DateChoose");
        }
        if (dateChoose.equals("")) {
            // With no day passed in or picked, the calendar opens on today.
            dateChoose = clsStatic.FormatDate(new Date());
        }

        //Set WebView
        WebSettings webSettings = mViewHolder.Calendar_webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        CalenderWebViewClient calenderWebViewClient = new CalenderWebViewClient();
        calenderWebViewClient.calendarActivity = this;
        calenderWebViewClient.activity = this;

        mViewHolder.Calendar_webView.measure(100, 100);
        mViewHolder.Calendar_webView.setWebViewClient(calenderWebViewClient);


        String url = "";
        // UseSSL picks the scheme. ConnectionID carries the serial number and SelectedDay carries
        // the current day, and the page is reloaded on every resume.
        if (clsStatic.Settings().UseSSL()) {
            url = "https://" + clsStatic.Settings().Server() + "/ctlCalendar.aspx?MultiSelect=&ConnectionID=" + clsStatic.Settings().SerialNumber() + "&SelectedDay=" + dateChoose;
        } else {
            url = "http://" + clsStatic.Settings().Server() + "/ctlCalendar.aspx?MultiSelect=&ConnectionID=" + clsStatic.Settings().SerialNumber() + "&SelectedDay=" + dateChoose;
        }

        mViewHolder.Calendar_webView.loadUrl(url);
    }

    public void btnChoose_Click(View objView) {
        Intent objIntentMsg = new Intent();
        clsStatic.ShowHourglass(this);
        // The caller reads the chosen day under the key "Date_Choose".
        objIntentMsg.putExtra("Date_Choose", dateChoose);
        setResult(RESULT_OK, objIntentMsg);
        finish();
    }

    public void btnNew_Click(View objView) {
        Intent objIntent = null;
        clsStatic.ShowHourglass(this);

        // Servers at 3.6 or later use TimeEntryActivity; older ones use
        // UpdateZeiteintraegeActivity.
        if(clsStatic.Settings().ServerVersion() >= 3.6) {
            objIntent = new Intent(this, TimeEntryActivity.class);
        }
        else {
            objIntent = new Intent(this, UpdateZeiteintraegeActivity.class);
        }

        objIntent.putExtra("Date", dateChoose);
        objIntent.putExtra("DateEnd", dateChooseEnd);
        objIntent.putExtra("Method", "New");
        // Only the end date is cleared. A second New without a fresh range selection sends an
        // empty DateEnd but the same start day.
        dateChooseEnd ="";
        startActivity(objIntent);
    }
}
