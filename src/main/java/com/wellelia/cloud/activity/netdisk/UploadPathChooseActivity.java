/*
 * Lets the user walk down to an upload folder through a stack of fragments in one container, then
 * returns the chosen path. Two parallel structures track the walk. pathStack holds the path tags:
 * the root from the "currentpath" extra, plus one per replaceFragment. paths holds titles that
 * callers add through getPaths. Each back press pops both and shows the remaining last title, and
 * a Counter event on RxBus pops that many levels. The choose button posts the top path as a
 * LabelItem and also returns it to the caller before finishing.
 */
package com.wellelia.cloud.activity.netdisk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.event.Counter;
import com.wellelia.cloud.event.LabelItem;
import com.wellelia.cloud.fragment.netdisk.UploadPathChooseFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class UploadPathChooseActivity extends BaseActivity implements View.OnClickListener {

    private Bundle extras;
    /**
     * The top is the folder on screen. The root path is pushed in showUploadFragment and is never
     * popped, because onBackPressed only pops while back-stack entries exist.
     */
    private Stack<String> pathStack;
    /**
     * Filled by callers through getPaths. After a pop, the new last entry becomes the title, so
     * a pop needs at least two entries.
     */
    private List<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_path_choose);
        // Posted Counter events are handled on the main thread; the subscription is released in
        // onDestroy.
        addDisposables(RxBus.getInstance().observe(Counter.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Counter>() {
                    @Override
                    public void accept(Counter counter) throws Exception {
                        popFragments(counter);
                    }
                }));
        initViews();
    }

    private void initViews() {
        findView(R.id.choose_btn).setOnClickListener(this);
        extras = getIntent().getExtras();
        pathStack = new Stack<>();
        // Must follow pathStack's creation, because it pushes onto it.
        showUploadFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearDisposables();
    }

    /**
     * Pop as many fragments as the counter holds
     *
     * @param counter The specified Counter instance
     */
    private void popFragments(Counter counter) {
        // Each pass is one back press; once the back stack is empty, the next pass falls to the
        // superclass handler.
        for (int i = 0; i < counter.count; i++) {
            onBackPressed();
        }
    }

    /**
     * Show {@code UploadPathChooseFragment}
     */
    private void showUploadFragment() {
        // No default: a missing "currentpath" pushes null, and the root fragment gets that as its
        // tag.
        String currentPath = extras.getString("currentpath");
        pathStack.push(currentPath);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new UploadPathChooseFragment();
        fragment.setArguments(extras);
        // The root is not on the back stack, so back presses never remove it or its pathStack
        // entry.
        transaction.add(R.id.fl_frame_upload_path, fragment, currentPath);
        transaction.commitAllowingStateLoss();
    }

    public List<String> getPaths() {
        return paths;
    }

    public void replaceFragment(Fragment fragment, Bundle arguments, String currentPath) {
        // The title comes from the "title" argument. paths is not touched here; callers add to it
        // through getPaths.
        getNavigationBar().setTitle((CharSequence) arguments.getString("title"));
        pathStack.push(currentPath);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragment.setArguments(arguments);
        transaction.replace(R.id.fl_frame_upload_path, fragment, currentPath);
        transaction.addToBackStack((String) null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Pop the back stack first, if there is anything on it
        boolean hasPopped = false;
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Pops the fragment, the last title and the last path, then titles the bar with the
            // new last entry. For example, paths [Root, Docs] becomes [Root] and the title is
            // Root.
            hasPopped = getSupportFragmentManager().popBackStackImmediate();
            paths.remove(paths.size() - 1);
            pathStack.pop();
            getNavigationBar().setTitle((CharSequence) paths.get(paths.size() - 1));
        }
        if (!hasPopped) super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_btn:
                // The top of pathStack is the folder on screen: after replaceFragment with
                // "/photos" over the root "/", this is "/photos".
                String lastPath = pathStack.peek();
                // 发送选择路径
                RxBus.getInstance().post(new LabelItem(lastPath));
                Intent intent = new Intent();
                // The same path goes back to the caller as the "path" extra with RESULT_OK.
                intent.putExtra("path", lastPath);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

}
