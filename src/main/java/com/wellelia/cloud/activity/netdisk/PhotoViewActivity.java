/*
 * Builds its whole view in code: a black frame with a ViewPager of photo pages, a position label
 * on top, and a bar with the original checkbox and rotate button at the bottom. onCreate gets the
 * photo list from loadUrls, which subclasses may replace, finds the start index and calls
 * onPhotoShown once for it and again on every page change. onPhotoShown updates the label, clears
 * the checkbox without loading and, in auto-DLNA mode, posts device and URI commands on RxBus. The
 * settingRaw flag lets code change the checkbox without the listener loading an original.
 */
package com.wellelia.cloud.activity.netdisk;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.cloud.adapter.netdisk.PhotoViewPagerAdapter;
import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dlna.DlnaManager;
import com.wellelia.cloud.domain.UrlBean;
import com.wellelia.cloud.event.MediaCommand;
import com.wellelia.cloud.fileserver.FileServerUtil;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.ui.AccessFlags;
import com.wellelia.cloud.util.UrlBuilder;

import org.fourthline.cling.model.meta.Device;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Swipes through photos, starting at "currentbean". Phone photos (file_from_type bit 2) are the
 * images of "file_from_path", filtered by "file_from_keyword"; other photos come from urlList,
 * which the caller sets before starting this screen. "Original" loads the full image of a cloud
 * photo, "Rotate" turns the shown one, and with "auto_dlna" each photo shown is cast to the chosen
 * DLNA device.
 */
