/*
 * Records microphone audio into AMR narrow-band files with random UUID names, through one lazily
 * created instance per process. startRecording creates the save directory if needed, builds and
 * starts a new MediaRecorder, sets the recording flag and notifies the listener. stopRecording
 * stops and frees that recorder; discardRecording also deletes its file. getFilePath gives the
 * path of the latest file, and getVolume turns peak amplitude into a display level.
 */
package com.wellelia.cloud.huanxin;

import android.media.MediaRecorder;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.util.UUID;

public class VoiceRecorder {

	private static VoiceRecorder instance;
	private MediaRecorder recorder;
	private boolean recording;
	private String filePath;
	private String savePath;

	public RecordListener listener;

	/**
	 * savePath is used only by the first call; later calls return the existing instance whatever
	 * path they pass.
	 */
	public static VoiceRecorder getInstance(String savePath) {
		if (instance == null) {
			synchronized (VoiceRecorder.class) {
				if (instance == null) {
					instance = new VoiceRecorder(savePath);
				}
			}
		}
		return instance;
	}

	private VoiceRecorder(String savePath) {
		this.savePath = savePath;
	}

	private String generateFileName() {
		return UUID.randomUUID().toString() + ".amr";
	}

	public int getVolume(int maxLevel) {
		if (recording) {
			// getMaxAmplitude 的取值范围为 0~32768，按 maxLevel 等分
			try {
				// Integer math, e.g. maxLevel 7 with amplitude 16384 gives 7*16384/32768 + 1 = 4;
				// silence gives 1 and full scale gives maxLevel + 1.
				return maxLevel * recorder.getMaxAmplitude() / 32768 + 1;
			} catch (Exception e) {
			}
		}
		// Returned when not recording or when the amplitude read throws.
		return 1;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setListener(RecordListener listener) {
		this.listener = listener;
	}

	public void startRecording() {
		// Cleared first so that a failed start leaves the flag false and getVolume returns 1.
		recording = false;
		try {
			File dir = new File(savePath);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			String fileName = generateFileName();
			File file = new File(dir, fileName);
			// Set before the recorder is prepared, so after a failed start the path still names
			// the intended file.
			filePath = file.getAbsolutePath();

			recorder = new MediaRecorder();
			recorder.setOutputFile(filePath);
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setAudioChannels(1);
			recorder.setAudioSamplingRate(8000);
			recorder.setAudioEncodingBitRate(64);
			recorder.prepare();
			recorder.start();

			recording = true;

			if (listener != null) {
				listener.onRecordStarted();
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	public void stopRecording() {
		try {
			// stop throws when no audio data was captured, and both calls throw if no recorder
			// exists; each is caught on its own so release still runs and the field is always
			// cleared.
			recorder.stop();
		} catch (Exception e) {
		}
		try {
			recorder.release();
		} catch (Exception e) {
		}
		recorder = null;
	}

	public void discardRecording() {
		stopRecording();
		if (filePath != null) {
			// The result of delete is ignored.
			new File(filePath).delete();
			filePath = null;
		}
	}

	public interface RecordListener {
		public void onRecordStarted();
	}

}
