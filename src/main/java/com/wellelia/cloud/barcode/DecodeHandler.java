/*
 * Decodes camera preview frames on a background looper thread. Each decode message carries a raw
 * frame, which is rotated a quarter turn, cropped into a luminance source by the activity's camera
 * manager and searched for a QR code. The outcome goes back to the activity's handler:
 * decode_succeeded with the Result and a JPEG thumbnail, or decode_failed. A quit message stops
 * all further work and ends the looper.
 */
package com.wellelia.cloud.barcode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.ArsCaptureActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.util.Map;

final class DecodeHandler extends Handler {
	final private static String TAG = "b";
	final private ArsCaptureActivity activity;
	private boolean running = true;
	final private MultiFormatReader multiFormatReader = new MultiFormatReader();
	final private QRCodeReader qrReader;
	private Map<DecodeHintType, Object> hints;

	DecodeHandler(ArsCaptureActivity activity, Map<DecodeHintType, Object> hints) {
		multiFormatReader.setHints(hints);
		this.hints = hints;
		this.qrReader = new QRCodeReader();
		this.activity = activity;
	}

	/**
	 * Put the image into the bundle, scaled and rotated.
	 */
	private static void putThumbnail(PlanarYUVLuminanceSource source, Bundle thumbnailBundle) {
		int[] pixels = source.renderThumbnail();
		int size = source.getThumbnailWidth();
		Bitmap bitmap = Bitmap.createBitmap(pixels, 0, size, size, source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
		thumbnailBundle.putByteArray("barcode_bitmap", out.toByteArray());
		thumbnailBundle.putFloat("barcode_scaled_factor", (float) size / source.getWidth());
	}

	private void decodeFrame(byte[] data, int width, int height) {
		long start = System.currentTimeMillis();
		// Rotate the frame by 90 degrees
		byte[] rotated = new byte[data.length];
		// Only the first width*height bytes are copied. Pixel (x, y) lands at row x, column
		// height-1-y of a frame that is height wide. With width 4 and height 2, the byte at x=1,
		// y=0 goes to index 1*2+2-0-1 = 3.
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++)
				rotated[x * height + height - y - 1] = data[x + y * width];
		}
		// Width and height are passed swapped because the rotated frame is height wide and width
		// tall. A null source skips decoding and is reported as a failure.
		PlanarYUVLuminanceSource source = activity.getCameraManager().buildLuminanceSource(rotated, height, width);

		Result result = null;
		if (null != source) {
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			try {
				result = qrReader.decode(bitmap, hints);
			} catch (ReaderException re) {
				// continue
			} finally {
				qrReader.reset();
			}
		}

		Handler handler = activity.getHandler();
		if (result != null) {
			long end = System.currentTimeMillis();
			Log.d(TAG, "Found barcode in " + (end - start) + " ms");
			// With no activity handler, the result is dropped and no message is sent.
			if (null != handler) {
				Message message = Message.obtain(handler, R.id.decode_succeeded, result);
				Bundle bundle = new Bundle();
				putThumbnail(source, bundle);
				message.setData(bundle);
				message.sendToTarget();
			}
		} else {
			if (null != handler) {
				Message.obtain(handler, R.id.decode_failed).sendToTarget();
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// After quit, any messages still queued are ignored.
		if (!running) {
			return;
		}
		if (msg.what == R.id.decode) {
			decodeFrame((byte[]) msg.obj, msg.arg1, msg.arg2);
		} else if (msg.what == R.id.quit) {
			running = false;
			Looper.myLooper().quit();
		}
	}

}
