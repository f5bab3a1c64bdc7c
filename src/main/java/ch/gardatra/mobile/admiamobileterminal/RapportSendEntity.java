package ch.gardatra.mobile.admiamobileterminal;

/**
 * One recipient from "clsEMail": the address text, its switch state (as loaded, then as the user
 * sets it) and whether the user may toggle it.
 */
public class RapportSendEntity {
    public String Text = "";
    public Boolean State = false;
    public Boolean Editable = false;
    /** The address typed into the free-entry row (empty Text). */
    public String Input = "";
}
