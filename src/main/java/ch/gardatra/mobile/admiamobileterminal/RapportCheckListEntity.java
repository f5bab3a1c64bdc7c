/*
 * One checklist row: its display text and whether it is checked.
 */
package ch.gardatra.mobile.admiamobileterminal;

public class RapportCheckListEntity 
{
	public String Text = "";
	public Boolean Active = false;
}
