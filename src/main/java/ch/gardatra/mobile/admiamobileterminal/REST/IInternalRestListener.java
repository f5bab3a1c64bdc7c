/*
 * Receives a request's converted reply, or null, with its method name.
 */
package ch.gardatra.mobile.admiamobileterminal.REST;

import org.json.JSONObject;

public interface IInternalRestListener
{
    void OnData(JSONObject aData, String aMethod);
}
