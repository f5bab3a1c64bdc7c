/*
 * Wraps the server's time-entry commands. Each public method packs its arguments into a string
 * map, installs a listener on the one shared connection, and then sends a named command. Replies
 * arrive through IConnectionListener. OnData turns the JSON payload and the settings map into the
 * nested result types and hands them to the caller's listener, while OnError passes failures to
 * HandleError from Base. Because mConnection is shared, each request has to set its own listener
 * before it calls SendData, so that the reply goes to that request's handler.
 */
package ch.gardatra.mobile.admiamobileterminal.TimeEntry.Request;

import android.app.Activity;
import android.util.Pair;

import ch.gardatra.mobile.admiamobileterminal.IConnectionListener;
import ch.gardatra.mobile.admiamobileterminal.JSON.JSONHelper;
import ch.gardatra.mobile.admiamobileterminal.Request.Base;
import ch.gardatra.mobile.admiamobileterminal.Request.SettingsBase;
import ch.gardatra.mobile.admiamobileterminal.UIText;
import ch.gardatra.mobile.admiamobileterminal.clsConnection;
import ch.gardatra.mobile.admiamobileterminal.clsRequestError;
import ch.gardatra.mobile.admiamobileterminal.clsRequestSettings;
import ch.gardatra.mobile.admiamobileterminal.clsStatic;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request extends Base {

    /**
     * Created once in the constructor and reused by all four request methods. Each method replaces
     * the listener on it just before sending.
     */
    private clsConnection mConnection;

    public Request(Activity aActivity) {
        super(aActivity);
        mConnection =  clsConnection.CreateConnection(aActivity);
    }

    /**
     * Asks the server for the activity rows in a range of time records and dates. The reply is
     * parsed into a GetData list plus GetSettings for aListener. Both Long IDs are converted with
     * toString, so a null aIDZeiten or aIDZeitenEnd throws NullPointerException before anything is
     * sent.
     */
    public void GetData(final String aAction, final Long aIDZeiten, final Long aIDZeitenEnd, final Date aDateFrom, final Date aDateTo, final IRequestGetDataListener aListener) {

        // This double-brace initializer builds an anonymous HashMap subclass that captures the
        // final parameters. All values are strings, because the connection takes a
        // String-to-String map.
        final HashMap<String, String> aParam = new HashMap<String, String>() {{
            put("Action",       aAction);
            put("IDZeiten",     aIDZeiten.toString());
            put("IDZeitenEnd",  aIDZeitenEnd.toString());
            put("DateFrom",     clsStatic.FormatDate(aDateFrom));
            put("DateTo",       clsStatic.FormatDate(aDateTo));
        }};

        mConnection.setListener(new IConnectionListener() {
            // Only the first error in the list decides which path runs, and get(0) throws
            // IndexOutOfBoundsException if the list is empty. Every other error number goes to
            // HandleError, as in the other requests.
            @Override
            public void OnError(List<clsRequestError> aErrors) {
                // Error 50003 is handled by the basic error handling, which also finishes the activity
                if (aErrors.get(0).Number == 50003) {
                    clsStatic.BasicErrorHandlingAndFinish(aErrors, GetActivity());
                }
                else {
                    HandleError(aErrors);
                }
            }

            @Override
            public void OnData(JSONObject aData, HashMap<String, clsRequestSettings> aSettings, ArrayList<UIText> aUIText) {
                // When AsArray returns null, the loop is skipped. The listener still receives an
                // empty GetData together with the settings and UI texts, so callers never get a
                // null list.
                JSONArray oList = JSONHelper.AsArray(aData, "TimeEntry");
                GetData oData = new GetData();
                if (oList != null){
                    for (int i = 0; i < oList.length(); i += 1) {
                        // Rows are added in array order, so index i of the result matches element
                        // i of the "TimeEntry" array.
                        oData.AddData(oList.optJSONObject(i));
                    }
                }
                aListener.OnData(oData, new GetSettings(aSettings), aUIText);
            }
        });

        // The listener must already be in place here, since it is the only route by which the
        // reply reaches aListener.
        mConnection.SendData("TimeEntry_GetActivityData_V36", aParam);

    }
    /**
     * Sends the selected order, cost centre and operation, and gets back the same shape of reply
     * as GetData. That shape is rows plus GetSettings, delivered to the same listener type. Unlike
     * GetData, every error goes straight to HandleError.
     */
    public void UpdateData(final Long aIDAuftrag, final Long aIDKostenstelle, final String aOperation, final IRequestGetDataListener aListener) {

        final HashMap<String, String> aParam = new HashMap<String, String>() {{
            put("IDAuftrag",        aIDAuftrag.toString());
            put("IDKostenstelle",   aIDKostenstelle.toString());
            put("Operation",        aOperation);
        }};

        mConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> aErrors) {
                HandleError(aErrors);
            }

            @Override
            public void OnData(JSONObject aData, HashMap<String, clsRequestSettings> aSettings, ArrayList<UIText> aUIText) {
                // The parsing matches GetData's handler step for step, so a change to the row
                // format has to be made in both places.
                JSONArray oList = JSONHelper.AsArray(aData, "TimeEntry");
                GetData oData = new GetData();
                if (oList != null){
                    for (int i = 0; i < oList.length(); i += 1) {
                        oData.AddData(oList.optJSONObject(i));
                    }
                }
                aListener.OnData(oData, new GetSettings(aSettings), aUIText);
            }
        });

        mConnection.SendData("TimeEntry_UpdateActivityData_V36", aParam);

    }
    /**
     * Sends one time or absence entry to be stored. Every boxed argument is turned into a string
     * with toString, so a null aIDZeiten, aIDZeitenEnd, aIDAuftrag, aIDAbsenz, aIDKostenstelle or
     * aHours throws before sending. The primitive booleans become "true" or "false".
     */
    public void Save(final String aAction, final boolean aIsAbsenz, final boolean aIsAuto, final Long aIDZeiten, final Long aIDZeitenEnd, final Long aIDAuftrag,
                     final Long aIDAbsenz, final Long aIDKostenstelle, final String aOperation, final Date aDateFrom, final Date aDateTo, final Date aTimeFrom, final Date aTimeTo,
                     final Double aHours, final boolean aIs4Team, final IRequestSaveListener aListener) {

        final HashMap<String, String> aParam = new HashMap<String, String>() {{
            put("Action",           aAction);
            put("IsAbsenz",         Boolean.toString(aIsAbsenz));
            put("IsAuto",           Boolean.toString(aIsAuto));
            put("IDZeiten",         aIDZeiten.toString());
            put("IDZeitenEnd",      aIDZeitenEnd.toString());
            put("DateFrom",         clsStatic.FormatDate(aDateFrom));
            put("DateTo",           clsStatic.FormatDate(aDateTo));
            put("TimeFrom",         clsStatic.FormatTime(aTimeFrom));
            put("TimeTo",           clsStatic.FormatTime(aTimeTo));
            // Double.toString uses a dot as the decimal separator whatever the device locale, so
            // 7.5 hours is sent as "7.5".
            put("Hours",            aHours.toString());
            put("Is4Team",          Boolean.toString(aIs4Team));
            put("IDAuftrag",        aIDAuftrag.toString());
            put("IDAbsenz",         aIDAbsenz.toString());
            put("IDKostenstelle",   aIDKostenstelle.toString());
            put("Operation",        aOperation);
        }};

        mConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> aErrors) {
                HandleError(aErrors);
            }

            @Override
            public void OnData(JSONObject aData, HashMap<String, clsRequestSettings> aSettings, ArrayList<UIText> aUIText) {
                // The reply payload and UI texts are discarded. The caller only receives the
                // settings map, wrapped in SaveSettings.
                aListener.OnData(new SaveSettings(aSettings));
            }
        });

        mConnection.SendData("TimeEntry_Save_V36", aParam);

    }
    /**
     * Asks whether the given range has a visum and whether it can be removed. The dates go through
     * FormatDateTime, not FormatDate, which the other requests use.
     */
    public void CheckVisum(final Date aDateFrom, final Date aDateTo, final IRequestCheckVisumListener aListener) {

        final HashMap<String, String> aParam = new HashMap<String, String>() {{
            put("DateFrom",   clsStatic.FormatDateTime(aDateFrom));
            put("DateTo",     clsStatic.FormatDateTime(aDateTo));
        }};
        mConnection.setListener(new IConnectionListener() {
            @Override
            public void OnError(List<clsRequestError> aErrors) {
                HandleError(aErrors);
            }

            @Override
            public void OnData(JSONObject aData, HashMap<String, clsRequestSettings> aSettings, ArrayList<UIText> aUIText) {
                aListener.OnData(new CheckVisumSettings(aSettings));
            }
        });

        mConnection.SendData("TimeEntry_CheckVisum_V36", aParam);

    }

    /**
     * Inner, non-static class, so it is created through the enclosing Request. In Java, field
     * initializers run right after super(aSettings) returns. Each flag is therefore converted once
     * at construction, and the getters only return the stored result.
     */
    public class GetSettings extends SettingsBase {
        private Boolean _DateFromEnabled                 = super.ConvertSetting2Boolean("DateFromEnabled");
        private Boolean _DateToEnabled                   = super.ConvertSetting2Boolean("DateToEnabled");
        private Boolean _TimeFromEnabled                 = super.ConvertSetting2Boolean("TimeFromEnabled");
        private Boolean _TimeToEnabled                   = super.ConvertSetting2Boolean("TimeToEnabled");
        private Boolean _AllowAuftragSelect              = super.ConvertSetting2Boolean("AllowAuftragSelect");
        private Boolean _AllowKostenstelleSelect         = super.ConvertSetting2Boolean("AllowKostenstelleSelect");
        private Boolean _AllowOperationSelect            = super.ConvertSetting2Boolean("AllowOperationSelect");
        private Boolean _EnableAuftragAbsenz             = super.ConvertSetting2Boolean("EnableAuftragAbsenz");
        private Boolean _CheckedAuftragAbsenz            = super.ConvertSetting2Boolean("CheckedAuftragAbsenz");
        private Boolean _CheckedAutoManuell              = super.ConvertSetting2Boolean("CheckedAutoManuell");
        private Boolean _EnableAutoManuell               = super.ConvertSetting2Boolean("EnableAutoManuell");
        private Boolean _EnableHours                     = super.ConvertSetting2Boolean("EnableHours");
        private Boolean _AllowAbsenzSelect               = super.ConvertSetting2Boolean("AllowAbsenzSelect");

        GetSettings(HashMap<String, clsRequestSettings> aSettings) {
            super(aSettings);
        }

        public Boolean DateFromEnabled() {
            return _DateFromEnabled;
        }
        public Boolean DateToEnabled() {
            return _DateToEnabled;
        }
        public Boolean TimeFromEnabled() {
            return _TimeFromEnabled;
        }
        public Boolean TimeToEnabled() {
            return _TimeToEnabled;
        }
        public Boolean AllowAuftragSelect() {
            return _AllowAuftragSelect;
        }
        public Boolean AllowKostenstelleSelect() {
            return _AllowKostenstelleSelect;
        }
        public Boolean AllowOperationSelect() {
            return _AllowOperationSelect;
        }
        public Boolean EnableAuftragAbsenz() {
            return _EnableAuftragAbsenz;
        }
        public Boolean CheckedAutoManuell() {
            return _CheckedAutoManuell;
        }
        public Boolean EnableAutoManuell() {
            return _EnableAutoManuell;
        }
        public Boolean CheckedAuftragAbsenz() {
            return _CheckedAuftragAbsenz;
        }
        public Boolean EnableHours() {
            return _EnableHours;
        }
        public Boolean AllowAbsenzSelect() {
            return _AllowAbsenzSelect;
        }
    }
    /**
     * Holds only the "Information" setting returned after a save, converted to a string when the
     * object is built.
     */
    public class SaveSettings extends SettingsBase {
        private String _Information = super.ConvertSetting2String("Information");
        SaveSettings(HashMap<String, clsRequestSettings> aSettings) {
            super(aSettings);
        }
        public String Information() {
            return _Information;
        }
    }
    /**
     * Holds the two visum flags from the CheckVisum reply, converted once when the object is
     * built.
     */
    public class CheckVisumSettings extends SettingsBase {
        private Boolean _HasVisum            = super.ConvertSetting2Boolean("HasVisum");
        private Boolean _IsVisumRemovable    = super.ConvertSetting2Boolean("IsVisumRemovable");

        CheckVisumSettings(HashMap<String, clsRequestSettings> aSettings) {
            super(aSettings);
        }
        public Boolean HasVisum() {
            return _HasVisum;
        }
        public Boolean IsVisumRemovable() {
            return _IsVisumRemovable;
        }
    }
    /**
     * Collects the rows of a GetData or UpdateData reply. The constructor is private, so only
     * Request's handlers create instances, and they fill them through AddData.
     */
    public class GetData {

        private ArrayList<Data> mData = new ArrayList<>();

        private GetData() {}

        void AddData(JSONObject aRow ) {
            mData.add(new Data(aRow));
        }
        /**
         * Returns the internal list itself, not a copy, so changes made by a caller show up in
         * this object.
         */
        public ArrayList<Data> List() {
            return mData;
        }

        /**
         * One time-entry row, built field by field from a JSON object in the constructor and
         * read-only after that.
         */
        public class Data {

            private Date _FromDate;
            private Date _ToDate;
            private Boolean _IsAbsenz;
            private Date _FromTime;
            private Date _ToTime;
            private List<Pair<String, String>> _BoundaryTime;
            private Date _SperrDatum;
            private Boolean _IsDateBlockedByChrono;
            private Boolean _HasVisum;
            private Boolean _IsVisumRemovable;
            private Double _Hour;
            private Long _IDAbsenz;
            private String _AbsenzText;
            private Long _IDAuftrag;
            private String _AuftragText;
            private Long _IDKostenstelle;
            private String _KostenstelleText;
            private String _OperationText;

            Data(JSONObject aRow) {
                // Created before any parsing, so BoundaryTime() returns an empty list, not null,
                // when the row has no boundary array.
                _BoundaryTime = new ArrayList<>();
                _FromDate = JSONHelper.GetDate(aRow, "FromDate");
                _ToDate = JSONHelper.GetDate(aRow, "ToDate");
                // Unlike the other boolean reads, this one passes true as an extra argument to
                // GetBoolean.
                _IsAbsenz = JSONHelper.GetBoolean(aRow, "IsAbsenz", true);
                // optString returns an empty string when the key is missing, so String2Time
                // receives "" rather than null.
                _FromTime = clsStatic.String2Time(aRow.optString("FromTime"));
                // Unlike FromTime, this passes clsStatic.MaxTime() as a second argument to
                // String2Time.
                _ToTime = clsStatic.String2Time(aRow.optString("ToTime"), clsStatic.MaxTime());
                _SperrDatum = JSONHelper.GetDate(aRow, "SperrDatum");
                _IsDateBlockedByChrono = JSONHelper.GetBoolean(aRow, "IsDateBlockedByChrono");
                _HasVisum = JSONHelper.GetBoolean(aRow, "HasVisum");
                _IsVisumRemovable = JSONHelper.GetBoolean(aRow, "IsVisumRemovable");
                // optDouble returns 0 when "Hour" is missing or not numeric. The value is then
                // boxed, so Hour() never returns null.
                _Hour = aRow.optDouble("Hour", 0);
                _IDAbsenz = JSONHelper.GetLong(aRow, "IDAbsenz");
                _AbsenzText = JSONHelper.GetString(aRow, "AbsenzText");
                _IDAuftrag = JSONHelper.GetLong(aRow, "IDAuftrag");
                _AuftragText = JSONHelper.GetString(aRow, "AuftragText");
                _IDKostenstelle = JSONHelper.GetLong(aRow, "IDKostenstelle");
                _KostenstelleText = JSONHelper.GetString(aRow, "KostenstelleText");
                _OperationText = JSONHelper.GetString(aRow, "OperationText");
                // Each entry has the form "first|second"
                JSONArray oBT = JSONHelper.AsArray(aRow, "BoundaryTimeFrom", "string");
                if (oBT != null) {
                    for (int i = 0; i < oBT.length(); i += 1) {
                        // split takes a regular expression, so the pipe is escaped; an unescaped
                        // "|" would split between every character. For example, "08:00|12:00"
                        // gives ["08:00", "12:00"]. An entry without a pipe gives a one-element
                        // array, and oPair[1] then throws ArrayIndexOutOfBoundsException. With
                        // "a|b|c", only a and b are kept.
                        String[] oPair = oBT.optString(i).split("\\|");
                        _BoundaryTime.add(new Pair<>(oPair[0], oPair[1]));
                    }
                }
            }

            public Date FromDate() {
                return _FromDate;
            }
            public Date ToDate() {
                return _ToDate;
            }
            public Boolean IsAbsenz() {
                return _IsAbsenz;
            }
            public Date FromTime() {
                return _FromTime;
            }
            public Date ToTime() {
                return _ToTime;
            }
            /**
             * Returns the internal list, not a copy, in the order of the source array.
             */
            public List<Pair<String, String>> BoundaryTime() {
                return _BoundaryTime;
            }
            public Date SperrDatum() {
                return _SperrDatum;
            }

            public Boolean IsDateBlockedByChrono() {
                return _IsDateBlockedByChrono;
            }
            public Boolean HasVisum() {
                return _HasVisum;
            }
            public Boolean IsVisumRemovable() {
                return _IsVisumRemovable;
            }
            public Double Hour() {
                return _Hour;
            }
            public Long IDAbsenz() {
                return _IDAbsenz;
            }
            public String AbsenzText() {
                return _AbsenzText;
            }
            public Long IDAuftrag() {
                return _IDAuftrag;
            }
            public String AuftragText() {
                return _AuftragText;
            }
            public Long IDKostenstelle() {
                return _IDKostenstelle;
            }
            public String KostenstelleText() {
                return _KostenstelleText;
            }
            public String OperationText() {
                return _OperationText;
            }
        }
    }
}
