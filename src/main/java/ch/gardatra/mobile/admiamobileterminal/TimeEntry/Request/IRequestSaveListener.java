/*
 * Callback that hands a Request.SaveSettings result to its implementer.
 */
package ch.gardatra.mobile.admiamobileterminal.TimeEntry.Request;

public interface IRequestSaveListener {
    public void OnData(Request.SaveSettings objSettings);
}
