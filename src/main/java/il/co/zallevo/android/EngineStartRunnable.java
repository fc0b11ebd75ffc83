/*
 * Brings the engine up off the calling thread: loads the native library if needed, then, unless a
 * voice is open or opening, sets the working directory and reopens the voice.
 */
package il.co.zallevo.android;

class EngineStartRunnable implements Runnable {

	EngineStartRunnable(AharonService service) {
		this.service = service;
	}

	final AharonService service;

	@Override
	public void run() {
		if (!service.engine.isInitialized() && !service.engine.isLoading()) {
			service.engine.initialize();
		}
		
		if (!service.engine.isOpened() && !service.engine.isOpening()) {
			service.engine.setWorkingDirectory("/sdcard/Aharon");
			service.engine.releaseTts();
			service.engine.openTts("Aharon Ron");
		}

	}

}
