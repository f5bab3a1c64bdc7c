/*
 * Data for one folder row; defaults are empty text, false flags and colour 0.
 */
package ch.gardatra.mobile.admiamobileterminal;

public class FoldersEntity 
{
	public String Text = "";
	public String Path = "";
	public Boolean HasChildren = false;
	public Integer TextColor = 0;
	public Boolean General = false;
}
