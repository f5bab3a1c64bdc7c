/*
 * Holds the app's shared static helpers: one process-wide settings object, one progress dialog,
 * and conversions used by every screen. Text from the server is parsed into dates, times and
 * numbers with fixed patterns, falling back to caller defaults, and is formatted back with German
 * locale patterns. Error lists and exceptions go into alert dialogs or a report call to the
 * notification service, and the error paths hide the shared progress dialog. Menu icon slots are
 * resolved by combining a license type read from the serial number with a semicolon list of
 * enabled option codes, and the result is written into the settings. Translated UI texts are
 * looked up by page and key, pushed into the views of the current activity, or cached in the
 * settings for dialogs.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Every member is static, so all state lives in the three static fields and is shared by every
 * activity in the process.
 */
public class clsStatic {
    /**
     * The single settings instance returned by Settings(); the helpers here read and write through
     * it, so a change made on one screen is seen by all.
     */
    private static clsSettings mobjSettings = new clsSettings();
    /**
     * The progress dialog currently shown, or null. ShowHourglass creates one only when this is
     * null, so nested calls do not stack dialogs, and HideHourglass clears it.
     */
    private static ProgressDialog mdlgHourglass = null;
    /**
     * Set by HideHourglass just before it cancels, so the cancel listener can tell a programmatic
     * close from the user pressing back; the listener resets it to false.
     */
    private static Boolean mblnNormalCancel = false;

    /**
     * Accessor for the shared settings; callers fetch it on each use rather than keeping their own
     * reference.
     */
    public static clsSettings Settings() {
        return mobjSettings;
    }

    /**
     * Joins the Text of each error with an empty line between them, so errors A and B give A, two
     * line separators, then B, and shows the result in a dialog. An empty list still shows a
     * dialog, with empty text.
     */
    public static void BasicErrorHandling(List<clsRequestError> lstError, final Activity activity) {
        StringBuilder msg = new StringBuilder();
        for (int intIndex = 0; intIndex < lstError.size(); intIndex++) {
            if (intIndex > 0) {
                msg.append(LineSeparator()).append(LineSeparator());
            }
            clsRequestError error = lstError.get(intIndex);
            msg.append(error.Text);
        }
        // Hides the progress dialog so it does not cover the alert; ShowMessage hides it again,
        // and that second call finds no dialog and does nothing.
        HideHourglass();
        ShowMessage(msg.toString(), activity);
    }

    /**
     * Builds the message the same way as BasicErrorHandling, but the dialog's OK button also
     * finishes the activity.
     */
    public static void BasicErrorHandlingAndFinish(List<clsRequestError> lstError, final Activity activity) {
        StringBuilder msg = new StringBuilder();
        for (int intIndex = 0; intIndex < lstError.size(); intIndex++) {
            if (intIndex > 0) {
                msg.append(LineSeparator()).append(LineSeparator());
            }
            clsRequestError error = lstError.get(intIndex);
            msg.append(error.Text);
        }
        // ShowMessageFinish does not hide the progress dialog itself, so this call is the one that
        // removes it.
        HideHourglass();
        ShowMessageFinish(msg.toString(), activity);
    }

    /**
     * Shorthand for moving a date one day ahead.
     */
    public static Date AddDays(Date date) {
        return AddDays(date, 1);
    }

