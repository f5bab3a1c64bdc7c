/*
 * Holder for one request error, made of a number, a text and an importance string, all set in the
 * constructor.
 */
package ch.gardatra.mobile.admiamobileterminal;

/**
 * clsRequestError
 * Errorobjekt welches zurueckgegeben wird.
 */
public class clsRequestError {
    public int Number;
    public String Text;
    public String Importance;


    public clsRequestError (int Number, String Text, String Importance) {
        this.Number = Number;
        this.Text = Text;
        this.Importance = Importance;
    }
}
