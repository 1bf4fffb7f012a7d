/*
 * Shows three chooser fragments in tabs and gathers their selections on demand: the count label
 * and the OK button both ask every page for its selected media. Each fragment gets the source
 * passed in "from" and a category, and reports changes through RefreshCallback so the count
 * refreshes. A search opens a result screen for the current tab's category, and an OK result from
 * it is passed straight back to the caller, as is the list gathered on OK.
 */
package com.wellelia.cloud.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractSearchActivity;
import com.wellelia.cloud.callback.RefreshCallback;
import com.wellelia.cloud.fragment.chat.ChooseFileCommonFragment;
import com.wellelia.cloud.activity.task.UploadOtherActivity.TabPagerAdapter;
import com.wellelia.cloud.media.MediaModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Picks files to send in a chat: music, documents and others, from the phone ("from" 5) or from
 * the PCS ("from" 6). The chosen files go back as MediaModels under "selected".
 */
public class ChooseFileActivity extends AbstractSearchActivity implements View.OnClickListener, RefreshCallback {

    /**
     * Tags the search result screen, so onActivityResult can tell its result apart.
     */
    private static final int REQUEST_SEARCH = 4115;

    private ViewPager viewPager;
    private TextView countView;
    private TabPagerAdapter pagerAdapter;
    private int from;

    @Override
    protected String getTitleText() {
        return getString(R.string.title_activity_chat_file_chooser);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setContentView, which builds the tabs through initViews.
        from = getIntent().getIntExtra("from", 5);
        // The base setContentView adds the back button, title and search button; initViews then
        // builds the tabs.
        setContentView(R.layout.activity_chat_file_chooser);
        initViews();
    }

    private void initViews() {
        TabLayout tabLayout = (TabLayout) findView(R.id.tab);
        viewPager = (ViewPager) findView(R.id.pager);
        FloatingActionButton okFab = (FloatingActionButton) findView(R.id.ok_fab);
        countView = (TextView) findView(R.id.tv_file_chooser_count);

        // Page order: 0 music, 1 documents, 2 others; onSearch relies on it.
        Fragment[] fragments = new Fragment[]{ChooseFileCommonFragment.newInstance(from, 4),
                ChooseFileCommonFragment.newInstance(from, 2),
                ChooseFileCommonFragment.newInstance(from, 99)};
        String[] titles = new String[]{getString(R.string.chat_choose_file_music),
                getString(R.string.chat_choose_file_doc), getString(R.string.chat_choose_file_others)};
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, titles);
        // Every page stays alive, so selections on other tabs are kept while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(viewPager);
        okFab.setOnClickListener(this);
        updateCount();
    }

    /**
     * Selections of all tabs, in tab order.
     */
    private ArrayList<MediaModel> collectMedia() {
        ArrayList<MediaModel> selected = new ArrayList<>();
        // Every page is taken to be a ChooseFileCommonFragment; lists are joined in page order,
        // e.g. 2 songs then 1 document give 3 entries.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            selected.addAll(((ChooseFileCommonFragment) pagerAdapter.getItem(i)).getSelectedMedia());
        }
        return selected;
    }

    private void updateCount() {
        int count = collectMedia().size();
        // No count is shown until something is picked.
        if (count == 0) {
            countView.setVisibility(View.GONE);
        } else {
            countView.setVisibility(View.VISIBLE);
            countView.setText(String.format(Locale.getDefault(), "选择了%d个", count));
        }
    }

    @Override
    public void onSelectionChanged() {
        updateCount();
    }

    @Override
    protected void onSearch(String keyword) {
        // search types: 16 music, 7 documents, 19 others
        int type;
        // On the documents tab, page 1, the search type is 7; page 0 and any other page search
        // music.
        switch (viewPager.getCurrentItem()) {
            case 1:
                type = 7;
                break;
            case 2:
                type = 19;
                break;
            default:
                type = 16;
                break;
        }
        Intent intent = new Intent(this, ChooseFileSearchResultActivity.class);
        intent.putExtra("searchtype", type);
        intent.putExtra("keyword", keyword);
        // The source goes along, so results come from the same place as the tabs.
        intent.putExtra("from", from);
        startActivityForResult(intent, REQUEST_SEARCH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Files picked in the search results are sent as they are.
        if (requestCode == REQUEST_SEARCH && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok_fab) {
            ArrayList<MediaModel> selected = collectMedia();
            // With nothing picked a hint toast appears and the screen stays open.
            if (!selected.isEmpty()) {
                Intent result = new Intent();
                result.putParcelableArrayListExtra("selected", selected);
                setResult(RESULT_OK, result);
                finish();
            } else {
                showToastResource(R.string.choose_file);
            }
        }
    }
}
