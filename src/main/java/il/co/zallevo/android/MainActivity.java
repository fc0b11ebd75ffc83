/*
 * Main screen of the app: on creation it checks for the voice data file and a valid license,
 * enabling or hiding buttons to match, and binds a TextToSpeech client to this package's engine.
 * Log lines from any thread are queued by appendLog under a lock and moved into the scrolling log
 * view by flushLog on the UI thread. The activation dialog reports back through
 * NoticeDialogListener, and a chosen account starts an AccountActivationTask.
 */
package il.co.zallevo.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MainActivity extends FragmentActivity implements
		TextToSpeech.OnInitListener, NoticeDialogListener {

	/**
	 * Static, so it is shared by every instance; onCreate replaces it and onDestroy shuts down
	 * whichever client it holds at that moment.
	 */
	static TextToSpeech tts = null;

	/**
	 * Events queued from any thread until flushLog appends them to logText; guarded by logLock.
	 */
	private List<String> pendingLogs = new ArrayList<String>();
	private Lock logLock = new ReentrantLock();

	final void appendLog(String event) {

		try {
			logLock.lock();
			pendingLogs.add(event);
		} finally {
			logLock.unlock();
		}

		// The view itself is only touched on the UI thread, so the update is posted there.
		runOnUiThread(new LogUpdateRunnable(this));
	}

	/**
	 * Must run on the UI thread. It drains the whole queue under the lock, so an event added
	 * concurrently lands either in this pass or in the next.
	 */
	final void flushLog() {
		// The below text view updates should only happen
		// in the UI thread

		try {
			logLock.lock();
			for (Iterator<String> it = pendingLogs.iterator(); it.hasNext();) {
				String event = it.next();
				logText.append(event + "\n");
			}

			pendingLogs.clear();
		} finally {
			logLock.unlock();
		}

		Spannable f = (Spannable) logText.getText();
		// Places the cursor at the end of the text so the view follows the newest line.
		Selection.setSelection(f, f.length() - 1);

	}

	// check if TTS data is installed
	private boolean hasTtsData() {
		// Voice data counts as installed when this ini file exists on external storage; only its
		// presence is checked.
		File ttsDataFile = new File("/sdcard/Aharon/tts_ini.txt");

		return ttsDataFile.exists();
	}

	// true if wifi is connected
	final boolean isNetworkConnected() {
		// Looks only at the Wi-Fi network, so a mobile data connection reports false.
		return ((ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
	}

	// Shows the TTS data download dialog
	final void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tts_data_download_title);
		builder.setMessage(R.string.tts_data_download_message_3);
		builder.setPositiveButton(R.string.ok_button,
				new DownloadConfirmListener(this));
		// Cancel only dismisses; OK is handled by DownloadConfirmListener.
		builder.setNegativeButton(R.string.cancel_button, null);
		builder.show();
	}

	/**
	 * Closing the activation dialog needs no action here.
	 */
	@Override
	public void onDialogClosed() {

	}

	// Starts the activation for the selected account
	@Override
	public void onAccountSelected(String accountName) {
		// Each selection starts a fresh AccountActivationTask with the account name.
		new AccountActivationTask(this).execute(accountName);
	}

	EditText inputText;
	private Button updateDataButton;
	private TextView logText;
	Button proceedButton;
	Button activateButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.d("MainActivity", "onCreate");

		inputText = (EditText) findViewById(R.id.inputTextEditText);
		proceedButton = (Button) findViewById(R.id.proceedButton);
		updateDataButton = (Button) findViewById(R.id.updateTTSDataButton);
		activateButton = (Button) findViewById(R.id.activateButton);
		logText = (TextView) findViewById(R.id.logTextTextView);

		logText.setMovementMethod(new ScrollingMovementMethod());
		// SPANNABLE is required because flushLog casts the text to Spannable to move the
		// selection.
		logText.setText("", TextView.BufferType.SPANNABLE);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// With the data file both action buttons are enabled; without it both stay disabled and
		// the user is offered a download.
		if (this.hasTtsData()) {
			proceedButton.setEnabled(true);
			activateButton.setEnabled(true);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.tts_data_download_title);
			builder.setMessage(R.string.tts_data_download_message_1);
			builder.setPositiveButton(R.string.ok_button,
					new DownloadPromptListener(this));
			builder.setNegativeButton(R.string.cancel_button, null);
			builder.show();

			proceedButton.setEnabled(false);
			activateButton.setEnabled(false);
		}

		// Hide the activation button if licensed
		if (AharonService.checkLicense(getApplicationContext())) {
			// A valid license, checked with the same routine the service uses, makes activation
			// unnecessary, so its button is removed from the layout.
			activateButton.setVisibility(View.GONE);
		}

		// The constructor that names an engine exists only from Ice Cream Sandwich on; older
		// systems get the default engine, newer ones are bound to this package's own engine.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			tts = new TextToSpeech(this, this);
		} else {
			tts = new TextToSpeech(this, this, getPackageName());
		}

		proceedButton.setOnClickListener(new ProceedClickListener(this));

		updateDataButton.setOnClickListener(new UpdateDataClickListener(this));

		activateButton.setOnClickListener(new ActivateClickListener(this));
		
	}

	@Override
	public void onDestroy() {
		Log.d("MainActivity", "onDestroy");
		// Shuts down the shared static client.
		tts.stop();
		tts.shutdown();
		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		Log.d("MainActivity", "onInit");
	}

	@Override
	protected void onStart() {
		Log.d("MainActivity", "onStart");

		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.d("MainActivity", "onStop");

		super.onStop();
	}
}
