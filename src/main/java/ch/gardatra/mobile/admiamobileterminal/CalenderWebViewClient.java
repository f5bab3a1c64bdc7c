/*
 * Handles WebView events for the calendar page. URLs starting with "js-call:" are commands from
 * the page, not navigation. TagWechseln selects one day and BereichSelektiert selects a range.
 * Both commands copy the dates into CalendarActivity and set the Choose and New buttons. Page
 * loads show and hide the hourglass, load errors appear as a toast, client-certificate requests
 * are ignored, and SSL errors cancel the load. calendarActivity and activity must be set before
 * the page loads.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import ch.gardatra.mobile.admiamobileterminal.SSL.CertificateHandler;

public class CalenderWebViewClient extends WebViewClient{

    public String dateChoose = "";
    public String dateChooseEnd = "";
    /**
     * Must be set before the first URL is intercepted, because shouldOverrideUrlLoading looks up
     * both buttons through it.
     */
    public CalendarActivity calendarActivity = null;
    public Activity activity = null;

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }


    @Override
    public boolean shouldOverrideUrlLoading (WebView view, String url) {

        Button btnChoose = calendarActivity.findViewById(R.id.btnCalendarChoose);
        Button btnNew = calendarActivity.findViewById(R.id.btnCalendarNew);

        if (url.startsWith("js-call:")) {
            // The URL splits on colons into command and arguments. For
            // "js-call:BereichSelektiert:S:E", split[1] is the command, S is the start and E is
            // the end; TagWechseln uses only split[2].
            String[] split = url.split(":");
            String cmd = split[1];

            if (cmd.equals("TagWechseln")) {
                dateChoose = split[2];
                dateChooseEnd = split[2];

                calendarActivity.dateChoose = dateChoose;
                calendarActivity.dateChooseEnd = dateChooseEnd;

                // A single day can always be chosen. New starts disabled and is enabled only when
                // AllowEdit holds together with at least one edit permission.
                btnChoose.setEnabled(true);
                btnNew.setEnabled(false);

                if (clsStatic.Settings().AllowEdit()) {
                    if ((clsStatic.Settings().AllowKGEdit())) {
                        btnNew.setEnabled(true);
                    }
                    if ((clsStatic.Settings().AllowAbsenzenEdit())) {
                        btnNew.setEnabled(true);
                    }
                    // The Beantragung permission counts only on servers at 3.2 or later.
                    if ((clsStatic.Settings().ServerVersion() >= 3.2) && (clsStatic.Settings().AllowAbsenzenBeantragungEdit())) {
                        btnNew.setEnabled(true);
                    }
                }

                // Returning true keeps the WebView from trying to load the js-call URL itself.
                return true;
            }
            else if (cmd.equals("BereichSelektiert")){
                dateChoose = split[2];
                dateChooseEnd = split[3];

                calendarActivity.dateChoose = dateChoose;
                calendarActivity.dateChooseEnd = dateChooseEnd;
                // Choose returns a single day, so it is enabled only when the start and end of the
                // range are the same date.
                if (clsStatic.String2Date(dateChoose).compareTo(clsStatic.String2Date(dateChooseEnd)) == 0) {
                    btnChoose.setEnabled(true);
                }
                else {
                    btnChoose.setEnabled(false);
                }
                btnNew.setEnabled(false);

                if (clsStatic.Settings().AllowEdit()) {
                    if ((clsStatic.Settings().AllowKGEdit())) {
                        btnNew.setEnabled(true);
                    }
                    if ((clsStatic.Settings().AllowAbsenzenEdit())) {
                        btnNew.setEnabled(true);
                    }
                    if ((clsStatic.Settings().ServerVersion() >= 3.2) && (clsStatic.Settings().AllowAbsenzenBeantragungEdit())) {
                        btnNew.setEnabled(true);
                    }
                }

                return true;
            }
        }
        // Other URLs, including js-call commands with any other name, are left for the WebView to
        // load.
        return false;

    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Every page start shows the hourglass; onPageFinished hides it again.
        clsStatic.ShowHourglass(activity);

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        clsStatic.HideHourglass();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
        // The error text is shown briefly, and the page stays as it is.
        Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReceivedClientCertRequest(WebView webView, ClientCertRequest request) {

        try {
            // The request is ignored in both branches, so the page continues without a client
            // certificate.
            CertificateHandler.getPrivateKey();
            CertificateHandler.getRootCertificate();

            // ClientCertRequest.ignore exists only from API 21 (LOLLIPOP), hence the version
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) request.ignore();
        }

        catch (Exception e) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) request.ignore();
        }

    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Any SSL error stops the load without asking the user.
        handler.cancel();
    }
}
