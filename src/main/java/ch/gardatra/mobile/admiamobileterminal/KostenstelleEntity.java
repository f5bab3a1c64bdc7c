/*
 * Row data: display text, numeric ID and the background drawable for the row.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.graphics.drawable.Drawable;

public class KostenstelleEntity 
{
	public String Text = "";
	public Long ID = 0L;
	public Drawable Background = null;
}
