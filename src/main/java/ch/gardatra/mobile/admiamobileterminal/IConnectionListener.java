/*
 * Callback pair for a connection request: OnError receives the request errors, and OnData receives
 * the parsed JSON reply along with the request settings and UI texts.
 */
package ch.gardatra.mobile.admiamobileterminal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public interface IConnectionListener 
{
	void OnError(List<clsRequestError> arrRequestError);
	void OnData(JSONObject response, HashMap<String, clsRequestSettings> arrRequests, ArrayList<UIText> arrClsUIText);
}
