/*
 * Keeps fields in insertion order, so cmd comes first; setting a key again replaces its value but
 * keeps its place.
 */
package com.belleto.sdk.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of one request, "cmd" first.
 */
public class BelletoCmd {

	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	public BelletoCmd(String cmd) {
		params.put("cmd", cmd);
	}

	public void setParam(String key, Object value) {
		params.put(key, value);
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
