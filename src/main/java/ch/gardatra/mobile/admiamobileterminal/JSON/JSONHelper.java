/*
 * Reads values from org.json objects and falls back to a default instead of throwing: "", false, 0
 * or clsStatic.MinDate(). AsArray lets a field hold either an array or a single value and returns
 * it as an array. The varargs overloads walk down nested groups before reading the field. String
 * and date reads strip one pair of surrounding quotes.
 */
package ch.gardatra.mobile.admiamobileterminal.JSON;

import ch.gardatra.mobile.admiamobileterminal.clsStatic;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHelper
{
	public static JSONArray AsArray(JSONObject jsonObject, String strAttributeName)
	{
		if (jsonObject == null) return null;
		// An absent field, or one whose text is empty, gives null. For example, {"items":{"a":1}}
		// comes back as [{"a":1}], and an existing array is returned as it is.
		if (jsonObject.has(strAttributeName) && !jsonObject.optString(strAttributeName).equals(""))
		{
			JSONArray jsArray = jsonObject.optJSONArray(strAttributeName);
			if (jsArray == null)
			{
				jsArray = new JSONArray();
				jsArray.put(jsonObject.optJSONObject(strAttributeName));
			}
			return jsArray;
		}
		return null;
	}

	public static JSONArray AsArray(JSONObject jsonObject, String strAttributeName, String strAttributeListName)
	{
		if (jsonObject.has(strAttributeName) && !jsonObject.optString(strAttributeName).equals(""))
		{
			JSONArray jsArray = jsonObject.optJSONObject(strAttributeName).optJSONArray(strAttributeListName);
			if (jsArray == null)
			{
				jsArray = new JSONArray();
				JSONObject jsObject = jsonObject.optJSONObject(strAttributeName).optJSONObject(strAttributeListName);
				if (jsObject == null)
				{
					// When the inner value is neither an array nor an object, its text is wrapped.
					// For example, AsArray(obj, "g", "v") on {"g":{"v":"x"}} gives ["x"].
					jsArray.put(jsonObject.optJSONObject(strAttributeName).optString(strAttributeListName));
				}
				else
				{
					jsArray.put(jsObject);
				}
			}
			return jsArray;
		}
		return null;
	}

	public static boolean GetBoolean(JSONObject jsonObject, String fieldname, String... strGroupNames)
	{
		// The walk stops at the first missing group and reads the field from the last object
		// reached. For example, groups "a" and "b" with no "b" inside "a" read fieldname from a.
		for (String strGroupName : strGroupNames)
		{
			if (!jsonObject.has(strGroupName)) break;
			jsonObject = jsonObject.optJSONObject(strGroupName);
		}
		return GetBoolean(jsonObject, fieldname);
	}

	public static boolean GetBoolean(JSONObject jsonObject, String fieldname)
	{
		return GetBoolean(jsonObject, fieldname, false);
	}

	public static boolean GetBoolean(JSONObject jsonObject, String fieldname, boolean defaultValue)
	{
		try
		{
			return jsonObject.optBoolean(fieldname, defaultValue);
		}
		catch (Exception ex)
		{
			return defaultValue;
		}
	}

	public static String GetString(JSONObject jsonObject, String fieldname, String... strGroupNames)
	{
		for (String strGroupName : strGroupNames)
		{
			if (!jsonObject.has(strGroupName)) break;
			jsonObject = jsonObject.optJSONObject(strGroupName);
		}
		return GetString(jsonObject, fieldname);
	}

	public static String GetString(JSONObject jsonObject, String fieldname)
	{
		try
		{
			return CleanString(jsonObject.optString(fieldname, ""));
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	public static Date GetDate(JSONObject jsonObject, String fieldname)
	{
		try
		{
			// Quotes are stripped before parsing. Any exception raised by clsStatic.String2Date
			// gives clsStatic.MinDate().
			return clsStatic.String2Date(CleanString(jsonObject.optString(fieldname, "")));
		}
		catch (Exception ex)
		{
			return clsStatic.MinDate();
		}
	}

	public static Long GetLong(JSONObject jsonObject, String fieldname)
	{
		try
		{
			return jsonObject.optLong(fieldname, 0);
		}
		catch (Exception ex)
		{
			return 0L;
		}
	}

	private static String CleanString(String aString)
	{
		// Strips one pair of enclosing quotes, so "\"abc\"" becomes abc. Text quoted on only one
		// side stays unchanged.
		return aString.startsWith("\"") && aString.endsWith("\"") ? aString.substring(1, aString.length() - 1) : aString;
	}
}
