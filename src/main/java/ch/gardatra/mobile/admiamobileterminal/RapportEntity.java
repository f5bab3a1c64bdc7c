/*
 * Holds two text fields and an integer Type, defaulting to empty strings and 0.
 */
package ch.gardatra.mobile.admiamobileterminal;

public class RapportEntity {
    public String Text1 = "";
    public String Text2 = "";
    public int Type = 0;
}
