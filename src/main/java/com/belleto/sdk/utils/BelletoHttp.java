/*
 * Sends one request as a multipart/form-data POST over HttpURLConnection and returns the reply
 * text. The option fields are written first, then the request's own params, each as a text part
 * or, for byte[], as a file part, and the body ends with the closing boundary. Every failure
 * becomes a BelletoHttpException with code 20001, 20002 or 20003, and an opened connection is
 * disconnected in finally.
 */
package com.belleto.sdk.utils;

import com.belleto.sdk.BelletoConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class BelletoHttp {

	private static final String BOUNDARY = "----BelletoBoundary7d93a1f2";

	/**
	 * Posts the params, with the fields of BelletoUtils.GetOptions, as multipart/form-data and
	 * returns the reply body. byte[] values go as file parts; null values are left out.
	 */
	public static String doPost(String url, Map<String, Object> params, int timeoutMs,
			BelletoConfig config) throws BelletoHttpException {
		// A key found in both maps keeps the options' position in the LinkedHashMap but takes the
		// param's value.
		Map<String, Object> fields = new LinkedHashMap<String, Object>(BelletoUtils.GetOptions(config));
		fields.putAll(params);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// The same limit applies to connecting and to each single read, so a slow reply can
			// take longer than timeoutMs overall.
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			for (Map.Entry<String, Object> field : fields.entrySet()) {
				Object value = field.getValue();
				if (value == null) {
					continue;
				}
				String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"";
				// Raw bytes are written unescaped with the key as their filename; BelletoHttpTest
				// checks that they arrive byte for byte.
				if (value instanceof byte[]) {
					out.write((head + "; filename=\"" + field.getKey()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
					out.write((byte[]) value);
				} else {
					// Other values go in through string concatenation, so an Integer 2 is sent as
					// the text "2".
					out.write((head + "\r\n\r\n" + value).getBytes(StandardCharsets.UTF_8));
				}
				// Each part ends with CRLF, so the next delimiter starts with "\r\n--", which is
				// the form a multipart parser looks for.
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
			out.close();
			int status = conn.getResponseCode();
			// Any status other than 200, including other 2xx codes, is treated as a failure; for
			// example, 404 gives errorcode 20003 with "server answered 404".
			if (status != HttpURLConnection.HTTP_OK) {
				throw new BelletoHttpException(20003, "server answered " + status);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (SocketTimeoutException e) {
			throw new BelletoHttpException(20002, "timeout: " + e.getMessage());
		} catch (IOException e) {
			throw new BelletoHttpException(20001, "network error: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
