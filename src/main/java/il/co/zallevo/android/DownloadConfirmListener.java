/*
 * Handles OK on the download confirmation: without a network connection it only logs that WiFi is
 * needed, otherwise it starts TtsDataDownloadTask on the tts_data_url resource.
 */
package il.co.zallevo.android;

import android.content.DialogInterface;

class DownloadConfirmListener implements DialogInterface.OnClickListener {

	DownloadConfirmListener(MainActivity activity) {
		this.activity = activity;
	}

	final MainActivity activity;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (!activity.isNetworkConnected()) {
			activity.appendLog("The voice data download needs a WiFi connection.");
			return;
		}

		activity.appendLog("Downloading the voice data...");
		new TtsDataDownloadTask(activity).execute(
				activity.getString(R.string.tts_data_url));
	}

}
