package il.co.zallevo.android;

/*
 * Receives the audio that ZalleVoEngine synthesises: each chunk as it
 * is made, then the end of the synthesis.
 */
public interface SynthesisListener {
	public void onEndSynthesis();

	public void onEndChunkSynthesis(byte[] audioData, int audioLen);
}
