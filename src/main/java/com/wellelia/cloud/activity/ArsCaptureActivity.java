/*
 * Runs a camera barcode scanner that can also decode a code from a picked photo, and routes each
 * decoded string by its prefix and by the scanType bits from the launch intent. Camera decodes
 * arrive through handleDecode, and photo decodes come back from a background task through
 * MessageHandler. Both feed ResultHandler.handleResult. Device codes lead to a bind request, then
 * a device login, and the screen closes with a result bundle; user codes open a friend profile;
 * other codes open a viewer or show an error and restart the preview. onResume builds the
 * CameraManager before any surface callback opens the camera, and onPause releases it again.
 */
package com.wellelia.cloud.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.account.AllowLoginActivity;
import com.wellelia.cloud.activity.chat.FriendInfoActivity;
import com.wellelia.cloud.activity.desktop.filemanager.ImageBucketActivity;
import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.barcode.CaptureHandler;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.cache.db.dao.DdnsStore;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.dialog.LvmAbnormalDialog;
import com.wellelia.cloud.domain.ArsCloudSessionBean;
import com.wellelia.cloud.domain.BindDeviceBean;
import com.wellelia.cloud.domain.DDNSBean;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.domain.SearchFriend;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.account2.MobileLogin;
import com.wellelia.cloud.retrofit.base.BindDeviceRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.friend.SearchFriend2;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.ui.PcsLoginNavigator;
import com.wellelia.cloud.util.AesCrypto;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.camera.CameraManager;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.AmbientLightManager;
import com.google.zxing.common.BeepManager;
import com.google.zxing.common.BitmapUtils;
import com.google.zxing.common.InactivityTimer;
import com.google.zxing.common.IntentSource;
import com.google.zxing.decode.BitmapDecoder;
import com.google.zxing.decode.FinishListener;
import com.google.zxing.view.ViewfinderView;

import io.reactivex.Flowable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

public class ArsCaptureActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {
	
	
	
	private static final String TAG = ArsCaptureActivity.class.getSimpleName();
	
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to decide whether to open
	 * the camera at once or wait for the callback.
	 */
	private boolean hasSurface;
	private InactivityTimer inactivityTimer;
	private BeepManager beepManager;
	private AmbientLightManager ambientLightManager;
	
	private CameraManager cameraManager;
	
	private ViewfinderView viewfinderView;
	private Result lastResult;
	private boolean torchOn;				// 闪光灯是否打开
	private CaptureHandler captureHandler;
	
	/**
	 * A decode result waiting for captureHandler to exist; decodeOrStoreSavedBitmap sends it once
	 * a handler is ready.
	 */
	private Result pendingResult;
	
	/**
	 * Reset to NONE on every resume; onKeyDown only intercepts Back when it is NONE.
	 */
	private IntentSource sourceType;
	private Collection<BarcodeFormat> decodeFormats;
	private Map<DecodeHintType, ?> decodeHints;
	private String characterSet;
	/**
	 * Single router for scanned text, shared by camera decodes and photo decodes.
	 */
	private ResultHandler resultHandler;
	
	private ArsLoadingDialog loadingDialog;
	/**
	 * Text after the first '=' of the last device code passed to bindDevice.
	 */
	private String bindCode;
	/**
	 * Bit flags from the launch intent: 2 lets user codes through, 4 lets device codes through,
	 * and bits 2, 4 and 8 all set (mask 14) let any other code be opened; it is 0 when the extra
	 * is missing.
	 */
	private int scanType;
	
	/**
	 * Created along with the activity on the main thread, so photo-decode results posted from the
	 * IO thread are handled on the main thread.
	 */
	private Handler messageHandler = new MessageHandler(this);
	
	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity alive; what 200
	 * carries the decoded text in obj, and 300 reports a failed decode.
	 */
	static class MessageHandler extends Handler {

		private WeakReference<ArsCaptureActivity> activityRef;

