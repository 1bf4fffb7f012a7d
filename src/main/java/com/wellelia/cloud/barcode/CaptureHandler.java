/*
 * Drives barcode scanning as a small state machine on the capture screen's thread. The constructor
 * starts the decode thread and the preview, then requests the first frame. Each decode_failed
 * requests the next frame; decode_succeeded stops the loop in SUCCESS until a restart_preview
 * message requests a frame again. quit must be called to stop the preview and the decode thread.
 */
package com.wellelia.cloud.barcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.ArsCaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.camera.CameraManager;

import java.util.Collection;
import java.util.Map;

/**
 * Runs on the capture screen's thread. It starts the preview and the decode thread, asks the
 * camera for one preview frame at a time and hands a decoded result to the activity.
 */
public final class CaptureHandler extends Handler {

	/**
	 * PREVIEW means a frame is out for decoding; SUCCESS means waiting, either before the first
	 * frame or after a result; DONE means quit was called.
	 */
	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	final private ArsCaptureActivity activity;
	final private DecodeThread decodeThread;
	final private CameraManager cameraManager;
	private State state;

	public CaptureHandler(ArsCaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
						  Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
		this.activity = activity;
		// DecodeThread takes no result point callback from here: it does not use one.
		this.decodeThread = new DecodeThread(activity, decodeFormats, baseHints, characterSet, null);
		decodeThread.start();
		// Starts in SUCCESS because restartPreviewAndDecode only acts from SUCCESS, so the call
		// below can request the first frame.
		this.state = State.SUCCESS;
		this.cameraManager = cameraManager;
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.restart_preview) {
			restartPreviewAndDecode();
		} else if (message.what == R.id.decode_succeeded) {
			state = State.SUCCESS;
			// A result decoded from a picked photo comes without a bundle, so it has no thumbnail.
			Bundle bundle = message.getData();
			Bitmap barcode = null;
			float scaleFactor = 1.0f;
			if (bundle != null) {
				byte[] compressedBitmap = bundle.getByteArray("barcode_bitmap");
				if (compressedBitmap != null) {
					barcode = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);
					// Mutable copy
					barcode = barcode.copy(Bitmap.Config.ARGB_8888, true);
				}
				// Falls back to 1.0 when the bundle has no scale factor.
				scaleFactor = bundle.getFloat("barcode_scaled_factor", 1.0f);
			}
			// The decoded Result travels in message.obj, and the thumbnail is null when no bitmap
			// was sent.
			activity.handleDecode((Result) message.obj, barcode, scaleFactor);
		} else if (message.what == R.id.decode_failed) {
			// Nothing found in that frame: ask for the next one.
			state = State.PREVIEW;
			// The frame goes to the decode thread's handler as R.id.decode, which leads to the
			// next decode_succeeded or decode_failed.
			cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
		}
	}

	/**
	 * Stops the preview and the decode thread, waiting at most half a second for it, and drops the
	 * results still queued.
	 */
	public void quit() {
		state = State.DONE;
		cameraManager.stopPreview();
		// The quit message ends the decode thread's loop; join then waits up to 500 ms, and an
		// interrupt only cuts the wait short.
		Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
		quit.sendToTarget();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}
		// Results already queued from the decode thread are dropped, so none reaches the activity
		// after quit.
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}

	private void restartPreviewAndDecode() {
		// Acts only from SUCCESS, so at most one frame is ever out for decoding, and a restart
		// while PREVIEW or DONE is ignored.
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			activity.drawViewfinder();
		}
	}
}
