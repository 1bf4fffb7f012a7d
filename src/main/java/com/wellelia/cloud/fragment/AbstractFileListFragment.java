/*
 * Base for file list screens that share one navigation bar with a sort button and a search button.
 * onCreateView adds an optional search view and a sort/show-mode panel on top of the subclass
 * layout. onViewCreated then styles the bar, wires both buttons to menuClickListener and connects
 * the search view, which must already exist by then. When the panel reports a mode change, the
 * stored show-by preference is compared with lastSortType, and subclasses learn of a change
 * through onSortTypeChanged.
 */
package com.wellelia.cloud.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.wellelia.cloud.R;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.widget.ShowModeDialog;
import com.wellelia.cloud.widget.searchview.SearchView;

/**
 * 描述：文件列表父类(部分)，含有菜单栏，菜单栏相关条目，文件列表页面的菜单栏是一致的
 * <p/>
 */
public abstract class AbstractFileListFragment extends BaseFragment {

    /**
     * Last show-by value passed to onSortTypeChanged. It starts at 0, so the first check fires
     * unless the preference is also 0.
     */
    private int lastSortType;

    protected ShowModeDialog showModeDialog;
    protected SearchView searchView;
    /**
     * The panel reports only that something changed, so the actual value is read back from
     * AccountPreferences in checkSortTypeChanged.
     */
    private ShowModeDialog.OnShowModeChangeListener showModeListener = new ShowModeDialog.OnShowModeChangeListener() {
        @Override
        public void onModeChanged() {
            checkSortTypeChanged();
        }
    };

    /**
     * Shared by both right-hand buttons on the navigation bar and dispatched by view id.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.rightBtn1:
                    openShowModeDialog();
                    break;
                // The search button first hides the sort panel so the two never show at once.
                case R.id.rightBtn2:
                    refreshShowModeDialog();
                    closeSearch();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Both helpers below use RelativeLayout.LayoutParams and rules, so the subclass root must
        // be a RelativeLayout.
        if (!(view instanceof RelativeLayout)) {
            throw new IllegalStateException("root view is not RelativeLayout!");
        }
        if (shouldShowSearchView()) {
            addSearchView((RelativeLayout) view);
        }
        // This is added after the search view, so as the later child it draws above it.
        addShowModeDialog((RelativeLayout) view);
        return view;
    }

    private void addShowModeDialog(RelativeLayout view) {
        showModeDialog = new ShowModeDialog(getBaseActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The top margin equal to the navigation bar height keeps the bar and its buttons visible
        // and clickable while the panel is open.
        params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.nav_height), 0, 0);
        showModeDialog.setLayoutParams(params);
        showModeDialog.setOnShowModeChangeListener(showModeListener);
        // The "searchThemeColor" extra switches every part of this screen to its highlighted
        // style: the panel here, and the bar and search view further down.
        if (getHostActivity().getIntent().hasExtra("searchThemeColor")) {
            showModeDialog.applyHighlight();
        }
        view.addView(showModeDialog);
        // The panel starts hidden and appears only when the sort button toggles it.
        showModeDialog.hide();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initNavigationBar();
    }

    /**
     * This runs from onViewCreated, after onCreateView has added the search view, so
     * initSearchView can find it.
     */
    private void initNavigationBar() {
        if (getHostActivity().getIntent().hasExtra("searchThemeColor")) {
            getNavigationBar().setPurpleStyle();
            getNavigationBar().setDefaultBackListener();
            getNavigationBar().setRightButton1(R.drawable.ic_sort_purple, menuClickListener);
            getNavigationBar().setRightButton2(R.drawable.ic_search_purple, menuClickListener);
        } else {
            getNavigationBar().setGrayStyle();
            getNavigationBar().setDefaultBackListener();
            getNavigationBar().setRightButton1(R.drawable.ic_orderby_blue, menuClickListener);
            getNavigationBar().setRightButton2(R.drawable.ic_search_blue, menuClickListener);
        }
        getNavigationBar().setTitle((CharSequence) getTitle());
        initSearchView();
    }

    /**
     * Inflating against the parent with attachToRoot false yields RelativeLayout.LayoutParams,
     * which can be cast and given rules before the view is added by hand.
     */
    protected void addSearchView(RelativeLayout view) {
        LayoutInflater inflater = LayoutInflater.from(getBaseActivity());
        ViewGroup parent = view;
        boolean attachToRoot = false;
        View searchView = inflater.inflate(R.layout.searchview, parent, attachToRoot);

        RelativeLayout.LayoutParams searchParams = (RelativeLayout.LayoutParams) searchView.getLayoutParams();
        searchParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        searchParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        searchParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        searchView.setLayoutParams(searchParams);

        view.addView(searchView);
        // The view stays hidden until the search button calls closeSearch.
        searchView.setVisibility(View.GONE);
    }

    /**
     * findView returns null when no view with this id is in the tree, in which case no theme or
     * listener is set.
     */
    protected void initSearchView() {
        searchView = findView(R.id.search_view);
        if (searchView != null) {
            // The default of 0 is never used, because the extra's presence is checked first.
            if (getHostActivity().getIntent().hasExtra("searchThemeColor")) {
                searchView.setThemeColor(getHostActivity().getIntent().getIntExtra("searchThemeColor", 0));
            }
            searchView.setSearchHint(R.string.search);
            searchView.setOnSearchSubmitListener(new SearchView.OnSearchSubmitListener() {
                @Override
                public void onSearchSubmit(String text) {
                    onSearch(text);
                }
            });
        }
    }

    protected void closeSearch() {
        if (searchView != null) {
            searchView.show();
        }
    }

    protected void openShowModeDialog() {
        if (showModeDialog != null) {
            showModeDialog.toggle();

        }
    }

    /**
     * This only hides the panel. It is also called by the search button before the search view is
     * shown.
     */
    protected void refreshShowModeDialog() {
        if (showModeDialog != null) {
            showModeDialog.hide();

        }
    }

    /**
     * Example: with lastSortType 0 and a stored preference of 2, onSortTypeChanged(2) runs and
     * lastSortType becomes 2. Another call while the preference is still 2 does nothing.
     */
    public void checkSortTypeChanged() {
        if (lastSortType != AccountPreferences.getInstance().getFileShowBy()) {
            onSortTypeChanged(AccountPreferences.getInstance().getFileShowBy());
            lastSortType = AccountPreferences.getInstance().getFileShowBy();
        }
    }

    /**
     * Reads the preference directly instead of using lastSortType, so it reflects changes that
     * have not been checked yet.
     */
    protected int getSortType() {
        return AccountPreferences.getInstance().getFileShowBy();
    }

    /**
     * 排序方式变更
     *
     * @param sortType 排序方式
     */
    public abstract void onSortTypeChanged(int sortType);

    /**
     * 标题
     *
     * @return 标题
     */
    public abstract String getTitle();

    /**
     * 是否显示搜索框，默认显示，如需要扩展，请重写本方法
     *
     * @return 是否显示搜索框
     */
    public boolean shouldShowSearchView() {
        // Subclasses that return false get no search view, so initSearchView finds nothing unless
        // their own layout has that id.
        return true;
    }

    /**
     * 搜索文本
     *
     * @param text 关键字
     */
    public abstract void onSearch(String text);
}
