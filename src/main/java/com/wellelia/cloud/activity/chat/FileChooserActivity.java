/*
 * Tabbed file picker that gathers the chosen entries into selectedPaths and returns them to its
 * caller. The PcsActions methods act as the selection channel: setHardwareId adds a name, setPcsId
 * removes one, getPosition gives the count and reset refreshes the counter label. getCount returns
 * the "from" extra rather than a page count. A search clears this list and each page's own
 * selection, then posts the query on RxBus. The floating button returns the list as "selected"
 * with RESULT_OK, or shows a toast when it is empty.
 */
package com.wellelia.cloud.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractSearchActivity;
import com.wellelia.cloud.adapter.chat.FileChooserPagerAdapter;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.callback.PcsActions;
import com.wellelia.cloud.event.NamedItem;
import com.wellelia.cloud.fragment.netdisk.UploadChooserBaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileChooserActivity extends AbstractSearchActivity implements View.OnClickListener , PcsActions{

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView countView;
    private FloatingActionButton okFab;
    /**
     * From the "from" extra, 0 when absent; exposed only through getCount.
     */
    private int from;

    private FileChooserPagerAdapter pagerAdapter;
    private List<String> selectedPaths;

    @Override
    public int getCount() {
        return from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_file_chooser);
        from = getIntent().getIntExtra("from" , 0);
        initViews();
    }

    private void initViews() {
        tabLayout = (TabLayout) findView(R.id.tab);
        viewPager = (ViewPager) findView(R.id.pager);
        okFab = (FloatingActionButton) findView(R.id.ok_fab);
        countView = (TextView) findView(R.id.tv_file_chooser_count);

        pagerAdapter = new FileChooserPagerAdapter(FileChooserActivity.this, getSupportFragmentManager(), getIntent().getExtras());
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to four pages on each side of the current page alive, so pages and their
        // selections survive tab switches.
        viewPager.setOffscreenPageLimit(4);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(viewPager);
        okFab.setOnClickListener(this);
        selectedPaths = new ArrayList<>();
    }

    @Override
    protected void onSearch(String query) {
        //清空fragment中的selectedFiles
        selectedPaths.clear();
        // Each page's own selection list is cleared in place, so after a search neither the
        // activity nor any page still holds earlier choices.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            if (pagerAdapter.getItem(i) instanceof UploadChooserBaseFragment) {
                List<String> fileList = ((UploadChooserBaseFragment) pagerAdapter.getItem(i)).getSelectedPaths();
                if(fileList != null && !fileList.isEmpty()){
                    fileList.clear();
                }
            }
        }
        //发送search关键字
        NamedItem namedItem = new NamedItem(query);
        RxBus.getInstance().post(namedItem);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.title_activity_chat_file_chooser);
    }

    @Override
    public void setHardwareId(String name) {
        selectedPaths.add(name);
    }

    @Override
    public void setPcsId(String name) {
        // List.remove drops only the first equal entry, so a name added twice needs two removals.
        selectedPaths.remove(name);
    }

    @Override
    public int getPosition() {
        return  selectedPaths.size();
    }

    @Override
    public void reset() {
        // A count of 0 hides the label; 3 selected shows it with the number 3.
        if(getPosition() == 0){
            countView.setVisibility(View.GONE);
        }else{
            countView.setVisibility(View.VISIBLE);
            countView.setText(String.format(Locale.getDefault(),"选择了%d个",getPosition()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_fab:
                // With nothing selected the screen stays open and only a toast is shown.
                if (!selectedPaths.isEmpty()) {
                    Intent result = new Intent();
                    // The cast holds because initViews creates selectedPaths as an ArrayList.
                    result.putStringArrayListExtra("selected", (ArrayList<String>) selectedPaths);
                    setResult(RESULT_OK, result);
                    finish();
                } else {
                    showToastResource(R.string.choose_file);
                }
                break;
            default:
                break;
        }
    }
}
