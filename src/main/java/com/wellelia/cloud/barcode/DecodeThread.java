/*
 * Runs a dedicated looper thread that owns the DecodeHandler and builds the hints it decodes with.
 * Callers start the thread and then call getHandler, which blocks on a one-count latch until run
 * has prepared the looper and created the handler.
 */
package com.wellelia.cloud.barcode;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.wellelia.cloud.activity.ArsCaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

final class DecodeThread extends Thread {

	private Handler handler;
	final private CountDownLatch readyLatch;
	final private ArsCaptureActivity activity;
	final private Map<DecodeHintType, Object> hints;

	DecodeThread(ArsCaptureActivity activity, Collection<BarcodeFormat> decodeFormats, Map<DecodeHintType, ?> baseHints,
                 String characterSet, ResultPointCallback resultPointCallback) {
		this.activity = activity;
		this.readyLatch = new CountDownLatch(1);
		this.hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (null != baseHints) {
			this.hints.putAll(baseHints);
		}
		// With no formats given, decoding is limited to CODE_128 and QR_CODE. A supplied
		// collection is stored in the hints as it is, and TRY_HARDER is always set.
		if (null == decodeFormats || decodeFormats.isEmpty()) {
			decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
			decodeFormats.add(BarcodeFormat.CODE_128);
			decodeFormats.add(BarcodeFormat.QR_CODE);
		}
		this.hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		this.hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		if (null != characterSet) {
			this.hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		Log.i("DecodeThread", "Hints: " + hints);
	}

	Handler getHandler() {
		try {
			// Blocks forever if the thread was never started. If interrupted, returns whatever
			// handler is set at that moment, possibly null.
			readyLatch.await();
		} catch (InterruptedException ie) {
		}
		return this.handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		// The handler must be created after Looper.prepare so that it binds to this thread's
		// looper rather than the caller's.
		this.handler = new DecodeHandler(activity, hints);
		readyLatch.countDown();
		Looper.loop();
	}

}
