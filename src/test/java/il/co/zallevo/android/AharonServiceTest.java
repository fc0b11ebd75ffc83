/*
 * Robolectric tests that call AharonService directly. Each builds the service, waits for its
 * engine to open the voice data, sends a SynthesisRequest and inspects what a RecordingCallback
 * received. They cover format and logged text, a slow start(), absent voice data, blank text and
 * onStop during synthesis. await polls because the engine opens on another thread.
 */
package il.co.zallevo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.os.Bundle;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.util.Log;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AharonServiceTest {

	/* Records what the service hands to the speech framework. */
	static class RecordingCallback implements SynthesisCallback {
		/**
		 * Volatile since the service may call back on another thread while the test reads these
		 * fields.
		 */
		volatile int[] format;
		volatile int audioBytes;
		volatile int audioCalls;
		volatile boolean done;

		public int getMaxBufferSize() { return 1 << 20; }
		public int start(int rate, int encoding, int channels) { format = new int[] { rate, encoding, channels }; return 0; }
		public int audioAvailable(byte[] buffer, int offset, int length) { audioBytes += length; audioCalls++; return 0; }
		public int done() { done = true; return 0; }
		public void error() {}
		public void error(int code) {}
		public boolean hasStarted() { return format != null; }
		public boolean hasFinished() { return done; }
	}

	private ServiceController<AharonService> controller;

	static void await(Callable<Boolean> condition) throws Exception {
		// Checks the condition, fails with "timed out" once 10,000 ms have passed, otherwise
		// sleeps 20 ms and checks again.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	static void awaitOpenAttempts(long count) throws Exception {
		// Each open attempt logs this line whether or not it succeeds, so the count is the number
		// of attempts so far.
		await(() -> ShadowLog.getLogsForTag("ZalleVoEngine").stream()
				.filter(log -> log.msg.equals("Aharon TTS opened")).count() >= count);
	}

	AharonService openService() throws Exception {
		controller = Robolectric.buildService(AharonService.class).create();
		AharonService service = controller.get();
		// create() returns before the engine has opened, so this waits for it.
		await(() -> service.engine.isOpened());
		return service;
	}

	static RecordingCallback speak(AharonService service, String text) {
		RecordingCallback callback = new RecordingCallback();
		service.onSynthesizeText(new SynthesisRequest(text, new Bundle()), callback);
		return callback;
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.destroy();
		SdcardFiles.removeAll();
	}

	@Test
	public void synthesisesATextWithTheTrialNotice() throws Exception {
		SdcardFiles.installVoiceData();
		AharonService service = openService();

		RecordingCallback callback = speak(service, "שלום עולם");

		assertArrayEquals(new int[] { 16000, AudioFormat.ENCODING_PCM_16BIT, 1 }, callback.format);
		assertTrue(callback.audioBytes > 0);
		assertTrue(callback.done);
		// The logged text must end with the fixed escaped line, a newline and the input.
		assertTrue(ShadowLog.getLogsForTag("AharonService").stream().anyMatch(log -> log.msg
				.endsWith(".\u05d2\u05e8\u05e1\u05ea \u05e0\u05d9\u05e1\u05d9\u05d5\u05df \u05d0\u05d4\u05e8\u05d5\u05df\nשלום עולם")));
	}

	@Test
	public void audioThatArrivesWhileTheCallbackStartsIsAllPassedOn() throws Exception {
		SdcardFiles.installVoiceData();
		AharonService service = openService();
		// A first run with a plain callback gives the byte count that the slow one must match.
		int expectedBytes = speak(service, "שלום עולם").audioBytes;

		RecordingCallback slowStart = new RecordingCallback() {
			@Override
			public int start(int rate, int encoding, int channels) {
				try {
					// Holds start() for 500 ms while audio is already being produced; none of it
					// may be lost.
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				return super.start(rate, encoding, channels);
			}
		};
		service.onSynthesizeText(new SynthesisRequest("שלום עולם", new Bundle()), slowStart);

		assertEquals(expectedBytes, slowStart.audioBytes);
		assertTrue(slowStart.done);
	}

	@Test
	public void withoutVoiceDataNoAudioUntilTheDataIsThereAndARequestComes() throws Exception {
		// No voice data is laid here, so the first open attempt fails.
		controller = Robolectric.buildService(AharonService.class).create();
		AharonService service = controller.get();
		awaitOpenAttempts(1);
		assertFalse(service.engine.isOpened());

		RecordingCallback callback = speak(service, "שלום");
		assertEquals(null, callback.format);
		assertEquals(0, callback.audioBytes);
		// The request without data gets no start and no audio, but it triggers a second open
		// attempt.
		awaitOpenAttempts(2);

		SdcardFiles.installVoiceData();
		// Laying the data alone does not reopen the engine; only the next request does.
		Thread.sleep(200);
		assertFalse(service.engine.isOpened());
		speak(service, "שלום");
		await(() -> service.engine.isOpened());
	}

	@Test
	public void aBlankTextYieldsNoAudio() throws Exception {
		SdcardFiles.installVoiceData();
		AharonService service = openService();

		RecordingCallback callback = speak(service, "  \n ");

		assertEquals(null, callback.format);
		assertEquals(0, callback.audioBytes);
		// A blank text ends without done(), not just without audio.
		assertFalse(callback.done);
	}

	@Test
	public void onStopEndsARunningSynthesisEarly() throws Exception {
		SdcardFiles.installVoiceData();
		AharonService service = openService();
		StringBuilder text = new StringBuilder();
		// Forty words keep the synthesis running long enough for onStop to interrupt it.
		for (int i = 0; i < 40; i++)
			text.append("מילה ");
		RecordingCallback callback = new RecordingCallback();
		Thread speaking = new Thread(() -> service.onSynthesizeText(
				new SynthesisRequest(text.toString(), new Bundle()), callback));
		speaking.start();
		await(() -> callback.audioCalls > 0);

		service.onStop();
		// Waits up to 10 s for the speaking thread; done must be set and fewer than 10 chunks
		// sent.
		speaking.join(10000);

		assertTrue(callback.done);
		assertTrue("chunks: " + callback.audioCalls, callback.audioCalls < 10);
	}
}
