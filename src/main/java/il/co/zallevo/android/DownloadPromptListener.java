/*
 * Answers OK on the first voice-data prompt by showing the download dialog, so a download needs a
 * second confirmation.
 */
package il.co.zallevo.android;

import android.content.DialogInterface;

class DownloadPromptListener implements DialogInterface.OnClickListener {

	DownloadPromptListener(MainActivity activity) {
		this.activity = activity;
	}

	final MainActivity activity;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showDownloadDialog();
	}

}
