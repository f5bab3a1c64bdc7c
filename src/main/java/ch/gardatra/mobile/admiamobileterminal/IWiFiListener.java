/*
 * Callback with one method, OnWiFiAvailable, which takes no arguments and returns nothing.
 */
package ch.gardatra.mobile.admiamobileterminal;

public interface IWiFiListener 
{
    void OnWiFiAvailable();
}