		public MessageHandler(ArsCaptureActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Drops the message once the activity has been collected.
			if (activityRef.get() == null) return;

			switch (msg.what) {

				case 200:

					activityRef.get().resultHandler.handleResult((String) msg.obj, false);

					break;

				case 300:
					UiUtil.showShortToast("解析二维码失败");
					break;

				default:
					break;
			}
			super.handleMessage(msg);
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window w = getWindow();
		// Keeps the display on while the preview runs.
		w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_ars_capture);
		
		// navigation bar
		getNavigationBar().showBackButton();
		getNavigationBar().setTitle(getTitle());
		getNavigationBar().hideRightButton();

		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		beepManager = new BeepManager(this);
		ambientLightManager = new AmbientLightManager(this);
		
		resultHandler = new ResultHandler();
		
		// dialog
		loadingDialog = new ArsLoadingDialog();
		
		View selectBtn = findViewById(R.id.select_btn);
		selectBtn.setOnClickListener(this);
		
		View lightBtn = findViewById(R.id.light_btn);
		lightBtn.setOnClickListener(this);
		
		if (getIntent() != null) {
			
			scanType = getIntent().getIntExtra("scanType", 0);
			
		}
		
	}

	@Override
	protected void onDestroy() {
		// Only the inactivity timer is stopped here; camera, beep and light resources are released
		// in onPause.
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_CAMERA:
				// Handle these events so they don't launch the Camera app
				return true;
			case KeyEvent.KEYCODE_BACK:
				// With a result on screen and no external source, Back restarts scanning instead
				// of leaving the screen.
				if (this.sourceType == IntentSource.NONE && this.lastResult != null) {
					restartPreviewDelayed(0L);
					return true;
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		// Quits and drops the decode handler first; initCamera creates a new one after the next
		// resume.
		if (captureHandler != null) {
			captureHandler.quit();
			captureHandler = null;
		}
		
		inactivityTimer.onPause();
		ambientLightManager.stop();
		beepManager.close();
		cameraManager.closeDriver();

		// Without a live surface, the callback registered in onResume is still waiting, so it is
		// removed; with a surface it stays so surfaceDestroyed can clear hasSurface.
		if (!hasSurface) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
		
		// A new CameraManager is built on each resume, and the viewfinder and ambient-light
		// manager are pointed at it before the camera opens.
		cameraManager = new CameraManager(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.capture_viewfinder_view);
		viewfinderView.setCameraManager(cameraManager);
		
		captureHandler = null;
		lastResult = null;

		resetViewfinder();

		// 开始预览
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// If the surface survived the pause, the camera opens now; otherwise surfaceCreated calls
		// initCamera.
		if (hasSurface) {

			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
		}
		
		beepManager.updatePrefs();
		ambientLightManager.start(cameraManager);
		
		inactivityTimer.onResume();
		
		sourceType = IntentSource.NONE;
		decodeFormats = null;
		characterSet = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (holder == null) {
			Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		// Stops a second initCamera call when the callback fires for a surface that is already
		// known.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * A valid barcode has been found, so give an indication of success and show
	 * the results.
	 * 
	 * @param rawResult
	 *            The contents of the barcode.
	 * @param barcode
	 *            A greyscale bitmap of the camera data which was decoded.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
		inactivityTimer.onActivity();
		lastResult = rawResult;
		beepManager.playBeepSoundAndVibrate();
		
		// ResultHandler routes the parsed result's text form, not the raw barcode text.
		ParsedResult parsedResult = ResultParser.parseResult(rawResult);
		String resultStr = parsedResult.toString();
		
		resultHandler.handleResult(resultStr, false);
		
	}
	
	/**
	 * @return The ViewfinderView
	 */
	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}
	
	/**
	 * Sends restart_preview to the decode handler after delayMS; when no handler exists, only the
	 * viewfinder is reset.
	 */
	public void restartPreviewDelayed(long delayMS) {
		if (captureHandler != null) {
			captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
		}
		
		resetViewfinder();
	}
	
	private void resetViewfinder() {
		viewfinderView.setVisibility(View.VISIBLE);
		this.lastResult = null;
	}
	
	public Handler getHandler() {
		return captureHandler;
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	/**
	 * Initializes the camera and starts the handler to begin previewing.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {

		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}

		// A late surface callback can arrive after the camera is open; returning here keeps a
		// single open driver.
		if (cameraManager.isOpen()) {
			Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
			return;
		}

		try {
			cameraManager.openDriver(surfaceHolder);
			// A handler is created at most once per resume, since onResume and onPause set it to
			// null.
			if (captureHandler == null) {

				captureHandler = new CaptureHandler(this, decodeFormats, decodeHints, characterSet, cameraManager);
			}

			// Passing nulls only sends any pendingResult on to the new handler.
			decodeOrStoreSavedBitmap(null, null);
		} catch (IOException ioe) {

			Log.w(TAG, ioe);
			showCameraError();
		} catch (RuntimeException e) {

			Log.w(TAG, "Unexpected error initializing camera", e);
			showCameraError();
		}
	}

	/**
	 * With no handler, the result is stored (a null clears any earlier one). With a handler, a
	 * non-null result replaces the stored one, which is then sent as decode_succeeded and cleared.
	 */
	private void decodeOrStoreSavedBitmap(Bitmap bitmap, Result result) {
		if (captureHandler == null) {

			pendingResult = result;
		} else {
			if (result != null) {
				pendingResult = result;
			}

			if (pendingResult != null) {

				Message message = Message.obtain(captureHandler, R.id.decode_succeeded, pendingResult);
				captureHandler.sendMessage(message);
			}
			pendingResult = null;
		}
	}

	private void showScanError(String msg, boolean isLocalResult) {
		// Scanning resumes two seconds after the error toast.
		restartPreviewDelayed(2000L);
		if (msg == null) {
			showToastResource(R.string.message_qr_code_error);
		} else {
			showToast(msg);
		}

		if (isLocalResult) {
			finish();
		}
	}
	
	/**
	 * Device returned by the bind request, read by loginToDevice and cleared at each new scan.
	 */
	private DeviceBean.Device device = null;
	/**
	 * Outcome of the last bind response, one of the BIND_ constants below.
	 */
	private int bindState = BIND_FAIL;
	
	private void bindDevice(String scanCode) {
		// Keeps the text after the first '='; with no '=' indexOf gives -1, so the whole code is
		// kept. For example, 'a?c=x1' gives 'x1'.
		bindCode = scanCode.substring(scanCode.indexOf("=") + 1);
		// The full scanned code, not bindCode, is sent together with the last stored account uid.
		BindDeviceRequest request = new BindDeviceRequest(scanCode, AppPreferences.getInstance().getLastArsUid());
		RetrofitClient.getDefault().request(ArsCaptureActivity.this, request, new BaseCallback<BaseResponse<BindDeviceBean>>() {
			@Override
			public void onSuccess(BaseResponse<BindDeviceBean> response) {
				BindDeviceBean deviceBean = response.getData();
				// is_admin '1' counts as a new bind, otherwise is_agreed '1' counts as already
				// bound, and any other value counts as failure.
				if (deviceBean.is_admin.equals("1")) {
					bindState = BIND_SUCCESS;
				} else {
					if (deviceBean.is_agreed.equals("1")) {
						bindState = BIND_EXIST;
					} else {
						bindState = BIND_FAIL;
					}
				}
				
				handleBindResult(deviceBean.device_info);
			}

			@Override
			public void onError(Throwable e) {
				hideLoading();
				showBindError(e.getMessage());
			}
			
			@Override
			public void onStart() {
				// The loading dialog stays up through loginToDevice and is hidden in its onFinish.
				showLoading();
			}
			
			@Override
			public void onFailure(int errorNo, String strMsg) {
				hideLoading();
				showBindError(strMsg);
			}
		});
		
	}
	
	private void handleBindResult(DeviceBean.Device deviceInfo) {
		// Success and already-bound both go on to log in to the returned device; failure closes
		// with success '0' and what 1.
		if (bindState != BIND_FAIL) {
			if (bindState == BIND_SUCCESS) {
				showToastResource(R.string.bind_success);
			} else if (bindState == BIND_EXIST) {
				showToastResource(R.string.bind_already);
			}
			
			this.device = deviceInfo;
			
			loginToDevice();
		} else {
			hideLoading();
			finishWithResultCode("0", "", 1);
		}
	}
	
	private static final int BIND_FAIL = 0;
	private static final int BIND_SUCCESS = 1;
	private static final int BIND_EXIST = 2;
	
	private void finishWithResult(String success, String msg) {
		finishWithResultCode(success, msg, 0);
	}
	
	/**
	 * Always returns RESULT_OK; callers tell outcomes apart by the success, message and what
	 * extras, where what is 0 except after a failed bind.
	 */
	private void finishWithResultCode(String success, String msg, int resultCode) {
		Intent intent = new Intent();
		
		Bundle bundle = new Bundle();
		bundle.putString("success", success);
		bundle.putString("message", msg);
		bundle.putInt("what", resultCode);
		intent.putExtras(bundle);
		
		this.setResult(RESULT_OK, intent);
		finish();
	}
	
	private void showBindError(String msg) {
		showToast(getString(R.string.bind_fail) + ":" + msg);
		Logger2.d("私有云绑定失败 message - >  " + msg);
		finishWithResult("0", "");
		finish();
	}

	private void showCameraError() {
		// Dialog shown when the camera cannot be opened; both its OK button and its cancel path
		// use FinishListener.
		AlertDialog.Builder builder = new AlertDialog.Builder(ArsCaptureActivity.this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.camera_error));
		builder.setPositiveButton(R.string.ok, new FinishListener(this));
		builder.setOnCancelListener(new FinishListener(this));
		builder.show();
	}
	
	private void handleUserQrCode(String scanCode) {

		String searchCodeStr = scanCode.substring("xhhy://".length());

		String uid = AesCrypto.decrypt(searchCodeStr, null, null);
		
		if (TextUtils.isEmpty(uid)) {
			showScanError(getString(R.string.no_this_user), false);
		} else {
			RetrofitClient.getSecure().request(ArsCaptureActivity.this, new SearchFriend2(uid), new BaseCallback<BaseResponse<SearchFriend>>() {
				@Override
				public void onSuccess(BaseResponse<SearchFriend> response) {
					SearchFriend friend = response.getData();
					// Only code 0 with at least one match opens FriendInfoActivity for the first
					// match and closes the scanner; any other code does nothing more.
					if (friend.getFriend().getCode() == 0) {
						
						List<SearchFriend.FriendBean.DataBean> beanList = friend.getFriend().getData();
						
						if (beanList.size() == 0) {
							showToastResource(R.string.no_this_user);
							return;
						}

						SearchFriend.FriendBean.DataBean userBean = beanList.get(0);
						
						// 查看好友信息
						Intent intent = new Intent(ArsCaptureActivity.this, FriendInfoActivity.class);
						
						intent.putExtra("bundle_key_fid", userBean.getId());
						intent.putExtra("bundle_key_friend_user_name", userBean.getSession_user());
						intent.putExtra("bundle_key_friend_nickname", userBean.getNick_name());
						
						intent.putExtra("bundle_key_search_friend_data_bean", userBean);
						startActivity(intent);
						finish();
					}
				}
			});
		}
	}

	private void loginToDevice() {
		
		// A cached DDNS entry for the device's hardware id is passed to ArsPipeClient before the
		// login request; without one, the client is not touched.
		DDNSBean ddnsBean = DdnsStore.getDdns(device.hardware_id);

		if (ddnsBean != null) {
			ArsPipeClient.getInstance().setDdns(ddnsBean.getPcsId(), ddnsBean.getPcs_ddns_domain(), ddnsBean.getPcs_ddns_port());
		}

		boolean isWifiConnected = NetworkUtils.isWifiConnected(asFragmentActivity());
		// The login request records whether Wi-Fi is connected at this moment.
		MobileLogin mobileLogin = new MobileLogin(device, isWifiConnected);
		RetrofitClient.getLocalSecure().request(ArsCaptureActivity.this, mobileLogin, new BaseCallback<BaseResponse<ArsCloudSessionBean>>() {
			@Override
			public void onSuccess(BaseResponse<ArsCloudSessionBean> response) {
				ArsCloudSessionBean pcsArsSessionBean = response.getData();
				
				PcsLoginNavigator.navigateAfterLogin(ArsCaptureActivity.this, pcsArsSessionBean, device, new PcsLoginNavigator.DoneCallback() {
					@Override
					public void onDone() {
						// Closes with success '1' once navigation is done.
						finishWithResult("1", getString(R.string.login_success));
					}
				}, null, null, new LvmAbnormalDialog.LvmAbnormalCallback() {
					@Override
					public void onRetry() {
						// Retry repeats the whole login with the same device.
						loginToDevice();
					}

					@Override
					public void onClose() {
						PcsLoginNavigator.launchPcsList(ArsCaptureActivity.this);
					}
				});
			}

			@Override
			public void onError(Throwable e) {
				finishWithResult("0", getString(R.string.login_fail));
			}
			
			@Override
			public void onFailure(int errorNo, String strMsg) {
				// Error 15031 gets the device_resetting message; every other failure gets the
				// generic login failure text.
				if (errorNo == 15031) {
					finishWithResult("0", getString(R.string.device_resetting));
				} else {
					finishWithResult("0", getString(R.string.login_fail));
				}
			}
			
			@Override
			public void onFinish() {
				// Hides the loading dialog opened by bindDevice, whatever the outcome.
				hideLoading();
			}
		});
	}
	
	private class ResultHandler {
		
		private void scanPcsFailFinish() {
			// Bits 2, 4 and 8 all set (scanType 14 or 15, say) open the text with an ACTION_VIEW
			// intent, or with ScanResultActivity if no app handles it; device-only scans and all
			// other cases get different error texts.
			if ((scanType & 0xe) == 14) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(result);
				intent.setData(content_url);

				if (intent.resolveActivity(getPackageManager()) != null) { //可以接收
					startActivity(intent);
					finish();
				} else { //不可接受

					intent = new Intent(ArsCaptureActivity.this, ScanResultActivity.class);
					intent.putExtra("result", result);
					startActivity(intent);
					finish();
				}
			} else if ((scanType & 4) == 4) {
				showScanError(getString(R.string.scan_available_device_qrcode), isLocalResult);
			} else {
				showScanError(getString(R.string.not_support_qrcode), isLocalResult);
			}
		}
		
		private void scanResultFinish() {
			Intent intent = new Intent(ArsCaptureActivity.this, ScanResultActivity.class);
			intent.putExtra("result", result);
			startActivity(intent);
			finish();
		}
		
		private String result;
		private boolean isLocalResult;
		
		public void handleResult(String result, boolean isLocalResult) {
			// Clears the previous device so that a device from an earlier bind is not reused.
			device = null;
			
			this.result = result;
			this.isLocalResult = isLocalResult;
			
			Logger2.print("scan result -- > " + result);
			
			if (result.startsWith("http")) {
				try {
					URI uri = new URI(result);
					String authority = uri.getAuthority();
					String prefix = authority + "/";
					
					// Takes everything after host plus '/': authority 'host' gives prefix 'host/',
					// and index is whatever follows the first 'host/' in the text.
					String index = result.substring(result.indexOf(prefix) + prefix.length());
					
					String uidAndCode = AesCrypto.decrypt(index, null, null);
					
					// An empty decrypt means this is not a device code, so scanType decides how it
					// is shown.
					if (TextUtils.isEmpty(uidAndCode)) {              //非设备二维码

						scanPcsFailFinish();
					} else {

						// Rebuilds a URL with the same scheme and host and the decrypted text as
						// path and query; a decrypted 'p?type=bind', for example, yields type
						// 'bind'.
						String baseUrl;
						if (result.startsWith("https")) {
							baseUrl = "https://" + prefix + uidAndCode;
						} else {
							baseUrl = "http://" + prefix + uidAndCode;
						}
						
						HttpUrl httpUrl = HttpUrl.parse(baseUrl);
						// queryParameter returns null when type is absent, and TextUtils.equals
						// treats that as not a bind.
						String type = httpUrl.queryParameter("type");

						if (TextUtils.equals("bind", type)) {												// 绑定设备
							if ((scanType & 4) == 4) {		// 用于扫描设备二维码
								bindDevice(baseUrl);
							} else {
								showScanError(getString(R.string.scan_available_device_qrcode), isLocalResult);
							}
						}
					}
					// Every http code that parses ends here; only a URISyntaxException reaches the
					// generic error at the bottom.
					return;
				} catch (URISyntaxException e) {
					
					e.printStackTrace();
				}
			} else if (result.startsWith("xhhy://")) {
				// User codes need bit 2, and device-only scans get a hint; otherwise control falls
				// to the generic error.
				if ((scanType & 2) == 2) {
					handleUserQrCode(result);
					return;
				} else if ((scanType & 4) == 4) {
					showScanError(getString(R.string.scan_available_device_qrcode), isLocalResult);
					return;
				}
			} else if (result.startsWith("xhtvdl://")) {
				openAllowLogin(result);
				return;
			} else {
				// Plain text goes to ScanResultActivity only when bits 2, 4 and 8 are all set.
				if ((scanType & 0xe) == 14) {
					scanResultFinish();
					return;
				} else if ((scanType & 4) == 4) {
					showScanError(getString(R.string.scan_available_device_qrcode), isLocalResult);
					return;
				}
			}
			// Reached on a malformed http URI or on a code type that scanType does not allow; uses
			// the default error text.
			showScanError(null, isLocalResult);
		}

	}
	
