/*
 * Holds one absence's display text and its numeric ID, filled from JSON.
 */
package ch.gardatra.mobile.admiamobileterminal;

public class AbsenzEntity
{
	public String Text = "";
	public Long ID = 0L;
}
