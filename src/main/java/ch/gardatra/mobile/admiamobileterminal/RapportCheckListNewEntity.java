/*
 * Holds one checklist entry: name, Control kind, Tag, text Value and flags, all with non-null
 * defaults.
 */
package ch.gardatra.mobile.admiamobileterminal;

public class RapportCheckListNewEntity {
    public int ID = -1;
    public Boolean Active = false;
    public Boolean SaveValue = false;
    public Boolean OptionalValue = false;
    public String Name = "";
    public String Control = "";
    public String Tag = "";
    public String Value = "";

}
