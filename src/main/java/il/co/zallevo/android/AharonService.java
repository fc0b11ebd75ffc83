/*
 * Text-to-speech service that hands requests to the native engine and streams its audio back to
 * the requesting app. onSynthesizeText escapes the text, adds a speed prefix, calls sendToTts and
 * then blocks on a shared lock while onEndChunkSynthesis and onEndSynthesis, reached through
 * ZalleVoEngine's listener list, fill audioBuffer and set the audioReady and synthesisDone flags.
 * A license check tied to the device's Android ID and a Google account decides whether a fixed
 * line is prepended to each utterance. When ConfigChangeReceiver turns passThrough on, text goes
 * to the Google engine instead.
 */
package il.co.zallevo.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AharonService extends TextToSpeechService implements
		TextToSpeech.OnInitListener, SynthesisListener {

	/**
	 * Client of the Google engine, used for speech only while passThrough is on.
	 */
	private TextToSpeech tts;
	ZalleVoEngine engine = new ZalleVoEngine();

	/**
	 * Guards audioBuffer, audioLength, audioReady and synthesisDone, which the engine callbacks
	 * write and onSynthesizeText reads.
	 */
	private Object lock = new Object();
	/**
	 * 1 MiB; audio that arrives beyond this before being sent is cut off.
	 */
	private final static int bufferMaxLength = 1024 * 1024;
	private final byte[] audioBuffer = new byte[bufferMaxLength];
	private int audioLength = 0;
	private boolean audioReady = false;
	private boolean synthesisDone = false;
	/**
	 * Cached result of checkLicense: once true it stays true for the service's life, while false
	 * is checked again on each request.
	 */
	private boolean licensed = false;
	private boolean timebombActive = false;

	/**
	 * Five fixed two-character pieces spliced into the string that is hashed for the serial
	 * comparison.
	 */
	private final static String[] licenseSegments = new String[] { "CF", "08",
			"E8", "5C", "85" };

	/**
	 * Reads the first line of the license file as a 56-character serial. The first 32 characters
	 * must equal the MD5 hex of a string built from the Android ID and an account hash; the last
	 * 24 are Base64 of an AES block that decrypts to a six-digit expiry, and the license holds
	 * only while now is before it. Any read, format or crypto failure returns false; accounts
	 * whose digest does not match are skipped.
	 */
	public static boolean checkLicense(Context context) {

		File licenseFile = new File("/sdcard/Aharon/license");
		if (!licenseFile.exists()) {
			Log.e("AharonService", "No license file");
			return false;
		}

		BufferedReader licenseReader = null;

		try {
			licenseReader = new BufferedReader(new FileReader(licenseFile));
		} catch (FileNotFoundException e) {
		}

		String serialNumber = null;
		try {
			serialNumber = licenseReader.readLine();
			licenseReader.close();
		} catch (IOException e) {
			Log.e("AharonService", e.getMessage());
			return false;
		}

		if (serialNumber == null) {
			Log.e("AharonService", "License file is empty");
			return false;
		}

		serialNumber = serialNumber.trim();

		String androidId = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);

		StringBuilder androidIdHashStr = new StringBuilder(androidId);

		if (androidIdHashStr.length() > 16) {
			Log.e("AharonService", "Wrong Android ID length");
			return false;
		}

		// Left-pads the ID with zeros to exactly 16 characters, e.g. a 15-character ID gets one
		// leading '0'; longer IDs were rejected above.
		while (androidIdHashStr.length() != 16)
			androidIdHashStr.insert(0, '0');

		Account[] accounts = AccountManager.get(context).getAccountsByType(
				"com.google");

		for (Account account : accounts) {

			String accountName = hashAccountName(account.name);

			if (accountName.length() != 7) {
				Log.e("AharonService", "Wrong account hash");
				return false;
			}

			// For the first account: 16 ID characters plus 7 hash characters make 23; each insert
			// index refers to the already-grown string, and the five two-character inserts bring
			// it to 33, an odd length, so a '0' is prepended for 34.
			androidIdHashStr.append(accountName);
			androidIdHashStr.insert(4, licenseSegments[0]);
			androidIdHashStr.insert(12, licenseSegments[1]);
			androidIdHashStr.insert(15, licenseSegments[2]);
			androidIdHashStr.insert(21, licenseSegments[3]);
			androidIdHashStr.insert(23, licenseSegments[4]);

			if (androidIdHashStr.length() % 2 == 1)
				androidIdHashStr.insert(0, '0');

			byte[] androidIdHashBytes;
			try {
				// Upper-cased before hashing, so letter case in the ID does not change the digest.
				androidIdHashBytes = androidIdHashStr.toString().toUpperCase()
						.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("AharonService",
						"Cannot convert Device ID string to byte array.");
				return false;
			}

			MessageDigest md5;
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				Log.e("AharonService", "No MD5 algorithm");
				return false;
			}
			byte[] androidDigest = md5.digest(androidIdHashBytes);

			// The builder is reused to hold the digest as 32 uppercase hex characters, two per
			// byte.
			androidIdHashStr.delete(0, androidIdHashStr.length());
			for (int j = 0; j < androidDigest.length; j++)
				androidIdHashStr.append(String.format("%02X", androidDigest[j]));

			String androidIdDigestStr = androidIdHashStr.toString();

			if (serialNumber.length() != 56) {
				Log.e("AharonService",
						"Wrong serial number length in license file.");
				return false;
			}

			// Compared case-insensitively; a mismatch moves on to the next account.
			if (androidIdDigestStr.compareToIgnoreCase(serialNumber.substring(
					0, 32)) != 0)
				continue;

			String token = "0V0jeJeD@nShEst$";
			String prefixKey = "";
			// Derives a per-account key: each of the 7 hash characters is XORed with the matching
			// token character. Both are ASCII, so the result lies in 0 to 127; codes 0 to 31 are
			// moved up by 32 and 127 becomes 'a', so every key character is printable.
			for (int i = 0; i < accountName.length(); i++) {
				byte charCode = (byte) ((byte) accountName.charAt(i) ^ (byte) token
						.charAt(i));
				if (charCode >= 0 && charCode < 32)
					charCode += 32;
				else if (charCode == 127)
					charCode = 'a';
				prefixKey = prefixKey + (char) charCode;
			}
			// The token's remaining 9 characters complete a 16-character key, which decrypt turns
			// into 16 bytes for AES-128.
			String keyText = prefixKey + token.substring(accountName.length());

			// 24 Base64 characters decode to 16 bytes, one AES block, which holds the 6-byte date
			// plus PKCS5 padding.
			String expiryDateStr = decrypt(serialNumber.substring(32, 56),
					keyText);

			if (expiryDateStr == null || expiryDateStr.length() != 6) {
				Log.e("AharonService", "Wrong expiration date length.");
				return false;
			}

			int yearInt = 0;
			int dayOfMonthInt = 0;
			int monthInt = 0;
			try {
				// Layout is YYDDMM: year, then day of month, then month.
				yearInt = Integer.parseInt(expiryDateStr.substring(0, 2));
				dayOfMonthInt = Integer.parseInt(expiryDateStr.substring(2, 4));
				monthInt = Integer.parseInt(expiryDateStr.substring(4, 6));
			} catch (NumberFormatException e) {
				Log.e("AharonService",
						"Wrong expire date number format - " + e.getMessage());
				return false;
			}

			// Year digits 00 are read as 100, giving year 2100 rather than 2000.
			if (yearInt == 0)
				yearInt += 100;

			Calendar expiryDateCalendar = Calendar.getInstance();
			expiryDateCalendar.set(Calendar.YEAR, 2000 + yearInt);
			// Calendar months are zero-based, so month 12 is stored as 11.
			expiryDateCalendar.set(Calendar.MONTH, monthInt - 1);
			expiryDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonthInt);
			// Expiry is the start of the given day, so the license lapses as that day begins.
			expiryDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
			expiryDateCalendar.set(Calendar.MINUTE, 0);
			expiryDateCalendar.set(Calendar.SECOND, 0);
			Date expiryDate = expiryDateCalendar.getTime();

			return new Date().before(expiryDate);
		}

		// Reached when there is no Google account or none matches the serial.
		return false;
	}

	/**
	 * Decrypts Base64 text with AES/ECB/PKCS5 under the key's bytes in the platform default
	 * charset; any failure, such as a key length AES rejects or bad padding, is logged and yields
	 * null.
	 */
	public static String decrypt(String text, String key) {
		byte[] finalResult = null;
		try {
			Key aes = new SecretKeySpec(key.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, aes);
			finalResult = cipher.doFinal(Base64.decode(text, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e("AharonService", e.toString());
		}

		if (finalResult == null)
			return null;

		return new String(finalResult);
	}

	/**
	 * Appends a fixed suffix, takes the MD5 of the UTF-8 bytes as 32 uppercase hex characters and
	 * keeps the 7 at positions 2, 6, 15, 11, 7, 17 and 23 in that order; returns an empty string
	 * on failure, which checkLicense rejects by its length check.
	 */
	public static String hashAccountName(String accountName) {

		accountName += "_@lf@n00m";

		byte[] accountNameBytes;
		try {
			accountNameBytes = accountName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("AharonService", "Cannot convert account name to byte array.");
			return "";
		}

		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.e("AharonService", "No MD5 algorithm");
			return "";
		}
		byte[] accountDigest = md5.digest(accountNameBytes);

		StringBuilder accountHashStr = new StringBuilder();
		for (int j = 0; j < accountDigest.length; j++) {
			accountHashStr.append(String.format("%02X", accountDigest[j]));
		}

		String t = accountHashStr.toString();
		accountHashStr.delete(0, accountHashStr.length());
		accountHashStr.append(t.charAt(2));
		accountHashStr.append(t.charAt(6));
		accountHashStr.append(t.charAt(15));
		accountHashStr.append(t.charAt(11));
		accountHashStr.append(t.charAt(7));
		accountHashStr.append(t.charAt(17));
		accountHashStr.append(t.charAt(23));

		return accountHashStr.toString();
	}

	/**
	 * Debug log hook; does nothing.
	 */
	final void logEvent(String event) {
	}

	/**
	 * onEndSynthesis method arrives here from ZalleVoEngine
	 */
	@Override
	public void onEndSynthesis() {
		// Marks the end under the lock and wakes onSynthesizeText, which then sends any audio
		// still held and finishes the callback.
		logEvent("onEndSynthesis");
		synchronized (lock) {
			synthesisDone = true;
			lock.notify();
			Log.d("AharonService", "onEndSynthesis");
		}
	}
	
	

	/**
	 * onEndChunkSynthesis method arrives here from ZalleVoEngine
	 * ZalleVoEngine passes the TTS created chunk to this method.
	 * onEndChunkSynthesis adds it to the audio buffer, behind any audio
	 * not yet sent, and wakes
	 * onSynthesizeText, which sends it to the front end through the
	 * TTS audioAvailable method.
	 */
	@Override
	public void onEndChunkSynthesis(byte[] audioData, int audioLen) {
		logEvent("onEndChunkSynthesis");
		synchronized (lock) {
			// Appends while earlier audio is still unsent (audioReady); otherwise writing restarts
			// at 0, because everything before was already delivered.
			int start = audioReady ? audioLength : 0;
			// Clamped to the space left: with 1,048,000 bytes pending, a 1,000-byte chunk copies
			// only 576.
			int size = Math.min(audioLen, bufferMaxLength - start);
			System.arraycopy(audioData, 0, audioBuffer, start, size);
			audioLength = start + size;
			audioReady = true;
			lock.notify();
			Log.d("AharonService", "onEndChunkSynthesis");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("AharonService", "onBind");
		logEvent("onBind");		
		return super.onBind(intent);
	}

	// called when creating the service
	@Override
	public void onCreate() {
		Log.d("AharonService", "onCreate");
		logEvent("onCreate");
		
		if (timebombActive)
			Log.i("AharonService", "Timebomb - 15.09.2013.");
		else
			Log.i("AharonService", "Serial Number License");
					

		// Add self as an event listener so service can pass the audio data to
		// for playing.
		engine.addListener(this);

		// Google TTS engine used in pass-through mode
		tts = new TextToSpeech(getApplicationContext(), this,
				"com.google.android.tts");

		// Configuration changes toggle the pass-through mode
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		// Unregistered in onDestroy.
		registerReceiver(configReceiver, filter);
				
		// ensure tts engine is up asap
		(new Thread(new EngineStartRunnable(this))).start();

		super.onCreate();
	}

	// called when about to destroy the service
	@Override
	public void onDestroy() {
		Log.d("AharonService", "onDestroy");
		logEvent("onDestroy");
		// Stops and shuts down the Google engine client, releases the native voice and unregisters
		// the receiver added in onCreate.
		tts.stop();
		tts.shutdown();
		engine.releaseTts();
		unregisterReceiver(configReceiver);
		super.onDestroy();
	}

	@Override
	protected String[] onGetLanguage() {
		// Reports three empty strings for language, country and variant.
		return new String[] { "", "", "" };
	}

	@Override
	public void onInit(int status) {
		Log.d("AharonService", "onInit");
		logEvent("onInit");
	}

	@Override
	protected int onIsLanguageAvailable(String lang, String country,
			String variant) {
		// Every language, country and variant is reported available, whatever is asked.
		return TextToSpeech.LANG_AVAILABLE;
	}

	@Override
	protected int onLoadLanguage(String lang, String country, String variant) {
		return TextToSpeech.LANG_AVAILABLE;
	}

	// called when the TTS receives a stop synthesize request
	// we call for ZalleVoEngine to cease the speech synthesis
	@Override
	protected void onStop() {
		Log.d("AharonService", "onStop");
		logEvent("onStop");
		// Asks the native engine to stop speaking.
		engine.stopSpeech();
	}

	// Receives the text of the application (that wants something spoken) through 
	// the request argument. The output audio is forwarded
	// to the application through the callback argument. 
	@Override
	protected synchronized void onSynthesizeText(SynthesisRequest request,
			SynthesisCallback callback) {
		String text = request.getText();
		
		// In pass-through the Google engine speaks with QUEUE_FLUSH, replacing anything it was
		// saying; callback is never started or finished on this path.
		if (passThrough) {
			Log.d("AharonService", "onSynthesizeText  ====================  "
				+ text);
			logEvent("onSynthesizeText - " + text);
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
		else {		
		
			// escape XML special characters
	    	text = text.replace("&", "&amp;");
	    	// The ampersand is replaced first, so the entities added by the later replacements are
	    	// not escaped again; e.g. a<b becomes a&lt;b.
	    	text = text.replace("<", "&lt;");
	    	text = text.replace(">", "&gt;");
	    	text = text.replace("\"", "&quot;");
	    	text = text.replace("'", "&apos;");

	    	// check the license
			if (!licensed)
				licensed = checkLicense(getApplicationContext());

			// If the voice is not open yet, one start attempt is launched unless another is in
			// progress, and this request produces no audio.
			if (!engine.isOpened()) {
				if (!engine.isOpening()) {
					(new Thread(new EngineStartRunnable(this))).start();
				}
				Log.w("AharonService", "onSynthesizeText - Aharon TTS engine is not opened yet.");
				logEvent("onSynthesizeText - Aharon TTS engine is not opened yet.");
				return;
			}
	
			// Whitespace-only text is only logged; no audio is synthesized and the callback is not
			// used.
			if (text.trim().length() == 0) {
				Log.d("AharonService", "onSynthesizeText  ====================  ");
				logEvent("onSynthesizeText - ");
			}
			else {
				if (!licensed) {
					// Unlicensed use prepends a fixed line of text to each spoken request.
					text = ".\u05d2\u05e8\u05e1\u05ea \u05e0\u05d9\u05e1\u05d9\u05d5\u05df \u05d0\u05d4\u05e8\u05d5\u05df\n" + text;
				}
	
				StringBuffer speedPrefixBuffer = new StringBuffer();
	
				// speech rate 100 is the normal speed
				int speechRate = request.getSpeechRate();
				// Rate 100 maps to 0 and each 10 points is one step; integer division truncates
				// toward zero, so 150 gives 5, 95 gives 0 and 40 gives -6.
				int speed = (speechRate - 100) / 10; 
	
				
				engine.getSpeedString(speed, speedPrefixBuffer);
				text = speedPrefixBuffer.toString() + text;
	

				Log.d("AharonService", "onSynthesizeText  ====================  " + text);
				logEvent("onSynthesizeText - " + text);
				final int sampleRate = 16000;
				final int channelCount = 1;
				String voice = "Aharon Ron";
				synchronized (lock) {
					// Cleared before sendToTts so flags left from the previous request cannot end
					// this one early.
					audioReady = false;
					synthesisDone = false;
				}
				engine.sendToTts(text, voice, sampleRate);
				callback.start(sampleRate, AudioFormat.ENCODING_PCM_16BIT,
						channelCount);
				
				/* 
				 * This is a thread syncronization section.
				 * The TTS engine pumps audio from the 
				 * ZalleVoEngine through the onEndChunkSynthesis method,
				 * and we have to pass it on the the front end
				 * through the callback audioAvailable method.
				 * The onEndChunkSynthesis method adds the chunk to the
				 * audio not yet sent, sets
				 * audioReady to true and notifies the lock, so the chunk
				 * is passed to callback.audioAvailable (see below).
				 * callback.audioAvailable needs to be called from within the 
				 * onSynthesizeText method, so, unless a chunk or the end has
				 * already come, we wait here until a chunk arrives, the
				 * synthesis ends or the wait times out
				 * (see lock.notify)
				 */
				synchronized (lock) {
					// Each pass waits up to 30 seconds only if neither audio nor the end is
					// already flagged, sends everything buffered, and loops until synthesisDone is
					// seen after a send; a pass that wakes with neither flag set is logged as a
					// timeout and ends the loop.
					while (true) {
						try {
							if (!audioReady && !synthesisDone)
								lock.wait(30000);
							if (!audioReady) {
								if (!synthesisDone) {
									Log.w("AharonService", "onSynthesizeText - timeout occured");
									logEvent("onSynthesizeText - timeout occured");
								}
								break;
							}
							// Sends the buffer in slices the callback accepts: 10,000 bytes with a
							// 4,096 maximum go out as 4,096, 4,096 and 1,808.
							int maxBufferSize = callback.getMaxBufferSize();
							int offset = 0;
							while (offset < audioLength) {
								int bytesConsumed = Math.min(maxBufferSize,
										audioLength - offset);
								callback.audioAvailable(audioBuffer, offset,
										bytesConsumed);
								offset += bytesConsumed;
							}
							Log.d("AharonService", "onSynthesizeText - send audio data");
							logEvent("onSynthesizeText - send audio data");
							// Cleared under the lock so the next chunk is written from offset 0
							// instead of being appended.
							audioReady = false;
							if (synthesisDone) {
								break;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// Runs after the end, after a timeout or when nothing arrived, closing the
				// callback.
				callback.done();
			} // else
		} // else !passThrough - the engine
	}
	
	/**
	 * Receiver that toggles passThrough; registered in onCreate.
	 */
	public BroadcastReceiver configReceiver = new ConfigChangeReceiver(this);
	/**
	 * Time of the last portrait change, read by ConfigChangeReceiver; because it starts at
	 * creation time, a landscape change within two seconds of creation also toggles.
	 */
	Date lastPortraitTime = new Date();
	/**
	 * When true, onSynthesizeText speaks through the Google engine instead of the native one.
	 */
	boolean passThrough = false;
}
