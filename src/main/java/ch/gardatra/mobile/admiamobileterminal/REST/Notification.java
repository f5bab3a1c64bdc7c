/*
 * Client for the Notification service that is also its own parent listener, so replies come back
 * to OnData here, keyed by method name. Each public method sends one request. The method name sent
 * must match a case in OnData; otherwise the caller gets an unknown-method error.
 */
package ch.gardatra.mobile.admiamobileterminal.REST;

import android.app.Activity;

import ch.gardatra.mobile.admiamobileterminal.clsRequestError;
import ch.gardatra.mobile.admiamobileterminal.clsStatic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class Notification extends Base implements IParentRestListener
{
// Konstruktoren ---------------------------------------------------------------------------------
    public Notification(Activity aParentActivity, IRestListener aRestListener)
    {
        super(aParentActivity, "Notification");
        mListener = aRestListener;
        // Setting both listeners here meets Base's need for them before any request.
        mParentListener = this;
    }

// Methoden --------------------------------------------------------------------------------------
    public void Login(final String aUniqueID, final String aDeviceName, final String aPersonalNumber)
    {
        HashMap<String, String> lArguments = new HashMap<String, String>()
        {{
            put("UniqueID", aUniqueID);
            put("Name", aDeviceName);
            put("PersonalNumber", aPersonalNumber);
        }};
        // MethodEnum.toString gives the constant name, here "Login".
        super.RequestData(MethodEnum.Login.toString(), lArguments);
    }

    public void Logout()
    {
        // Sends the literal "LogOut" that OnData matches; MethodEnum.Logout would give "Logout"
        // and reach the default case.
        super.RequestData("LogOut");
    }

    public void Wait4Logout()
    {
        // Like Logout, a literal name: "WaitForLogOut", not the enum's "Wait4Logout".
        super.RequestData("WaitForLogOut");
    }

    public void GetCurrentState()
    {
        super.RequestData(MethodEnum.GetCurrentState.toString());
    }

    public void KommenGehen()
    {
        // May be null when the location permission is missing; RequestData then sends only
        // ConnectionID.
        HashMap<String, String> lArguments = GetLocationData();
        // E.g. server version 2.5 uses "ExecuteKG", and 2.52 or later uses "KommenGehen"; OnData
        // treats both alike.
        if (clsStatic.Settings().ServerVersion() < 2.52)
        {
            super.RequestData("ExecuteKG", lArguments);
        }
        else
        {
            super.RequestData(MethodEnum.KommenGehen.toString(), lArguments);
        }
    }

// Listener --------------------------------------------------------------------------------------
    @Override
    public void OnData(JSONObject aData, HashMap<String, DataSettings> aSettings, String aMethod)
    {
        // Only Login is processed further; the other known names are accepted without action.
        switch(aMethod)
        {
            case "Login":
                ProcessLoginData(aData);
                break;
            case "LogOut":
                break;
            case "WaitForLogOut":
                break;
            case "GetCurrentState":
                break;
            case "ExecuteKG":
            case "KommenGehen":
                break;
            default:
                List<clsRequestError> lErrors = new ArrayList<>();
                lErrors.add(new clsRequestError(0, "Unbekannter Methodenname.", Constants.MSG_CRITICAL));
                mListener.OnError(lErrors);
        }
    }

// Privates --------------------------------------------------------------------------------------
    private void ProcessLoginData (JSONObject aData)
    {
    }

// Eigene Klassen --------------------------------------------------------------------------------
    private enum MethodEnum
    {
        Login,
        Logout,
        Wait4Logout,
        GetCurrentState,
        KommenGehen
    }
}
