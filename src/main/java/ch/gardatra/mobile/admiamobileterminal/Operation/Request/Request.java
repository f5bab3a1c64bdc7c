/*
 * Fetches the activity entries of one order and operation from the server and hands them to a
 * caller's listener. GetActivityData packs the order ID and operation into arguments, installs
 * callbacks on the connection created in the constructor, then sends the request. On success the
 * raw JSON becomes a list of Data entries and the settings map becomes an
 * OperationActivitySettings. On failure the errors go to the inherited HandleError. Data and
 * settings are inner classes, so each instance keeps a reference to its enclosing object.
 */
package ch.gardatra.mobile.admiamobileterminal.Operation.Request;

import android.app.Activity;

import ch.gardatra.mobile.admiamobileterminal.IConnectionListener;
import ch.gardatra.mobile.admiamobileterminal.JSON.JSONHelper;
import ch.gardatra.mobile.admiamobileterminal.Request.Base;
import ch.gardatra.mobile.admiamobileterminal.Request.SettingsBase;
import ch.gardatra.mobile.admiamobileterminal.UIText;
import ch.gardatra.mobile.admiamobileterminal.clsConnection;
import ch.gardatra.mobile.admiamobileterminal.clsRequestError;
import ch.gardatra.mobile.admiamobileterminal.clsRequestSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request extends Base
{
    private clsConnection mConnection;

// Konstruktoren ---------------------------------------------------------------------------------
    public Request(Activity aParentActivity)
    {
        super(aParentActivity);
        // One connection per Request; each GetActivityData call sets its listener anew before
        // sending.
        mConnection = clsConnection.CreateConnection(aParentActivity);
    }

// Methoden --------------------------------------------------------------------------------------
    public void GetActivityData(final Long aIDAuftrag, final String aOperation, final IRequestOperationActivityDataListener aListener)
    {
        // aIDAuftrag is converted via toString here, so a null ID throws before anything is sent.
        HashMap<String, String> lArguments = new HashMap<String, String>()
        {{
            put("IDAuftrag",aIDAuftrag.toString());
            put("Operation", aOperation);
        }};

        // The callbacks are set before SendData so the reply is routed to this call's listener.
        mConnection.setListener(new IConnectionListener()
        {
            @Override
            public void OnError(List<clsRequestError> aErrors)
            {
                HandleError(aErrors);
            }

            @Override
            public void OnData(JSONObject aData, HashMap<String, clsRequestSettings> aSettings, ArrayList<UIText> aUITexts)
            {
                // Parsing happens on receipt: the clsOperation array becomes Data objects and the
                // settings map is wrapped, and both are passed in one call.
                aListener.OnData(new OperationActivityData(aData).List(), new OperationActivitySettings(aSettings));
            }
        });
        mConnection.SendData("Operation_GetActivityData_V36", lArguments);
    }

// Eigene Klassen --------------------------------------------------------------------------------
    public class OperationActivitySettings extends SettingsBase
    {
        /**
         * Field initializers run after super(aSettings) returns, so these conversions already see
         * the settings passed in.
         */
        private Boolean _AllowMenuAdd = super.ConvertSetting2Boolean("AllowMenuAdd");
        private Boolean _Redirect = super.ConvertSetting2Boolean("Redirect");

        OperationActivitySettings(HashMap<String, clsRequestSettings> aSettings)
        {
            super(aSettings);
        }

        public Boolean AllowMenuAdd()
        {
            return _AllowMenuAdd;
        }
        public Boolean Redirect()
        {
            return  _Redirect;
        }
    }

    public class OperationActivityData
    {
        private ArrayList<Data> mData = new ArrayList<>();

        private OperationActivityData(JSONObject aData)
        {
            // A missing clsOperation array leaves the list empty rather than failing.
            JSONArray lData = JSONHelper.AsArray(aData, "clsOperation");
            if (lData != null)
            {
                for (int i=0; i<lData.length(); i++)
                {
                    mData.add(new Data(lData.optJSONObject(i)));
                }
            }
        }

        /**
         * Returns the internal list itself, so callers that modify it change this object's data.
         */
        public ArrayList<Data> List()
        {
            return mData;
        }

        public class Data
        {
            private long _ID;
            private String _Text;
            private Boolean _Active;

            Data(JSONObject aData)
            {
                _ID = JSONHelper.GetLong(aData, "ID");
                _Text = JSONHelper.GetString(aData, "Text");
                // A single trailing hyphen is cut and the rest trimmed, e.g. "Montage -" becomes
                // "Montage"; "A--" becomes "A-", and text without a trailing hyphen is left
                // untrimmed.
                if (_Text.endsWith("-"))
                {
                    _Text = _Text.substring(0, _Text.length() - 1).trim();
                }
                _Active = JSONHelper.GetBoolean(aData, "Active");
                }

            public Long ID()
            {
                return _ID;
            }
            public String Text()
            {
                return _Text;
            }
            public  Boolean Active()
            {
                return _Active;
            }
        }
    }
}
