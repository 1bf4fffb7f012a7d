/*
 * Builds and shows the signed-in user's QR card. The payload is a custom-scheme link holding the
 * AES-encrypted user id. It is rendered to a PNG cached under the app's external files dir, and a
 * later visit reuses the file when one with the same hashed name exists. Generation runs on an
 * RxJava io thread and reports back on the main thread, clearing qrPending whether it succeeds or
 * fails. A bottom-sheet menu opened from the navigation bar leads either to saving a snapshot of
 * the card view into the images dir or to scanning after a camera permission request under code 7,
 * and a scan result with what == 1 opens the PCS apply dialog.
 */
package com.wellelia.cloud.activity.mine;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.ArsCaptureActivity;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.LinearBottomSheetDialog;
import com.wellelia.cloud.dialog.PcsApplyDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.permission.PermissionHelper;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.transfer.PathUtils;
import com.wellelia.cloud.util.AesCrypto;
import com.wellelia.cloud.util.Md5Util;
import com.wellelia.cloud.service.MediaScannerService;
import com.wellelia.cloud.widget.RoundedCornerImageView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.rey.material.widget.ProgressView;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

public class QRCodeCardActivity extends BaseActivity implements View.OnClickListener {

    private ImageView cardImageView;
    private RoundedCornerImageView cardAvatarView;
    private ImageView genderView;
    private ProgressView loadingBar;
    /**
     * Container whose drawing cache becomes the saved PNG, so everything laid out inside it ends
     * up in the image.
     */
    private View saveFrame;

    /**
     * Filled in initView; cacheDir always ends with a slash so showQrCode can join it to
     * qrFileName by plain concatenation.
     */
    private String cacheDir = "";
    private String qrContent = "";
    private String qrFileName = "";
    private File qrCodeFile;
    /**
     * Held so onDestroy can dispose the generation chain if the activity closes while the io work
     * is still running.
     */
    private Disposable qrCodeDisposable;

    private String avatarUrl;
    private RoundedCornerImageView avatarView;
    private TextView nicknameView;

    /**
     * Starts true and is cleared by both showQrCode and showQrError; the save button refuses to
     * act while it is true, so a failed generation still lets the user save.
     */
    private boolean qrPending = true;
    private Disposable saveDisposable;
    /**
     * Set inside the save chain and read by its success consumer to report the path and start the
     * media scan.
     */
    private File savedFile;

    /**
     * Looks up views, so it must run after setContentView; it then computes the payload, file name
     * and file before choosing between loading a cached PNG and generating one.
     */
    private void initView() {
        avatarView = (RoundedCornerImageView) findView(R.id.avatar_view);
        nicknameView = (TextView) findView(R.id.nickname_tv);
        genderView = (ImageView) findView(R.id.gender_iv);
        saveFrame = findView(R.id.saveFrame);
        cardImageView = (ImageView) findView(R.id.card_image);
        cardAvatarView = (RoundedCornerImageView) findView(R.id.card_avatar);
        loadingBar = (ProgressView) findView(R.id.loading_bar);

        cacheDir = getExternalFilesDir(null) + "/";
        // The payload is the prefix followed by AesCrypto's output for the user id, or for an
        // empty string when no one is logged in; createQrCode encodes exactly this string.
        qrContent = "xhhy://" + AesCrypto.encrypt(
                AppPreferences.getInstance().isLoggedIn() ? AccountPreferences.getInstance().getUserId() : "",
                null, null);
        // Naming the cache file after a hash of the payload ties each cached PNG to one payload,
        // so a different payload gets a different file name instead of reusing another code.
        qrFileName = Md5Util.md5(qrContent) + ".ars";

        DeviceBean.User user = AccountPreferences.getInstance().getUser();

        nicknameView.setText(user == null ? "" : user.nickname);

        // Without a stored user only the empty nickname is set; avatarUrl stays null, so
        // showQrCode also skips the avatar in the centre of the card.
        if (user != null) {
            if (!TextUtils.isEmpty(user.avatar)) {
                avatarUrl = user.avatar;
                ImageLoader.getInstance().loadBitmap(asFragmentActivity(), avatarUrl, avatarView);
            }

            // Sex code "1" picks the male icon and "2" the female one; any other value, including
            // null, leaves the layout's default image.
            if ("1".equals(user.sex)) {
                genderView.setImageResource(R.drawable.ic_male);
            } else if ("2".equals(user.sex)) {
                genderView.setImageResource(R.drawable.ic_female);
            }

        }

        qrCodeFile = new File(cacheDir, qrFileName);

        // The loading bar is shown for both branches and hidden by showQrCode or showQrError: at
        // once with a cached file, otherwise when the background chain completes.
        loadingBar.setVisibility(View.VISIBLE);
        if (qrCodeFile.exists()) {
            showQrCode();
        } else {
            createQrCode();
        }
    }

