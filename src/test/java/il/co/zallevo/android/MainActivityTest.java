/*
 * Robolectric tests of MainActivity as it starts: its five views and their labels, Proceed
 * speaking through MainActivity.tts, log lines appended from a worker thread, and a start without
 * voice data. Every test but the last lays the voice data first. tearDown removes it, so each test
 * starts with an empty /sdcard/Aharon.
 */
package il.co.zallevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void tearDown() {
		SdcardFiles.removeAll();
	}

	@Test
	public void opensWithItsFiveViews() throws Exception {
		SdcardFiles.installVoiceData();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("", activity.inputText.getText().toString());
		assertEquals("Proceed", activity.proceedButton.getText().toString());
		assertEquals("Update voice data",
				((Button) activity.findViewById(R.id.updateTTSDataButton)).getText().toString());
		assertEquals("Activate", activity.activateButton.getText().toString());
		assertTrue(activity.findViewById(R.id.logTextTextView) instanceof TextView);
	}

	@Test
	public void proceedSpeaksTheTypedTextOnThisEngine() throws Exception {
		SdcardFiles.installVoiceData();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With voice data present both buttons start enabled.
		assertTrue(activity.proceedButton.isEnabled());
		assertTrue(activity.activateButton.isEnabled());

		activity.inputText.setText("שלום עולם");
		activity.proceedButton.performClick();

		// Robolectric's TextToSpeech shadow records the last text passed to speak.
		assertEquals("שלום עולם", shadowOf(MainActivity.tts).getLastSpokenText());
	}

	@Test
	public void logLinesFromAnyThreadReachTheLogViewInOrder() throws Exception {
		SdcardFiles.installVoiceData();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		Thread worker = new Thread(() -> {
			activity.appendLog("first");
			activity.appendLog("second");
		});
		worker.start();
		worker.join();
		// Lines appended on a worker reach the view only once the main looper runs its queued
		// work. They must arrive in call order, each ending in a newline.
		shadowOf(Looper.getMainLooper()).idle();

		TextView log = activity.findViewById(R.id.logTextTextView);
		assertEquals("first\nsecond\n", log.getText().toString());
	}

	@Test
	public void withoutVoiceDataTheStartPromptsForItAndDisablesSpeech() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Without tts_ini.txt the activity shows the first download prompt at once. Both buttons
		// stay disabled until a download succeeds.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals(activity.getString(R.string.tts_data_download_message_1),
				shadowOf(prompt).getMessage().toString());
		assertFalse(activity.proceedButton.isEnabled());
		assertFalse(activity.activateButton.isEnabled());
	}
}
