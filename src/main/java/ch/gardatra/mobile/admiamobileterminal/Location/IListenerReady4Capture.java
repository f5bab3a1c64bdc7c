/*
 * Callback that GPS invokes when capture readiness turns from false to true.
 */
package ch.gardatra.mobile.admiamobileterminal.Location;

public interface IListenerReady4Capture
{
	void OnReady4Capture();
}
