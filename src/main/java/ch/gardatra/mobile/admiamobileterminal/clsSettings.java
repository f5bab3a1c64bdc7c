/*
 * Wraps Android SharedPreferences in typed getter and setter pairs, each pair keyed by a fixed
 * string constant. It also holds a group of plain fields that live only as long as this object and
 * are never stored. Init must be called with the preferences object first: until then every read
 * returns its default and every write does nothing. Strings and booleans map directly to
 * preference types, doubles are stored as long bit patterns, and string maps are stored as Gson
 * JSON text. The signature bitmap goes through clsStatic serialization, and the user state is
 * stored by enum constant name.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class clsSettings {
    /**
     * Preference key names. Data already on a device is found only under these exact strings, so
     * renaming a value here makes earlier stored values unreachable.
     */
    private final String mcon_Server = "Server";
    private final String mcon_PersonalNumber = "PersonalNumber";
    private final String mcon_MAC = "MAC";
    private final String mcon_DeviceName = "DeviceName";
    private final String mcon_SendDataOnlyOnWLAN = "SendDataOnlyOnWLAN";

    private final String mcon_LastConfigPersonalNumber = "LastConfigPersonalNumber";
    private final String mcon_LastConfigServer = "LastConfigServer";

    private final String mcon_AuftragShowSearch = "AuftragShowSearch";
    private final String mcon_AuftragSearchString = "AuftragSearchString";
    private final String mcon_KostenstelleShowSearch = "KostenstelleShowSearch";
    private final String mcon_KostenstelleSearchString = "KostenstelleSearchString";
    private final String mcon_KundeShowSearch = "KundeShowSearch";
    private final String mcon_KundeSearchString = "KundeSearchString";
    private final String mcon_MaterialCatalogShowSearch = "MaterialCatalogShowSearch";
    private final String mcon_MaterialCatalogSearchString = "MaterialCatalogSearchString";
    private final String mcon_MaterialCatalogGruppeIDString = "MaterialCatalogGruppeIDString";
    private final String mcon_MaterialCatalogGruppeString = "MaterialCatalogGruppeString";
    private final String mcon_SpesenCatalogShowSearch = "SpesenCatalogShowSearch";
    private final String mcon_SpesenCatalogSearchString = "SpesenCatalogSearchString";

    private final String mcon_IconMenu1 = "IconMenu1";
    private final String mcon_IconMenu2 = "IconMenu2";
    private final String mcon_IconMenu3 = "IconMenu3";
    private final String mcon_IconMenu4 = "IconMenu4";

    private final String mcon_IconMenu1Selectable = "IconMenu1Selectable";
    private final String mcon_IconMenu2Selectable = "IconMenu2Selectable";
    private final String mcon_IconMenu3Selectable = "IconMenu3Selectable";
    private final String mcon_IconMenu4Selectable = "IconMenu4Selectable";

    private final String mcon_IniMenuSettings = "IniMenuSettings";

    private final String mcon_ImageSignEmployee = "ImageSignEmployee";

    private final String mcon_AllowEdit = "AllowEdit";
    private final String mcon_AllowKGEdit = "AllowKGEdit";
    private final String mcon_AllowWechselEdit = "AllowWechselEdit";
    private final String mcon_AllowAbsenzenEdit = "AllowAbsenzenEdit";
    private final String mcon_AllowAbsenzenBeantragungEdit = "AllowAbsenzenBeantragungEdit";

    private final String mcon_IsFirstStart = "IsFirstStart";

    private final String mcon_UseSSL = "UseSSL";
    private final String mcon_TrySSL = "TrySSL";
    private final String mcon_IsConnectionVerified = "IsConnectionVerified";

    private final String mcon_TranslatedTexts = "TranslatedTexts";

    private final String mcon_UserState = "UserState";

    private final String mcon_ServerVersion = "ServerVersion";
    /**
     * Kept in memory only, unlike the numeric ServerVersion, which is persisted under
     * mcon_ServerVersion.
     */
    private String mstrServerVersionText = "";

    private final String mcon_DocumentChangeDates = "DocumentChangeDates";

    /**
     * Unlike the private keys, these two key names are public so other code can refer to the same
     * preference entries used by SerialNumber and LastConfigSerialNumber.
     */
    public class Constants {
        public static final String SERIALNUMBER = "SerialNumber";
        public static final String LASTCONFIGSERIALNUMBER = "LastConfigSerialNumber";
    }

    /**
     * Stores the backing preferences that every Read and Write helper checks for null. A later
     * call replaces the store, so all further reads and writes use the new one.
     */
    void Init(SharedPreferences objsettings) {
        mobjSettings = objsettings;
    }

    private SharedPreferences mobjSettings = null;
    /**
     * Replaced by a fresh editor on every Write, so it only ever holds the editor from the most
     * recent write.
     */
    private SharedPreferences.Editor mobjEditor = null;

    private String ReadString(String strName) {
        return ReadString(strName, "");
    }

    /**
     * Starts from the default and overwrites it only when a store exists and getString succeeds. A
     * missing key yields strDefault. A key stored under another type makes getString throw
     * ClassCastException, which is caught here, so the default is returned.
     */
    private String ReadString(String strName, String strDefault) {
        String strResult;

        strResult = strDefault;

        if (mobjSettings != null) {
            try {
                strResult = mobjSettings.getString(strName, strDefault);
            } catch (Exception ex) {
                // fall back to the default value
            }
        }
        return strResult;
    }

    private double ReadDouble(String strName) {
        return ReadDouble(strName, 0D);
    }

    /**
     * The default is passed in as its bit pattern so that a missing key decodes back to exactly
     * dblDefault. For example, a default of 0D gives bits 0L, which decodes to 0.0.
     */
    private double ReadDouble(String strName, double dblDefault) {
        long lngResult;
        double dblResult;

        dblResult = dblDefault;

        if (mobjSettings != null) {
            try {
                // doubles are stored as their long bit pattern
                lngResult = mobjSettings.getLong(strName, Double.doubleToLongBits(dblDefault));
                dblResult = Double.longBitsToDouble(lngResult);
            } catch (Exception ex) {
                // fall back to the default value
            }
        }
        return dblResult;
    }

    private Boolean ReadBoolean(String strName) {
        return ReadBoolean(strName, false);
    }

    /**
     * blnDefault is unboxed on the next line, outside the try block, so it must not be null. A
     * missing key or a non-boolean stored value yields the default.
     */
    private Boolean ReadBoolean(String strName, Boolean blnDefault) {
        boolean blnResult;

        blnResult = blnDefault;

        if (mobjSettings != null) {
            try {
                blnResult = mobjSettings.getBoolean(strName, blnDefault);
            } catch (Exception ex) {
                // fall back to the default value
            }
        }
        return blnResult;
    }

    /**
     * Parses the JSON string stored under strname. With no stored value, ReadString gives an empty
     * string, and Gson returns null for that, so callers must handle a null map. Malformed JSON is
     * not caught here, so the Gson exception reaches the caller.
     */
    private HashMap<String,String> ReadHashMap(String strname) {
        Gson objGson;
        HashMap<String,String> objResult;
        String strTempMap;
        Type typeMap;

        objGson = new Gson();

        // The anonymous TypeToken subclass keeps the generic arguments at runtime, so Gson builds
        // a HashMap with String keys and values rather than guessing the element types.
        typeMap = new TypeToken<HashMap<String, String>>() {}.getType();

        strTempMap = ReadString(strname);
        objResult = objGson.fromJson(strTempMap, typeMap);

        return objResult;
    }

    /**
     * Opens a new editor for this single key and calls apply, which updates the in-memory
     * preferences at once and writes to disk in the background. Without Init, the value is
     * silently dropped.
     */
    private void Write(String strName, String strValue) {
        if (mobjSettings != null) {
            mobjEditor = mobjSettings.edit();
            if (mobjEditor != null) {
                mobjEditor.putString(strName, strValue);
                mobjEditor.apply();
            }
        }
    }

    /**
     * blnValue is unboxed by putBoolean, so a null argument would throw a NullPointerException
     * instead of being stored.
     */
    private void Write(String strName, Boolean blnValue) {
        if (mobjSettings != null) {
            mobjEditor = mobjSettings.edit();
            if (mobjEditor != null) {
                mobjEditor.putBoolean(strName, blnValue);
                mobjEditor.apply();
            }
        }
    }

    /**
     * Stored as the raw long bits, which ReadDouble turns back into the same double. For example,
     * 1.5 is stored as 0x3FF8000000000000L.
     */
    private void Write(String strName, double dblValue) {
        if (mobjSettings != null) {
            mobjEditor = mobjSettings.edit();
            if (mobjEditor != null) {
                mobjEditor.putLong(strName, Double.doubleToRawLongBits(dblValue));
                mobjEditor.apply();
            }
        }
    }

    /**
     * Gson writes the map as a JSON object string under strname. A null map becomes the text null,
     * which ReadHashMap turns back into a null map.
     */
    private void WriteHashMap(String strname, HashMap<String,String> objWriteMap) {
        Gson objGson;
        String strTempMap;

        objGson = new Gson();

        strTempMap = objGson.toJson(objWriteMap);

        Write(strname, strTempMap);
    }

    public boolean IsConnectionVerified() {
        return ReadBoolean(mcon_IsConnectionVerified);
    }

    public void IsConnectionVerified(boolean value) {
        Write(mcon_IsConnectionVerified, value);
    }

    /**
     * Defaults to true, so a fresh install, or an instance without Init, reports a first start
     * until false has been written.
     */
    public boolean IsFirstStart() {
        return ReadBoolean(mcon_IsFirstStart, true);
    }

    public void IsFirstStart(boolean value) {
        Write(mcon_IsFirstStart, value);
    }

    /**
     * UseSSL and TrySSL are two separate persisted flags, and each reads false until it is
     * written.
     */
    public boolean UseSSL() {
        return ReadBoolean(mcon_UseSSL);
    }

    public void UseSSL(boolean value) {
        Write(mcon_UseSSL, value);
    }

    public boolean TrySSL() {
        return ReadBoolean(mcon_TrySSL);
    }

    public void TrySSL(boolean value) {
        Write(mcon_TrySSL, value);
    }

    /**
     * Starts as a color resource id and lives only in memory. Every new instance starts again from
     * BackgroundBlack.
     */
    private int mintStatusBarColor = R.color.BackgroundBlack;
    public int StatusBarColor() {
        return mintStatusBarColor;
    }
    public void StatusBarColor(int intStatusBarColor) {
        mintStatusBarColor = intStatusBarColor;
    }

    private String mstrRemarkClient = "";
    public String RemarkClient() {
        return mstrRemarkClient;
    }
    public void RemarkClient(String strRemarkClient) {
        mstrRemarkClient = strRemarkClient;
    }

    /**
     * Returns 0.0 when no version has been stored yet or when Init has not been called.
     */
    public double ServerVersion() {
        return ReadDouble(mcon_ServerVersion);
    }

    /**
     * Any exception from storing the value is swallowed, so callers never see a failure to persist
     * it.
     */
    public void ServerVersion(double value) {
        try {
            Write(mcon_ServerVersion, value);
        } catch (Exception ex) {
            return;
        }
    }

    public String ServerVersionText() {
        return mstrServerVersionText;
    }
    public void ServerVersionText(String value) {
        mstrServerVersionText = value;
    }

    /**
     * Stored as a string produced by clsStatic.SerializePNG. When nothing is stored, the empty
     * string from ReadString is what DeserializePNG receives.
     */
    public Bitmap ImageSignEmployee() {
        String strTemp;
        Bitmap objBitmap;

        strTemp = ReadString(mcon_ImageSignEmployee);
        objBitmap = clsStatic.DeserializePNG(strTemp);
        return objBitmap;
    }
    /**
     * Converts the bitmap to a string first, because preferences only hold primitive types and
     * strings.
     */
    public void ImageSignEmployee(Bitmap objBitmap) {
        String strTemp;

        strTemp = clsStatic.SerializePNG(objBitmap);
        Write(mcon_ImageSignEmployee, strTemp);
    }

    /**
     * From here on, ID, OverrideOrderFiles, TeamMembers, LoginState and similar fields are plain
     * in-memory state. They are lost when this object goes away.
     */
    private long mlngID = 0L;
    public long ID() {return mlngID;}
    public void ID(long value) {mlngID = value;}

    /**
     * Kept as a boxed Boolean, and the getter unboxes it to a primitive boolean.
     */
    private Boolean mblnOverrideOrderFiles = false;
    public boolean OverrideOrderFiles() { return  mblnOverrideOrderFiles; }
    public void OverrideOrderFiles(boolean value) { mblnOverrideOrderFiles = value; }

    private ArrayList<String> mTeamMembers = new ArrayList<>();
    /**
     * Returns the list held by this object, not a copy, so callers that change the list change
     * this object's state. The setter keeps the reference it is given.
     */
    public ArrayList<String> TeamMembers() {
        return mTeamMembers;
    }
    public void TeamMembers(ArrayList<String> TeamMembers) {
        mTeamMembers = TeamMembers;
    }

    /**
     * Held in memory only, starting at LoginState_None for each new instance.
     */
    private clsStatic.LoginStateEnum mobjLoginState = clsStatic.LoginStateEnum.LoginState_None;
    public clsStatic.LoginStateEnum LoginState() {return mobjLoginState;}
    public void LoginState(clsStatic.LoginStateEnum objLoginState) {mobjLoginState = objLoginState;}

    /**
     * Falls back to UserState_Owner whenever the stored name does not match a constant. For
     * example, a missing key gives an empty string, valueOf throws IllegalArgumentException, the
     * catch ignores it, and Owner is returned.
     */
    public clsStatic.UserStateEnum UserState() {
        clsStatic.UserStateEnum objResult;
        String strTemp;
        objResult = clsStatic.UserStateEnum.UserState_Owner;

        try {
            strTemp = ReadString(mcon_UserState);
            objResult = clsStatic.UserStateEnum.valueOf(strTemp);
        } catch (Exception ex) {
        }
        return objResult;
    }
    /**
     * Stores the name produced by toString. Reading it back with valueOf works because Enum's
     * toString returns the constant name unless the enum overrides it.
     */
    public void UserState(clsStatic.UserStateEnum objState) {
        Write(mcon_UserState, objState.toString());
    }

    private String mstrManualOperation = "";
    public String ManualOperation() {return mstrManualOperation;}
    public void ManualOperation(String strManualOperation) {mstrManualOperation = strManualOperation;}

    private String mstrTitle = "";
    public String Title() {return mstrTitle;}
    public void Title(String strTitle) {mstrTitle = strTitle;}

    private Boolean mblnCloseOverview = false;
    public Boolean CloseOverview() {return mblnCloseOverview;}
    public void CloseOverview(Boolean blnCloseOverview) {mblnCloseOverview = blnCloseOverview;}

    /**
     * Uses the public key from Constants, so other code can use the same key name for this entry.
     */
    public String SerialNumber() {
        return ReadString(Constants.SERIALNUMBER);
    }

    public void SerialNumber(String value) {
        Write(Constants.SERIALNUMBER, value);
    }

    public String LastConfigSerialNumber() {
        return ReadString(Constants.LASTCONFIGSERIALNUMBER);
    }

    public void LastConfigSerialNumber(String value) {
        Write(Constants.LASTCONFIGSERIALNUMBER, value);
    }

    /**
     * Server, PersonalNumber, MAC and DeviceName are persisted strings, and each reads as an empty
     * string until written.
     */
    public String Server() {
        return ReadString(mcon_Server);
    }

    public void Server(String value) {
        Write(mcon_Server, value);
    }

    public String PersonalNumber() {
        return ReadString(mcon_PersonalNumber);
    }

    public void PersonalNumber(String value) {
        Write(mcon_PersonalNumber, value);
    }

    public String MAC() {
        return ReadString(mcon_MAC);
    }

    public void MAC(String value) {
        Write(mcon_MAC, value);
    }

    public String DeviceName() {
        return ReadString(mcon_DeviceName);
    }

    public void DeviceName(String value) {
        Write(mcon_DeviceName, value);
    }

    /**
     * Reads false when never written or when the stored value is not a boolean.
     */
    public Boolean SendDataOnlyOnWLAN() {
        return ReadBoolean(mcon_SendDataOnlyOnWLAN);
    }

    /**
     * value must not be null, because the Boolean Write overload unboxes it.
     */
    public void SendDataOnlyOnWLAN(Boolean value) {
        Write(mcon_SendDataOnlyOnWLAN, value);
    }

    /**
     * The LastConfig values are separate keys from Server and PersonalNumber, so both pairs can be
     * read and compared independently.
     */
    public String LastConfigPersonalNumber() {
        return ReadString(mcon_LastConfigPersonalNumber);
    }

    public void LastConfigPersonalNumber(String value) {
        Write(mcon_LastConfigPersonalNumber, value);
    }

    public String LastConfigServer() {
        return ReadString(mcon_LastConfigServer);
    }

    public void LastConfigServer(String value) {
        Write(mcon_LastConfigServer, value);
    }

    /**
     * Held in memory only and false for each new instance, unlike the persisted flags around it.
     */
    private Boolean mblnReloadData = false;

    public Boolean ReloadData() {
        return mblnReloadData;
    }

    public void ReloadData(Boolean blnReloadData) {
        mblnReloadData = blnReloadData;
    }

    /**
     * Each list screen keeps its own pair of persisted values: whether its search is shown
     * (default false) and its search text (default empty string).
     */
    public Boolean AuftragShowSearch() {
        return ReadBoolean(mcon_AuftragShowSearch);
    }

    public void AuftragShowSearch(Boolean value) {
        Write(mcon_AuftragShowSearch, value);
    }

    public String AuftragSearchString() {
        return ReadString(mcon_AuftragSearchString);
    }

    public void AuftragSearchString(String value) {
        Write(mcon_AuftragSearchString, value);
    }

    public Boolean KostenstelleShowSearch() {
        return ReadBoolean(mcon_KostenstelleShowSearch);
    }

    public void KostenstelleShowSearch(Boolean value) {
        Write(mcon_KostenstelleShowSearch, value);
    }

    public String KostenstelleSearchString() {
        return ReadString(mcon_KostenstelleSearchString);
    }

    public void KostenstelleSearchString(String value) {
        Write(mcon_KostenstelleSearchString, value);
    }

    public Boolean KundeShowSearch() {
        return ReadBoolean(mcon_KundeShowSearch);
    }

    public void KundeShowSearch(Boolean value) {
        Write(mcon_KundeShowSearch, value);
    }

    public String KundeSearchString() {
        return ReadString(mcon_KundeSearchString);
    }

    public void KundeSearchString(String value) {
        Write(mcon_KundeSearchString, value);
    }

    public Boolean MaterialCatalogShowSearch() {
        return ReadBoolean(mcon_MaterialCatalogShowSearch);
    }

    public void MaterialCatalogShowSearch(Boolean value) {
        Write(mcon_MaterialCatalogShowSearch, value);
    }

    public String MaterialCatalogSearchString() {
        return ReadString(mcon_MaterialCatalogSearchString);
    }

    public void MaterialCatalogSearchString(String value) {
        Write(mcon_MaterialCatalogSearchString, value);
    }

    /**
     * The material catalog group is kept as two separate persisted strings, one from
     * MaterialCatalogGruppeIDString and one from MaterialCatalogGruppeString. Each reads empty
     * until written.
     */
    public String MaterialCatalogGruppeIDString() {
        return ReadString(mcon_MaterialCatalogGruppeIDString);
    }

    public void MaterialCatalogGruppeIDString(String value) {
        Write(mcon_MaterialCatalogGruppeIDString, value);
    }

    public String MaterialCatalogGruppeString() {
        return ReadString(mcon_MaterialCatalogGruppeString);
    }

    public void MaterialCatalogGruppeString(String value) {
        Write(mcon_MaterialCatalogGruppeString, value);
    }

    public Boolean SpesenCatalogShowSearch() {
        return ReadBoolean(mcon_SpesenCatalogShowSearch);
    }

    public void SpesenCatalogShowSearch(Boolean value) {
        Write(mcon_SpesenCatalogShowSearch, value);
    }

    public String SpesenCatalogSearchString() {
        return ReadString(mcon_SpesenCatalogSearchString);
    }

    public void SpesenCatalogSearchString(String value) {
        Write(mcon_SpesenCatalogSearchString, value);
    }

    /**
     * Four icon menu slots, each a persisted string under its own key that reads empty until
     * assigned.
     */
    public String IconMenu1() {
        return ReadString(mcon_IconMenu1);
    }

    public void IconMenu1(String value) {
        Write(mcon_IconMenu1, value);
    }

    public String IconMenu2() {
        return ReadString(mcon_IconMenu2);
    }

    public void IconMenu2(String value) {
        Write(mcon_IconMenu2, value);
    }

    public String IconMenu3() {
        return ReadString(mcon_IconMenu3);
    }

    public void IconMenu3(String value) {
        Write(mcon_IconMenu3, value);
    }

    public String IconMenu4() {
        return ReadString(mcon_IconMenu4);
    }

    public void IconMenu4(String value) {
        Write(mcon_IconMenu4, value);
    }

    /**
     * A single persisted string, read and written as a whole with no parsing here.
     */
    public String IniMenuSettings() {
        return ReadString(mcon_IniMenuSettings);
    }

    public void IniMenuSettings(String value) {
        Write(mcon_IniMenuSettings, value);
    }

    /**
     * Each selectable flag reads false until written, independent of whether its IconMenu slot has
     * a value.
     */
    public boolean IconMenu1Selectable() {
        return ReadBoolean(mcon_IconMenu1Selectable);
    }

    public void IconMenu1Selectable(boolean value) {
        Write(mcon_IconMenu1Selectable, value);
    }

    public boolean IconMenu2Selectable() {
        return ReadBoolean(mcon_IconMenu2Selectable);
    }

    public void IconMenu2Selectable(boolean value) {
        Write(mcon_IconMenu2Selectable, value);
    }

    public boolean IconMenu3Selectable() {
        return ReadBoolean(mcon_IconMenu3Selectable);
    }

    public void IconMenu3Selectable(boolean value) {
        Write(mcon_IconMenu3Selectable, value);
    }

    public boolean IconMenu4Selectable() {
        return ReadBoolean(mcon_IconMenu4Selectable);
    }

    public void IconMenu4Selectable(boolean value) {
        Write(mcon_IconMenu4Selectable, value);
    }

    /**
     * LastCallName and LastCallParameters are kept in memory only and start as an empty string and
     * an empty map.
     */
    private String mstrLastCallName = "";
    public String LastCallName() {return mstrLastCallName;}
    public void LastCallName(String strLastCallName) {mstrLastCallName = strLastCallName;}

    private HashMap<String,String> mhmLastCallParameters = new HashMap<>();
    /**
     * Returns the map held by this object, so changes made by the caller are seen by later
     * callers. The setter replaces the reference.
     */
    public HashMap<String,String> LastCallParameters() {return mhmLastCallParameters;}
    public void LastCallParameters(HashMap<String,String> objLastCallParameters) {mhmLastCallParameters = objLastCallParameters;}

    /**
     * Parses a new map from stored JSON on every call, which can be null when nothing is stored.
     * Changes to the returned map are saved only once it is passed back to the setter.
     */
    public HashMap<String,String> TranslatedTexts() {
        return ReadHashMap(mcon_TranslatedTexts);
    }

    public void TranslatedTexts(HashMap<String, String> objTranslatedTexts) {
        WriteHashMap(mcon_TranslatedTexts, objTranslatedTexts);
    }

    /**
     * Works like TranslatedTexts: each read builds a separate map from JSON, and only the setter
     * persists it.
     */
    public HashMap<String,String> DocumentChangeDates() {
        return ReadHashMap(mcon_DocumentChangeDates);
    }

    public void DocumentChangeDates(HashMap<String, String> objValue) {
        WriteHashMap(mcon_DocumentChangeDates, objValue);
    }

    /**
     * Every Allow flag is persisted and reads false until written, so edits are off until a value
     * of true has been stored.
     */
    public Boolean AllowEdit() {
        return ReadBoolean(mcon_AllowEdit);
    }

    public void AllowEdit(Boolean value) {
        Write(mcon_AllowEdit, value);
    }

    public Boolean AllowKGEdit() {
        return ReadBoolean(mcon_AllowKGEdit);
    }

    public void AllowKGEdit(Boolean value) {
        Write(mcon_AllowKGEdit, value);
    }

    public Boolean AllowWechselEdit() {
        return ReadBoolean(mcon_AllowWechselEdit);
    }

    public void AllowWechselEdit(Boolean value) {
        Write(mcon_AllowWechselEdit, value);
    }

    public Boolean AllowAbsenzenEdit() {
        return ReadBoolean(mcon_AllowAbsenzenEdit);
    }

    public void AllowAbsenzenEdit(Boolean value) {
        Write(mcon_AllowAbsenzenEdit, value);
    }

    public Boolean AllowAbsenzenBeantragungEdit() {
        return ReadBoolean(mcon_AllowAbsenzenBeantragungEdit);
    }

    public void AllowAbsenzenBeantragungEdit(Boolean value) {
        Write(mcon_AllowAbsenzenBeantragungEdit, value);
    }

    /**
     * Starts at clsStatic.MinDate() and is kept in memory only. The String overload sets the field
     * to whatever clsStatic.String2Date returns for the text.
     */
    private Date _ChronoSperrDatum = clsStatic.MinDate();
    public void ChronoSperrDatum(String value) {
        _ChronoSperrDatum = clsStatic.String2Date(value);
    }
    public void ChronoSperrDatum(Date value) {
        _ChronoSperrDatum = value;
    }
    public Date ChronoSperrDatum() {
        return _ChronoSperrDatum;
    }

    /**
     * Same pattern as ChronoSperrDatum: in memory, starting at MinDate, with the String overload
     * converting through String2Date.
     */
    private Date _VisumSperrDatum = clsStatic.MinDate();
    public void VisumSperrDatum(String value) {
        _VisumSperrDatum = clsStatic.String2Date(value);
    }
    public void VisumSperrDatum(Date value) {
        _VisumSperrDatum = value;
    }
    public Date VisumSperrDatum() {
        return _VisumSperrDatum;
    }
}
