package il.co.zallevo.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/* The voice data and licence files the app reads, laid and removed by the tests. */
final class SdcardFiles {
	static final File DIR = new File("/sdcard/Aharon");
	static final File VOICE_DATA = new File(DIR, "tts_ini.txt");
	static final File LICENSE = new File(DIR, "license");

	static void installVoiceData() throws IOException {
		DIR.mkdirs();
		Files.write(VOICE_DATA.toPath(), "voice=Aharon Ron\n".getBytes("UTF-8"));
	}

	static void removeAll() {
		VOICE_DATA.delete();
		LICENSE.delete();
		DIR.delete();
		DIR.getParentFile().delete();
	}
}
