/*
 * Each test starts a fresh RecognitionServer on a free port over the catalog folder, stores its
 * address and registers the metadata of the query files, then drives a BelletoManager as an app
 * would. Listener calls are posted to the main looper, so Recorder.await idles it until the
 * expected call arrives. tearDown stops the server and clears the stored "ip" preferences, the
 * BelletoSdk statics and Logger.print, because these outlive the test and would change how the
 * next manager finds its server.
 */
package com.belleto.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.belleto.sdk.utils.BelletoMusicTrack;
import com.belleto.sdk.utils.BelletoSdk;
import com.belleto.sdk.utils.BelletoUtils;
import com.belleto.sdk.utils.Logger;
import com.belleto.stub.RecognitionServer;
import com.brirebex.musicclient.nativemethod.BelletoDecodeFactory;
import com.brirebex.musicclient.nativemethod.IBelletoDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** One test a job of the SDK, run as an app runs it against the recognition server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BelletoJobsTest {

	static final String AUDIO = "src/test/resources/audio/";
	/**
	 * The server names each track after its catalog file without the extension, so these files
	 * match as "melody_one" and "melody_two".
	 */
	static final String ONE = AUDIO + "catalog/melody_one.mp3", TWO = AUDIO + "catalog/melody_two.m4a";
	static final String CLIP_OF_ONE = AUDIO + "queries/clip_one.mp3", COPY_OF_TWO = AUDIO + "queries/melody_two.aac";

	private Application app;
	private RecognitionServer server;
	/**
	 * JUnit makes a new instance for each test, so every test starts with an empty Recorder.
	 */
	private final Recorder recorder = new Recorder();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 takes a free port; the apps file holds demo-app with the secret demo-secret.
		server = RecognitionServer.start(0, new File("stubs/server/apps.properties"), new File(AUDIO + "catalog"));
		BelletoUtils.saveIp(app, "127.0.0.1:" + server.getPort());
		// Only the query files are registered, because ONE and TWO are decoded through pcm() and
		// never pass through the manager as files; missing.mp3 gets no metadata.
		addMetadata(CLIP_OF_ONE, "audio/mpeg", "4000");
		addMetadata(COPY_OF_TWO, "audio/aac", "8000");
	}

	@After
	public void tearDown() {
		server.stop();
		// commit() writes synchronously, so the stored address is gone before the next test makes
		// a manager.
		app.getSharedPreferences("ip", Context.MODE_PRIVATE).edit().clear().commit();
		BelletoSdk.IP_DEFAULT = "localhost";
		BelletoSdk.IsHasIp = false;
		BelletoSdk.SERVERS_NAME_TAG = "";
		BelletoSdk.SERVERS_DEFAULT = "localhost";
		Logger.print = false;
	}

	@Test
	public void liveRecognitionFindsTheTrackThatIsStreamedIn() throws Exception {
		BelletoManager manager = new BelletoManager(config("demo-app", ""));
		// An empty secret makes startRecognize return false.
		assertFalse(manager.startRecognize());
		manager = new BelletoManager(config("demo-app", "demo-secret"));
		// doRecognize returns false before any start.
		assertFalse(manager.doRecognize(new byte[16]));
		assertTrue(manager.startRecognize());
		byte[] pcm = pcm(ONE);
		// Each 8000-byte chunk is 4000 samples, half a second at 8 kHz mono.
		for (int at = 0; at < pcm.length; at += 8000) {
			manager.doRecognize(Arrays.copyOfRange(pcm, at, Math.min(pcm.length, at + 8000)));
		}
		manager.stopRecognize();
		recorder.await("end");
		// The exact list proves that no failure comes between the success and the end.
		assertEquals(Arrays.asList("success", "end"), recorder.calls);
		assertTrack("melody_one", ONE);
	}

	@Test
	public void cancelEndsALiveRecognitionWithNoResult() throws Exception {
		BelletoManager manager = new BelletoManager(config("demo-app", "demo-secret"));
		assertTrue(manager.startRecognize());
		// The first 16000 bytes are one second of the track.
		manager.doRecognize(Arrays.copyOf(pcm(ONE), 16000));
		manager.cancel();
		recorder.await("end");
		// A cancel gives end alone, with neither a success nor a failure.
		assertEquals(Arrays.asList("end"), recorder.calls);
	}

	@Test
	public void fileRecognitionFindsTheTrackOfAnMp3ClipAndAnAacCopy() throws Exception {
		BelletoManager manager = new BelletoManager(config("demo-app", "demo-secret"));
		manager.recognize_mp3(CLIP_OF_ONE);
		recorder.await("success");
		// assertTrack hashes the catalog file, so the clip is reported with the md5sum of the
		// whole track.
		assertTrack("melody_one", ONE);
		// await only checks that the list contains the call, so a leftover "success" would end the
		// next wait at once; clearing prevents that.
		recorder.calls.clear();
		manager.recognize_mp3(COPY_OF_TWO);
		recorder.await("success");
		assertTrack("melody_two", TWO);
		recorder.calls.clear();
		manager.recognize_mp3(AUDIO + "missing.mp3");
		recorder.await("end");
		// A file that does not exist gives fail 4006 and then end.
		assertEquals(Arrays.asList("fail 4006", "end"), recorder.calls);
	}

	@Test
	public void bufferRecognitionFindsTheTrackOfPcmAndOfItsMatrix() throws Exception {
		BelletoManager manager = new BelletoManager(config("demo-app", "demo-secret"));
		byte[] pcm = pcm(TWO);
		manager.recognize_pcm(pcm, pcm.length, false);
		recorder.await("success");
		assertTrack("melody_two", TWO);
		recorder.calls.clear();
		byte[] matrix = BelletoUtils.genNiceMatrix(pcm, pcm.length);
		// true marks the buffer as a matrix already made by genNiceMatrix, not as PCM.
		manager.recognize_pcm(matrix, matrix.length, true);
		recorder.await("success");
		assertTrack("melody_two", TWO);
		recorder.calls.clear();
		// Both an empty buffer and a length of 200 for a 100-byte array give fail 4021.
		manager.recognize_pcm(new byte[0], 0, false);
		recorder.await("fail 4021");
		recorder.calls.clear();
		manager.recognize_pcm(new byte[100], 200, false);
		recorder.await("fail 4021");
	}

	@Test
	public void makingAManagerWithNoStoredAddressResolvesTheDefaultServer() throws Exception {
		// With the stored address cleared and the flag reset, the constructor has to resolve
		// SERVERS_DEFAULT itself.
		app.getSharedPreferences("ip", Context.MODE_PRIVATE).edit().clear().commit();
		BelletoSdk.IsHasIp = false;
		BelletoSdk.SERVERS_DEFAULT = "localhost";
		new BelletoManager(config("demo-app", "demo-secret"));
		// The test polls for up to 200 × 25 ms = 5 s, idling the looper, because IsHasIp may turn
		// true only after the constructor returns.
		for (int i = 0; i < 200 && !BelletoSdk.IsHasIp; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(BelletoSdk.IsHasIp);
		assertTrue(InetAddress.getByName(BelletoUtils.getIp(app)).isLoopbackAddress());
	}

	@Test
	public void setServerSendsFileRecognitionToItsOwnAddress() throws Exception {
		// The stored address points at port 1, where nothing listens, so a success proves that
		// file recognition used the URL given to setServer; tearDown empties SERVERS_NAME_TAG
		// again.
		BelletoUtils.setServer("https://127.0.0.1:" + server.getPort() + BelletoSdk.IP_FUNCTION1);
		BelletoUtils.saveIp(app, "127.0.0.1:1");
		// With print on, the SDK's logs reach ShadowLog, which the last assertion checks.
		Logger.print = true;
		new BelletoManager(config("demo-app", "demo-secret")).recognize_mp3(CLIP_OF_ONE);
		recorder.await("success");
		assertTrack("melody_one", ONE);
		assertFalse(ShadowLog.getLogsForTag("BelletoRecognizer").isEmpty());
	}

	@Test
	public void audioUtilitiesMeasureResampleAndSave() throws Exception {
		byte[] tone = new byte[16000];
		for (int i = 0; i < tone.length / 2; i++) {
			// Writes 8000 samples of a sine with amplitude 12000, little-endian, low byte first.
			short v = (short) (12000 * Math.sin(i * 0.3));
			tone[2 * i] = (byte) v;
			tone[2 * i + 1] = (byte) (v >> 8);
		}
		assertTrue(BelletoUtils.computeDb(tone, tone.length) > BelletoUtils.computeDb(new byte[16000], 16000));
		// Read as 16 kHz stereo, 16000 bytes are 4000 frames or 0.25 s; at 8 kHz mono that is 2000
		// samples, 4000 bytes, 16000 / 4.
		assertEquals(16000 / 4, BelletoUtils.resample(tone, tone.length, 16000, 2, true).length);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a/b/tone.pcm");
		BelletoUtils.savefile(tone, file.getPath());
		// The nested a/b path also checks that savefile writes every byte where the parent folders
		// have to be made.
		assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void keyCodingRoundTripsAndSignaturesAreStable() {
		// "40:15" has the shape of the frames:bands config that RecognitionServer encodes with
		// niceEnc in its start reply.
		String secret = BelletoUtils.niceEnc("40:15", "demo-secret");
		assertNotEquals("40:15", secret);
		assertEquals("40:15", BelletoUtils.niceDec(secret, "demo-secret"));
		assertEquals(BelletoUtils.genSig("appkey=a"), BelletoUtils.genSig("appkey=a"));
		assertNotEquals(BelletoUtils.genSig("appkey=a"), BelletoUtils.genSig("appkey=b"));
	}

	@Test
	public void serverAndNetworkFailuresReachTheListenerAsTheirCodes() throws Exception {
		BelletoManager stranger = new BelletoManager(config("nobody", "demo-secret"));
		// startRecognize returns true even for an appkey the server doesn't know; the refusal
		// reaches the listener as fail 4011 and then end.
		assertTrue(stranger.startRecognize());
		recorder.await("end");
		assertEquals(Arrays.asList("fail 4011", "end"), recorder.calls);
		recorder.calls.clear();

		BelletoManager manager = new BelletoManager(config("demo-app", "demo-secret"));
		// 80000 bytes are 40000 samples, 5 s at 8 kHz; seed 7 makes the Gaussian noise (sd 6000)
		// the same on every run, and it matches no track, giving fail 4013.
		byte[] noise = new byte[80000];
		Random random = new Random(7);
		for (int i = 0; i < noise.length; i += 2) {
			int v = (int) (random.nextGaussian() * 6000);
			noise[i] = (byte) v;
			noise[i + 1] = (byte) (v >> 8);
		}
		manager.recognize_pcm(noise, noise.length, false);
		recorder.await("fail 4013");
		recorder.calls.clear();

		// With the server stopped, the request finds nothing listening, and the listener gets fail
		// 4002.
		server.stop();
		manager.recognize_pcm(pcm(TWO), 80000, false);
		recorder.await("fail 4002");
	}

	private BelletoConfig config(String appkey, String secret) {
		BelletoConfig config = new BelletoConfig();
		config.context = app;
		config.appkey = appkey;
		config.appSecret = secret;
		config.listener = recorder;
		return config;
	}

	/** The file's audio as the SDK's own decoders and resampler give it: 8 kHz mono PCM. */
	static byte[] pcm(String path) {
		// The type is the text after the last dot, which the factory must know, or decoder is
		// null.
		IBelletoDecoder decoder = BelletoDecodeFactory.getBelletoDecoder(path.substring(path.lastIndexOf('.') + 1));
		byte[] pcm = decoder.decodeFile(path, 0, true);
		return BelletoUtils.resample(pcm, pcm.length, decoder.getSampleRate(), decoder.getChannelsNum(), true);
	}

	/** What Android finds of a file, which Robolectric's MediaMetadataRetriever is told. */
	static void addMetadata(String path, String mime, String durationMs) {
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mime);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
	}

	private void assertTrack(String name, String path) throws Exception {
		// Exactly one track is expected; its md5sum must be the lowercase hex MD5 of the catalog
		// file's bytes, computed as the server computes it.
		assertEquals(1, recorder.tracks.length);
		assertEquals(name, recorder.tracks[0].name);
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(path).toPath()))) {
			md5.append(String.format("%02x", b & 0xFF));
		}
		assertEquals(md5.toString(), recorder.tracks[0].md5sum);
	}

	/** The listener's calls, collected on the main looper. */
	static class Recorder implements BelletoListener {
		/**
		 * Holds the calls as "success", "end" or "fail " plus the code, in the order they arrive.
		 */
		final List<String> calls = new ArrayList<String>();
		BelletoMusicTrack[] tracks;

		public void onRecognizeSuccess(BelletoMusicTrack[] results, String reply) {
			tracks = results;
			calls.add("success");
		}

		public void onRecognizeFail(int code, String msg) {
			calls.add("fail " + code);
		}

		public void onRecognizeEnd() {
			calls.add("end");
		}

		/** Idles the main looper until the call comes; the calls before it stay in calls. */
		void await(String call) throws InterruptedException {
			// This loop waits at most 800 × 25 ms, about 20 s, before the assertion reports what
			// did arrive.
			for (int i = 0; i < 800 && !calls.contains(call); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(25);
			}
			assertTrue("no " + call + " in " + calls, calls.contains(call));
		}
	}
}
