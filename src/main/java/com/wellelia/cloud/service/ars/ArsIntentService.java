package com.wellelia.cloud.service.ars;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * 模拟IntentService
 * 
 */
public abstract class ArsIntentService extends Service {
	private String workerName;

	public ArsIntentService(String name) {
		this.workerName = name;
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Intents are handled one at a time, in arrival order, on the single HandlerThread.
			onHandleIntent((Intent) msg.obj);
			// stopSelf(startId) stops the service only when this is the most recent start id, so
			// later queued intents still run.
			stopSelf(msg.arg1);		
		}
	}

	private volatile Looper looper;
	private volatile ServiceHandler serviceHandler;
	private boolean redeliverIntent;

	/**
	 * This method is invoked on the worker thread with a request to process.</br>
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.</br>
	 * So, if this code takes a long time, it will hold up other requests to the
	 * same ArsIntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	protected abstract void onHandleIntent(Intent intent);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread handlerThread = new HandlerThread("IntentService[" + workerName + "]");
		handlerThread.start();
		looper = handlerThread.getLooper();
		serviceHandler = new ServiceHandler(looper);
	}

	@Override
	public void onDestroy() {
		// Quitting the looper ends the worker thread and discards any messages still queued.
		looper.quit();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		// A start with this exact action string clears the queue and stops instead of being
		// handled.
		if (intent != null && "actioin_stop".equals(intent.getAction()))
		{
			// Only queued intents are dropped. An intent already inside onHandleIntent runs to
			// completion.
			serviceHandler.removeCallbacksAndMessages(null);
			stopSelf(startId);
		}
		else
		{
			Message msg = serviceHandler.obtainMessage();
			msg.arg1 = startId;
			msg.obj = intent;
			serviceHandler.sendMessage(msg);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		onStart(intent, startId);

		// redeliverIntent is never set, so this always returns START_NOT_STICKY.
		return redeliverIntent ? Service.START_REDELIVER_INTENT : Service.START_NOT_STICKY;
	}
}
