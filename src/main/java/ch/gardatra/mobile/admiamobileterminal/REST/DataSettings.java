/*
 * Plain name and raw string value of one server setting, publicly mutable.
 */
package ch.gardatra.mobile.admiamobileterminal.REST;

public class DataSettings {
    public String Name;
    public String Value;

    public DataSettings(String aName, String aValue) {
        Name = aName;
        Value = aValue;
    }
}
