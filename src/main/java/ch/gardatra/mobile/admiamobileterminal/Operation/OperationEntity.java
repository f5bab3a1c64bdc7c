/*
 * Holds one list row: display text, operation ID and background drawable.
 */
package ch.gardatra.mobile.admiamobileterminal.Operation;

import android.graphics.drawable.Drawable;

public class OperationEntity {
    public String Text = "";

    public Long ID = 0L;
    public Drawable Background = null;
}
