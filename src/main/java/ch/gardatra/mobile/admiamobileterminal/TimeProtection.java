/*
 * Tells whether a timestamp falls before the chrono or visum lock date from the settings. String
 * overloads parse with String2Date and then delegate.
 */
package ch.gardatra.mobile.admiamobileterminal;

import java.util.Date;

public class TimeProtection
{

	private TimeProtection()
	{
	}

	public static boolean IsTimeProtectionActive(String timestamp)
	{
		Date date = clsStatic.String2Date(timestamp);
		return IsTimeProtectionActive(date);
	}

	public static boolean IsTimeProtectionActive(Date timestamp)
	{
		return CheckDate(clsStatic.Settings().ChronoSperrDatum(), timestamp);
	}

	public static boolean IsVisumProtectionActive(String timestamp)
	{
		Date date = clsStatic.String2Date(timestamp);
		return IsVisumProtectionActive(date);
	}

	public static boolean IsVisumProtectionActive(Date timestamp)
	{
		return CheckDate(clsStatic.Settings().VisumSperrDatum(), timestamp);
	}

	private static boolean CheckDate(Date compareDate, Date timestamp)
	{
		// Below server version 3.2 nothing is protected; for example, version 3.1 always gives
		// false.
		if (clsStatic.Settings().ServerVersion() >= 3.2)
		{
			// after is strict, so a timestamp equal to the lock date is not protected.
			return compareDate.after(timestamp);
		}
		return false;
	}
}