public class PhotoViewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The gallery of the next PhotoViewActivity; each caller replaces it before startActivity.
     */
    public static List<UrlBean> urlList;

    /**
     * Created in createContentView, so it is null until setContentView in onCreate.
     */
    protected ViewPager viewPager;
    protected PhotoViewPagerAdapter pagerAdapter;
    /**
     * The list the adapter shows; onPhotoShown reads its size for the label.
     */
    protected List<UrlBean> urls;
    private CheckBox rawCheckBox;
    private TextView indexText;
    private TextView rotateButton;
    private boolean autoDlna;
    /**
     * True for phone photos; it decides the photo source, whether original is offered and how DLNA
     * URLs are built.
     */
    private boolean localFiles;
    // Set while the checkbox is changed from code, so the change does not load originals.
    private boolean settingRaw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UrlBean current = getIntent().getParcelableExtra("currentbean");
        int fromType = getIntent().getIntExtra("file_from_type", 0);
        autoDlna = getIntent().getBooleanExtra("auto_dlna", false);
        // Read before loadUrls and createContentView, which both depend on it.
        localFiles = AccessFlags.isFlag2(fromType);

        urls = loadUrls(current);
        // indexOf goes by UrlBean.equals; e.g. the third of five photos gives index 2 and the
        // label 3/5.
        int index = current == null ? 0 : urls.indexOf(current);
        if (index < 0) {
            // The photo tapped is shown even when it is not in the list.
            urls.add(0, current);
            index = 0;
        }

        setContentView(createContentView());
        pagerAdapter = new PhotoViewPagerAdapter(getSupportFragmentManager(), urls);
        viewPager.setAdapter(pagerAdapter);
        // false jumps to the start page without a scroll animation.
        viewPager.setCurrentItem(index, false);
        // Added after the first page is set, so that page is announced once, below.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPhotoShown(position);
            }
        });
        onPhotoShown(index);
    }

    /**
     * The photos to swipe through.
     */
    protected List<UrlBean> loadUrls(UrlBean current) {
        String folder = getIntent().getStringExtra("file_from_path");
        if (localFiles && !TextUtils.isEmpty(folder)) {
            return listLocalImages(folder, getIntent().getStringExtra("file_from_keyword"));
        }
        // A copy, so adding the current photo here leaves the static list unchanged; an unset list
        // gives an empty gallery.
        return urlList == null ? new ArrayList<UrlBean>() : new ArrayList<UrlBean>(urlList);
    }

    /**
     * The images in a phone folder by name, only those whose name holds keyword when one is given.
     */
    private List<UrlBean> listLocalImages(String folder, String keyword) {
        List<UrlBean> list = new ArrayList<UrlBean>();
        // listFiles gives null for a missing or unreadable folder, which yields an empty list.
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return list;
        }
        List<File> sorted = new ArrayList<File>(Arrays.asList(files));
        // Files compare by path name, so images come out in name order within the folder.
        Collections.sort(sorted);
        for (File file : sorted) {
            if (!file.isFile() || MediaTypes.getMediaType(file.getName()) != MediaTypes.MediaType.image) {
                continue;
            }
            // Case-insensitive substring match in the default locale, e.g. keyword Beach keeps
            // my_beach.jpg.
            if (!TextUtils.isEmpty(keyword) && !file.getName().toLowerCase(Locale.getDefault())
                    .contains(keyword.toLowerCase(Locale.getDefault()))) {
                continue;
            }
            list.add(UrlBean.newInstanceTypeImage(file));
        }
        return list;
    }

    private View createContentView() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        viewPager = new ViewPager(this);
        // A FragmentStatePagerAdapter needs its pager to have an id.
        viewPager.setId(View.generateViewId());
        root.addView(viewPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        indexText = new TextView(this);
        indexText.setTextColor(Color.WHITE);
        // 12 dp in pixels at the display density, e.g. 36 px at density 3.0.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        indexText.setPadding(padding, padding, padding, padding);
        root.addView(indexText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        LinearLayout bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setPadding(padding, padding, padding, padding);

        rawCheckBox = new CheckBox(this);
        rawCheckBox.setText("原图");
        rawCheckBox.setTextColor(Color.WHITE);
        rawCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unticking does nothing, and a tick made through setRawChecked is ignored because
                // settingRaw is true then.
                if (!settingRaw && isChecked) {
                    pagerAdapter.openContent(viewPager, viewPager.getCurrentItem());
                }
            }
        });
        // Phone photos are shown in full already.
        rawCheckBox.setVisibility(localFiles ? View.GONE : View.VISIBLE);
        // Zero width with weight 1 lets the checkbox take the spare room and pushes rotate to the
        // right end.
        bottomBar.addView(rawCheckBox, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        rotateButton = new TextView(this);
        rotateButton.setText("旋转");
        rotateButton.setTextColor(Color.WHITE);
        rotateButton.setPadding(padding, 0, 0, 0);
        rotateButton.setOnClickListener(this);
        bottomBar.addView(rotateButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(bottomBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    private void onPhotoShown(int position) {
        // One-based label, e.g. position 0 of 4 shows 1/4.
        indexText.setText(String.format(Locale.getDefault(), "%d/%d", position + 1, urls.size()));
        // The page ticks the box again when its original is at hand.
        setRawChecked(false);
        if (autoDlna && position < urls.size()) {
            castToDlna(urls.get(position));
        }
    }

    /**
     * Sends the photo to the DLNA device picked before; nothing without one.
     */
    private void castToDlna(UrlBean bean) {
        Device device = DlnaManager.getInstance().getSelectedDevice();
        if (device == null) {
            return;
        }
        String url;
        if (localFiles) {
            // Phone files are served by the local file server, which is started before its URL is
            // built.
            FileServerUtil.startFileService();
            url = FileServerUtil.buildVideoUrl(bean.getPath());
        } else {
            // Cloud photos are addressed through the local IP looked up for the saved hardware id.
            String ip = ArsPipeClient.getInstance().getLocalIp(BackupPreferences.getInstance().getHardwareId());
            url = UrlBuilder.buildShowUrl(ip, bean.getPath());
        }
        // Posted in this order, the device command first and then the URI built above with the
        // photo's title.
        RxBus.getInstance().post(new MediaCommand(MediaCommand.CommandType.SET_DEVICE, MediaCommand.MediaType.PHOTO, device));
        RxBus.getInstance().post(new MediaCommand(MediaCommand.CommandType.SET_URI, MediaCommand.MediaType.PHOTO,
                new UrlBean(bean.getTitle(), url, "")));
    }

    /**
     * Ticks or clears "original" without loading anything.
     */
    public void setRawChecked(boolean checked) {
        if (rawCheckBox == null) {
            return;
        }
        // setChecked calls the change listener synchronously, so the flag has to be raised around
        // it.
        settingRaw = true;
        rawCheckBox.setChecked(checked);
        settingRaw = false;
    }

    protected void setRawCheckBoxVisible(boolean visible) {
        if (rawCheckBox != null) {
            rawCheckBox.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The count check skips an empty gallery; rotate90 acts on the fragment of the page on
        // screen.
        if (v == rotateButton && pagerAdapter.getCount() > 0) {
            pagerAdapter.getFragment(viewPager, viewPager.getCurrentItem()).rotate90();
        }
    }
}
