/*
 * Calls MainActivity.flushLog, letting a log flush be queued as a Runnable.
 */
package il.co.zallevo.android;

class LogUpdateRunnable implements Runnable {

	LogUpdateRunnable(MainActivity activity) {
		this.activity = activity;
	}

	final MainActivity activity;

	@Override
	public void run() {
		activity.flushLog();
	}

}
