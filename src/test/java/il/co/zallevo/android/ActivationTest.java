/*
 * Robolectric tests of licence activation. setUp lays the voice data, fixes ANDROID_ID and adds
 * one Google account, and tearDown stops any MakerServer and clears /sdcard. One test sends a
 * picked account to MakerServer, whose /activate answers 403, and checks that nothing gets
 * licensed. The other checks what AharonService.checkLicense logs for a missing, an empty and a
 * too-short licence file.
 */
package il.co.zallevo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.MakerServer;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Without voice data the activity opens with the activate button disabled.
		SdcardFiles.installVoiceData();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		shadowOf(AccountManager.get(app)).addAccount(new Account("dana@gmail.com", "com.google"));
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop(0);
		SdcardFiles.removeAll();
	}

	@Test
	public void aPickedAccountIsRefusedByTheLicenceServer() throws Exception {
		shadowOf(AccountManager.get(app)).addAccount(new Account("yossi@gmail.com", "com.google"));
		server = MakerServer.start(8642, new File("stubs/voicedata"));
		MainActivity activity = VoiceDataDownloadTest.openWithWifi(true);

		activity.activateButton.performClick();
		// Runs the queued UI work so the account dialog is showing before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The picker lists both accounts; item 1 is the one added in this test.
		assertArrayEquals(new CharSequence[] { "dana@gmail.com", "yossi@gmail.com" },
				shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(1);
		// Activation runs on a background thread, so the test polls the log instead of idling the
		// looper once.
		AharonServiceTest.await(() -> VoiceDataDownloadTest.log(activity).contains("Activation failed"));

		assertTrue(VoiceDataDownloadTest.log(activity).contains("403"));
		assertFalse(SdcardFiles.LICENSE.exists());
		assertEquals(View.VISIBLE, activity.activateButton.getVisibility());
	}

	@Test
	public void checkLicenseRefuses() throws Exception {
		assertFalse(AharonService.checkLicense(app));
		assertEquals("No license file", lastError());

		Files.write(SdcardFiles.LICENSE.toPath(), new byte[0]);
		assertFalse(AharonService.checkLicense(app));
		assertEquals("License file is empty", lastError());

		// Sixteen characters and a newline are not the length the check accepts.
		Files.write(SdcardFiles.LICENSE.toPath(), "0123456789ABCDEF\n".getBytes("UTF-8"));
		assertFalse(AharonService.checkLicense(app));
		assertEquals("Wrong serial number length in license file.", lastError());
	}

	private static String lastError() {
		// Returns the latest message logged under AharonService, and throws if none was logged.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AharonService");
		return logs.get(logs.size() - 1).msg;
	}
}
