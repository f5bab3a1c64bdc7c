/*
 * Holds the translated texts of one page, as a page name plus a key-to-text map, and moves them
 * through a Parcel so that lists of them can travel in Intent extras.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * UIText
 * Parcelablefaehige Klasse um translations zu speichern
 */
public class UIText implements Parcelable {
    public String Page;
    public HashMap<String, String> Values;

    public UIText(String strPage, HashMap<String, String> arrValues) {
        Page = strPage;
        Values = arrValues;
    }

    public UIText(String strPage) {
        Page = strPage;
        Values = new HashMap<>();
    }

    public UIText(){
        // Starts with an empty page name and an empty map, so Page and Values are not null.
        Page = "";
        Values = new HashMap<>();
    }

    public UIText(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        Page = in.readString();
        // Reads Page and then the map, in the same order in which writeToParcel writes them; if
        // only one side changes, the fields are read wrongly.
        Values = in.readHashMap(String.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Page);
        dest.writeMap(Values);
    }

    public static final Creator<UIText> CREATOR = new Creator<UIText>() {
        @Override
        public UIText createFromParcel(Parcel in) {
            return new UIText(in);
        }

        @Override
        public UIText[] newArray(int size) {
            return new UIText[size];
        }
    };
}
