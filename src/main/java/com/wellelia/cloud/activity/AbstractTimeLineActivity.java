/*
 * Maps selection and tab events from time line fragments onto two title bar states: normal shows
 * the right buttons, edit hides them. Entering selection shows the bottom action bar and switches
 * to edit; leaving it hides the bar and returns to normal. The all tab restores normal and the
 * date tab switches to edit, while subclasses fill in the remaining hooks.
 */
package com.wellelia.cloud.activity;

import com.wellelia.cloud.R;
import com.wellelia.cloud.widget.searchview.SearchView;

/**
 * Base for the time line screens (all files by date, recent files). Their fragments report the
 * selection here: the bottom action bar is shown while items are selected, and the right buttons
 * of the title bar only while the all-files list is on screen.
 */
public abstract class AbstractTimeLineActivity extends AbstractActionModeActivity {

    /**
     * In pick mode the lists select without an action mode and share the selection.
     */
    public boolean isPickMode() {
        return false;
    }

    public void enterSelectionMode() {
        showBottomActionBar();
        showEditToolbar();
    }

    public void exitSelectionMode() {
        hideBottomActionBar();
        showNormalToolbar();
    }

    /**
     * Nothing is selected: the actions that need a selection are off.
     */
    public void disableSelectionActions() {
    }

    /**
     * Something is selected; single tells whether it is exactly one item.
     */
    public void setSingleSelection(boolean single) {
    }

    public void onAllTabSelected() {
        showNormalToolbar();
    }

    public void onDateTabSelected() {
        showEditToolbar();
    }

    /**
     * Shows the title bar's right buttons.
     */
    public void showNormalToolbar() {
        getNavigationBar().showRightButtons();
    }

    /**
     * Hides the title bar's right buttons.
     */
    public void showEditToolbar() {
        getNavigationBar().hideRightIcon();
    }

    /**
     * Hooks for the left and right buttons of a screen's own toolbar.
     */
    public void onToolbarLeftClick() {
    }

    public void onToolbarRightClick() {
    }

    /**
     * Opens the layout's search box (id search_view), if it has one.
     */
    protected void showSearch() {
        // Looked up on each call rather than cached, so it follows the current layout; without a
        // search_view nothing happens.
        SearchView searchView = findView(R.id.search_view);
        if (searchView != null) {
            searchView.show();
        }
    }
}
