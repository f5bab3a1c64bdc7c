/*
 * Callback that delivers Request.GetData, its Request.GetSettings and a list of UIText entries
 * together.
 */
package ch.gardatra.mobile.admiamobileterminal.TimeEntry.Request;

import ch.gardatra.mobile.admiamobileterminal.UIText;

import java.util.ArrayList;

public interface IRequestGetDataListener {
    public void OnData(Request.GetData objData, Request.GetSettings objSettings, ArrayList<UIText> arrTexts);
}