    /**
     * Adds days through Calendar, so month and year boundaries roll over, and a negative count
     * moves back: -1 applied to the first of a month gives the last day of the previous month. The
     * time of day is kept.
     */
    public static Date AddDays(Date date, int intDays) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, intDays);
        return cal.getTime();
    }

    /**
     * Uses MinDate() as the fallback, so empty or unparseable input yields MinDate() rather than
     * null.
     */
    @SuppressLint("SimpleDateFormat")
    public static Date String2Date(String strDate) {
        return String2Date(strDate, MinDate());
    }

    /**
     * Picks the pattern from the shape of the text. Exactly 10 characters is read as dd.MM.yyyy.
     * Longer text containing T is cut at the first T and read as yyyy-MM-dd, so a timestamp keeps
     * only its date part. Anything else is read as dd.MM.yy. The empty string and parse failures
     * return defaultDate. strDate must not be null, because equals is called on it.
     */
    public static Date String2Date(String strDate, Date defaultDate) {
        Date result = defaultDate;
        if (strDate.equals("")) {
            result = defaultDate;
        } else {
            try {
                SimpleDateFormat sdf;
                if (strDate.length() == 10) {
                    sdf = GetDateFormat("dd.MM.yyyy");
                } else if ((strDate.contains("T")) && (strDate.length() > 10)) {
                    sdf = GetDateFormat("yyyy-MM-dd");
                    // Drops everything from the T onward, so the result starts at midnight of that
                    // day.
                    strDate = strDate.substring(0, strDate.indexOf("T"));
                } else {
                    // Length alone decides this branch, so an 8-character short form with a
                    // two-digit year lands here, and so does any other length that has no T.
                    sdf = GetDateFormat("dd.MM.yy");
                }
                // SimpleDateFormat is lenient by default and parse stops once the pattern is
                // complete, so text trailing a valid date is ignored rather than rejected.
                result = sdf.parse(strDate);
            } catch (ParseException e) {
                result = defaultDate;
            }
        }
        return result;
    }

    /**
     * Falls back to MinTime(), which is midnight on the MinDate() day.
     */
    public static Date String2Time(String strTime) {
        return String2Time(strTime, MinTime());
    }

    /**
     * First tries a full dd.MM.yyyy HH:mm stamp. If that fails, the text is split on colons and up
     * to three integer parts become hour, minute and second on the MinDate() day: 7:30 gives [7,
     * 30, 0], and 08:15:20:99 uses only its first three parts. A non-numeric part such as 7:xx
     * makes parseInt throw, and dteDefault is returned.
     */
    public static Date String2Time(String strTime, Date dteDefault) {
        Date result;
        try {
            SimpleDateFormat sdf = GetDateFormat("dd.MM.yyyy HH:mm");
            result = sdf.parse(strTime);
        } catch (ParseException e) {
            try {
                String[] arrTime = strTime.split(":");
                // Missing parts stay 0, so a bare 9 means 09:00:00.
                int[] arrTimeInt = {0, 0, 0};
                for (int intIndex = 0; intIndex < Math.min(3, arrTime.length); intIndex++) {
                    arrTimeInt[intIndex] = Integer.parseInt(arrTime[intIndex]);
                }
                result = Convert2Time(arrTimeInt[0], arrTimeInt[1], arrTimeInt[2]);
            } catch (Exception e2) {
                result = dteDefault;
            }
        }
        return result;
    }

    @SuppressLint("SimpleDateFormat")
    public static String FormatDate(Date date, String strFormat) {
        if (date == null) {
            return "";
        } else {
            SimpleDateFormat simpleDateFormat = GetDateFormat(strFormat);
            return simpleDateFormat.format(date);
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static String FormatDate(String strFormat) {
        SimpleDateFormat simpleDateFormat = GetDateFormat(strFormat);
        return simpleDateFormat.format(new Date());
    }

    @SuppressLint("SimpleDateFormat")
    public static String FormatDate(Date date) {
        return FormatDate(date, "dd.MM.yyyy");
    }

    @SuppressLint("SimpleDateFormat")
    public static String FormatDateWeek(Date date) {
        // Week-of-year number and four-digit year, joined by a slash.
        return FormatDate(date, "ww/yyyy");
    }

    public static String FormatDateMonth(Date date) {
        // Locale.GERMAN, set in GetDateFormat, makes MMMM produce German month names.
        return FormatDate(date, "MMMM yyyy");
    }

    @SuppressLint("SimpleDateFormat")
    public static String FormatTime(Date time) {
        return FormatDate(time, "HH:mm");
    }

    @SuppressLint("SimpleDateFormat")
    public static String FormatDateTime(Date dateTime) {
        return FormatDate(dateTime, "dd.MM.yyyy HH:mm:ss");
    }

    /**
     * Builds the time on the MinDate() day and formats it as HH:mm, so seconds are dropped: (9, 5)
     * gives 09:05.
     */
    public static String FormatTime(int hour, int minute) {
        return FormatTime(Convert2Time(hour, minute, 0));
    }

    /**
     * Despite the name, this formats a plain number rather than a clock time: at least one integer
     * digit and exactly two decimals, so 7.5 becomes 7.50, using the decimal separator of the
     * default locale.
     */
    public static String FormatTime(Double db) {
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        return decimalFormat.format(db);
    }

    /**
     * Months are zero-based, as in Calendar, so callers pass Calendar constants such as
     * Calendar.DECEMBER.
     */
    public static Date Convert2Date(int year, int month, int day) {
        return Convert2DateTime(year, month, day, 0, 0, 0);
    }

    /**
     * Places the clock time on the MinDate() day, so time-only values built this way compare by
     * time of day alone.
     */
    public static Date Convert2Time(int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(MinDate());
        return Convert2DateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                hour, minute, second);
    }

    /**
     * Starts from the current instant, overwrites every field down to seconds and zeroes the
     * milliseconds, so equal inputs give equal Date values. Calendar is lenient by default, so
     * out-of-range fields roll over: hour 24 becomes 00:00 on the next day.
     */
    public static Date Convert2DateTime(int year, int month, int day, int hour, int minute, int second) {
        Date result;
        try {
            Calendar cal = Calendar.getInstance();
            cal.set(year, month, day, hour, minute, second);
            cal.set(Calendar.MILLISECOND, 0);
            result = cal.getTime();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * The fixed earliest date, used as the empty-date value by String2Date and as the carrier day
     * for every time built by Convert2Time.
     */
    public static Date MinDate() {
        return Convert2Date(1899, Calendar.DECEMBER, 30);
    }

    /**
     * Start of the day on the MinDate() day; it pairs with MaxTime as the bounds of a time-only
     * range.
     */
    public static Date MinTime() {
        return Convert2Time(0, 0, 0);
    }

    /**
     * Last second of the day on the MinDate() day.
     */
    public static Date MaxTime() {
        return Convert2Time(23, 59, 59);
    }

    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat GetDateFormat(String strFormat) {
        return new SimpleDateFormat(strFormat, Locale.GERMAN);
    }

    public static long String2Long(String str) {
        return String2Long(str, 0);
    }

    /**
     * Null or empty text returns defaultValue. Parsing uses the device locale, so grouping and
     * decimal symbols follow it. NumberFormat reads the longest valid prefix, so 12abc gives 12,
     * and longValue drops any fraction. Text with no numeric start returns defaultValue.
     */
    public static long String2Long(String str, long defaultValue) {
        if (str == null || str.equals(""))
            return defaultValue;

        try {
            NumberFormat df = DecimalFormat.getNumberInstance();
            return df.parse(str).longValue();
        } catch (ParseException e) {
            return defaultValue;
        }
    }

    /**
     * Parses with the locale built from de_ch and CH, and unparseable text gives 0. Unlike
     * String2Decimal there is no null check, so null input is not turned into 0.
     */
    public static float StringToFloat(String str) {
        try {
            NumberFormat df = DecimalFormat.getNumberInstance(new Locale("de_ch", "CH"));
            return df.parse(str).floatValue();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static double String2Decimal(String str) {
        return String2Decimal(str, 0);
    }

    /**
     * Null or empty text gives defaultValue. Otherwise the text is parsed with the same locale as
     * StringToFloat, the longest valid prefix is read, and defaultValue is returned when no number
     * starts the text.
     */
    public static double String2Decimal(String str, double defaultValue) {
        if (str == null || str.equals(""))
            return defaultValue;

        try {
            NumberFormat df = DecimalFormat.getNumberInstance(new Locale("de_ch", "CH"));
            return df.parse(str).doubleValue();
        } catch (ParseException e) {
            return defaultValue;
        }
    }

    /**
     * Always two decimals, rounded half-up by Formatter, in that same locale.
     */
    public static String FormatDecimal(Double d) {
        return String.format(new Locale("de_ch", "CH"), "%.2f", d);
    }

    /**
     * Shows a dismissable alert whose single OK button only closes it. Nothing is shown once the
     * activity is finishing, and any exception while building or showing the dialog is swallowed.
     * The progress dialog is hidden in every case.
     */
    public static void ShowMessage(String message, final Activity activity) {
        if (!activity.isFinishing()) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.msgTitle));
                builder.setMessage(message);
                builder.setCancelable(true);
                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } catch (Exception e) {
            }
        }
        HideHourglass();
    }

    /**
     * Works like ShowMessage, but OK also finishes the activity. The dialog is cancelable, so
     * dismissing it with back skips the click handler and leaves the activity open. Exceptions are
     * not caught here.
     */
    public static void ShowMessageFinish(String message, final Activity activity) {
        if (!activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.msgTitle));
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    activity.finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Creates and shows the shared indeterminate dialog only when none is active, so repeated
     * calls keep the first dialog. The message prefers the cached translation under Loading,
     * filled by SetSettingsTranslatedTexts, and falls back to the string resource. Any exception
     * is swallowed.
     */
    public static void ShowHourglass(final Activity activity) {
        try {
            if (mdlgHourglass == null) {
                mdlgHourglass = new ProgressDialog(activity);

                if (Settings().TranslatedTexts().containsKey("Loading")) {
                    mdlgHourglass.setMessage(Settings().TranslatedTexts().get("Loading"));
                }
                else {
                    mdlgHourglass.setMessage(activity.getString(R.string.Loading));
                }

                mdlgHourglass.setIndeterminate(true);
                // Being cancelable lets back cancel the wait, while touches outside the dialog are
                // ignored.
                mdlgHourglass.setCancelable(true);
                mdlgHourglass.setCanceledOnTouchOutside(false);
                mdlgHourglass.show();
                // The listener is attached after show; it only has to be in place before the
                // dialog is cancelled.
                mdlgHourglass.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clears the field only if it still points at this dialog, so a newer
                        // dialog created after this one was cancelled stays tracked.
                        if (mdlgHourglass == dialog) mdlgHourglass = null;
                        // A cancel triggered by HideHourglass only consumes the flag. A cancel by
                        // the user finishes the current activity, unless the activity's simple
                        // name equals MainActivity, ignoring case.
                        if (mblnNormalCancel) {
                            mblnNormalCancel = false;
                        } else if (!activity.getClass().getSimpleName().equalsIgnoreCase("MainActivity")) {
                            activity.finish();
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * True while the shared dialog reference is set; HideHourglass or the cancel listener clears
     * it.
     */
    public static boolean IsHourglassActive() {
        if(mdlgHourglass == null) {
            return false;
        }
        return true;
    }

    /**
     * Raises the normal-cancel flag before cancelling, so the listener does not finish the
     * activity, then drops the reference at once so the next ShowHourglass builds a new dialog.
     * Does nothing when no dialog is set.
     */
    public static void HideHourglass() {
        try {
            if (mdlgHourglass != null) {
                mblnNormalCancel = true;
                mdlgHourglass.cancel();
                mdlgHourglass = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Compares the stored modification time of each tracked path with the file on disk. Missing
     * files are removed from the map and entries whose stored value is not a number are skipped.
     * Changed files are returned as absolute paths, and their stored time is moved to the current
     * one. The updated map is saved back, so a later call returns a file only if it changed again.
     * Paths that are not already in the map are never reported.
     */
    public static ArrayList<String> GetChangedFiles() {

        ArrayList<String> alstFiles = new ArrayList<String>();

        HashMap<String, String> hshFiles = Settings().DocumentChangeDates();

        if ((hshFiles == null) || (hshFiles.isEmpty())) {
            return alstFiles;
        }

        Iterator it = hshFiles.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            Date dteStoredDate;
            File newFile = new File(pairs.getKey().toString());

            //remove from hash if file does not exist anymore
            if (!newFile.exists()) { it.remove(); continue; }

            Date dteFileDate = new Date(newFile.lastModified());
            try { dteStoredDate = new Date(Long.parseLong(pairs.getValue().toString())); }
            catch (Exception e) { continue; }

            // Any difference counts as a change, including a file time that went backwards.
            if (dteFileDate.compareTo(dteStoredDate) != 0) {
                alstFiles.add(newFile.getAbsolutePath());
                // Replacing the value of an existing key is not a structural change, so the
                // entry-set iterator stays valid; only it.remove deletes entries during the loop.
                hshFiles.put(pairs.getKey().toString(), Long.toString(newFile.lastModified()));
            }
        }

        //persist the hashmap for the next run
        Settings().DocumentChangeDates(hshFiles);

        return alstFiles;
    }

    /**
     * Reports the top stack frame's method and line, with the activity's simple name as the class,
     * so the class is the screen where the exception was caught, not necessarily where it was
     * thrown. With an empty stack trace both fields are empty strings, and the description is
     * ex.getMessage(), which can be null.
     */
    public static void ReportMobileException(final Activity activity, Exception ex) {
        String strMethodName = "";
        String strLineNumber = "";

        if (ex.getStackTrace().length > 0) {
            strMethodName = ex.getStackTrace()[0].getMethodName();
            strLineNumber = String.valueOf(ex.getStackTrace()[0].getLineNumber());
        }

        ReportMobileException(activity, activity.getClass().getSimpleName(), strMethodName, strLineNumber, ex.getMessage());
    }

    /**
     * Sends the report to the notification service and hides the progress dialog whether the call
     * succeeds or fails. The request depends on ServerVersion: from 3.7 the detailed call also
     * carries LineNumber, from 3.5 the plain call goes without it, and below 3.5 nothing is sent
     * and the dialog is hidden at once. A short German toast is shown in every case, before any
     * answer arrives.
     */
    public static void ReportMobileException(final Activity activity, String strClassName, String strMethodName, String strLineNumber, String strDescription) {
        // Passed to SendData as its last argument for every request made here.
        boolean blnOneTryOnly = true;

        // If a dialog is already active this call does nothing, and the listeners below still hide
        // that shared dialog.
        ShowHourglass(activity);
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        clsConnection objConnection = new clsConnection(activity, connMgr, "NotificationService.asmx");
        objConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> lstError) {
                HideHourglass();
            }

            @Override
            public void OnData(final JSONObject jsnResult, HashMap<String, clsRequestSettings> hshRequests, ArrayList<UIText> alstUIText) {
                HideHourglass();
            }
        });
        HashMap<String, String> hshParam = new HashMap<String, String>();
        hshParam.put("ClassName", strClassName);
        hshParam.put("MethodName", strMethodName);
        hshParam.put("Description", strDescription);
        if (Settings().ServerVersion() >= 3.7) {
            hshParam.put("LineNumber", strLineNumber);
            objConnection.SendData("LogMobileExceptionDetailed", hshParam, "/NotificationService.asmx", blnOneTryOnly);
        } else if (Settings().ServerVersion() >= 3.5) {
            objConnection.SendData("LogMobileException", hshParam, "/NotificationService.asmx", blnOneTryOnly);
        } else {
            HideHourglass();
        }
        Toast.makeText(activity.getApplicationContext(), "Es ist ein Fehler aufgetreten", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the first entry whose Page equals strPage, or a new empty UIText when none matches,
     * so a non-null list always yields a non-null result.
     */
    public static UIText GetUITextsForPage(String strPage, ArrayList<UIText> alstUIText) {
        UIText objUIText = new UIText();
        for (final UIText curText : alstUIText) {
            if (curText.Page.equals(strPage)) {
                objUIText = curText;
                break;
            }
        }
        return objUIText;
    }

    /**
     * Replaces each value of lmap in place with its translation, keeping the old value when no key
     * matches. It returns lmap itself, so key order is preserved and the caller's map is changed.
     */
    public static LinkedHashMap<String, String> GetTranslatedTextMap(LinkedHashMap<String, String> lmap, ArrayList<UIText> alstUIText) {
        LinkedHashMap<String, String> lmapTransMap = new LinkedHashMap<String, String>();

        //Übersetze lmap und gib gleiche Liste wieder zurück
        for (Map.Entry<String, String> valueTest : lmap.entrySet()) {
            valueTest.setValue(GetTranslatedTextOfKey(valueTest.getKey(), alstUIText, valueTest.getValue()));
            lmapTransMap.put(valueTest.getKey(), valueTest.getValue());
        }
        return lmap;
    }

    /**
     * Searches every page in list order and returns the first value whose key equals strKey, so a
     * key found on two pages yields the earlier page's text. A null list or no match returns
     * strDefault.
     */
    public static String GetTranslatedTextOfKey(String strKey, ArrayList<UIText> alstUIText, String strDefault) {
        if (alstUIText == null)
            return strDefault;

        for (UIText row : alstUIText) {
            HashMap<String, String> hshValues = row.Values;
            for (Map.Entry<String, String> valueTest : hshValues.entrySet()) {
                if (valueTest.getKey().equals(strKey)) {
                    String keyValue = valueTest.getValue();
                    // The regex matches a backslash followed by n, so a stored backslash-n pair
                    // becomes a real line break: Line1, backslash-n, Line2 arrives as one line and
                    // leaves as two.
                    return keyValue.replaceAll("\\\\n", "\n"); // wohl ein ".replace" genügt noch besser
                }
            }
        }
        return strDefault;
    }

    /**
     * Runs the same search as GetTranslatedTextOfKey, limited to rows whose Page equals strPage;
     * the same key on another page is ignored and strDefault is returned.
     */
    public static String GetTranslatedTextOfPageAndKey(String strKey, String strPage, ArrayList<UIText> alstUIText, String strDefault) {
        if (alstUIText == null)
            return strDefault;

        for (UIText row : alstUIText) {
            if (row.Page.equals(strPage)) {
                HashMap<String, String> hshValues = row.Values;
                for (Map.Entry<String, String> valueTest : hshValues.entrySet()) {
                    if (valueTest.getKey().equals(strKey)) {
                        String strValue = valueTest.getValue();
                        return strValue.replaceAll("\\\\n", "\n"); // wohl ein ".replace" genügt noch besser
                    }
                }
            }
        }
        return strDefault;
    }

    /**
     * Strips every occurrence of Activity from the class name, so MainActivity gives Main. This
     * matches SetTranslatedTexts, which pairs a Page with its activity by appending Activity.
     */
    public static String GetPageName(Activity activity){
        String strClassName = activity.getClass().getSimpleName();
        return strClassName.replace("Activity", "");
    };

    /**
     * The characters at index 1 and 2 of the serial give the type, so a serial whose second and
     * third characters are 61 gives 61. The value 00 is resolved by the last character: 1, 2 and 3
     * map to 60, 61 and 62, and anything else to -1. An empty string gives -1. A shorter non-empty
     * string or non-digit characters throw.
     */
    public static int GetLicenseType(String strLicenseType){
        int intSerialNumber = -1;
        if(!strLicenseType.equalsIgnoreCase("")) {
            intSerialNumber = Integer.parseInt(strLicenseType.subSequence(1, 3).toString(), 10);
        }

        // 60 -> Lizenz mobile light
        // 61 -> Lizenz mobile standard
        // 62 -> Lizenz mobile Premium
        if(intSerialNumber == 0){
            int intLastLicenseType = Integer.parseInt(strLicenseType.subSequence(strLicenseType.length()-1, strLicenseType.length()).toString(), 10);
            switch (intLastLicenseType){
                case 1:
                    intSerialNumber = 60;
                    break;
                case 2:
                    intSerialNumber = 61;
                    break;
                case 3:
                    intSerialNumber = 62;
                    break;
                default:
                    intSerialNumber = -1;
                    break;
            }
        }
        return intSerialNumber;
    }

    /**
     * Linear search for the first entry holding the given value. HashMap order is unspecified, so
     * with duplicate values the key returned is not fixed. No match gives the empty string.
     */
    public static String GetKeyFromValueHashMap(String value, HashMap<String, String> hmap) {
        for (Map.Entry<String, String> entry : hmap.entrySet()) {
            if (entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Same search over a LinkedHashMap, so with duplicate values the key inserted earliest wins.
     */
    public static String GetKeyFromValueLinkedHashMap(String value, LinkedHashMap<String, String> hmap) {
        for (Map.Entry<String, String> entry : hmap.entrySet()) {
            if (entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Builds the icon choices for a license type as icon tag to label, in display order; the tags
     * match the second value of MenuOptionEnum. Type 60 offers four entries, 61 nine, 62 ten
     * including Team, and any other value only the empty choice.
     */
    public static LinkedHashMap<String, String> GetMenuIconMap(int intSerialNumber){
        LinkedHashMap<String, String> lstIconMapping = new LinkedHashMap<String, String>();

        switch(intSerialNumber){
            case 60://Variante Light
                lstIconMapping.put("iconEmpty","<LEER>");
                lstIconMapping.put("iconExpenses","Spesen");
                lstIconMapping.put("iconMenge","Menge");
                lstIconMapping.put("iconKostOp","Kost/Op abschliessen");
                break;
            case 61://Variante Standard
                lstIconMapping.put("iconEmpty","<LEER>");
                lstIconMapping.put("iconBarcode","Barcode");
                lstIconMapping.put("iconRaport","Rapport");
                lstIconMapping.put("iconKamera","Kamera");
                lstIconMapping.put("iconNote","Notizen / Fotos");
                lstIconMapping.put("iconMaterial","Material");
                lstIconMapping.put("iconExpenses","Spesen");
                lstIconMapping.put("iconMenge","Menge");
                lstIconMapping.put("iconKostOp","Kost/Op abschliessen");
                break;
            case 62://Variante Premium
                lstIconMapping.put("iconEmpty","<LEER>");
                lstIconMapping.put("iconTeam","Team");
                lstIconMapping.put("iconBarcode","Barcode");
                lstIconMapping.put("iconRaport","Rapport");
                lstIconMapping.put("iconKamera","Kamera");
                lstIconMapping.put("iconNote","Notizen / Fotos");
                lstIconMapping.put("iconMaterial","Material");
                lstIconMapping.put("iconExpenses","Spesen");
                lstIconMapping.put("iconMenge","Menge");
                lstIconMapping.put("iconKostOp","Kost/Op abschliessen");
                break;
            default:
                lstIconMapping.put("iconEmpty","<LEER>");
                break;
        }
        return lstIconMapping;
    }

    /**
     * Maps each menu option to whether the license allows it, and Selectable is always true. For
     * 60 and 61 some options are fixed to true or false and the rest follow the ini list through
     * getMainMenuIniSetting. For 62 every option except Barcode follows the list, and
     * NotSelectable gets no entry, so looking it up returns null. Any other license type disables
     * every option.
     */
    public static HashMap<MenuOptionEnum, Boolean> getAllowedMenuOptions(int intSerialNumber, String strMainMenuIniSettings){
        HashMap<MenuOptionEnum, Boolean> lstMenuOptions = new HashMap<>();
        lstMenuOptions.put(MenuOptionEnum.Selectable, true);

        switch (intSerialNumber) {
            case 60: //Light
                lstMenuOptions.put(MenuOptionEnum.NotSelectable, true);
                lstMenuOptions.put(MenuOptionEnum.Spesen, getMainMenuIniSetting(strMainMenuIniSettings, MenuOptionEnum.Spesen));
                lstMenuOptions.put(MenuOptionEnum.Menge, getMainMenuIniSetting(strMainMenuIniSettings,MenuOptionEnum.Menge));
                lstMenuOptions.put(MenuOptionEnum.CostOpAbschliessen, getMainMenuIniSetting(strMainMenuIniSettings,MenuOptionEnum.CostOpAbschliessen));
                lstMenuOptions.put(MenuOptionEnum.Barcode, false);
                lstMenuOptions.put(MenuOptionEnum.Kamera, false);
                lstMenuOptions.put(MenuOptionEnum.Material, false);
                lstMenuOptions.put(MenuOptionEnum.Rapport, false);
                lstMenuOptions.put(MenuOptionEnum.NotizenFotos, false);
                lstMenuOptions.put(MenuOptionEnum.Team, false);
                break;
            case 61: //Standard
                lstMenuOptions.put(MenuOptionEnum.NotSelectable, true);
                lstMenuOptions.put(MenuOptionEnum.Spesen, getMainMenuIniSetting(strMainMenuIniSettings, MenuOptionEnum.Spesen));
                lstMenuOptions.put(MenuOptionEnum.Menge, getMainMenuIniSetting(strMainMenuIniSettings,MenuOptionEnum.Menge));
                lstMenuOptions.put(MenuOptionEnum.CostOpAbschliessen, getMainMenuIniSetting(strMainMenuIniSettings,MenuOptionEnum.CostOpAbschliessen));
                lstMenuOptions.put(MenuOptionEnum.Barcode, true);
                // Kamera is switched by the NotizenFotos code rather than its own code 2, so the
                // two rise and fall together; the same holds for 62.
                lstMenuOptions.put(MenuOptionEnum.Kamera, getMainMenuIniSetting(strMainMenuIniSettings,MenuOptionEnum.NotizenFotos));
                lstMenuOptions.put(MenuOptionEnum.Material, getMainMenuIniSetting(strMainMenuIniSettings,MenuOptionEnum.Material));
                lstMenuOptions.put(MenuOptionEnum.Rapport, getMainMenuIniSetting(strMainMenuIniSettings,MenuOptionEnum.Rapport));
                lstMenuOptions.put(MenuOptionEnum.NotizenFotos, getMainMenuIniSetting(strMainMenuIniSettings,MenuOptionEnum.NotizenFotos));
                lstMenuOptions.put(MenuOptionEnum.Team, false);
                break;
            case 62: //Premium
                lstMenuOptions.put(MenuOptionEnum.Spesen, getMainMenuIniSetting(strMainMenuIniSettings, MenuOptionEnum.Spesen));
                lstMenuOptions.put(MenuOptionEnum.Menge, getMainMenuIniSetting(strMainMenuIniSettings,MenuOptionEnum.Menge));
                lstMenuOptions.put(MenuOptionEnum.CostOpAbschliessen, getMainMenuIniSetting(strMainMenuIniSettings,MenuOptionEnum.CostOpAbschliessen));
                lstMenuOptions.put(MenuOptionEnum.Barcode, true);
                lstMenuOptions.put(MenuOptionEnum.Kamera, getMainMenuIniSetting(strMainMenuIniSettings,MenuOptionEnum.NotizenFotos));
                lstMenuOptions.put(MenuOptionEnum.Material, getMainMenuIniSetting(strMainMenuIniSettings,MenuOptionEnum.Material));
                lstMenuOptions.put(MenuOptionEnum.Rapport, getMainMenuIniSetting(strMainMenuIniSettings,MenuOptionEnum.Rapport));
                lstMenuOptions.put(MenuOptionEnum.NotizenFotos, getMainMenuIniSetting(strMainMenuIniSettings,MenuOptionEnum.NotizenFotos));
                lstMenuOptions.put(MenuOptionEnum.Team, getMainMenuIniSetting(strMainMenuIniSettings,MenuOptionEnum.Team));
                break;
            default:
                lstMenuOptions.put(MenuOptionEnum.NotSelectable, true);
                lstMenuOptions.put(MenuOptionEnum.Spesen, false);
                lstMenuOptions.put(MenuOptionEnum.Menge, false);
                lstMenuOptions.put(MenuOptionEnum.CostOpAbschliessen, false);
                lstMenuOptions.put(MenuOptionEnum.Barcode, false);
                lstMenuOptions.put(MenuOptionEnum.Kamera, false);
                lstMenuOptions.put(MenuOptionEnum.Material, false);
                lstMenuOptions.put(MenuOptionEnum.Rapport, false);
                lstMenuOptions.put(MenuOptionEnum.NotizenFotos, false);
                lstMenuOptions.put(MenuOptionEnum.Team, false);
        }
        return lstMenuOptions;
    }

    /**
     * Compares the text with each option's numeric code as a decimal string, so 3 gives
     * NotizenFotos. Nothing is parsed, so text such as 03 or a padded number matches nothing and
     * yields Selectable, and no NumberFormatException can arise.
     */
    private static  MenuOptionEnum getMainMenuOptionsFromString(String strNumber) {
        for (MenuOptionEnum curOption : MenuOptionEnum.values()) {
            if (Integer.toString(curOption.getMenuOption().first).equals(strNumber))
                return curOption;
        }
        return MenuOptionEnum.Selectable;
    }

    /**
     * Splits the ini value on semicolons and reports whether any part names the given option, and
     * an empty setting enables every option. For 0;5, Spesen and Menge are true and Rapport is
     * false. Unknown parts resolve to Selectable, so asking for Selectable returns true whenever
     * any part is unknown.
     */
    public static boolean getMainMenuIniSetting(String strSetting, MenuOptionEnum menuEnum) {
        String[] arrOptions = strSetting.split(";");
        if ((arrOptions.length == 1) && (arrOptions[0].equals("")))
            return true;

        for (String curNumber : arrOptions) {
            if (getMainMenuOptionsFromString(curNumber) == menuEnum)
                return true;
        }
        return false;
    }

    /**
     * Looks up an option by its icon tag, so iconNote gives NotizenFotos; an unknown tag gives
     * Selectable.
     */
    public static MenuOptionEnum getEnumFromString(String strCode) {
        for (MenuOptionEnum menuOption : MenuOptionEnum.values()) {
            if (menuOption.getMenuOption().second.equals(strCode)){
                return menuOption;
            }
        }
        return MenuOptionEnum.Selectable;
    }

    /**
     * Rebuilds the permissions from the current serial number and ini menu setting on each call. A
     * missing entry makes the Boolean unboxing throw, which is caught and counted as not allowed,
     * as happens for NotSelectable under type 62.
     */
    private static boolean checkAllowedMenuIcon(MenuOptionEnum tag) {
        HashMap<MenuOptionEnum, Boolean>  lstMenuOptions = getAllowedMenuOptions(GetLicenseType(Settings().SerialNumber()), Settings().IniMenuSettings());
        try {
            if (lstMenuOptions.get(tag))
                return true;
        } catch (Exception e){
        }
        return false;
    }

    /**
     * Sets one of the four icon slots in Settings. A non-empty strMenuIcon that names an option
     * fixes the slot: it is not selectable and shows that option's tag if the license allows it,
     * otherwise iconNotSelectable. An empty or unknown code leaves the slot selectable, showing
     * the tag in strCurrentLogin if that option is allowed, otherwise iconEmpty. Code 1 under type
     * 60 gives iconNotSelectable and false. An empty code with login iconExpenses under type 61
     * and an empty ini gives iconExpenses and true.
     */
    public static void setMenuIcon(String strCurrentLogin, String strMenuIcon, MenuIconEnum mie) {

        MenuOptionEnum selectedMenuOption = MenuOptionEnum.Selectable;
        if (!strMenuIcon.isEmpty()) {
            try {
                selectedMenuOption = getMainMenuOptionsFromString(strMenuIcon);
            } catch (NumberFormatException ex) {
                selectedMenuOption = MenuOptionEnum.Selectable;
            }
        }

        boolean blnSelectable;
        String strMenuTag;
        if (selectedMenuOption != MenuOptionEnum.Selectable) {
            blnSelectable = false;
            if (checkAllowedMenuIcon(selectedMenuOption))
                strMenuTag = selectedMenuOption.getMenuOption().second;
            else
                strMenuTag = MenuOptionEnum.NotSelectable.getMenuOption().second;
        } else {
            blnSelectable = true;
            if (strCurrentLogin.isEmpty()) {
                strMenuTag = MenuOptionEnum.Selectable.getMenuOption().second;
            } else if (checkAllowedMenuIcon(getEnumFromString(strCurrentLogin))) {
                strMenuTag = getEnumFromString(strCurrentLogin).getMenuOption().second;
            } else {
                strMenuTag = MenuOptionEnum.Selectable.getMenuOption().second;
            }
        }

        // Each slot writes its tag and its selectable flag together, so the two never diverge.
        switch (mie) {
            case IconMenu1:
                Settings().IconMenu1(strMenuTag);
                Settings().IconMenu1Selectable(blnSelectable);
                break;
            case IconMenu2:
                Settings().IconMenu2(strMenuTag);
                Settings().IconMenu2Selectable(blnSelectable);
                break;
            case IconMenu3:
                Settings().IconMenu3(strMenuTag);
                Settings().IconMenu3Selectable(blnSelectable);
                break;
            case IconMenu4:
                Settings().IconMenu4(strMenuTag);
                Settings().IconMenu4Selectable(blnSelectable);
                break;

        }

    }

    /**
     * Caches the texts needed outside any specific screen in Settings under fixed keys. Each text
     * comes from the given page of alstUIText, or else from the app's string resource.
     * ShowHourglass reads Loading, and Get4TeamMessage reads the two team templates from this map,
     * so this must run before Get4TeamMessage. Existing entries are kept and these keys are
     * overwritten.
     */
    public static void SetSettingsTranslatedTexts(ArrayList<UIText> alstUIText, Activity activity, String UIPage) {
        HashMap<String, String> hmapTranslatedTexts = Settings().TranslatedTexts();
        if (hmapTranslatedTexts == null)
            hmapTranslatedTexts = new HashMap<>();

        hmapTranslatedTexts.put("Loading", GetTranslatedTextOfPageAndKey("Loading", UIPage, alstUIText, activity.getString(R.string.Loading)));
        hmapTranslatedTexts.put("msgNo", GetTranslatedTextOfPageAndKey("msgNo", UIPage, alstUIText, activity.getString(R.string.msgNo)));
        hmapTranslatedTexts.put("msgYes", GetTranslatedTextOfPageAndKey("msgYes", UIPage, alstUIText, activity.getString(R.string.msgYes)));
        hmapTranslatedTexts.put("msgSpesen4Team", GetTranslatedTextOfPageAndKey("msgSpesen4Team", UIPage, alstUIText, activity.getString(R.string.msgSpesen4Team)));
        hmapTranslatedTexts.put("msgTimEntry4Team", GetTranslatedTextOfPageAndKey("msgTimEntry4Team", UIPage, alstUIText, activity.getString(R.string.msgTimEntry4Team)));
        hmapTranslatedTexts.put("PermissionPhoneTitle", GetTranslatedTextOfPageAndKey("PermissionPhoneTitle", UIPage, alstUIText, activity.getString(R.string.PermissionPhoneTitle)));
        hmapTranslatedTexts.put("PermissionPhoneContent", GetTranslatedTextOfPageAndKey("PermissionPhoneContent", UIPage, alstUIText, activity.getString(R.string.PermissionPhoneContent)));
        hmapTranslatedTexts.put("PermissionKameraTitle", GetTranslatedTextOfPageAndKey("PermissionKameraTitle", UIPage, alstUIText, activity.getString(R.string.PermissionKameraTitle)));
        hmapTranslatedTexts.put("PermissionKameraContent", GetTranslatedTextOfPageAndKey("PermissionKameraContent", UIPage, alstUIText, activity.getString(R.string.PermissionKameraContent)));
        hmapTranslatedTexts.put("PermissionSpeicherTitle", GetTranslatedTextOfPageAndKey("PermissionSpeicherTitle", UIPage, alstUIText, activity.getString(R.string.PermissionSpeicherTitle)));
        hmapTranslatedTexts.put("PermissionSpeicherContent", GetTranslatedTextOfPageAndKey("PermissionSpeicherContent", UIPage, alstUIText, activity.getString(R.string.PermissionSpeicherContent)));
        hmapTranslatedTexts.put("PermissionStandortTitle", GetTranslatedTextOfPageAndKey("PermissionStandortTitle", UIPage, alstUIText, activity.getString(R.string.PermissionStandortTitle)));
        hmapTranslatedTexts.put("PermissionStandortContent", GetTranslatedTextOfPageAndKey("PermissionStandortContent", UIPage, alstUIText, activity.getString(R.string.PermissionStandortContent)));
        hmapTranslatedTexts.put("msgNoWLAN", GetTranslatedTextOfPageAndKey("msgNoWLAN", UIPage, alstUIText, activity.getString(R.string.msgNoWLAN)));
        // Written back because a fresh map is created when Settings had none.
        Settings().TranslatedTexts(hmapTranslatedTexts);
    }

    /**
     * Applies server texts to the views of the current activity. A row is used when its Page plus
     * Activity equals the activity's simple name. Each key is a view id name, optionally followed
     * by a bar and On or Off to target a Switch's on or off text. Any exception skips just that
     * key.
     */
    public static void SetTranslatedTexts(Activity activity, ArrayList<UIText> alstUIText) {
        for (UIText row : alstUIText) {
            if (row.Page.concat("Activity").equals(activity.getClass().getSimpleName())) {
                HashMap<String, String> hashValues = row.Values;
                for (Map.Entry<String, String> valueTest : hashValues.entrySet()) {
                    try {
                        String strElementID = valueTest.getKey();
                        String strElementAttribute = "";
                        if (strElementID.contains("|")) {
                            // The bar is escaped because split takes a regex; text after a second
                            // bar is ignored.
                            String[] arrKey = strElementID.split("\\|");
                            strElementID = arrKey[0];
                            strElementAttribute = arrKey[1];
                        }
                        int resID = activity.getResources().getIdentifier(strElementID, "id", activity.getPackageName());
                        View obj = activity.findViewById(resID);
                        String newValue = valueTest.getValue();
                        newValue = newValue.replaceAll("\\\\n", "\n"); // wohl ein ".replace" genügt noch besser

                        // The checks run from most to least specific. RadioButton and EditText
                        // both extend TextView, so they must come before the TextView case, and
                        // EditText gets a hint instead of text. A Switch without an attribute
                        // falls through to the TextView case and gets plain text.
                        if ((obj instanceof Switch) && (!strElementAttribute.equals(""))) {
                            Switch objSwitch = activity.findViewById(resID);
                            try {
                                // Clears the Switch's private cached layouts of its on and off
                                // texts so the new text is laid out again; if the fields are not
                                // found, the stack trace is printed and the text is still set.
                                Field mOnLayout = Switch.class.getDeclaredField("mOnLayout");
                                Field mOffLayout = Switch.class.getDeclaredField("mOffLayout");
                                mOnLayout.setAccessible(true);
                                mOffLayout.setAccessible(true);
                                mOnLayout.set(objSwitch, null);
                                mOffLayout.set(objSwitch, null);
                            } catch (NoSuchFieldException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }

                            // Any attribute other than On, including Off, sets the off text.
                            if (strElementAttribute.equals("On"))
                                objSwitch.setTextOn(newValue);
                            else
                                objSwitch.setTextOff(newValue);
                        } else if (obj instanceof RadioButton) {
                            ((RadioButton) obj).setText(newValue);
                        } else if (obj instanceof EditText) {
                            ((EditText) obj).setHint(newValue);
                        } else if (obj instanceof TextView) {
                            ((TextView) obj).setText(newValue);
                        }
                    } catch (final Exception e) {
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Decodes Base64 and reads one Java-serialized object. Any failure, including bad Base64 or an
     * unknown class, returns null, and callers cast the result themselves.
     */
    public static Object DeserializeDocument(String input) {
        Object obj;
        try {
            byte[] data = Base64.decode(input, Base64.DEFAULT);
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
            obj = ois.readObject();
            ois.close();
        } catch (Exception e) {
            obj = null;
        }
        return obj;
    }

    /**
     * BitmapFactory returns null for bytes it cannot decode, and invalid Base64 throws and is also
     * mapped to null. Any format BitmapFactory recognises is accepted, not only PNG.
     */
    public static Bitmap DeserializePNG(String input) {
        Bitmap bitmap;
        try {
            byte[] data = Base64.decode(input, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * PNG is lossless, so the quality value 90 has no effect. Base64.DEFAULT wraps lines, so the
     * string contains line breaks. A failure, such as a null bitmap, yields the empty string.
     */
    public static String SerializePNG(Bitmap bitmap) {
        String result;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, byteArrayOutputStream);
            result = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * Same as SerializePNG but as JPEG at quality 90, which is lossy, so a round trip through
     * DeserializePNG does not return identical pixels.
     */
    public static String SerializeJPG(Bitmap bitmap) {
        String result;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
            result = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * Reads the whole file into memory, so its size is bounded by the available heap; a missing or
     * unreadable file yields the empty string.
     */
    public static String encodeFileToBase64Binary(File file) {
        String encodedfile;
        try {
            byte[] bytes = FileUtils.readFileToByteArray(file);
            encodedfile = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
            encodedfile = "";
        }
        return encodedfile;
    }

    /**
     * On API 21 and later, colors the status bar from Settings. Team and foreigner users get the
     * text title on brown or blue with the logo hidden; any other state, the owner included, gets
     * the logo. The layout must contain imgTitle and lblMainTitle.
     */
    public static void SetTitle(Activity activity) {
        ImageView imgTitle = activity.findViewById(R.id.imgTitle);
        TextView lblMainTitle = activity.findViewById(R.id.lblMainTitle);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Settings().StatusBarColor());
        }

        switch (Settings().UserState()) {
            case UserState_Team:
                imgTitle.setVisibility(View.INVISIBLE);
                lblMainTitle.setText(Settings().Title());
                lblMainTitle.setBackgroundColor(activity.getResources().getColor(R.color.BackgroundBrown));
                lblMainTitle.setVisibility(View.VISIBLE);
                break;
            case UserState_Foreigner:
                imgTitle.setVisibility(View.INVISIBLE);
                lblMainTitle.setText(Settings().Title());
                lblMainTitle.setBackgroundColor(activity.getResources().getColor(R.color.BackgroundBlue));
                lblMainTitle.setVisibility(View.VISIBLE);
                break;
            default:
                SetTitleDefault(activity);
                break;
        }
    }

    /**
     * Shows the logo and hides the text title; INVISIBLE keeps the label's space in the layout.
     */
    public static void SetTitleDefault(Activity activity) {
        ImageView imgTitle = activity.findViewById(R.id.imgTitle);
        TextView lblMainTitle = activity.findViewById(R.id.lblMainTitle);

        imgTitle.setVisibility(View.VISIBLE);
        lblMainTitle.setVisibility(View.INVISIBLE);
    }

    /**
     * True for anything Double.parseDouble accepts, including surrounding spaces, exponents such
     * as 1e3, NaN and Infinity, but false for a comma decimal such as 1,5. Null makes parseDouble
     * throw NullPointerException, which is not caught.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Lists each team member on a dash-prefixed line and inserts the list into the cached template
     * as its format argument. The templates are filled by SetSettingsTranslatedTexts, and a
     * missing template makes String.format throw.
     */
    public static String Get4TeamMessage(Activity activity, boolean blnSpesen) {
        StringBuilder sbrCurrentTeam = new StringBuilder();
        for (String curTeamMember : Settings().TeamMembers()) {
            sbrCurrentTeam.append("- ").append(curTeamMember).append("\n");
        }
        if(blnSpesen) {
            return String.format(Settings().TranslatedTexts().get("msgSpesen4Team"), sbrCurrentTeam);
        } else {
            return String.format(Settings().TranslatedTexts().get("msgTimEntry4Team"), sbrCurrentTeam);
        }
    }

    /**
     * The platform line separator, a single newline on Android.
     */
    public static String LineSeparator() {
        return System.getProperty("line.separator");
    }

    /**
     * Selects the title style in SetTitle: Team and Foreigner get a colored text title, and Owner
     * gets the logo.
     */
    public enum UserStateEnum {
        UserState_Owner,
        UserState_Team,
        UserState_Foreigner
    }

    public enum LoginStateEnum {
        LoginState_None,
        LoginState_OK,
        LoginState_Failed,
        LoginState_NoConnection,
        LoginState_WrongSN
    }

    /**
     * One value per menu icon slot; setMenuIcon maps each one to its pair of settings.
     */
    public enum MenuIconEnum{
        IconMenu1, IconMenu2, IconMenu3, IconMenu4
    }

    /**
     * Each option carries a numeric code, used in the semicolon ini list and in strMenuIcon, and
     * an icon tag, stored in the settings and used as a key in GetMenuIconMap. Both are found by
     * linear search where the first match wins, so a duplicate would hide the later option.
     */
    public enum MenuOptionEnum {
        Spesen(new Pair<Integer, String>(0, "iconExpenses")),
        Rapport(new Pair<Integer, String>(1, "iconRaport")),
        Kamera(new Pair<Integer, String>(2, "iconKamera")),
        NotizenFotos(new Pair<Integer, String>(3, "iconNote")),
        Material(new Pair<Integer, String>(4, "iconMaterial")),
        Menge(new Pair<Integer, String>(5, "iconMenge")),
        CostOpAbschliessen(new Pair<Integer, String>(6, "iconKostOp")),
        Team(new Pair<Integer, String>(7, "iconTeam")),
        Barcode(new Pair<Integer, String>(8, "iconBarcode")),
        /**
         * Selectable (100) is also the fallback for unknown codes and tags. NotSelectable (101)
         * marks a slot whose option the license does not allow, and it has no entry in
         * GetMenuIconMap.
         */
        Selectable(new Pair<Integer, String>(100, "iconEmpty")),
        NotSelectable(new Pair<Integer, String>(101, "iconNotSelectable"));

        private Pair<Integer, String> MenuOption;
        public Pair<Integer, String> getMenuOption() {return MenuOption;}
        MenuOptionEnum(Pair<Integer, String> pMenuOption) {MenuOption = pMenuOption;}
    }
}
