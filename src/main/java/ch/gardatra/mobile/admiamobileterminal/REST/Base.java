/*
 * Common client for the XML web services. Subclasses call RequestData, which adds the device's
 * ConnectionID and, when the allowed network type is connected, posts the arguments form-encoded
 * on a background AsyncTask to the service URL plus method name. The XML reply is turned into
 * JSON; OnData, run on the UI thread, unwraps the return class, strips namespace attributes,
 * checks for a service pause, collects server messages as errors and parses the settings. Failures
 * go to mListener.OnError and data with settings to mParentListener, so subclasses must set both
 * fields before the first request.
 */
package ch.gardatra.mobile.admiamobileterminal.REST;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import ch.gardatra.mobile.admiamobileterminal.JSON.JSONHelper;
import ch.gardatra.mobile.admiamobileterminal.Location.GPS;
import ch.gardatra.mobile.admiamobileterminal.Location.LocationData;
import ch.gardatra.mobile.admiamobileterminal.Permission.Permission;
import ch.gardatra.mobile.admiamobileterminal.R;
import ch.gardatra.mobile.admiamobileterminal.clsRequestError;
import ch.gardatra.mobile.admiamobileterminal.clsStatic;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Base implements IInternalRestListener
{
    private ConnectivityManager mConnectivityManager;
    private Activity mActivity;
    private String mUrl;
    /**
     * Last unwrapped reply; set in OnData before GetBoolean reads it.
     */
    private JSONObject mData;

    /**
     * Package-private so subclasses in this package assign them; Notification sets itself as the
     * parent listener.
     */
    IRestListener mListener;
    IParentRestListener mParentListener;

// Konstruktoren ---------------------------------------------------------------------------------
    Base(Activity aParentActivity, String aServiceName)
    {
        // With an empty service name none of the three fields is set and they stay null.
        if (!aServiceName.equals(""))
        {
            mActivity = aParentActivity;
            mConnectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            mUrl = (clsStatic.Settings().UseSSL() ? "https://" : "http://") + clsStatic.Settings().Server() + "/" + aServiceName + "Service.asmx";
        }
    }

// Listener --------------------------------------------------------------------------------------
    @Override
    public void OnData(JSONObject aData, String aMethod)
    {
        List<clsRequestError> lErrors = new ArrayList<>();

        // Null comes from a failed RequestTask, which first sets the login state to no-connection;
        // in that state a critical error is reported, otherwise the parent gets null data and
        // settings for the method.
        if (aData == null)                                                                                                  // Daten konnten nicht empfangen werden
        {
            if (clsStatic.Settings().LoginState() == clsStatic.LoginStateEnum.LoginState_NoConnection)
            {
                lErrors.add(new clsRequestError(0, "Verbindungsaufbau schlug fehl.", Constants.MSG_CRITICAL));
                mListener.OnError(lErrors);
            }
            else
            {
                mParentListener.OnData(null, null, aMethod);
            }
            return;
        }
        // An empty response body parses to an empty object and lands here.
        if (aData.length() == 0)                                                                                            // keine Daten zurückgekehrt
        {
            lErrors.add(new clsRequestError(0, "Keine Daten", Constants.MSG_CRITICAL));
            mListener.OnError(lErrors);
            return;
        }

        try                                                                                                                 // Rückgabeklasse suchen und deren Inhalt übernehmen
        {
            // org.json's XML conversion keys the reply by its root element; the first name in
            // CLASS_RETVAL found there is unwrapped, e.g. {clsRetValOperation:{...}} becomes the
            // inner object. If none matches, the object is used as is.
            for (String lClass : Constants.CLASS_RETVAL)
            {
                if (aData.has(lClass))
                {
                    aData = aData.getJSONObject(lClass);
                    break;
                }
            }
        }
        catch (JSONException lException)
        {
            lErrors.add(new clsRequestError(0, lException.getMessage(), Constants.MSG_CRITICAL));
            mListener.OnError(lErrors);
            return;
        }

        // The namespace attributes of the root element become keys in the JSON and are dropped
        // here.
        for (String lKey : Constants.CLASS_XML)                                                                               // Unnötige Daten aus XML entfernen
        {
            if (aData.has(lKey))
            {
                aData.remove(lKey);
            }
        }

        // Must be set before GetBoolean, which reads mData rather than a parameter.
        mData = aData;
        try                                                                                                                  // handelt es sich um eine Serverpause
        {
            // A missing node means no pause; a node whose Active item is missing or not readable
            // as a boolean throws and is reported as a critical error.
            if (GetBoolean(Constants.NODE_SERVICEPAUSE, Constants.ITEM_ACTIVE))
            {
                lErrors.add(new clsRequestError(0, mActivity.getString(R.string.msgServicePause), Constants.MSG_CRITICAL));
                mListener.OnError(lErrors);
                return;
            }
        }
        catch (JSONException lException)
        {
            lErrors.add(new clsRequestError(0, lException.getMessage(), Constants.MSG_CRITICAL));
            mListener.OnError(lErrors);
            return;
        }

        // Each clsError entry under Message becomes a clsRequestError from its Number, Text and
        // Importance; an unreadable entry becomes a critical error with the exception text. Any
        // error ends processing here, so settings and data are not delivered.
        JSONArray lJsonMessage = JSONHelper.AsArray(aData.optJSONObject(Constants.NODE_MESSAGE), "clsError");                           // Fehler aus JSON extrahieren
        if (lJsonMessage != null)
        {
            for (int i=0; i<lJsonMessage.length(); i++)
            {
                try
                {
                    lErrors.add(new clsRequestError(lJsonMessage.getJSONObject(i).getInt("Number"), lJsonMessage.getJSONObject(i).getString("Text"),lJsonMessage.getJSONObject(i).getString("Importance")));
                }
                catch (JSONException lException)
                {
                    lErrors.add(new clsRequestError(0, lException.getMessage(), Constants.MSG_CRITICAL));
                }
            }
            if (lErrors.size() > 0)
            {
                mListener.OnError(lErrors);

                return;
            }
        }

        // Settings are only parsed, and the parent only called, when the Settings node yields an
        // array; otherwise OnData ends without calling either listener.
        JSONArray lSettings = JSONHelper.AsArray(aData.optJSONObject(Constants.NODE_SETTINGS), "clsSettings");                 // Settings aus JSON extrahieren
        HashMap<String, DataSettings> lHashedSettings = new HashMap<>();
        if (lSettings != null)
        {
            for (int i=0; i<lSettings.length(); i++)
            {
                try
                {
                    final String lName = lSettings.getJSONObject(i).getString("Name");
                    // org.json puts an element's text under "content" when the element also
                    // carries attributes; a missing content gives an empty value.
                    String lValue = lSettings.getJSONObject(i).optJSONObject("Value").optString("content", "");
                    lHashedSettings.put(lName, new DataSettings(lName, lValue));
                }
                catch (JSONException lException)
                {
                    lErrors.add(new clsRequestError(0, lException.getMessage(), Constants.MSG_CRITICAL));
                }
            }
            // Errors from unreadable settings are reported, yet the parent still receives the data
            // and the settings that did parse.
            if (lErrors.size() > 0)
            {
                mListener.OnError(lErrors);
            }
            // Hands on the Data node, or null if absent, with the settings keyed by name.
            mParentListener.OnData(aData.optJSONObject("Data"), lHashedSettings, aMethod);
        }
    }

// Methoden --------------------------------------------------------------------------------------
    void RequestData(String aMethod, HashMap<String, String> aArguments)
    {
        // A null map is replaced; a given map is changed in place by adding ConnectionID,
        // overwriting any caller value for that key.
        if (aArguments == null)
        {
            aArguments = new HashMap<>();
        }
        aArguments.put(Constants.ARG_CONNECTIONID, clsStatic.Settings().SerialNumber());

        // When the allowed network isn't connected nothing is sent and neither listener is called.
        if (IsCommunicationAvailable())
        {
            new RequestTask(mUrl, aMethod, aArguments).execute();
        }
    }

    void RequestData(String aMethod)
    {
        RequestData(aMethod, null);
    }

    HashMap<String, String> GetLocationData()
    {
        LocationData lLocationData = GPS.Data();
        // Permission is checked only when a signal is needed; without it a request or rationale
        // dialog is started and null returned, so RequestData then sends only ConnectionID.
        if (GPS.NeedSignal())
        {
            if (Permission.CheckPermission(mActivity, Permission.PermissionEnum.Permission_Location))
            {
                return lLocationData.Arguments();
            }
            else
            {
                Permission.RequestPermission(mActivity, Permission.PermissionEnum.Permission_Location);
                return null;
            }
        }
        else
        {
            return lLocationData.Arguments();
        }
    }

// Privates --------------------------------------------------------------------------------------
    private boolean GetBoolean(String aNode, String aItem) throws JSONException
    {
        boolean lRetVal = false;

        // A missing node yields false; a present node without the item, or with a value not
        // readable as boolean, throws JSONException.
        if (mData.has(aNode))
        {
            lRetVal = mData.getJSONObject(aNode).getBoolean(aItem);
        }
        return lRetVal;
    }

    private boolean IsCommunicationAvailable()
    {
        // WLAN-only setting: mobile data is ignored even when connected.
        if (clsStatic.Settings().SendDataOnlyOnWLAN())
        {
            return IsWiFiAvailable();
        }
        else
        {
            return IsWiFiAvailable() || IsMobileAvailable();
        }
    }

    private boolean IsWiFiAvailable() {
        NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (info != null && info.isConnected());
    }

    private boolean IsMobileAvailable() {
        // Null network info counts as unavailable; otherwise only the CONNECTED state counts.
        return mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null ? false : mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED;
    }

// Hilfsklassen ----------------------------------------------------------------------------------
    static class Constants
    {
        static final String ARG_CONNECTIONID = "ConnectionID";
        static final String NODE_SERVICEPAUSE = "ServicePause";
        static final String NODE_MESSAGE = "Message";
        static final String NODE_SETTINGS = "Settings";
        static final String ITEM_ACTIVE = "Active";
        static final String MSG_CRITICAL = "Critical";
        /**
         * Order matters only if a reply has more than one of these keys: the first listed wins.
         */
        static final List<String> CLASS_RETVAL = new ArrayList<String>()
        {{
            add("clsRetValPersonal");
            add("clsRetValAuftrag");
            add("clsRetValKostenstelle");
            add("clsRetValOperation");
            add("clsRetValInfoOverview");
            add("clsRetValInfoDetail");
            add("clsRetValAbsenz");
            add("clsRetValTeam");
            add("clsRetValMiscellaneous");
            add("clsRetValAuftragInfo");
            add("clsRetValKunde");
            add("clsRetValMaterial");
            add("clsRetValSpesen");
            add("clsRetValAuswertung");
            add("clsRetValDocumentList");
            add("clsRetValEMail");
            add("clsRetValChecklist");
        }};
        static final List<String> CLASS_XML = new ArrayList<String>()
        {{
            add("xmlns:xsi");
            add("xmlns");
            add("xmlns:xsd");
        }};
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread, so OnData and all
     * listener calls happen on the UI thread.
     */
    class RequestTask extends AsyncTask<Void, int[], JSONObject>
    {
        private String mUrl;
        private HashMap<String, String> mArguments;
        private String mMethodName;

        private RequestTask(String aUrl, String aMethod, HashMap<String, String> aArguments)
        {
            // Own URL including the method, e.g. ending in NotificationService.asmx/Login; it
            // shadows the outer mUrl.
            mUrl = aUrl + "/" + aMethod;
            mArguments = aArguments;
            mMethodName = aMethod;
        }

        @Override
        protected JSONObject doInBackground(Void... params)
        {
            try
            {
                InputStream lInputStream;
                HttpPost lHttpPost = new HttpPost(mUrl);
                HttpClient lHttpClient = new DefaultHttpClient(new BasicHttpParams());
                UrlEncodedFormEntity lFormEntity = new UrlEncodedFormEntity(getParamsFromMap(mArguments), HTTP.UTF_8);
                lHttpPost.setEntity(lFormEntity);
                lHttpPost.setHeader("Content-type", "application/x-www-form-urlencoded");
                HttpResponse lHttpResponse = lHttpClient.execute(lHttpPost);
                lInputStream = lHttpResponse.getEntity().getContent();
                // The \A delimiter matches only at the input start, so the single token is the
                // whole body; an empty body gives "".
                java.util.Scanner lScanner = new java.util.Scanner(lInputStream).useDelimiter("\\A");
                String lResult = lScanner.hasNext() ? lScanner.next() : "";
                return org.json.XML.toJSONObject(lResult);
            }
            catch (Exception lException)
            {
                // Any failure, network or parsing, marks the login state as no-connection and
                // yields null, which OnData turns into a connection error.
                clsStatic.Settings().LoginState(clsStatic.LoginStateEnum.LoginState_NoConnection);
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject aData)
        {
            OnData(aData, mMethodName);
        }

        /**
         * Pair order follows the HashMap's iteration, not insertion.
         */
        private List<NameValuePair> getParamsFromMap(Map<String, String> aMap)
        {
            Iterator<Map.Entry<String, String>> lMapEntries = aMap.entrySet().iterator();
            List<NameValuePair> lPairs = new ArrayList<>(aMap.size());

            while (lMapEntries.hasNext())
            {
                Map.Entry<String, String> lEntry = lMapEntries.next();
                String lKey = lEntry.getKey();
                String lValue = lEntry.getValue();
                lPairs.add(new BasicNameValuePair(lKey, lValue));
            }
            return lPairs;
        }
    }
}
