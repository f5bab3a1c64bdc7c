/*
 * Shows service-availability dialogs: each method first sets the inherited navigation type to
 * Service, then shows a dialog whose title and text come from fixed string resources, one pair for
 * the location service and one for the general service.
 */
package ch.gardatra.mobile.admiamobileterminal.Permission;

import android.app.Activity;

import ch.gardatra.mobile.admiamobileterminal.R;

public class Service extends Base
{
// Methoden --------------------------------------------------------------------------------------
    public static void Navigate2LocationServiceAvailability(Activity aParentActivity)
    {
        NavigationType(NavigationTypeEnum.Service);
        ShowDialog(aParentActivity, aParentActivity.getString(R.string.msgLocationService), aParentActivity.getString(R.string.msgLocationServiceSettings));
    }

    public static void Navigate2ServiceAvailability(Activity aParentActivity, String aTitle)
    {
        NavigationType(NavigationTypeEnum.Service);
        ShowDialog(aParentActivity, aParentActivity.getString(R.string.msgService), aParentActivity.getString(R.string.msgServiceMessage));
    }
}
