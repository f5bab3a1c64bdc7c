/*
 * One document list entry: shown name, server path used to fetch it, and type choosing its icon.
 */
package ch.gardatra.mobile.admiamobileterminal;

public class DocumentsEntity {
    public String Text = "";
    public String Path = "";
    public String Type = "";
}
