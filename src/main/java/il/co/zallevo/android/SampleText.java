/*
 * Answers a request for sample text: it returns the same fixed phrase with result LANG_AVAILABLE
 * for every request and finishes at once.
 */
package il.co.zallevo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

public class SampleText extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			Intent returnData = new Intent();

			Intent caller = getIntent();
			String language;
			if (caller.getExtras() != null)
				language = caller.getExtras().getString("language");

			returnData.putExtra("sampleText", "\u05e9\u05e4\u05d5\u05da \u05d0\u05ea \u05d4\u05de\u05d9\u05d9\u05dd!");
			setResult(TextToSpeech.LANG_AVAILABLE, returnData);
		} catch (Exception e) {
			// ignored; the activity finishes without a sample text
		}

		// Called outside the try, so the activity closes even if building the result fails.
		finish();
	}
}
