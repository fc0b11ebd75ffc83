/*
 * Robolectric tests of the voice-data download flow that starts from the start prompt. They cover
 * a successful download from MakerServer on port 8642, a refusal without WiFi, and a failure with
 * no server running. Each test sets the WiFi state before the activity opens, confirms the dialogs
 * and polls the log view. tearDown stops the server and clears /sdcard.
 */
package il.co.zallevo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.MakerServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceDataDownloadTest {

	private HttpServer server;

	@After
	public void tearDown() {
		if (server != null)
			server.stop(0);
		SdcardFiles.removeAll();
	}

	static MainActivity openWithWifi(boolean connected) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Registers a WiFi network, connected or not as asked, before the activity is built;
		// isNetworkConnected then sees it.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void clickOk(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the dialog the click opens is showing before the caller looks
		// for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String log(MainActivity activity) {
		// Idles first so lines appended from background threads are in the view.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) activity.findViewById(R.id.logTextTextView)).getText().toString();
	}

	@Test
	public void okOnThePromptAndTheConfirmDownloadsTheVoiceData() throws Exception {
		server = MakerServer.start(8642, new File("stubs/voicedata"));
		MainActivity activity = openWithWifi(true);

		// The first OK answers the start prompt and opens the confirmation; the second OK starts
		// the download.
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.tts_data_download_message_3),
				shadowOf(confirm).getMessage().toString());
		clickOk(confirm);
		AharonServiceTest.await(() -> log(activity).contains("Voice data installed"));

		// tts_ini.txt has to come from the archive MakerServer zipped from stubs/voicedata.
		assertTrue(SdcardFiles.VOICE_DATA.exists());
		assertTrue(activity.proceedButton.isEnabled());
		assertTrue(activity.activateButton.isEnabled());
	}

	@Test
	public void withoutWifiTheUpdateDownloadsNothing() throws Exception {
		server = MakerServer.start(8642, new File("stubs/voicedata"));
		MainActivity activity = openWithWifi(false);

		// The update button opens the download dialog; without WiFi its OK only logs a notice.
		activity.findViewById(R.id.updateTTSDataButton).performClick();
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		// Sleeps a fixed 300 ms instead of polling, since success here is a download that never
		// happens.
		Thread.sleep(300);

		assertTrue(log(activity).contains("needs a WiFi connection"));
		assertFalse(SdcardFiles.VOICE_DATA.exists());
	}

	@Test
	public void aFailedDownloadLogsItsErrorAndEnablesNothing() throws Exception {
		// No server is started, so the connection fails and the error is logged.
		MainActivity activity = openWithWifi(true);

		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		AharonServiceTest.await(() -> log(activity).contains("Voice data download failed"));

		assertFalse(activity.proceedButton.isEnabled());
		assertFalse(activity.activateButton.isEnabled());
	}
}
