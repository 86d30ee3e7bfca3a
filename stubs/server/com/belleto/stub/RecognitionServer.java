/*
 * Stand-in for the recognition server that the SDK talks to, written for this project on the
 * JDK's HTTPS server, with the JVM's default key (javax.net.ssl.keyStore). It speaks the SDK's
 * start / resume / stop protocol on the paths of BelletoSdk.IP_FUNCTION1 and IP_FUNCTION2, knows
 * its apps (appkey=secret) from a properties file, and fingerprints a folder of audio files with
 * the SDK's own decoders and engine, matching what it is sent against them.
 */
package com.belleto.stub;

import com.belleto.sdk.utils.BelletoSdk;
import com.belleto.sdk.utils.BelletoUtils;
import com.brirebex.musicclient.nativemethod.BelletoDecodeFactory;
import com.brirebex.musicclient.nativemethod.IBelletoDecoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class RecognitionServer {

	/** The matrix config, frames a second and bands, that the server fingerprints with. */
	static final int[] CONFIG = {40, 15};
	static final int RETRY_STEP = 3000;
	static final int RETRY_CAP = 15000;
	/** The share of equal bits over which a query matches a track. */
	static final double THRESHOLD = 0.85;

	private final Properties apps = new Properties();
	private final List<String[]> tracks = new ArrayList<String[]>(); // md5sum, name
	private final List<long[]> matrices = new ArrayList<long[]>();
	/** sid to {retry, request_id} */
	private final Map<String, int[]> sessions = new ConcurrentHashMap<String, int[]>();
	private HttpServer http;

	public static void main(String[] args) throws IOException {
		RecognitionServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		System.out.println("Recognition server stand-in on port " + server.getPort() + ", "
				+ server.tracks.size() + " tracks");
	}

	/** Starts a server on the port (0 for a free one) with the apps file and the catalog folder. */
	public static RecognitionServer start(int port, File appsFile, File catalogDir) throws IOException {
		RecognitionServer server = new RecognitionServer();
		try (FileReader reader = new FileReader(appsFile)) {
			server.apps.load(reader);
		}
		File[] files = catalogDir.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			server.addTrack(file);
		}
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		try {
			https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		server.http = https;
		server.http.createContext(BelletoSdk.IP_FUNCTION1, server::handle);
		server.http.createContext(BelletoSdk.IP_FUNCTION2.split("\\?")[0], server::handle);
		server.http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void addTrack(File file) throws IOException {
		String name = file.getName(), type = name.substring(name.lastIndexOf('.') + 1);
		IBelletoDecoder decoder = BelletoDecodeFactory.getBelletoDecoder(type);
		byte[] pcm = decoder == null ? null : decoder.decodeFile(file.getPath(), 0, true);
		if (pcm == null) {
			return;
		}
		if (decoder.getSampleRate() != 8000 || decoder.getChannelsNum() != 1) {
			pcm = BelletoUtils.resample(pcm, pcm.length, decoder.getSampleRate(), decoder.getChannelsNum(), true);
		}
		tracks.add(new String[] {md5(Files.readAllBytes(file.toPath())), name.substring(0, name.lastIndexOf('.'))});
		matrices.add(frames(BelletoUtils.genNiceMatrix(pcm, pcm.length, CONFIG)));
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		Map<String, byte[]> form = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"),
				exchange.getRequestBody().readAllBytes());
		String reply = answer(query.get("appkey"), text(form.get("cmd")), form);
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(String appkey, String cmd, Map<String, byte[]> form) {
		String secret = appkey == null ? null : apps.getProperty(appkey);
		if (secret == null) {
			return error("unknown appkey", 10001);
		}
		if ("start".equals(cmd)) {
			String sid = UUID.randomUUID().toString();
			sessions.put(sid, new int[] {RETRY_STEP, 1});
			String ekey = BelletoUtils.niceEnc(CONFIG[0] + ":" + CONFIG[1], secret);
			return "[{\"sid\":\"" + sid + "\",\"retry\":" + RETRY_STEP + ",\"request_id\":1,\"service_type\":0,\"ekey\":\"" + ekey + "\"}]";
		}
		String sid = text(form.get("sid"));
		int[] session = sid == null ? null : sessions.get(sid);
		if (session == null || !("resume".equals(cmd) || "stop".equals(cmd))) {
			return error("unknown session", 10002);
		}
		byte[] sample = form.containsKey("sample_ext") ? form.get("sample_ext") : form.get("sample");
		long[] query = frames(sample);
		int best = -1;
		double bestScore = THRESHOLD;
		for (int i = 0; query != null && i < matrices.size(); i++) {
			double score = score(query, matrices.get(i));
			if (score > bestScore) {
				bestScore = score;
				best = i;
			}
		}
		if (best >= 0 || "stop".equals(cmd)) {
			sessions.remove(sid);
		}
		if (best >= 0) {
			return "[{\"md5sum\":\"" + tracks.get(best)[0] + "\",\"name\":" + JSONObject.quote(tracks.get(best)[1]) + "}]";
		}
		boolean covered = query != null && query.length >= session[0] / 1000 * CONFIG[0];
		if ("resume".equals(cmd) && covered && session[0] < RETRY_CAP) {
			session[0] += RETRY_STEP;
			session[1]++;
			return "[{\"resume\":true,\"retry\":" + session[0] + ",\"request_id\":" + session[1] + "}]";
		}
		return "[{\"resume\":false,\"error\":\"no result\",\"errorcode\":10004}]";
	}

	/** The frame records of a matrix made with CONFIG; null for anything else. */
	private static long[] frames(byte[] matrix) {
		if (matrix == null || matrix.length < 4 || matrix[0] != 'N' || matrix[1] != 'M'
				|| matrix[2] != CONFIG[0] || matrix[3] != CONFIG[1]) {
			return null;
		}
		int rec = (CONFIG[1] + 7) / 8, count = (matrix.length - 4) / rec;
		long[] frames = new long[count];
		for (int f = 0; f < count; f++) {
			for (int i = 0; i < rec; i++) {
				frames[f] |= (matrix[4 + f * rec + i] & 0xFFL) << (8 * i);
			}
		}
		return frames;
	}

	/**
	 * The best share of equal bits between the query's loud frames (bit 0) and the track, over
	 * every offset at which at least a second of them, and nine tenths, face the track.
	 */
	private static double score(long[] query, long[] track) {
		int loud = 0;
		for (long frame : query) {
			loud += (int) (frame & 1);
		}
		double best = 0;
		for (int offset = -(query.length - 1); offset < track.length; offset++) {
			int compared = 0, same = 0;
			for (int i = 0; i < query.length; i++) {
				int j = offset + i;
				if (j >= 0 && j < track.length && (query[i] & 1) == 1) {
					compared++;
					same += CONFIG[1] - Long.bitCount(query[i] ^ track[j]);
				}
			}
			if (compared >= CONFIG[0] && compared >= 0.9 * loud) {
				best = Math.max(best, same / (double) (compared * CONFIG[1]));
			}
		}
		return best;
	}

	/** The fields of a multipart/form-data body, name to bytes. */
	public static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
		Map<String, byte[]> form = new HashMap<String, byte[]>();
		if (contentType == null || !contentType.contains("boundary=")) {
			return form;
		}
		byte[] delimiter = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.UTF_8);
		// The body starts with the boundary without its leading line break.
		int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		while (pos >= 0) {
			int start = pos + (pos == 0 ? delimiter.length - 2 : delimiter.length);
			int head = indexOf(body, headEnd, start), next = indexOf(body, delimiter, start);
			if (head < 0 || next < 0 || head > next) {
				break;
			}
			String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
			int name = headers.indexOf("name=\"");
			if (name >= 0) {
				form.put(headers.substring(name + 6, headers.indexOf('"', name + 6)), Arrays.copyOfRange(body, head + 4, next));
			}
			pos = next;
		}
		return form;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int k = 0; k < pattern.length; k++) {
				if (data[i + k] != pattern[k]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String text(byte[] value) {
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	private static String error(String error, int errorcode) {
		return "[{\"error\":\"" + error + "\",\"errorcode\":" + errorcode + "}]";
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
