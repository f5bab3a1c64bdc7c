/*
 * Single-method callback interface that receives one Request.FilterSettings value per call.
 */
package ch.gardatra.mobile.admiamobileterminal.Spesen.Request;

public interface IRequestSetFilterListener {
    void OnData(Request.FilterSettings setting);
}
