/*
 * Downloads a zip archive over HTTP on a background thread and unpacks it entry by entry under
 * /sdcard/Aharon, copying each file through one 8192-byte buffer. The returned string is the
 * error, and null means success. onPostExecute then either logs that error or enables the proceed
 * and activate buttons.
 */
package il.co.zallevo.android;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/*
 * Downloads the voice data archive from the given address and unpacks it
 * into /sdcard/Aharon. Returns null when done, else the error.
 */
class TtsDataDownloadTask extends AsyncTask<String, Void, String> {

	TtsDataDownloadTask(MainActivity activity) {
		this.activity = activity;
	}

	final MainActivity activity;

	@Override
	protected String doInBackground(String... urls) {
		File dataDir = new File("/sdcard/Aharon");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0])
					.openConnection();
			try {
				// A non-200 answer returns before any file is touched.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return "the server answered " + connection.getResponseCode();

				ZipInputStream zip = new ZipInputStream(connection.getInputStream());
				byte[] buffer = new byte[8192];
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip
						.getNextEntry()) {
					// Entry names are paths relative to /sdcard/Aharon, so folders inside the
					// archive become folders there.
					File file = new File(dataDir, entry.getName());
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					// A file entry may come before any entry for its folder, so the parent folders
					// are created here as well.
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						// Copies until read reports no more bytes for the current entry.
						for (int n = zip.read(buffer); n > 0; n = zip.read(buffer))
							out.write(buffer, 0, n);
					} finally {
						out.close();
					}
				}
				zip.close();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.e("MainActivity", "Voice data download failed", e);
			return e.toString();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String error) {
		if (error != null) {
			activity.appendLog("Voice data download failed: " + error);
			return;
		}
		activity.proceedButton.setEnabled(true);
		activity.activateButton.setEnabled(true);
		activity.appendLog("Voice data installed in /sdcard/Aharon.");
	}

}
