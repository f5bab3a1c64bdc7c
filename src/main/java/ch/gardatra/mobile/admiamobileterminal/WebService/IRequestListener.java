/*
 * Callback contract through which RequestTask reports progress, typed request errors, parsed
 * response data and application exceptions to its caller.
 */
package ch.gardatra.mobile.admiamobileterminal.WebService;

import org.json.JSONObject;

public interface IRequestListener {
    void OnProgress(int[]... progress);

    void OnError(RequestTask.RequestErrorNames aRequestErrorName);

    void OnData(JSONObject aServiceResponse);

    void WriteMobileException(String aModuleName, String aAction);

    void OnAppError(String where, String except);
}
