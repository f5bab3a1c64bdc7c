/*
 * Callback delivering parsed operation activity entries together with the settings sent alongside
 * them.
 */
package ch.gardatra.mobile.admiamobileterminal.Operation.Request;

import java.util.ArrayList;

public interface IRequestOperationActivityDataListener
{
    void OnData(ArrayList<Request.OperationActivityData.Data> aData, Request.OperationActivitySettings aSettings);
}
