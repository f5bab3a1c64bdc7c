package ch.gardatra.mobile.admiamobileterminal.Request;

import android.widget.ImageView;

import ch.gardatra.mobile.admiamobileterminal.clsRequestSettings;

import java.util.HashMap;

/**
 * Base for request settings: wraps the name-to-setting map passed in and converts single values on
 * demand.
 */
public abstract class SettingsBase {
    private HashMap<String, clsRequestSettings> mSettings;

    private Boolean _Successfull;
    public Boolean Successfull() { return _Successfull; }

    // Konstruktor
    public SettingsBase(HashMap<String, clsRequestSettings> Settings) {
        mSettings = Settings;

        // Read once in the constructor, so Successfull() keeps this value even if the map changes
        // later.
        _Successfull = ConvertSetting2Boolean("Successfull");
    }

    // Liest den im Hash hinterlegten Setting-Wert aus und konvertiert ihn auf einen Boolean
    public boolean ConvertSetting2Boolean(String SearchString) {
        if (mSettings.containsKey(SearchString)) {
            String strValue = mSettings.get(SearchString).Value;
            // Only "false" (any case) and "0" count as false; every other value, including an
            // empty one, counts as true.
            return !(strValue.equalsIgnoreCase("false") || strValue.equals("0"));

        } else {
            // Default-Wert anhand des Namens bestimmen
            switch (SearchString.toLowerCase()) {
                case "allowmenuadd":
                    return true;

                default:
                    return false;
            }
        }
    }

    // Liest den im Hash hinterlegten Setting-Wert aus und konvertiert ihn auf einen String
    public String ConvertSetting2String(String SearchString) {
        if (mSettings.containsKey(SearchString)) {
            return mSettings.get(SearchString).Value;

        } else {
            // A missing key gives an empty string, not null.
            return "";
        }
    }

    // Liest den im Hash hinterlegten Setting-Wert aus und konvertiert ihn auf einen Integer
    public int ConvertSetting2Integer(String SearchString) {
        // Returns a View visibility constant: VISIBLE when the setting is true, otherwise
        // INVISIBLE, never GONE.
        if (ConvertSetting2Boolean(SearchString)) {
            return ImageView.VISIBLE;
        } else {
            return ImageView.INVISIBLE;
        }
    }
}
