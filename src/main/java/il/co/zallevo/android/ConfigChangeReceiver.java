package il.co.zallevo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import java.util.Date;

/*
 * Toggles the service's passThrough mode (speaking through the Google TTS
 * engine) when a landscape configuration follows a portrait one within
 * two seconds. The time of the most recent portrait configuration is
 * kept in the service.
 */
class ConfigChangeReceiver extends BroadcastReceiver {

	ConfigChangeReceiver(AharonService service) {
		this.service = service;
	}

	final AharonService service;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
			Date now = new Date();
			// log helps debug
			Configuration config = service.getResources().getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Log.d("AharonService", "LANDSCAPE");
				service.logEvent("LANDSCAPE");
				if (now.getTime() - service.lastPortraitTime.getTime() < 2000) {
					Log.d("AharonService",
							"======================= TRIGGER =======================");
					service.logEvent("======================= TRIGGER =======================");
					service.passThrough = !service.passThrough;
				}
			} else {
				Log.d("AharonService", "PORTRAIT");
				service.logEvent("PORTRAIT");
				service.lastPortraitTime = new Date();
			}

		}
	}

}
