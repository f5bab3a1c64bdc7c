/*
 * Single-method callback interface whose only argument is a boolean named hasData.
 */
package ch.gardatra.mobile.admiamobileterminal.Spesen.Request;

public interface IRequestSaveListener {
    void OnData(boolean hasData);
}
