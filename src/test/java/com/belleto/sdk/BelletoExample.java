/*
 * Runs one recognition in the mode chosen by -Dmode against the server set by -Dserver, printing
 * whatever the listener hears. It registers the file's metadata, starts the job, then idles the
 * main looper until a listener call sets done or about 30 s pass. -Dfile has no default and must
 * be given.
 */
package com.belleto.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belleto.sdk.utils.BelletoMusicTrack;
import com.belleto.sdk.utils.BelletoUtils;
import com.brirebex.musicclient.nativemethod.BelletoDecodeFactory;
import com.brirebex.musicclient.nativemethod.IBelletoDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.util.Arrays;
import java.util.Properties;

/**
 * The example: an app that recognises a file's music, played under Robolectric against a running
 * recognition server stand-in. `mvn test` leaves it out; the README gives its command, with
 * -Dserver=HOST:PORT, -Dmode=live|file|buffer and -Dfile=PATH.
 */
@RunWith(RobolectricTestRunner.class)
public class BelletoExample {

	/**
	 * Volatile because the listener sets it and the wait loop reads it.
	 */
	private volatile boolean done;

	@Test
	public void recognize() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String file = System.getProperty("file"), mode = System.getProperty("mode", "file");
		Properties apps = new Properties();
		try (FileReader reader = new FileReader("stubs/server/apps.properties")) {
			apps.load(reader);
		}
		BelletoConfig config = new BelletoConfig();
		config.context = app;
		// stringPropertyNames returns a set with no fixed order, so with several apps in the file
		// the chosen appkey may be any of them.
		config.appkey = apps.stringPropertyNames().iterator().next();
		config.appSecret = apps.getProperty(config.appkey);
		config.listener = new BelletoListener() {
			public void onRecognizeSuccess(BelletoMusicTrack[] results, String reply) {
				for (BelletoMusicTrack track : results) {
					System.out.println("recognised: " + track.name + " (md5sum " + track.md5sum + ")");
				}
				done = true;
			}

			public void onRecognizeFail(int code, String msg) {
				System.out.println("failed: " + code + " " + msg);
				done = true;
			}

			public void onRecognizeEnd() {
				System.out.println("end");
				done = true;
			}
		};
		// The address is stored before the manager is made; with no stored address the manager
		// resolves SERVERS_DEFAULT, as BelletoJobsTest shows.
		BelletoUtils.saveIp(app, System.getProperty("server", "127.0.0.1:9002"));
		BelletoManager manager = new BelletoManager(config);

		// The host's part: what Android's MediaMetadataRetriever finds of the file.
		String type = file.substring(file.lastIndexOf('.') + 1);
		IBelletoDecoder decoder = BelletoDecodeFactory.getBelletoDecoder(type);
		byte[] audio = decoder.decodeFile(file, 0, true);
		// The duration is bytes divided by 2 bytes a sample times rate times channels; for
		// example, 1764000 bytes at 44100 Hz stereo give 1764000000 / 176400 = 10000 ms. The 1000L
		// keeps the product in long, since an int overflows beyond about 2 MB of audio.
		long ms = audio.length * 1000L / (2L * decoder.getSampleRate() * decoder.getChannelsNum());
		// Any type other than mp3 or aac, which here means m4a, is registered as audio/mp4.
		BelletoJobsTest.addMetadata(file, type.equals("mp3") ? "audio/mpeg" : type.equals("aac") ? "audio/aac" : "audio/mp4", "" + ms);

		if (mode.equals("file")) {
			manager.recognize_mp3(file);
		} else {
			// The live and buffer modes send the audio resampled as the tests' pcm helper does it,
			// as 8 kHz mono.
			byte[] pcm = BelletoUtils.resample(audio, audio.length, decoder.getSampleRate(), decoder.getChannelsNum(), true);
			if (mode.equals("buffer")) {
				manager.recognize_pcm(pcm, pcm.length, false);
			} else if (!manager.startRecognize()) {
				System.out.println("not started: no network or no app secret");
				done = true;
			} else {
				// Each 3200-byte chunk is 1600 samples, 200 ms of 8 kHz mono audio; the last chunk
				// may be shorter.
				for (int at = 0; at < pcm.length; at += 3200) {
					manager.doRecognize(Arrays.copyOfRange(pcm, at, Math.min(pcm.length, at + 3200)));
				}
				manager.stopRecognize();
			}
		}
		// This loop allows at most 1200 × 25 ms, about 30 s; each idle runs the listener calls
		// posted to the main looper.
		for (int i = 0; i < 1200 && !done; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}
}
