/*
 * Callback that delivers a Request.DetailData.Data object and Request.DetailSettings together in
 * one call.
 */
package ch.gardatra.mobile.admiamobileterminal.Spesen.Request;

public interface IRequestDetailListener {
    void OnData(Request.DetailData.Data data,Request.DetailSettings settings);
}
