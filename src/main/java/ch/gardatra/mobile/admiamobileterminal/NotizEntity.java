/*
 * Holds one note's ID, text, background drawable and photo flag, with defaults.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.graphics.drawable.Drawable;

public class NotizEntity {

    public Long ID = Long.valueOf(0);
    public String Text = "";
    public Drawable Background = null;
    public Boolean HasPhoto = false;

}
