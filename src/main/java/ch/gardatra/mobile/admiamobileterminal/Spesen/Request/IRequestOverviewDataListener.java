/*
 * Callback that delivers Request.OverviewData, Request.OverviewSettings and a list of UIText
 * entries together in a single OnData call.
 */
package ch.gardatra.mobile.admiamobileterminal.Spesen.Request;

import ch.gardatra.mobile.admiamobileterminal.UIText;

import java.util.ArrayList;

public interface IRequestOverviewDataListener {
    void OnData(Request.OverviewData data, Request.OverviewSettings settings, ArrayList<UIText> uiText);
}
