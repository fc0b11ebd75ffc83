/*
 * Speaks the current text of the input field through the shared MainActivity.tts; QUEUE_FLUSH
 * drops anything still queued.
 */
package il.co.zallevo.android;

import android.speech.tts.TextToSpeech;
import android.view.View;

class ProceedClickListener implements View.OnClickListener {

	ProceedClickListener(MainActivity activity) {
		this.activity = activity;
	}

	final MainActivity activity;

	@Override
	public void onClick(View v) {
		MainActivity.tts.speak(activity.inputText.getText().toString(),
				TextToSpeech.QUEUE_FLUSH, null);
	}

}
