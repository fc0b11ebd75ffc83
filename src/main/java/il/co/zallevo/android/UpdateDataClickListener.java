/*
 * Shows the voice-data download dialog when clicked, the same step DownloadPromptListener takes.
 */
package il.co.zallevo.android;

import android.view.View;

class UpdateDataClickListener implements View.OnClickListener {

	UpdateDataClickListener(MainActivity activity) {
		this.activity = activity;
	}

	final MainActivity activity;

	@Override
	public void onClick(View v) {
		activity.showDownloadDialog();
	}

}
