/*
 * Fetches a licence serial for this device and one account from the activation server on a
 * background thread. It stores the serial in /sdcard/Aharon/license, checks it with
 * AharonService.checkLicense, and reports to MainActivity on the UI thread. doInBackground records
 * each failure reason in error, which onPostExecute logs; on success it hides the activate button
 * instead.
 */
package il.co.zallevo.android;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/*
 * Asks the licence server for the serial of this device and the selected
 * account, keeps it as /sdcard/Aharon/license and checks it.
 */
class AccountActivationTask extends AsyncTask<String, Void, Boolean> {

	AccountActivationTask(MainActivity activity) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
	}

	final MainActivity activity;
	private final Context context;
	private String error;

	@Override
	protected Boolean doInBackground(String... accountNames) {
		String androidId = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			// Builds ?id=…&account=… with both values URL-encoded; only accountNames[0] is used,
			// so the caller must pass at least one, and it is sent through hashAccountName, not as
			// typed.
			URL url = new URL(context.getString(R.string.activation_url)
					+ "?id=" + URLEncoder.encode(androidId, "UTF-8")
					+ "&account=" + URLEncoder.encode(
							AharonService.hashAccountName(accountNames[0]), "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				// Any status but 200 stops here, so a 403 refusal is logged as "the server
				// answered 403".
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = "the server answered " + connection.getResponseCode();
					return false;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						connection.getInputStream(), "UTF-8"));
				// Only the first line of the body is the serial; an empty body gives null.
				String serialNumber = reader.readLine();
				reader.close();
				if (serialNumber == null) {
					error = "the server sent no serial number";
					return false;
				}
				// Replaces any earlier licence; if /sdcard/Aharon is absent this throws and the
				// catch reports it.
				Writer licenseWriter = new FileWriter("/sdcard/Aharon/license");
				licenseWriter.write(serialNumber.trim() + "\n");
				licenseWriter.close();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.e("MainActivity", "Activation failed", e);
			error = e.toString();
			return false;
		}
		// Runs only after the file is written, so the check reads the serial just stored.
		if (AharonService.checkLicense(context))
			return true;
		error = "the serial number is not valid";
		return false;
	}

	@Override
	protected void onPostExecute(Boolean licensed) {
		if (licensed) {
			activity.activateButton.setVisibility(View.GONE);
			activity.appendLog("Aharon is activated.");
		} else {
			activity.appendLog("Activation failed: " + error);
		}
	}

}
