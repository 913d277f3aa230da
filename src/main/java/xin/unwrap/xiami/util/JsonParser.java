/*
 * Turns the JSON of one dictation result into plain text for the speech code.
 */
package xin.unwrap.xiami.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser
{
	/**
	 * The text of one dictation result: the first candidate word ("cw"[0]."w") of each "ws"
	 * entry, joined in order. A string that is no such JSON gives what was read before the fault.
	 */
	public static String parseIatResult(String json)
	{
		StringBuffer ret = new StringBuffer();
		try
		{
			// A missing "ws" key throws at once, so the result is "".
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++)
			{
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				// Only candidate 0 is kept. Example: ws [{cw:[{w:"打开 "}]},{cw:[{w:"地图"}]}] gives
				// "打开 地图".
				ret.append(items.getJSONObject(0).getString("w"));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return ret.toString();
	}
}
