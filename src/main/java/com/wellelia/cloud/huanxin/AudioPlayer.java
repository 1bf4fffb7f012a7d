/*
 * Plays one audio file at a time through a single static MediaPlayer and reports completion or
 * failure to the PlayListener from the latest play call. play builds the player through
 * createPlayer on first use and resets it on later calls, so starting a clip stops the one before
 * it. release frees the player and clears the listener, and the next play then builds a new one.
 * On API 19 and above, createPlayer uses reflection to attach a SubtitleController with a fresh
 * Handler, and falls back to the plain player if any step of that fails.
 */
package com.wellelia.cloud.huanxin;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AudioPlayer {

	/**
	 * Shared by every caller; null until the first play and again after release.
	 */
	private static MediaPlayer player;
	/**
	 * Listener from the most recent play call, read by reset and by the error callback.
	 */
	private static PlayListener recorder;

	static MediaPlayer createPlayer(Context context) {
		MediaPlayer m = new MediaPlayer();
		// Below API 19 the player is returned without the subtitle setup.
		if (Build.VERSION.SDK_INT < 19) {
			return m;
		}
		try {
			Class mediaTimeProviderCls = Class.forName("android.media.MediaTimeProvider");
			Class subtitleControllerCls = Class.forName("android.media.SubtitleController");
			Class anchorCls = Class.forName("android.media.SubtitleController$Anchor");
			Class listenerCls = Class.forName("android.media.SubtitleController$Listener");
			Constructor constructor = subtitleControllerCls.getConstructor(new Class[] { Context.class, mediaTimeProviderCls, listenerCls });
			// The time provider and listener are passed as null; only the controller's handler
			// field is replaced afterwards.
			Object subtitleInstance = constructor.newInstance(new Object[] { context, null, null });
			Field f = subtitleControllerCls.getDeclaredField("mHandler");
			f.setAccessible(true);
			try {
				// new Handler() binds to the calling thread's Looper; on a thread without one it
				// throws a RuntimeException, which the outer catch swallows, and the plain player
				// is returned.
				f.set(subtitleInstance, new Handler());
			} catch (IllegalAccessException e) {
				return m;
			} finally {
				f.setAccessible(false);
			}
			Method setsubtitleanchor = m.getClass().getMethod("setSubtitleAnchor", subtitleControllerCls, anchorCls);
			setsubtitleanchor.invoke(m, subtitleInstance, null);
		} catch (Exception e) {
		}
		return m;
	}

	/**
	 * Stops the current clip without freeing the player, and reports the stop to the listener
	 * through onPlayError; does nothing before the first play.
	 */
	public static void reset() {
		if (player != null) {
			player.reset();
			if (recorder != null) {
				recorder.onPlayError();
			}
		}
	}

	public static void play(Context context, String filePath, final PlayListener listener) {
		recorder = listener;
		if (player == null) {
			player = createPlayer(context);
			// Installed only once, when the player is created, so it reports to whatever listener
			// is stored at the time of the error. Returning false lets MediaPlayer also call the
			// completion listener.
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					player.reset();
					recorder.onPlayError();
					return false;
				}
			});
		} else {
			// Brings a reused player back to the idle state; setDataSource is only accepted from
			// that state.
			player.reset();
		}

		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Replaced on every call, so completion goes to this call's listener.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					listener.onPlayCompleted();
				}
			});
			player.setDataSource(filePath);
			// Synchronous prepare: blocks the calling thread until the file is ready. Only
			// IOException is caught and reported; other exceptions propagate to the caller.
			player.prepare();
			player.start();
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
			listener.onPlayError();
		}
	}

	public static void release() {
		if (player != null) {
			player.release();
			player = null;
			recorder = null;
		}
	}

	public interface PlayListener {

		void onPlayError();

		void onPlayCompleted();

	}

}
