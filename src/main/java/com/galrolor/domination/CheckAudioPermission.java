/*
 * Checks whether the microphone can really record by opening a mono 16-bit 44.1 kHz recorder,
 * starting it and reading its state. Any exception, or any state other than recording, counts as
 * no permission.
 */
package com.galrolor.domination;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class CheckAudioPermission {

	/**
	 * Before API 23 a refused microphone shows only when recording cannot start.
	 */
	public static boolean isHasPermission(Context context) {
		int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord audioRecord = null;
		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			audioRecord.startRecording();
			boolean recording = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
			// Stopping frees the microphone before the result is returned, and the finally block
			// releases the native recorder whenever one was created.
			audioRecord.stop();
			return recording;
		} catch (Exception e) {
			return false;
		} finally {
			if (audioRecord != null) {
				audioRecord.release();
			}
		}
	}
}
