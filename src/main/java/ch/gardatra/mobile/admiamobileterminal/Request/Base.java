/*
 * Gives each request the activity it belongs to. The subclass passes the activity once at
 * construction, and HandleError hands any error list together with that activity to
 * clsStatic.BasicErrorHandling, which shows the error texts on it.
 */
package ch.gardatra.mobile.admiamobileterminal.Request;

import android.app.Activity;

import ch.gardatra.mobile.admiamobileterminal.clsRequestError;
import ch.gardatra.mobile.admiamobileterminal.clsStatic;

import java.util.List;

public abstract class Base
{
    private Activity mActivity;

// Konstruktoren ---------------------------------------------------------------------------------
    protected Base(Activity aActivity)
    {
        mActivity = aActivity;
    }

// Properties ------------------------------------------------------------------------------------
    public Activity GetActivity()
    {
        return mActivity;
    }

// Methoden --------------------------------------------------------------------------------------
    // Grundlegende Fehlerbehandlung: die Fehlertexte werden angezeigt
    public void HandleError(List<clsRequestError> aErrors)
    {
        clsStatic.BasicErrorHandling(aErrors, mActivity);
    }
}
