/*
 * Checks and requests Android runtime permissions for an activity, either several at once or one
 * at a time. CheckPermissions and CheckPermission report the state at call time; any request they
 * start is answered later by the system, through the activity, with request code 200.
 * RequestPermission is the single-permission path: it either shows the inherited rationale dialog
 * or asks the system. PermissionEnum ties each constant to its manifest permission string, its
 * translated dialog texts and the lowest SDK level at which it is checked.
 */
package ch.gardatra.mobile.admiamobileterminal.Permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ch.gardatra.mobile.admiamobileterminal.R;
import ch.gardatra.mobile.admiamobileterminal.clsStatic;

import java.util.ArrayList;
import java.util.List;

public class Permission extends Base
{
    private static String[] mAllPermissions =
    {
        "android.permission.READ_PHONE_STATE",
        "android.permission.CAMERA",
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.ACCESS_FINE_LOCATION"
    };

// Konstruktoren ---------------------------------------------------------------------------------
    public Permission()
    {
        NavigationType(NavigationTypeEnum.Permission);
    }

// Methoden --------------------------------------------------------------------------------------
    public static boolean CheckPermissions(Activity aParentActivity, String aRationaleContent, PermissionEnum ... aPermissionEnums)
    {
        // Returns true only when every given permission is granted; with no arguments the loop
        // does nothing and the result is true. Otherwise it starts a request or shows a dialog and
        // returns false.
        boolean lAllPermissionsGranted = false;
        List<PermissionEnum> lMissingPermissions = new ArrayList<>();
        boolean lRequest = true;

        for (PermissionEnum lPermission : aPermissionEnums)
        {
            if (ContextCompat.checkSelfPermission(aParentActivity, lPermission.toString()) != PackageManager.PERMISSION_GRANTED)
            {
                lMissingPermissions.add(lPermission);
            }
            // lRequest is cleared if any given permission, granted or not, asks for a rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(aParentActivity, lPermission.toString()))
            {
                lRequest=false;
            }
        }
        if (lMissingPermissions.size() == 0)
        {
            lAllPermissionsGranted = true;
        }
        else if (lMissingPermissions.size() > 1)
        {
            // Two or more missing: one system request covers all of them, unless a rationale is
            // due, in which case only the dialog with aRationaleContent is shown and nothing is
            // requested.
            if (lRequest)
            {
                List<String> lMissingStringPermissions = new ArrayList<>();
                for (PermissionEnum lPermission : lMissingPermissions)
                {
                    lMissingStringPermissions.add(lPermission.toString());
                }
                RequestMultiplePermissions(aParentActivity, lMissingStringPermissions.toArray(new String[0]));
            }
            else
            {
                ShowDialog(aParentActivity, aParentActivity.getString(R.string.msgTitle), aRationaleContent);
            }
        }
        else if (lMissingPermissions.size() == 1)
        {
            // Exactly one missing, e.g. camera granted and location not: RequestPermission decides
            // itself between that permission's own dialog and a request, ignoring lRequest and
            // aRationaleContent.
            RequestPermission(aParentActivity, lMissingPermissions.get(0));
        }
        return lAllPermissionsGranted;
    }

