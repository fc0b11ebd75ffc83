package il.co.zallevo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;

public class CheckTtsData extends Activity {

	    private ArrayList<String> availableVoices;
	    private ArrayList<String> unavailableVoices;

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        availableVoices = new ArrayList<String>();
	        unavailableVoices = new ArrayList<String>();

	        // Create an Intent to hold the return data.
	        
	        Intent intent = new Intent();

	        // No unavailable voices

	        availableVoices.add("Hebrew");
	        
	        /*
	         * Add the ArrayLists to the Intent, as extended data.
	         */
	        intent.putStringArrayListExtra("availableVoices", availableVoices);
	        intent.putStringArrayListExtra("unavailableVoices", unavailableVoices);

	        /*
	         * Set the result and close down the Activity.
	         */
	        setResult(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, intent);

	        finish();

	    }

}
