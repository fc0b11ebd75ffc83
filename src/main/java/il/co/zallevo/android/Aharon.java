/*
 * An activity that finishes as soon as it is created, showing nothing.
 */
package il.co.zallevo.android;

import android.app.Activity;
import android.os.Bundle;

public class Aharon extends Activity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		finish();
	}

}