    public static boolean CheckPermission(Activity aParentActivity, PermissionEnum aPermission)
    {
        // CheckPermissions applies no SDK gate; here a device below the constant's MinVersionCode
        // counts as granted, e.g. Permission_ReadStorage on API 15, below JELLY_BEAN (16).
        if (android.os.Build.VERSION.SDK_INT < aPermission.MinVersionCode())
        {
            return true;
        }

        if (ContextCompat.checkSelfPermission(aParentActivity, aPermission.toString()) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public static boolean CheckPermission(Activity aParentActivity, Boolean aRequest, PermissionEnum aPermission)
    {
        boolean lRetVal = CheckPermission(aParentActivity, aPermission);
        // aRequest is unboxed only when the permission is missing, so a null there throws only in
        // that case.
        if (!lRetVal && aRequest)
        {
            RequestPermission(aParentActivity, aPermission);
        }
        return lRetVal;
    }

    public static void RequestPermission(Activity aParentActivity, PermissionEnum aPermission)
    {
        // Does nothing if the permission is already granted.
        if (ContextCompat.checkSelfPermission(aParentActivity, aPermission.toString()) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, only the dialog with the enum's
            // content appears and no request is made in this call.
            if (ActivityCompat.shouldShowRequestPermissionRationale(aParentActivity, aPermission.toString()))
            {
                ShowDialog(aParentActivity, aParentActivity.getString(R.string.msgTitle), aPermission.DialogContent());
            }
            else
            {
                ActivityCompat.requestPermissions(aParentActivity, new String[]{aPermission.toString()}, 200);
            }
        }
    }

    private static void RequestMultiplePermissions(Activity aParentActivity, String[] aPermission)
    {
            // All names go into one system request with the same code as single requests.
            ActivityCompat.requestPermissions(aParentActivity, aPermission, 200);
    }

// Eigene Klassen --------------------------------------------------------------------------------
    public enum PermissionEnum
    {
        /**
         * Constant arguments read the translated texts once, when the enum is first initialized;
         * later changes to those texts don't reach the constants.
         */
        Permission_Phone(clsStatic.Settings().TranslatedTexts().get("PermissionPhoneTitle"), clsStatic.Settings().TranslatedTexts().get("PermissionPhoneContent"))
        {
            // toString is overridden to return the manifest permission name passed to the system
            // calls; name() still gives the constant's name.
            @Override
            public String toString()
            {
                return Manifest.permission.READ_PHONE_STATE;
            }
        },
        Permission_Camera(clsStatic.Settings().TranslatedTexts().get("PermissionKameraTitle"), clsStatic.Settings().TranslatedTexts().get("PermissionKameraContent"))
        {
            @Override
            public String toString()
            {
                return Manifest.permission.CAMERA;

            }
        },
        Permission_ReadStorage(clsStatic.Settings().TranslatedTexts().get("PermissionSpeicherTitle"), clsStatic.Settings().TranslatedTexts().get("PermissionSpeicherContent"), Build.VERSION_CODES.JELLY_BEAN)
        {
            @Override
            public String toString()
            {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                {
                    return "";
                }
                else
                {
                    return Manifest.permission.READ_EXTERNAL_STORAGE;
                }
            }
        },
        /**
         * Shares its dialog texts with Permission_ReadStorage.
         */
        Permission_WriteStorage(clsStatic.Settings().TranslatedTexts().get("PermissionSpeicherTitle"), clsStatic.Settings().TranslatedTexts().get("PermissionSpeicherContent"))
        {
            @Override
            public String toString()
            {
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;

            }
        },
        Permission_Location(clsStatic.Settings().TranslatedTexts().get("PermissionStandortTitle"), clsStatic.Settings().TranslatedTexts().get("PermissionStandortContent"))
        {
            @Override
            public String toString()
            {
                return Manifest.permission.ACCESS_FINE_LOCATION;
            }
        };

        private final String mTitle;
        private final String mContent;
        private final int mMinVersionCode;
// Konstruktoren -------------------------------------------------------------
        PermissionEnum(String aTitle, String aContent)
        {
            // Two-argument constants get ICE_CREAM_SANDWICH (API 14) as their lowest checked
            // level.
            this(aTitle, aContent, Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        }
        PermissionEnum(String aTitle, String aContent, int aMinVersionCode)
        {
            mTitle = aTitle;
            mContent = aContent;
            mMinVersionCode = aMinVersionCode;
        }
// Properties ----------------------------------------------------------------
        public String DialogTitle()
        {
            return mTitle;
        }
        public String DialogContent()
        {
            return mContent;
        }
        public int MinVersionCode()
        {
            return mMinVersionCode;
        }
    }
}
