/*
 * Sends Spesen requests to the server over one shared clsConnection and turns the JSON replies
 * into the typed holder classes nested below. Each request method builds a string argument map and
 * sets a listener whose OnError passes errors to HandleError from Base and whose OnData parses the
 * reply and calls the caller's listener. It then calls SendData with a method name chosen by
 * comparing clsStatic.Settings().ServerVersion() against fixed thresholds. Single records are
 * parsed by DetailData, lists by OverviewData and FilterData, and the settings map by the
 * SettingsBase subclasses. GetByCatalogID stores its parsed reply in selectedSpesenKatalog, which
 * a later ScanExpense on a 23.15 or newer server sends along with the photo.
 */
package ch.gardatra.mobile.admiamobileterminal.Spesen.Request;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import ch.gardatra.mobile.admiamobileterminal.IConnectionListener;
import ch.gardatra.mobile.admiamobileterminal.JSON.JSONHelper;
import ch.gardatra.mobile.admiamobileterminal.R;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request extends Base
{
    
    /**
     * The connection is created once per Request and reused by every request method, which each
     * set their own listener on it before sending.
     */
    public Request(Activity aContext) {
        super(aContext);
        mConnection = clsConnection.CreateConnection(aContext);
    };
    
    private clsConnection mConnection;
    
    /**
     * Filled only by a GetByCatalogID reply within this class. While it is non-null, ScanExpense
     * on a 23.15 or newer server flags the upload as a catalog item scan and sends this entry's
     * number and both descriptions.
     */
    public DetailData selectedSpesenKatalog = null;
    
    /**
     * Requests the list rows and the menu and filter settings. The caller gets an OverviewData, an
     * OverviewSettings built from the reply's settings map, and the translated texts.
     */
    public void GetOverview(final IRequestOverviewDataListener aListener) {
        mConnection.setListener(new IConnectionListener()
        {
            public void OnError(List<clsRequestError> aErrorList) {
                Request.this.HandleError(aErrorList);
            }

            public void OnData(JSONObject aResult, HashMap<String, clsRequestSettings> aSettings, ArrayList<UIText> aTranslatedTexts) {
                // With no JSON body, the listener still receives the settings and texts, but the
                // data argument is null rather than an empty list.
                if(aResult == null) {
                    aListener.OnData(null, new OverviewSettings(aSettings), aTranslatedTexts);
                }
                else {
                    // Rows are read from the "clsMiscellaneous" array. If that array is missing,
                    // the listener gets an OverviewData with an empty list.
                    JSONArray lArray = JSONHelper.AsArray(aResult, "clsMiscellaneous");
                    OverviewData lData = new OverviewData();
                    if(lArray != null){
                        for(int i = 0; i < lArray.length(); i++) {
                            lData.AddData(lArray.optJSONObject(i));
                        }
                    }
                    aListener.OnData(lData, new OverviewSettings(aSettings), aTranslatedTexts);
                }
            }
        });
        // Servers older than 3.6 use the old method name; 3.6 and newer use the _V36 variant.
        // Neither call takes any arguments.
        if(clsStatic.Settings().ServerVersion() < 3.6) {
            mConnection.SendData("Spesen_GetOverview", null);
        }
        else {
            mConnection.SendData("Spesen_GetOverview_V36", null);
        }
    }

    /**
     * Sends the filter choice to the server. aSelection, aOnlyAuftrag and aBezahlt must be
     * non-null, because they are converted with toString and unboxed below. Null dates are allowed
     * and are sent as empty strings.
     */
    public void SetFilter(final Integer aSelection, final Date aFrom, final Date aTo, final Boolean aOnlyAuftrag, final Boolean aBezahlt, final IRequestSetFilterListener aListener) {
        // Double-brace initialisation: an anonymous HashMap subclass whose instance initialiser
        // fills the map, reading the final parameters it captures.
        HashMap<String, String> lArguments = new HashMap<String, String>() {{
            put("Selection", aSelection.toString());
            if(aFrom == null) {
                put("FromDate", "");
            }
            else {
                put("FromDate", clsStatic.FormatDate(aFrom));
            }
            if(aTo == null) {
                put("ToDate", "");
            }
            else {
                put("ToDate", clsStatic.FormatDate(aTo));
            }
            // Booleans travel as "1" or "0". For example, aOnlyAuftrag true and aBezahlt false
            // give OnlyAuftrag=1 and Bezahlt=0.
            put("OnlyAuftrag", aOnlyAuftrag ? "1" : "0");
            put("Bezahlt", aBezahlt ? "1" : "0");
        }};
        mConnection.setListener(new IConnectionListener()
        {
            public void OnError(List<clsRequestError> aErrorList) {
                Request.this.HandleError(aErrorList);
            }

            public void OnData(JSONObject aResult, HashMap<String, clsRequestSettings> aSettings, ArrayList<UIText> aTranslatedTexts) {
                // The reply body is ignored; only the settings map is passed on, wrapped in a
                // FilterSettings.
                aListener.OnData(new FilterSettings(aSettings));
            }
        });
        // Always sends the _V36 method, whatever the server version.
        mConnection.SendData("Spesen_SetFilter_V36", lArguments);
    }

    public void GetFilter(final IRequestFilterDataListener aListener) {
        mConnection.setListener(new IConnectionListener()
        {
            public void OnError(List<clsRequestError> aErrorList) {
                Request.this.HandleError(aErrorList);
            }

            public void OnData(JSONObject aResult, HashMap<String, clsRequestSettings> aSettings, ArrayList<UIText> aTranslatedTexts) {
                // Each element of the "FilterData" array becomes one FilterData.Data entry, keyed
                // by its text. A missing array leaves all three lookups returning null.
                JSONArray lArray = JSONHelper.AsArray(aResult, "FilterData");
                FilterData lData = new FilterData();
                if(lArray != null) {
                    for(int i = 0; i < lArray.length(); i++) {
                        lData.AddData(lArray.optJSONObject(i));
                    }
                }
                aListener.OnData(lData, aTranslatedTexts);
            }
        });
        mConnection.SendData("Spesen_GetFilter_V36", null);
    }

    /**
     * Loads one record by ID. The reply is parsed by DetailData, so the listener gets the first
     * "clsSpesen" element, or a record with default values when the reply is null.
     */
    public void GetByID(final Long aID, final IRequestDetailListener aListener) {
        HashMap<String, String> lArguments = new HashMap<String, String>() {{
            put("IDSpesen", aID.toString());
        }};
        mConnection.setListener(new IConnectionListener()
        {
            public void OnError(List<clsRequestError> aErrorList) {
                Request.this.HandleError(aErrorList);
            }

            public void OnData(JSONObject aResult, HashMap<String, clsRequestSettings> aSettings, ArrayList<UIText> aTranslatedTexts) {
                aListener.OnData(new DetailData(aResult).Detail(), new DetailSettings(aSettings));
            }
        });
        if(clsStatic.Settings().ServerVersion() < 3.6) {
            mConnection.SendData("Spesen_GetByID", lArguments);
        }
        else {
            mConnection.SendData("Spesen_GetByID_V36", lArguments);
        }
    }

    /**
     * Passes ID 0, so the server receives IDSpesen "0".
     */
    public void GetByID(final IRequestDetailListener aListener) {
        GetByID(0L, aListener);
    }

    /**
     * The barcode string is sent unchanged, and the reply is parsed exactly as in GetByID.
     */
    public void GetByBarcode(final String aBarcode, final IRequestDetailListener aListener) {
        HashMap<String, String> lArguments = new HashMap<String, String>() {{
            put("Barcode", aBarcode);
        }};
        mConnection.setListener(new IConnectionListener()
        {
            public void OnError(List<clsRequestError> aErrorList) {
                Request.this.HandleError(aErrorList);
            }

            public void OnData(JSONObject aResult, HashMap<String, clsRequestSettings> aSettings, ArrayList<UIText> aTranslatedTexts) {
                aListener.OnData(new DetailData(aResult).Detail(), new DetailSettings(aSettings));
            }
        });
        mConnection.SendData("Spesen_GetByBarcode", lArguments);
    }
    
    public void GetByCatalogID(final String aID, final IRequestDetailListener aListener) {
        HashMap<String, String> lArguments = new HashMap<String, String>() {{
            put("IDSpesenCatalog", aID);
        }};
        mConnection.setListener(new IConnectionListener()
        {
            public void OnError(List<clsRequestError> aErrorList) {
                Request.this.HandleError(aErrorList);
            }

            // The caller's listener runs before selectedSpesenKatalog is replaced, so code inside
            // that callback still sees the previous catalog entry.
            public void OnData(JSONObject aResult, HashMap<String, clsRequestSettings> aSettings, ArrayList<UIText> aTranslatedTexts) {
                aListener.OnData(new DetailData(aResult).Detail(), new DetailSettings(aSettings));
                // Parses the same reply a second time and keeps the whole DetailData, so a
                // following ScanExpense can read its _Nr and description fields.
                selectedSpesenKatalog = new DetailData(aResult);
            }
        });
        // Servers from 23.15 on get the _v23_15 method; older ones get the plain name.
        if(clsStatic.Settings().ServerVersion() >= 23.15) {
            mConnection.SendData("Spesen_GetByCatalogID_v23_15", lArguments);
        }
        else {
            mConnection.SendData("Spesen_GetByCatalogID", lArguments);
        }
    }

    /**
     * Both values are sent as strings exactly as given; no parsing or unit conversion happens on
     * the client.
     */
    public void GetFahrspesen(final String aDistance, final String aDuration, final IRequestFahrspesenListener aListener) {
        HashMap<String, String> lArguments = new HashMap<String, String>() {{
            put("DurationInH", aDuration);
            put("DistanceInKm", aDistance);
        }};
        mConnection.setListener(new IConnectionListener()
        {
            public void OnError(List<clsRequestError> aErrorList) {
                Request.this.HandleError(aErrorList);
            }
            
            public void OnData(JSONObject aResult, HashMap<String, clsRequestSettings> aSettings, ArrayList<UIText> aTranslatedTexts) {
                aListener.OnData(new DetailData(aResult).Detail(), new DetailSettings(aSettings));
            }
        });
        // Servers older than 3.6 get no request at all. The caller's OnError is invoked at once,
        // and the listener set above is never used.
        if(clsStatic.Settings().ServerVersion() >= 3.6) {
            mConnection.SendData("Spesen_GetFahrspesen2", lArguments);
        }
        else {
            aListener.OnError();
        }
    }

    /**
     * Uploads a photo as a JPG for server-side recognition and returns the parsed record through
     * the same DetailData path as GetByID.
     */
    public void ScanExpense(Bitmap aImage, final IRequestDetailListener aListener) {
        HashMap<String, String> lArguments = new HashMap<String, String>();
        lArguments.put("PictureFormat", "JPG");
        lArguments.put("Photo", clsStatic.SerializeJPG(aImage));
        // On 23.15 and newer, the four catalog keys are first set to "false" and empty strings.
        // They are then overwritten when a catalog entry was selected, so the server always
        // receives all four keys.
        if(clsStatic.Settings().ServerVersion() >= 23.15) {
            lArguments.put("SpesenCatalogItemScan", "false");
            lArguments.put("SpesenCatalogNummer", "");
            lArguments.put("SpesenCatalogBeschreibung", "");
            lArguments.put("SpesenCatalogBeschreibung2", "");
            if(selectedSpesenKatalog != null) {
                lArguments.put("SpesenCatalogItemScan", "true");
                lArguments.put("SpesenCatalogNummer", selectedSpesenKatalog.mData._Nr);
                lArguments.put("SpesenCatalogBeschreibung", selectedSpesenKatalog.mData._Bezeichnung);
                lArguments.put("SpesenCatalogBeschreibung2", selectedSpesenKatalog.mData._Bezeichnung2);
            }
        }
        mConnection.setListener(new IConnectionListener()
        {
            public void OnError(List<clsRequestError> aErrorList) {
                Request.this.HandleError(aErrorList);
            }
            
            public void OnData(JSONObject aResult, HashMap<String, clsRequestSettings> aSettings, ArrayList<UIText> aTranslatedTexts) {
                aListener.OnData(new DetailData(aResult).Detail(), new DetailSettings(aSettings));
            }
        });
        // The version check is repeated here so that the extra catalog keys are only sent together
        // with the _v23_15 method name.
        if(clsStatic.Settings().ServerVersion() >= 23.15) {
            mConnection.SendData("Spesen_GetByScan_v23_15", lArguments);
        }
        else {
            mConnection.SendData("Spesen_GetByScan", lArguments);
        }
    }

    /**
     * Any successful reply reports true, whatever its content. A failure goes to HandleError, and
     * aListener is not called.
     */
    public void Delete(final String aIDSpesen, final IRequestDeleteListener aListener) {
        HashMap<String, String> lArguments = new HashMap<String, String>() {{
            put("IDSpesen", aIDSpesen);
        }};
        mConnection.setListener(new IConnectionListener()
        {
            public void OnError(List<clsRequestError> aErrorList) {
                Request.this.HandleError(aErrorList);
            }

            public void OnData(JSONObject aResult, HashMap<String, clsRequestSettings> aSettings, ArrayList<UIText> aTranslatedTexts) {
                aListener.OnData(true);
            }
        });
        mConnection.SendData("Spesen_Delete", lArguments);
    }

    /**
     * Saves one record. The argument set and the method name depend on the server version.
     * aIDSpesen, aAnzahl and aPreis must be non-null because toString is called on them, and aData
     * must be non-null from version 3.6 on, because its BelegImagePath is read there.
     */
    public void Save(final Long aIDSpesen, final String aNummer, final Date aDatum, final String aBezeichnung, final String aBezeichnung2,
                     final Float aAnzahl, final String aEinheit, final Float aPreis, final DetailData.Data aData, final Long aIDAuftrag, final IRequestSaveListener aListener) {
        // Declared final because the dialog button handlers below add ForTeam to this same map
        // after the method has returned.
        final HashMap<String, String> lArguments = new HashMap<String, String>() {{
            put("IDSpesen", aIDSpesen.toString());
            put("SpesenNr", aNummer);
            put("Datum", clsStatic.FormatDate(aDatum));
            put("Bezeichnung", aBezeichnung);
            // Bezeichnung2 is only sent to 3.2 and newer servers.
            if(clsStatic.Settings().ServerVersion() >= 3.2) {
                put("Bezeichnung2", aBezeichnung2);
            }
            put("Anzahl", aAnzahl.toString());
            put("Einheit", aEinheit);
            put("Preis", aPreis.toString());
            // From 23.0 on, the order ID and the scan fields held in aData are added. Photo here
            // carries the stored image path, not image data.
            if(clsStatic.Settings().ServerVersion() >= 23.0) {
                put("IDAuftrag", aIDAuftrag.toString());
                put("MerchantAddress", aData.MerchantAddress());
                put("MerchantName", aData.MerchantName());
                put("TransactionDate", clsStatic.FormatDate(aData.TransactionDate()));
                put("TaxDetails", aData.TaxDetails());
                put("ScanResultJSON", aData.ScanResultJSON());
                put("Photo", aData.BelegImagePath());
                put("Note", aData.Note());
            }
        }};
        mConnection.setListener(new IConnectionListener()
        {
            public void OnError(List<clsRequestError> aErrorList) {
                Request.this.HandleError(aErrorList);
            }

            public void OnData(JSONObject aResult, HashMap<String, clsRequestSettings> aSettings, ArrayList<UIText> aTranslatedTexts) {
                aListener.OnData(true);
            }
        });
        // Versions below 3.2 go to Spesen_Save, and 3.2 up to below 3.6 go to Spesen_Save_31. Both
        // send at once without ForTeam. For example, version 3.4 takes the second branch.
        if(clsStatic.Settings().ServerVersion() < 3.2) {
            clsStatic.ShowHourglass(super.GetActivity());
            mConnection.SendData("Spesen_Save", lArguments);
        }
        else if(clsStatic.Settings().ServerVersion() < 3.6) {
            clsStatic.ShowHourglass(super.GetActivity());
            mConnection.SendData("Spesen_Save_31", lArguments);
        }
        else
        {
            // From 3.6 up to below 23.0, BelegNr and Photo are sent as empty strings. For example,
            // version 3.8 sends both as empty strings to Spesen_Save_V36.
            if(clsStatic.Settings().ServerVersion() < 23.0) {
                lArguments.put("BelegNr", "");
                lArguments.put("Photo", "");
            }
            // A team user saving without an image path is asked first, and the request is only
            // sent from a dialog button. Otherwise ForTeam is "0" and the request is sent at once.
            if(clsStatic.Settings().UserState().equals(clsStatic.UserStateEnum.UserState_Team) && aData.BelegImagePath().equals("")) {
                AlertDialog.Builder lBuilder = new AlertDialog.Builder(GetActivity());
                lBuilder.setTitle(GetActivity().getString(R.string.msgTitle));
                lBuilder.setMessage(clsStatic.Get4TeamMessage(GetActivity(), true));
                lBuilder.setPositiveButton(clsStatic.Settings().TranslatedTexts().get("msgYes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clsStatic.ShowHourglass(GetActivity());
                        // Yes adds ForTeam "1" and No adds ForTeam "0". Either button sends the
                        // same map to the method chosen by GetSaveMethodName.
                        lArguments.put("ForTeam", "1");
                        mConnection.SendData(GetSaveMethodName(), lArguments);
                    }
                });
                lBuilder.setNegativeButton(clsStatic.Settings().TranslatedTexts().get("msgNo"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clsStatic.ShowHourglass(GetActivity());
                        lArguments.put("ForTeam", "0");
                        mConnection.SendData(GetSaveMethodName(), lArguments);
                    }
                });
                AlertDialog alert = lBuilder.create();
                alert.show();
            }
            else
            {
                lArguments.put("ForTeam", "0");
                mConnection.SendData(GetSaveMethodName(), lArguments);
            }
        }
    }
	
	/**
	 * Chooses the save method for 3.6 and newer servers. For example, version 23.15 gives
	 * Spesen_Save_V230, and version 3.8 gives Spesen_Save_V36.
	 */
	public final String GetSaveMethodName() {
        if(clsStatic.Settings().ServerVersion() >= 23.0) {
    	    return "Spesen_Save_V230";
        }
        return "Spesen_Save_V36";
	}
	
    /**
     * Fetches a receipt number. The reply goes through DetailData, so the listener gets the
     * BelegNr field of the first "clsSpesen" element, or an empty string when the reply is null.
     */
    public void GetBelegNr(final IRequestBelegListener aListener) {
        mConnection.setListener(new IConnectionListener()
        {
            public void OnError(List<clsRequestError> aErrorList) {
                Request.this.HandleError(aErrorList);
            }
            
            public void OnData(JSONObject aResult, HashMap<String, clsRequestSettings> aSettings, ArrayList<UIText> aTranslatedTexts) {
                aListener.OnData(new DetailData(aResult).Detail().BelegNr());
            }
        });
        mConnection.SendData("Spesen_GetBelegNr_V36", null);
    }

    // MARK: - Overview
    public class OverviewData
    {
        /**
         * Rows are kept in the order the server's array lists them.
         */
        private ArrayList<Data> mData = new ArrayList<>();

        /**
         * The private constructor means only the enclosing Request creates these, in GetOverview.
         */
        private OverviewData() { }

        void AddData(JSONObject aJSONData) {
            mData.add(new Data(aJSONData));
        }

        /**
         * Returns the internal list itself, not a copy.
         */
        public ArrayList<Data> List() {
            return mData;
        }

        // MARK: - Data
        public class Data
        {
            private long _ID;
            private String _Line1;
            private Boolean _IsBezahlt;

            /**
             * Missing keys fall back to 0, an empty string and false.
             */
            Data(JSONObject aJSONData) {
                _ID = aJSONData.optLong("ID", 0);
                _Line1 = aJSONData.optString("Line1", "");
                _IsBezahlt = aJSONData.optBoolean("IsBezahlt", false);
            }
            
            public long ID() {
                return _ID;
            }

            public String Line1() {
                return _Line1;
            }

            public Boolean IsBezahlt() {
                return _IsBezahlt;
            }
        }
    }

    public class OverviewSettings extends SettingsBase
    {
        private int _AllowMenuAdd;
        private int _AllowMenuFilter;
        private int _AllowMenuKatalog;
        private int _AllowMenuBarcode;
        private String _FilterText;
        private boolean _HasFilter;

        /**
         * Each value is read through the SettingsBase converters after super has taken in the
         * settings map.
         */
        OverviewSettings(HashMap<String, clsRequestSettings> aJSONData) {
            super(aJSONData);
            
            _AllowMenuAdd = super.ConvertSetting2Integer("AllowMenuAdd");
            _AllowMenuFilter = super.ConvertSetting2Integer("AllowMenuFilter");
            _AllowMenuKatalog = super.ConvertSetting2Integer("AllowMenuKatalog");
            _AllowMenuBarcode = super.ConvertSetting2Integer("AllowMenuBarcode");
            _FilterText = super.ConvertSetting2String("FilterText");
            _HasFilter = super.ConvertSetting2Boolean("HasFilter");
        }

        public int AllowMenuAdd() {
            return _AllowMenuAdd;
        }

        public int AllowMenuFilter() {
            return _AllowMenuFilter;
        }

        public int AllowMenuKatalog() {
            return _AllowMenuKatalog;
        }

        public int AllowMenuBarcode() {
            return _AllowMenuBarcode;
        }

        public String FilterText() {
            return _FilterText;
        }

        public boolean HasFilter() {
            return _HasFilter;
        }
    }

    // MARK: - Detail
    public class DetailData
    {
        private Data mData;

        /**
         * A null reply yields a record filled with defaults. A non-null reply without a
         * "clsSpesen" array leaves mData null, so Detail() returns null.
         */
        private DetailData(JSONObject aJSONData) {
            if(aJSONData == null) {
                AddData(null);
            }
            else {
                JSONArray lArray = JSONHelper.AsArray(aJSONData, "clsSpesen");
                if(lArray != null) {
                    // Only the first array element is used. An empty array makes optJSONObject
                    // return null, which again gives the default record.
                    AddData(lArray.optJSONObject(0));
                }
            }
        }

        void AddData(JSONObject aJSONData) {
            mData = new Data(aJSONData);
        }

        Data Detail() {
            return mData;
        }

        public class Data {
            private Long _ID;
            private Date _Datum;
            private String _Nr;
            private String _Bezeichnung;
            private String _Bezeichnung2;
            private String _Anzahl;
            private String _Einheit;
            private String _Preis;
            private Boolean _Beleg;
            private String _BelegNr;
            private String _BelegImage;
            private String _BelegImagePath;
            private Long _IDAuftrag;
            private String _OrderText;
            private String _MerchantAddress;
            private String _MerchantName;
            private Date _TransactionDate;
            private String _TaxDetails;
            private String _ScanResultJSON;
            private String _Note;

            /**
             * With no JSON, every string is empty, both IDs are 0, Beleg is false, and both dates
             * are set to the current time at construction.
             */
            Data(JSONObject aJSONData) {
                if(aJSONData == null) {
                    _ID = 0L;
                    _Datum = new Date();
                    _Nr = "";
                    _Bezeichnung = "";
                    _Bezeichnung2 = "";
                    _Anzahl = "";
                    _Einheit = "";
                    _Preis = "";
                    _Beleg = false;
                    _BelegNr = "";
                    _BelegImage = "";
                    _BelegImagePath = "";
                    _IDAuftrag = 0L;
                    _OrderText = "";
                    _MerchantAddress = "";
                    _MerchantName = "";
                    _TransactionDate = new Date();
                    _TaxDetails = "";
                    _ScanResultJSON = "";
                    _Note = "";
                }
                else {
                    _ID = aJSONData.optLong("ID", 0);
                    _Datum = JSONHelper.GetDate(aJSONData, "Datum");
                    _Nr = JSONHelper.GetString(aJSONData, "Nr");
                    _Bezeichnung = JSONHelper.GetString(aJSONData, "Bezeichnung");
                    _Bezeichnung2 = JSONHelper.GetString(aJSONData, "Bezeichnung2");
                    _Anzahl = JSONHelper.GetString(aJSONData, "Anzahl");
                    _Einheit = JSONHelper.GetString(aJSONData, "Einheit");
                    _Preis = JSONHelper.GetString(aJSONData, "Preis");
                    _Beleg = aJSONData.optBoolean("Beleg", false);
                    _BelegNr = JSONHelper.GetString(aJSONData, "BelegNr");
                    _BelegImage = JSONHelper.GetString(aJSONData, "BelegImage");
                    // The image path is read from the "BelegePath" key.
                    _BelegImagePath = JSONHelper.GetString(aJSONData, "BelegePath");
                    _IDAuftrag = JSONHelper.GetLong(aJSONData, "IDAuftrag");
                    _OrderText = JSONHelper.GetString(aJSONData, "OrderText");
                    _MerchantAddress = JSONHelper.GetString(aJSONData, "MerchantAddress");
                    _MerchantName = JSONHelper.GetString(aJSONData, "MerchantName");
                    _TransactionDate = JSONHelper.GetDate(aJSONData, "TransactionDate");
                    _TaxDetails = JSONHelper.GetString(aJSONData, "TaxDetails");
                    _ScanResultJSON = JSONHelper.GetString(aJSONData, "ScanResultJSON");
                    _Note = JSONHelper.GetString(aJSONData, "Note");
                }
            }

            public Long ID() {
                return _ID;
            }

            public Date Datum() {
                return _Datum;
            }

            public String Nr() {
                return _Nr;
            }

            public String Bezeichnung() {
                return _Bezeichnung;
            }

            public String Bezeichnung2() {
                return _Bezeichnung2;
            }

            public String Anzahl() {
                return _Anzahl;
            }
            
            public String Einheit() {
                return _Einheit;
            }

            public String Preis() {
                return _Preis;
            }

            public Boolean Beleg() {
                return _Beleg;
            }

            public String BelegNr() {
                return _BelegNr;
            }

            public String BelegImage() {
                return _BelegImage;
            }

            public String BelegImagePath() {
                return _BelegImagePath;
            }

            public Long IDAuftrag() {
                return _IDAuftrag;
            }

            public String OrderText() {
                return _OrderText;
            }

            public String MerchantAddress() {
                return _MerchantAddress;
            }

            public String MerchantName() {
                return _MerchantName;
            }

            public Date TransactionDate() {
                return _TransactionDate;
            }

            public String TaxDetails() {
                return _TaxDetails;
            }

            public String ScanResultJSON() {
                return _ScanResultJSON;
            }

            public String Note() {
                return _Note;
            }
        }
    }

    public class DetailSettings extends SettingsBase
    {
        /**
         * Field initialisers run after the super constructor has returned, so the settings map
         * passed to SettingsBase is already in place when these values are converted.
         */
        private boolean _AllowMenuSave = super.ConvertSetting2Boolean("AllowMenuSave");
        private boolean _AllowMenuDelete = super.ConvertSetting2Boolean("AllowMenuDelete");
        private boolean _AllowMenuCamera = super.ConvertSetting2Boolean("AllowMenuCamera");
        private boolean _FoundTuppel = super.ConvertSetting2Boolean("FoundTuppel");
        private boolean _Ask4DeleteVisum = super.ConvertSetting2Boolean("Ask4DeleteVisum");

        DetailSettings(HashMap<String, clsRequestSettings> aJSONData) { super(aJSONData); }
        
        public boolean AllowMenuCamera() {
            return _AllowMenuCamera;
        }

        public boolean AllowMenuDelete() {
            return _AllowMenuDelete;
        }

        public boolean AllowMenuSave() {
            return _AllowMenuSave;
        }

        public boolean FoundTuppel() {
            return _FoundTuppel;
        }
        
        public boolean Ask4DeleteVisum() {
            return _Ask4DeleteVisum;
        }
    }

    // MARK: - Filter
    public class FilterData
    {
        /**
         * Entries are keyed by the "Text" value of each JSON element; that key is what Zeit,
         * OrderOnly and Bezahlt look up.
         */
        private Map<String, FilterData.Data> mData = new HashMap<String, FilterData.Data>();

        private FilterData() { }

        void AddData(JSONObject aJSONData) {
            FilterData.Data lData = new FilterData.Data(aJSONData);
            // A second entry with the same text replaces the first one.
            mData.put(lData.Name(), lData);
        }

        /**
         * Returns null when the server sent no entry whose text is "Zeit"; the other two lookups
         * behave the same way.
         */
        public FilterData.Data Zeit() {
            return mData.get("Zeit");
        }

        public FilterData.Data OrderOnly() {
            return mData.get("OrderOnly");
        }

        public FilterData.Data Bezahlt() {
            return mData.get("Bezahlt");
        }

        // MARK: - Data
        public class Data
        {
            private String _Name;
            private Boolean _IsChangeable;
            private Boolean _IsActive;
            private int _Selection;
            private int _Offset;
            private Date _DateFrom;
            private Date _DateTo;

            /**
             * Missing flags default to false and missing numbers to 0. optString returns an empty
             * string for an absent key, and that string is handed to String2Date.
             */
            Data(JSONObject aJSONData) {
                _Name = aJSONData.optString("Text", "");
                _IsChangeable = aJSONData.optBoolean("IsChangeable", false);
                _IsActive = aJSONData.optBoolean("IsActive", false);
                _Selection = aJSONData.optInt("Selection", 0);
                _Offset = aJSONData.optInt("Offset", 0);
                _DateFrom = clsStatic.String2Date(aJSONData.optString("FromDate"));
                _DateTo = clsStatic.String2Date(aJSONData.optString("ToDate"));
            }
            
            String Name() {
                return _Name;
            }

            public Boolean IsChangeable() {
                return _IsChangeable;
            }

            public Boolean IsActive() {
                return _IsActive;
            }

            public int Selection() {
                return _Selection;
            }

            public Date DateFrom() {
                return _DateFrom;
            }
            
            public Date DateTo() {
                return _DateTo;
            }
            
            public int Offset() {
                return _Offset;
            }
        }
    }

    /**
     * Adds nothing to SettingsBase; SetFilter uses it only to pass the reply's settings map to the
     * caller.
     */
    public class FilterSettings extends SettingsBase
    {
        FilterSettings(HashMap<String, clsRequestSettings> aJSONData) {
            super(aJSONData);
        }
    }

}
