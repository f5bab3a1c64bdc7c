package ch.gardatra.mobile.admiamobileterminal;

/**
 * One recipient from "clsEMail": the address text, its initial switch state and whether the user
 * may toggle it.
 */
public class RapportSendEntity {
    public String Text = "";
    public Boolean State = false;
    public Boolean Editable = false;
}
