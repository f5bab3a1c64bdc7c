/*
 * Explains a missing permission or a switched-off service in a dialog and, on OK, opens the
 * matching system settings page. A subclass picks the target first with NavigationType, and
 * ShowDialog reads that shared value while it builds the dialog. The value stays in force for
 * later dialogs until it is changed again. Service opens the location source settings; any other
 * value opens this app's details page.
 */
package ch.gardatra.mobile.admiamobileterminal.Permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public abstract class Base
{
    /**
     * This is one value for the whole process and it starts at Permission, so a subclass that
     * never calls NavigationType gets the app details page.
     */
    private static NavigationTypeEnum mNavigationType = NavigationTypeEnum.Permission;

// Methoden --------------------------------------------------------------------------------------
    protected static void NavigationType(NavigationTypeEnum aNavigationType)
    {
        mNavigationType = aNavigationType;
    }

    // Erklärt die fehlende Berechtigung bzw. den fehlenden Dienst und führt zu den Einstellungen
    protected static void ShowDialog(final Activity aParentActivity, String aTitle, String aMessage)
    {
        // Copied into a final local so that the OK handler uses the type in force when the dialog
        // was built, even if another caller changes it before the tap.
        final NavigationTypeEnum lNavigationType = mNavigationType;
        AlertDialog.Builder lBuilder = new AlertDialog.Builder(aParentActivity);
        lBuilder.setTitle(aTitle);
        lBuilder.setMessage(aMessage);
        lBuilder.setCancelable(true);
        lBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent lIntent;
                if (lNavigationType == NavigationTypeEnum.Service) {
                    lIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                } else {
                    lIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", aParentActivity.getPackageName(), null));
                }
                aParentActivity.startActivity(lIntent);
            }
        });
        // Cancel has no listener: it only dismisses the dialog and opens no settings page.
        lBuilder.setNegativeButton(android.R.string.cancel, null);
        lBuilder.create().show();
    }

// Eigene Klassen --------------------------------------------------------------------------------
    public enum NavigationTypeEnum
    {
        Permission,
        Service
    }
}