	private void showLoading() {
		if (loadingDialog != null) {
			loadingDialog.showLoading(getSupportFragmentManager());
		}
	}
	
	private void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
	
	private void openAllowLogin(String uuidCode) {
		String uuidstr = uuidCode.substring("xhtvdl://".length());
		Intent intent = new Intent(this, AllowLoginActivity.class);
		intent.putExtra("uuidCode", uuidstr);
		startActivity(intent);
		finish();
	}

	private static final int REQUEST_SELECT_PHOTO = 4110;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_SELECT_PHOTO:

					// The path of the image file picked in ImageBucketActivity.
					final String path = data.getStringExtra("path");

					// An empty Flowable completes at once on an IO thread, so doOnComplete decodes
					// the bitmap off the main thread. The result comes back through messageHandler
					// as what 200 with the parsed text, or as 300 on failure.
					Flowable.empty()
							.subscribeOn(Schedulers.io())
							.doOnComplete(new Action() {
								@Override
								public void run() throws Exception {
									Bitmap bitmap = BitmapUtils.getCompressedBitmap(path);

									BitmapDecoder decoder = new BitmapDecoder(ArsCaptureActivity.this);

									Result result = decoder.getRawResult(bitmap);

									if (result != null) {

										Message message = messageHandler.obtainMessage();
										message.what = 200;
										message.obj = ResultParser.parseResult(result).toString();

										messageHandler.sendMessage(message);
									} else {
										Message message = messageHandler.obtainMessage();
										message.what = 300;

										messageHandler.sendMessage(message);
									}
								}
							})
							.subscribe();
					
					break;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.select_btn) {
			Intent intent = new Intent(this, ImageBucketActivity.class);
			intent.putExtra("bundle_key_local_file_from_type", 24660);
			startActivityForResult(intent, REQUEST_SELECT_PHOTO);
		} else if (v.getId() == R.id.light_btn) {
			// The button label names the action that the next tap performs.
			if (torchOn) {
				cameraManager.setTorch(false);
				torchOn = false;
				((TextView) v).setText(R.string.light_open);
			} else {
				cameraManager.setTorch(true);
				torchOn = true;
				((TextView) v).setText(R.string.light_close);
			}
		}
	}
}
