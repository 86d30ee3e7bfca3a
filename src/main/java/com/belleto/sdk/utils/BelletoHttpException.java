/*
 * Wraps a request failure so that it reads like an error reply from the server.
 */
package com.belleto.sdk.utils;

import org.json.JSONObject;

/**
 * A failed request. errorMsg and getMessage() carry a reply in the server's error format:
 * errorcode 20001 when the server can't be reached, 20002 on a timeout, 20003 on a bad status.
 */
public class BelletoHttpException extends Exception {

	public final String errorMsg;

	public BelletoHttpException(int errorcode, String error) {
		// JSONObject.quote escapes the text, so quotes in an IOException message keep the JSON
		// valid; errorcode is written as a quoted string.
		super("[{\"error\":" + JSONObject.quote(error) + ",\"errorcode\":\"" + errorcode + "\"}]");
		errorMsg = getMessage();
	}
}
