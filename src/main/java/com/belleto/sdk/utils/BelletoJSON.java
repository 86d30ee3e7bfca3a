/*
 * Turns a reply into tracks. Objects without md5sum, such as error or resume replies, are skipped,
 * so those give an empty array. Text that is not a JSON array is printed as a stack trace and also
 * gives an empty array, never null.
 */
package com.belleto.sdk.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BelletoJSON {

	/** One track for each object of the reply array that has md5sum. */
	public static BelletoMusicTrack[] GetJSONString(String reply) {
		List<BelletoMusicTrack> tracks = new ArrayList<BelletoMusicTrack>();
		try {
			JSONArray array = new JSONArray(reply);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				if (obj != null && obj.has("md5sum")) {
					BelletoMusicTrack track = new BelletoMusicTrack();
					// has() has already proved that md5sum is present, so the "" default serves
					// only name.
					track.md5sum = obj.optString("md5sum", "");
					track.name = obj.optString("name", "");
					tracks.add(track);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tracks.toArray(new BelletoMusicTrack[0]);
	}
}
