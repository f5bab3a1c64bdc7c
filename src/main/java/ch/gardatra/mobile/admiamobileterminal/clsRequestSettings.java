/*
 * Holds one named setting as a Name and Value string pair and carries it through a Parcel. The
 * OnData listeners in this app receive these in a map and read their Value.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * clsRequestSettings
 * Parcelable suppported Objekt zum speichern von Einstellungen
 */
public class clsRequestSettings implements Parcelable {

    public String Name;
    public String Value;

    public clsRequestSettings(String Name, String Value) {
        this.Name = Name;
        this.Value = Value;
    }

    public clsRequestSettings(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads Name and then Value, the order in which writeToParcel writes them; if only one side
     * changes, the two values are swapped.
     */
    private void readFromParcel(Parcel in) {
        Name = in.readString();
        Value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Name);
        dest.writeString(Value);
    }

    public static final Parcelable.Creator<clsRequestSettings> CREATOR = new Parcelable.Creator<clsRequestSettings>() {
        @Override
        public clsRequestSettings createFromParcel(Parcel in) {
            return new clsRequestSettings(in);
        }

        @Override
        public clsRequestSettings[] newArray(int size) {
            return new clsRequestSettings[size];
        }
    };
}
