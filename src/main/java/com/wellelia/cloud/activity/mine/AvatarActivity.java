/*
 * Shows a user's avatar and lets the user save it or replace it from the camera or the gallery.
 * onCreate takes the avatar URL from the "url" extra when one is given. Otherwise it reads it from
 * the stored account user, and this choice also picks the bottom-sheet layout. A camera
 * replacement runs take_btn, then permission code 7, then openCamera with request 4120, then
 * onActivityResult, which downsamples the photo and starts UCrop. The crop result, or a gallery
 * pick under request 4105, is then displayed and passed to uploadAvatar. cameraImagePath is the
 * one value shared across these steps, and it is kept in the saved instance state.
 */
package com.wellelia.cloud.activity.mine;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.desktop.filemanager.ImageBucketActivity;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.dialog.LinearBottomSheetDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.image.ImageRequests;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.log.ImageUtils2;
import com.wellelia.cloud.permission.PermissionHelper;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.profile.ModAvatarRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.transfer.PathUtils;
import com.wellelia.cloud.util.FileUtils;
import com.wellelia.cloud.util.Md5Util;
import com.wellelia.cloud.util.UiUtil;
import com.arscloud.fileprovider.ArsFileProvider;
import com.yalantis.ucrop.UCrop;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class AvatarActivity extends BaseActivity implements View.OnClickListener {
	private ImageView avatarView;

	private LinearBottomSheetDialog moreDialog;

	/**
	 * Absolute path of the file the camera app writes into. It is set in openCamera and read when
	 * result 4120 arrives, so it must survive a recreation in between.
	 */
	private String cameraImagePath = null;

	private String avatarUrl;

	/**
	 * Created lazily by showLoading and reused for every later load.
	 */
	private ArsLoadingDialog loadingDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			cameraImagePath = savedInstanceState.getString("camera_image_path");
		}
		setContentView(R.layout.activity_avatar);
		getNavigationBar().applyDefaultStyle();
		getNavigationBar().showBackButton();
		getNavigationBar().setTitleRes(R.string.user_avatar);
		getNavigationBar().setRightIcon(R.drawable.ic_action_more_black_80, this);
		avatarView = (ImageView) findView(R.id.avatar_view);
		int dialogLayout = R.layout.dialog_avatar_more;
		// A "url" extra means the avatar being viewed is passed in by the caller. Without it, the
		// signed-in user's own avatar is shown and the "mine" sheet layout is used.
		if (getIntent().hasExtra("url")) {
			avatarUrl = getIntent().getStringExtra("url");
		}else {
			dialogLayout = R.layout.dialog_avatar_more_mine;
			DeviceBean.User user = AccountPreferences.getInstance().getUser();
			if (user != null) {
				avatarUrl = user.avatar;
			}
		}
		moreDialog = new LinearBottomSheetDialog(this, dialogLayout);
		moreDialog.setClickListener(this);
		showAvatar();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the path here lets onCreate restore it if the activity is recreated while the
		// camera app is in front.
		outState.putString("camera_image_path", cameraImagePath);
	}

	/**
	 * Sends the image file at filePath, showing the loading dialog until the request finishes.
	 * onFinish hides the dialog and deletes the file at filePath if it still exists. onSuccess
	 * returns RESULT_OK to the caller and closes the screen.
	 */
	private void uploadAvatar(final String filePath) {
		ModAvatarRequest request = new ModAvatarRequest(filePath);
		showLoading();
		RetrofitClient.getDefault().execute(this, request, new BaseCallback() {
			@Override
			public void onFinish() {
				hideLoading();

				File file = new File(filePath);
				if (file.exists()) {
					FileUtils.deleteRecursively(file);
				}
			}

			@Override
			public void onSuccess(BaseResponse response) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
	}

	private void showAvatar() {
		// An empty or null URL leaves the view with its layout image.
		if (!TextUtils.isEmpty(avatarUrl)) {
			ImageLoader.getInstance().loadCached(asFragmentActivity(), avatarUrl, avatarView);
		}
	}

	private void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = new ArsLoadingDialog();
		}
		loadingDialog.showLoading(getSupportFragmentManager());
	}

	private void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	@PermissionGrant(7)
	public void onCameraPermissionGranted() {
		// Permission is checked again before the camera opens; if it is missing, the same settings
		// tip is shown as on denial.
		if (PermissionHelper.hasPermission(Manifest.permission.CAMERA, this)) {
			openCamera();
		}else {
			showPermissionTipDialog("相机");
		}
	}

	@Override
	public void onBind(AlarmViewHelper viewHelper, final BaseAlarmDialog dialog) {
		super.onBind(viewHelper, dialog);
		switch (dialog.getType()) {
			// Only dialogs of type 2026 get custom buttons. Confirm opens the app's permission
			// settings and cancel just closes the dialog. dismissAllowingStateLoss lets the dialog
			// close even after the activity state was saved.
			case 2026:
				viewHelper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PermissionHelper.openPermissionSettings(asFragmentActivity());
						dialog.dismissAllowingStateLoss();
					}
				});
				viewHelper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismissAllowingStateLoss();
					}
				});
				break;
		}
	}

	@PermissionDenied(7)
	public void onCameraPermissionDenied() {
		showPermissionTipDialog("相机");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled camera, pick or crop, is ignored.
		if (resultCode == Activity.RESULT_OK) {
			// Only the crop and gallery cases leave a path set and fall through to display and
			// upload; every other case returns early.
			String path = null;
			switch (requestCode) {
				case UCrop.REQUEST_CROP:
					final Uri uri = UCrop.getOutput(data);
					path = uri.getPath();
					break;
				case UCrop.RESULT_ERROR:
					final Throwable cropError = UCrop.getError(data);
					if (cropError != null) {
						cropError.printStackTrace();
					}
					return;
				// Request 4105 is the gallery picker started by choose_btn. Its chosen path comes
				// back in the "path" extra and is uploaded without cropping.
				case 4105:
					path = data.getStringExtra("path");
					break;
				// Request 4120 is the camera capture started by openCamera. The photo is first
				// re-decoded off the main thread and written back over the captured file, then
				// UCrop is started. This branch returns early: the upload happens later, when the
				// REQUEST_CROP result arrives.
				case 4120:
					UCrop.Options options = new UCrop.Options();
					options.setStatusBarColor(
							ResourcesCompat.getColor(getResources(), R.color.app_theme_color_primary_dark, null));
					options.setToolbarColor(ResourcesCompat.getColor(getResources(), R.color.app_theme_blue, null));
					options.setActiveWidgetColor(ResourcesCompat.getColor(getResources(), R.color.app_theme_blue, null));
					options.setHideBottomControls(true);
					options.setToolbarTitle(getString(R.string.crop));
					options.getOptionBundle().putInt("com.yalantis.ucrop.StateScaleText", R.string.scale);
					options.getOptionBundle().putInt("com.yalantis.ucrop.StateAspectRatioText", R.string.aspect_ratio);
					options.getOptionBundle().putInt("com.yalantis.ucrop.StateRotateText", R.string.rotate);
					// The crop output is named after the username inside the app's external files
					// directory. Every new crop therefore reuses the same file, and uploadAvatar
					// deletes it afterwards.
					String fileName = AccountPreferences.getInstance().getUsername() + ".jpg";
					final String outputPath = getExternalFilesDir(null) + "/" + fileName;
					final File cameraFile = new File(cameraImagePath);

					showLoading();
					Flowable.just(cameraImagePath).subscribeOn(Schedulers.io()).map(new Function<String, Boolean>() {
						@Override
						public Boolean apply(String s) throws Exception {
							// The photo is decoded with 1280 by 1280 passed as the sampling
							// bounds, so a full-size camera image is not handed to the cropper.
							Bitmap bitmap = ImageUtils2.decodeSampledFile(s, 1280, 1280);
							FileOutputStream fileOutputStream = new FileOutputStream(cameraFile);
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
							bitmap.recycle();
							fileOutputStream.flush();
							fileOutputStream.close();
							return true;
						}
					}).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
						@Override
						public void accept(Boolean s) throws Exception {
							// The cropper starts only if the rewritten file is present. It crops
							// to a 1:1 ratio and limits the result to 640 by 640 pixels.
							if (cameraFile.exists()) {
								UCrop.of(Uri.fromFile(cameraFile), Uri.parse(outputPath))
										.withAspectRatio(1, 1)
										.withMaxResultSize(640, 640)
										.withOptions(options)
										.start(AvatarActivity.this);
							}
						}
					}, new Consumer<Throwable>() {
						// After an error onComplete is not called, so this handler must hide the
						// dialog itself.
						@Override
						public void accept(Throwable throwable) throws Exception {
							throwable.printStackTrace();
							hideLoading();
						}
					}, new Action() {
						@Override
						public void run() throws Exception {
							hideLoading();
						}
					});
					return;
				default:
					return;
			}
			// The new image is decoded and shown right away, before the upload result is known.
			Bitmap avatar = BitmapFactory.decodeFile(path);
			avatarView.setImageBitmap(avatar);
			uploadAvatar(path);
		}
	}

	/**
	 * 打开相机
	 *
	 */
	private void openCamera() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// If no app can handle the capture intent, nothing happens and no path is recorded.
		if (cameraIntent.resolveActivity(getPackageManager()) != null) {
			// The file name is a timestamp to the second, e.g. 20240105093012.jpg, inside the
			// public DCIM directory. The directory is created if it is missing.
			String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
			File parentFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			File tempFile = new File(parentFile, time + ".jpg");
			if (!(tempFile.getParentFile().exists())) {
				tempFile.getParentFile().mkdirs();
			}
			cameraImagePath = tempFile.getAbsolutePath();

			// The camera app receives a content URI from ArsFileProvider rather than a file path.
			// cameraImagePath is set before launch so the 4120 result can find the file.
			Uri uri = ArsFileProvider.getUriForFile(AvatarActivity.this, tempFile);

			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(cameraIntent, 4120);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rightBtn1:
			// In debug mode the more-options sheet is replaced by the offline-mode toast.
			if (ArsCloudApplication.isDebugMode) {
				UiUtil.showShortToastRes(R.string.offline_mode_tip);
			}else {
				moreDialog.show();
			}

			break;
		case R.id.save_btn:
			if (!TextUtils.isEmpty(avatarUrl)) {
				showLoading();
				// Saving loads the bitmap for avatarUrl on an io thread, blocking in get() until
				// it arrives. It then writes the bitmap as a PNG into the images directory and
				// reports the result on the main thread.
				Flowable.just(avatarUrl).subscribeOn(Schedulers.io())
						.map(new Function<String, Bitmap>() {
							@Override
							public Bitmap apply(String url) throws Exception {
								return (Bitmap) ImageRequests.with(asFragmentActivity())
										.asBitmap().load(url)
										.submit(Integer.MIN_VALUE, Integer.MIN_VALUE)
										.get();
							}
						})
						.map(new Function<Bitmap, Boolean>() {
							@Override
							public Boolean apply(Bitmap bitmap) throws Exception {
								String saveDir = PathUtils.getImagesDir();
								File file = new File(saveDir);
								if (!file.exists()) {
									file.mkdirs();
								}

								// The file name is the MD5 of the avatar URL, so the same avatar
								// always maps to the same file. If that file already exists, the
								// step returns false and the user sees the "already exists" toast
								// instead of a second copy.
								String filePath = saveDir + "/" + Md5Util.md5(avatarUrl) + ".png";
								File pictureFile = new File(filePath);
								if (pictureFile.exists()) {
									return false;
								}else {
									FileOutputStream fos = new FileOutputStream(pictureFile);
									bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
									bitmap.recycle();
									fos.flush();
									fos.close();
									return true;
								}
							}
						})
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Consumer<Boolean>() {
							@Override
							public void accept(Boolean aBoolean) throws Exception {
								UiUtil.showShortToast(aBoolean? "保存头像成功" : "该图片已存在");
							}
						}, new Consumer<Throwable>() {
							@Override
							public void accept(Throwable throwable) throws Exception {
								throwable.printStackTrace();
								UiUtil.showShortToast("保存头像失败");
								hideLoading();
							}
						}, new Action() {
							@Override
							public void run() throws Exception {
								hideLoading();
							}
						});
			}else {
				UiUtil.showShortToast("未设置头像");
			}
			break;
		case R.id.take_btn:
			// Request code 7 must match the @PermissionGrant and @PermissionDenied codes on the
			// handlers above.
			MPermissions.requestPermissions(this, 7, Manifest.permission.CAMERA);
			break;
		case R.id.choose_btn:
			Intent intent = new Intent(this, ImageBucketActivity.class);
			// The picker result comes back to onActivityResult under 4105.
			intent.putExtra("bundle_key_local_file_from_type", 24659);
			startActivityForResult(intent, 4105);
			break;
			default:
				break;
		}
	}
}
