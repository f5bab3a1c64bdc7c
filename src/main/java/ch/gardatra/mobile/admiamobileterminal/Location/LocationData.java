/*
 * Holds the last fix accepted by GPS and turns it into request arguments. GeoData is sent as
 * "latitude|longitude". Accuracy and the mobile time-zone offset are added only for server version
 * 2.52 or later.
 */
package ch.gardatra.mobile.admiamobileterminal.Location;

import android.location.Location;

import ch.gardatra.mobile.admiamobileterminal.clsStatic;

import java.util.GregorianCalendar;
import java.util.HashMap;

public class LocationData
{
	private String mAccuracy = "-1";
	private String mGeoData = "";

	LocationData()
	{
	}

	void RemoveData()
	{
		// After removal the accuracy reads "-1.0", not the initial "-1".
		NewData(null, -1f);
	}

	void NewData(Location location, float fltAccuracy)
	{
		_Raw = location;
		mAccuracy = String.valueOf(fltAccuracy);
		if (location == null)
		{
			mGeoData = "";
		}
		else
		{
			mGeoData = String.valueOf(_Raw.getLatitude()) + "|" + String.valueOf(_Raw.getLongitude());
		}
	}

	//PROPERTIES
		private Location _Raw = null;
		public Location Raw()
		{
			return _Raw;
		}
	//PROPERTIES

	public HashMap<String, String> Arguments()
	{
		HashMap<String,String> arguments = new HashMap<String,String>() {
			{
				put("GeoData", mGeoData);
			}
		};
		if (clsStatic.Settings().ServerVersion() >= 2.52)
		{
			arguments.put("Accuracy", mAccuracy);
			// The raw offset is in seconds and excludes daylight saving, so UTC+1 gives "3600".
			arguments.put("TimeZoneMobile", String.valueOf((new GregorianCalendar()).getTimeZone().getRawOffset() / 1000));
		}
		return arguments;
	}
}
