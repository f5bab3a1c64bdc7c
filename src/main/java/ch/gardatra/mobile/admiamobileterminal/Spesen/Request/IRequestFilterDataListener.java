/*
 * Callback that delivers a Request.FilterData object together with a list of UIText entries in one
 * OnData call.
 */
package ch.gardatra.mobile.admiamobileterminal.Spesen.Request;

import ch.gardatra.mobile.admiamobileterminal.UIText;

import java.util.ArrayList;

public interface IRequestFilterDataListener {
    void OnData(Request.FilterData data, ArrayList<UIText> uiText);
}
