/*
 * Callback that hands a Request.CheckVisumSettings result to its implementer.
 */
package ch.gardatra.mobile.admiamobileterminal.TimeEntry.Request;

public interface IRequestCheckVisumListener {
    public void OnData(Request.CheckVisumSettings objSettings);
}
