/*
 * Callback pair where OnData delivers detail data with its settings, and OnError takes no
 * arguments.
 */
package ch.gardatra.mobile.admiamobileterminal.Spesen.Request;

public interface IRequestFahrspesenListener {
    void OnData(Request.DetailData.Data data,Request.DetailSettings settings);
    void OnError();
}