    /**
     * Loads the PNG by its path rather than from a Bitmap in memory, so the same code serves a
     * cached file and a freshly written one.
     */
    private void showQrCode() {
        qrPending = false;
        ImageLoader.getInstance().loadBitmap(this, cacheDir + qrFileName, cardImageView);

        if (!TextUtils.isEmpty(avatarUrl)) {
            ImageLoader.getInstance().loadBitmap(asFragmentActivity(), avatarUrl, cardAvatarView);
        }

        loadingBar.setVisibility(View.GONE);
    }

    private void showQrError() {
        qrPending = false;
        showToastResource(R.string.message_qr_code_create_error);
        loadingBar.setVisibility(View.GONE);
    }

    private void createQrCode() {
        // Both maps run on Schedulers.io(); only the final consumers are moved to the main thread,
        // where views may be touched.
        qrCodeDisposable = Flowable.just(qrContent)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(new Function<String, Bitmap>() {
                    @Override
                    public Bitmap apply(String s) throws Exception {

                        Map<EncodeHintType, Object> hints = new HashMap<>();
                        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8"); //设置字符编码
                        hints.put(EncodeHintType.MARGIN, 0); // 设置空白边距的宽度
                        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); //设置容错级别，H为最高

                        // Width and height both come from the same dimension resource, so the
                        // matrix is square and QRCodeWriter scales the modules to fill that many
                        // pixels, with no quiet zone because MARGIN is 0.
                        BitMatrix bitMatrix = new QRCodeWriter().encode(s,
                                BarcodeFormat.QR_CODE,
                                getResources().getDimensionPixelSize(R.dimen.qr_code_card_size),
                                getResources().getDimensionPixelSize(R.dimen.qr_code_card_size),
                                hints);

                        int w = bitMatrix.getWidth();
                        int h = bitMatrix.getHeight();

                        // ARGB_8888 takes four bytes per pixel, so a 600-pixel code would hold 600
                        // × 600 × 4 = 1,440,000 bytes until it is recycled after writing.
                        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        // The matrix is square, so w and h are equal and the two loops cover every
                        // module; a set module becomes a black pixel, a clear one white.
                        for (int y = 0; y < w; y++) {
                            for (int x = 0; x < h; x++) {
                                bm.setPixel(y, x, bitMatrix.get(y, x) ? Color.BLACK : Color.WHITE);
                            }
                        }

                        return bm;
                    }
                })
                .map(new Function<Bitmap, File>() {
                  @Override
                  public File apply(Bitmap bitmap) throws Exception {

                      // mkdir creates only the last directory level. If it fails the map returns
                      // null, which RxJava 2 rejects with a NullPointerException, so the chain
                      // ends in the error consumer and showQrError.
                      File folder = new File(cacheDir);
                      if (!folder.exists() && !folder.mkdir()) {
                          return null;
                      }

                      FileOutputStream out = new FileOutputStream(qrCodeFile);
                      // PNG is lossless, so the quality argument of 100 has no effect; the bitmap
                      // is recycled right after because only the file is used from here on.
                      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                      bitmap.recycle();

                      out.flush();
                      out.close();

                      return qrCodeFile;
                  }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file) throws Exception {
                        // The emitted file is not needed because showQrCode rebuilds the same path
                        // from cacheDir and qrFileName.
                        showQrCode();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showQrError();
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {

                    }
                });
    }

    /**
     * No scheduler is set, so the whole chain, including reading saveFrame's drawing cache, runs
     * synchronously on the calling thread, which is the UI thread when called from onClick.
     */
    private void saveCardImage() {
        saveDisposable = Flowable.just("")
                .map(new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(String s) throws Exception {
                        String savePath = PathUtils.getImagesDir();
                        File folder = new File(savePath);

                        if (!folder.exists()) {
                            folder.mkdirs();
                        }

                        // The target is named after the account's username, for example alice.png
                        // in the images dir; an earlier save under that name is deleted first so
                        // the new snapshot replaces it.
                        savePath = savePath + "/" + AccountPreferences.getInstance().getUsername() + ".png";
                        savedFile = new File(savePath);

                        if (savedFile.exists()) {
                            savedFile.delete();
                        }

                        FileOutputStream fout = new FileOutputStream(savedFile);

                        // The drawing cache must be enabled and built before getDrawingCache
                        // returns the rendered view; destroying and disabling it afterwards
                        // releases that bitmap.
                        saveFrame.setDrawingCacheEnabled(true);
                        saveFrame.buildDrawingCache();

                        saveFrame.getDrawingCache().compress(Bitmap.CompressFormat.PNG, 100, fout);
                        saveFrame.destroyDrawingCache();
                        saveFrame.setDrawingCacheEnabled(false);

                        fout.flush();
                        fout.close();

                        // Any exception thrown before this point skips to the throwable consumer,
                        // which shows save_fail.
                        return true;
                    }
                })
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            // savedFile is formatted into the save_img_to text, so the message
                            // shows the file's path.
                            showErrorToast(String.format(Locale.getDefault(), getString(R.string.save_img_to), savedFile));
                            if (savedFile != null) {
                                //更新相册
                                Intent intent = new Intent(ArsCloudApplication.getInstance(), MediaScannerService.class);
                                // The new image's absolute path is passed to MediaScannerService
                                // under the extra "path".
                                intent.putExtra("path", savedFile.getAbsolutePath());
                                ArsCloudApplication.getInstance().startService(intent);
                            }
                        } else {
                            showToastResource(R.string.save_fail);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToastResource(R.string.save_fail);
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {

                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr_code_card);

        getNavigationBar().initBackButton();
        getNavigationBar().applyDefaultStyle();
        getNavigationBar().setTitle(R.string.qr_code_card);
        // Passing this makes a click on the right button arrive in onClick.
        getNavigationBar().setRightImageButton(R.drawable.ic_action_more_blue_80, this);

        initView();
    }

    @Override
    protected void onDestroy() {
        // qrCodeDisposable stays null when a cached file was found, and saveDisposable stays null
        // when nothing was saved, so either call may receive null.
        RxBus.getInstance().dispose(qrCodeDisposable);
        RxBus.getInstance().dispose(saveDisposable);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightBtn1:
            {
                // The sheet uses this activity as its click listener, so clicks in the menu layout
                // come back to this same onClick.
                LinearBottomSheetDialog addFriendDialog = new LinearBottomSheetDialog(this, R.layout.dialog_qr_code_card_menu);
                addFriendDialog.setClickListener(this);
                addFriendDialog.show();
                break;
            }

            case R.id.save_btn:
            {

                // While the code is still being generated the save is refused with a toast asking
                // the user to try again later.
                if (qrPending) {
                    showToast("二维码尚未生成，请稍后尝试保存");
                    return;
                }

                saveCardImage();
                break;
            }

            case R.id.scan_btn:
            {
               requestCameraPermission();
                break;
            }
        }
    }

    /**
     * 请求相机权限
     */
    private void requestCameraPermission() {
        // Request code 7 must match the @PermissionGrant and @PermissionDenied annotations and the
        // cases in QRCodeCardActivity$$PermissionProxy, which routes the result to onCameraGranted
        // or onCameraDenied.
        MPermissions.requestPermissions(this, 7, Manifest.permission.CAMERA);
    }

    @PermissionGrant(7)
    public void onCameraGranted(){
        // The permission is checked again before launching; if it is still missing, the camera tip
        // dialog is shown instead.
        if (PermissionHelper.hasPermission(Manifest.permission.CAMERA,this)){
            Intent intent = new Intent(this, ArsCaptureActivity.class);
            // Scan type 14 is passed to the capture screen, and request code 49374 is the one
            // onActivityResult matches.
            intent.putExtra("scanType",14);
            startActivityForResult(intent,49374);
        }else{
            showPermissionTipDialog("相机");
        }
    }

    @Override
    public void onBind(AlarmViewHelper helper, BaseAlarmDialog dialog) {
        super.onBind(helper, dialog);


        // Only dialogs of type 2026 get their buttons wired here; every other type keeps what
        // BaseActivity's onBind set.
        switch (dialog.getType()) {



            case 2026:
                helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Opening the settings also dismisses the dialog; dismissAllowingStateLoss
                        // avoids the IllegalStateException a plain dismiss can throw after the
                        // activity state is saved.
                        PermissionHelper.openPermissionSettings(asFragmentActivity());
                        dialog.dismissAllowingStateLoss();
                    }
                });

                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismissAllowingStateLoss();
                    }
                });


                break;
            default:
                break;
        }
    }

    @PermissionDenied(7)
    public void onCameraDenied(){
        showPermissionTipDialog("相机");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed scans are ignored; for 49374 the extra "what" defaults to 0, and
        // only the value 1 opens the PCS apply dialog.
        if (resultCode==RESULT_OK){
            switch (requestCode){
                case 49374:
                    int what = data.getIntExtra("what",0);
                    if (what==1){
                        PcsApplyDialog pcsApplyDialog = PcsApplyDialog.newInstance();
                        pcsApplyDialog.show(getSupportFragmentManager(),"dialog_apply");
                    }
                    break;
            }
        }
    }
}
