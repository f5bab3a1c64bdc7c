/*
 * Receives unwrapped reply data and its settings keyed by name, per method.
 */
package ch.gardatra.mobile.admiamobileterminal.REST;

import java.util.HashMap;

import org.json.JSONObject;

public interface IParentRestListener
{
    void OnData(JSONObject aData, HashMap<String, DataSettings> aSettings, String aMethod);
}
