/*
 * Checks BelletoHttp.doPost end to end against a plain-HTTP JDK server on a free port, which
 * parses the body with RecognitionServer.parseMultipart and answers [{}]. A first post checks the
 * fields; the server is then stopped, so a second post to the same URL must fail with a code from
 * 20001 to 20003.
 */
package com.belleto.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belleto.sdk.BelletoConfig;
import com.belleto.stub.RecognitionServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BelletoHttpTest {

	@Test
	public void postsFieldsAndFilePartsAndTurnsARefusalIntoAnErrorReply() throws Exception {
		// The handler runs on the server's thread, so the parsed form is handed back through an
		// AtomicReference.
		AtomicReference<Map<String, byte[]>> received = new AtomicReference<Map<String, byte[]>>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received.set(RecognitionServer.parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"),
					exchange.getRequestBody().readAllBytes()));
			byte[] body = "[{}]".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		BelletoConfig config = new BelletoConfig();
		config.context = RuntimeEnvironment.getApplication();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("cmd", "resume");
		params.put("request_id", 2);
		// These bytes must come back unchanged, which shows that file parts are written raw.
		params.put("sample", new byte[] {0, 13, 10, 45, 45, (byte) 255});
		// HashMap accepts a null value, and doPost must leave it out of the form.
		params.put("sample_ext", null);
		try {
			assertEquals("[{}]", BelletoHttp.doPost(url, params, 5000, config));
		} finally {
			server.stop(0);
		}
		Map<String, byte[]> form = received.get();
		assertEquals("resume", new String(form.get("cmd"), StandardCharsets.UTF_8));
		assertEquals("2", new String(form.get("request_id"), StandardCharsets.UTF_8));
		assertArrayEquals(new byte[] {0, 13, 10, 45, 45, (byte) 255}, form.get("sample"));
		assertFalse(form.containsKey("sample_ext"));
		// app_version is not among the params, so its presence shows that the GetOptions fields
		// were merged in.
		assertTrue(form.containsKey("app_version"));

		try {
			BelletoHttp.doPost(url, params, 5000, config);
			fail("a closed port answered");
		} catch (BelletoHttpException e) {
			// errorcode is a quoted string in the exception, and optInt reads it as a number;
			// which code comes depends on how the refusal surfaces, so only the range is asserted.
			int code = new JSONArray(e.errorMsg).getJSONObject(0).optInt("errorcode");
			assertTrue("errorcode " + code, code >= 20001 && code <= 20003);
		}
	}
}
