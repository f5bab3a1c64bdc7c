/*
 * Final callbacks for REST clients: results with their settings, or a list of request errors; Base
 * and Notification only call OnError.
 */
package ch.gardatra.mobile.admiamobileterminal.REST;

import ch.gardatra.mobile.admiamobileterminal.clsRequestError;
import ch.gardatra.mobile.admiamobileterminal.clsRequestSettings;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public interface IRestListener
{
    void OnData(JSONObject aData, HashMap<String, clsRequestSettings> aSettings);
    void OnError(List<clsRequestError> aErrors);
}
