/*
 * Checks the calendar opened from the day view: the URL it loads, the two kinds of js-call links,
 * and the day it hands back. No page runs in the WebView, so the test passes js-call URLs to the
 * app's WebViewClient by hand. The test also delivers the result itself. It reads the intent the
 * day view started, builds the calendar from that intent, and passes the calendar's result code
 * and intent to SaldoActivity.onActivityResult.
 */
package ch.gardatra.mobile.admiamobileterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.gardatra.mobile.admiamobileterminal.TimeEntry.SaldoActivity;
import ch.gardatra.mobile.admiamobileterminal.TimeEntry.TimeEntryActivity;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class CalendarTest extends TimeTestBase {

    /** Robolectric's WebView runs no page: the test hands the page's js-call URLs to the app's client. */
    @Test
    public void calendarChoosesADayOrOpensANewEntryForARange() throws Exception {
        SaldoActivity saldo = openDayView(0);
        saldo.btnOpenCalendar_Click(null);
        ShadowActivity.IntentForResult started = shadowOf(saldo).getNextStartedActivityForResult();
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, started.intent).setup().get();
        WebView web = calendar.findViewById(R.id.Calendar_webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL carries the device serial as ConnectionID and today's date as SelectedDay. The
        // page is then fetched from the test server to confirm it contains day-change links.
        assertEquals("http://" + server.address() + "/ctlCalendar.aspx?MultiSelect=&ConnectionID=" + SERIAL + "&SelectedDay=" + TODAY, url);
        assertTrue(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("js-call:TagWechseln:"));
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A selected range of days enables only New, which starts a new time entry with the
        // range's first and last day.
        assertTrue(client.shouldOverrideUrlLoading(web, "js-call:BereichSelektiert:15.01.2024:17.01.2024"));
        assertFalse(enabled(calendar, R.id.btnCalendarChoose));
        assertTrue(enabled(calendar, R.id.btnCalendarNew));
        calendar.btnNew_Click(null);
        Intent entry = shadowOf(calendar).getNextStartedActivity();
        assertEquals(TimeEntryActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals("New", entry.getStringExtra("Method"));
        assertEquals("15.01.2024", entry.getStringExtra("Date"));
        assertEquals("17.01.2024", entry.getStringExtra("DateEnd"));

        // Picking a single day enables Choose, which returns that day as the calendar's result.
        assertTrue(client.shouldOverrideUrlLoading(web, "js-call:TagWechseln:16.01.2024"));
        assertTrue(enabled(calendar, R.id.btnCalendarChoose));
        calendar.btnChoose_Click(null);
        saldo.onActivityResult(started.requestCode, shadowOf(calendar).getResultCode(), shadowOf(calendar).getResultIntent());
        // this.saldo is the day view's controller, not the local activity of the same name;
        // pausing and resuming it makes the page load the chosen day, 16.01.2024, as its title and
        // its TagOverview request show.
        this.saldo.pause().resume();
        assertEquals("Tages-Übersicht: 16.01.2024", text(saldo, R.id.lblTitleText));
        waitFor("the chosen day", () -> "16.01.2024".equals(server.data.lastCall.get("TagOverview").get("ShowDate")));
    }
}
