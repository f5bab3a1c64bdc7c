/*
 * One team row as parsed from the server, with its flags and the two status text colors.
 */
package ch.gardatra.mobile.admiamobileterminal;

/**
 * Team Entity
 */
public class TeamEntity
{

	public Long ID = Long.valueOf(0);
	public String Person = "";
	public Boolean KG = false;

	public int ForeColorKommen = 0;
	public int ForeColorGehen = 0;

	public Boolean IsActive = false;
	public Boolean IsLeader = false;

}
