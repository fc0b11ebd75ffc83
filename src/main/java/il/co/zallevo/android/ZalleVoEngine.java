/*
 * Wraps a native speech library: initialize loads it, openTts opens a voice model and sendToTts
 * starts synthesis, whose output comes back through endChunkSynthesisCallback and
 * endSynthesisCallback and is passed on to every registered listener. Four synchronized flags
 * record whether the library is loaded and whether a voice is open, letting callers such as
 * EngineStartRunnable skip work already done or under way.
 */
package il.co.zallevo.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ZalleVoEngine {
	private List<SynthesisListener> listeners = new ArrayList<SynthesisListener>();
	private boolean initialized = false;
	private boolean loading = false;
	private boolean opened = false;
	private boolean opening = false;
	
	/**
	 * Calls each listener in registration order on the calling thread; AharonService adds itself
	 * in its onCreate.
	 */
	protected void notifyEndSynthesis() {
		for (Iterator<SynthesisListener> itr = listeners.iterator(); itr.hasNext();) {
			SynthesisListener l = itr.next();
			l.onEndSynthesis();
		}
	}

	protected void notifyEndChunkSynthesis(byte[] buf, int size) {
		for (Iterator<SynthesisListener> itr = listeners.iterator(); itr.hasNext();) {
			SynthesisListener l = itr.next();
			l.onEndChunkSynthesis(buf, size);
		}
	}

	public ZalleVoEngine() {

	}

	public void addListener(SynthesisListener listener) {
		listeners.add(listener);
	}

	/**
	 * Passes buf and size unchanged to every listener.
	 */
	public void endChunkSynthesisCallback(byte[] buf, int size) {
		notifyEndChunkSynthesis(buf, size);
	}

	public void endSynthesisCallback() {
		notifyEndSynthesis();
	}

	public synchronized boolean isInitialized() {
		return this.initialized;
	}

	public synchronized boolean isLoading() {
		return this.loading;
	}

	public synchronized boolean isOpened() {
		return this.opened;
	}

	public synchronized boolean isOpening() {
		return this.opening;
	}

	public synchronized void initialize() {
		Log.d("ZalleVoEngine", "Initialize Aharon TTS Engine");

		// Repeat calls do nothing, so the library is loaded at most once per instance.
		if (this.loading || this.initialized) {
			return;
		}

		this.loading = true;

		System.loadLibrary("ttsaharon");

		this.loading = false;
		this.initialized = true;
		Log.d("ZalleVoEngine", "Aharon TTS Engine Initialized");
	}

	/**
	 * The service prepends whatever speedPrefix holds after this call to the text it sends to
	 * sendToTts.
	 */
	public int getSpeedString(float speed, StringBuffer speedPrefix) {
		Log.d("ZalleVoEngine", "Get speed string");
		return getSpeedStringNative(speed, speedPrefix);
	}

	public synchronized int sendToTts(String speech, String speaker_type,
			int speak_mode) {
		Log.d("ZalleVoEngine", "Send to TTS");

		// Returns 0 without synthesizing when the library has not been loaded.
		if (!this.initialized) {
			Log.d("ZalleVoEngine", "TTS is not initialized");
			return 0;
		}

		return sendToTtsNative(speech, speaker_type, speak_mode);
	}

	public synchronized void openTts(String modelPathName) {
		Log.d("ZalleVoEngine", "Open Aharon TTS");
		
		this.opening = true;
		// opened reflects only the latest attempt: a failed open clears it even if a voice was
		// open before.
		if (openTtsNative(modelPathName)) {
			this.opening = false;
			this.opened = true;
		}
		else {
			this.opening = false;
			this.opened = false;
		}

		Log.d("ZalleVoEngine", "Aharon TTS opened");
	}

	public int releaseTts() {
		Log.d("ZalleVoEngine", "Release TTS");
		return releaseTtsNative();
	}

	public synchronized void setWorkingDirectory(String dir_path) {
		Log.d("ZalleVoEngine", "Set working directory");
		setWorkingDirectoryNative(dir_path);
	}

	public int stopSpeech() {
		Log.d("ZalleVoEngine", "Stop speech");
		return stopSpeechNative();
	}

	// Native Methods
	private native int getSpeedStringNative(float speed, StringBuffer speedPrefix);
	private native int sendToTtsNative(String speech, String speaker,
			int flags);
	private native int stopSpeechNative();
	private native boolean openTtsNative(String modelPathName);
	private native int releaseTtsNative();
	private native void setWorkingDirectoryNative(String dir_path);

}
