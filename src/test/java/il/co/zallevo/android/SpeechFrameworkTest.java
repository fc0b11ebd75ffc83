/*
 * Robolectric tests of how Android's speech framework reaches the app. AharonService must answer
 * the TTS service action, and the check-data, sample-text and install-data actions must each
 * resolve to an activity that finishes at once with its result. A second test turns the
 * configuration quickly from portrait to landscape. It expects the service to switch to
 * passThrough and speak through another TextToSpeech instance.
 */
package il.co.zallevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.Engine;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SpeechFrameworkTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Activity resolveAndStart(String action, Class<? extends Activity> expected) throws Exception {
		Intent intent = new Intent(action);
		// Checks that the action resolves to the expected class before that activity is started
		// with the same intent.
		assertEquals(expected.getName(), app.getPackageManager()
				.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
		Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
		// Each of these activities must finish during setup.
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void theFrameworkReachesItsEntryPointsThroughTheirActions() throws Exception {
		assertEquals(AharonService.class.getName(), app.getPackageManager()
				.queryIntentServices(new Intent(Engine.INTENT_ACTION_TTS_SERVICE), 0).get(0).serviceInfo.name);

		Activity check = resolveAndStart(Engine.ACTION_CHECK_TTS_DATA, CheckTtsData.class);
		assertEquals(Engine.CHECK_VOICE_DATA_PASS, shadowOf(check).getResultCode());
		// The check passes and lists Hebrew among the available voices.
		assertTrue(shadowOf(check).getResultIntent().getStringArrayListExtra("availableVoices").contains("Hebrew"));

		Activity sample = resolveAndStart(Engine.ACTION_GET_SAMPLE_TEXT, SampleText.class);
		assertEquals(TextToSpeech.LANG_AVAILABLE, shadowOf(sample).getResultCode());
		assertFalse(shadowOf(sample).getResultIntent().getStringExtra("sampleText").isEmpty());

		resolveAndStart(Engine.ACTION_INSTALL_TTS_DATA, Aharon.class);
	}

	private void turn(String orientation) {
		RuntimeEnvironment.setQualifiers(orientation);
		// The service sees the turn through this broadcast, which is delivered once the main
		// looper idles.
		app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aQuickPortraitThenLandscapeTurnSpeaksThroughGoogle() throws Exception {
		ServiceController<AharonService> controller = Robolectric.buildService(AharonService.class).create();
		AharonService service = controller.get();

		// A portrait time 5000 ms back is too old, so this landscape turn leaves passThrough off.
		service.lastPortraitTime = new Date(System.currentTimeMillis() - 5000);
		turn("land");
		assertFalse(service.passThrough);

		// Portrait records a fresh time, so the landscape turn right after it counts as quick and
		// sets passThrough.
		turn("port");
		turn("land");
		assertTrue(service.passThrough);
		AharonServiceTest.speak(service, "שלום");
		// With passThrough on, the text goes to the latest TextToSpeech instance.
		assertEquals("שלום", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		controller.destroy();
	}
}
