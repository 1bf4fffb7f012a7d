/*
 * Drives the app's list widgets inside a Robolectric activity: a MultiChoiceRecyclerView over a
 * SelectableRecyclerAdapter, and a plain RecyclerView with an EndlessScrollListener. Both tests
 * use Items, an adapter of fixed-height text rows whose count can change. Every callback is
 * recorded as a string in events, and the whole sequence is compared at the end. idle() advances
 * the main looper between steps, so layout and work posted to the main thread have run before the
 * next step or check.
 */
package com.wellelia.cloud.widget.recyclerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The lists of the file screens: choosing items for the action bar, and loading page after page. */
@RunWith(RobolectricTestRunner.class)
public class RecyclerListsTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh activity and an
     * empty events list.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final List<String> events = new ArrayList<>();

    /** Items of 100 px, as a file list binds them. */
    private class Items extends SelectableRecyclerAdapter<RecyclerView.ViewHolder> {
        /**
         * Not final, so the paging test can grow the list from 30 to 60 rows before
         * notifyDataSetChanged.
         */
        int count;

        Items(int count) {
            this.count = count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Rows of exactly 100 px turn the scroll distances below into row counts: 200 px is
            // two rows, and 30 rows are 3000 px.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // super runs first, so SelectableRecyclerAdapter's own work for the holder still
            // happens before the text is set.
            super.onBindViewHolder(holder, position);
            ((TextView) holder.itemView).setText("file " + position);
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    @Test
    public void longPressStartsTheModeTapsToggleAndClearChoicesEndsIt() {
        MultiChoiceRecyclerView list = new MultiChoiceRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        Items items = new Items(20);
        list.setAdapter(items);
        list.setMultiChoiceEnable(true);
        // The expected events show that this listener fires only outside choice mode; inside it, a
        // tap toggles the item instead.
        items.setOnItemClickListener(position -> events.add("open " + position));
        list.setMultiChoiceListener(activity, new MultiChoiceRecyclerView.ChoiceListener() {
            @Override public void onItemCheckedStateChanged(int position, boolean checked) { events.add(position + " " + checked); }
            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { events.add("mode"); return true; }
            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            @Override public void onDestroyActionMode(ActionMode mode) { events.add("mode ended"); }
        });
        activity.setContentView(list);
        idle();

        item(list, 0).performClick();
        assertFalse(list.isChoiceMode());
        // The long press starts the mode and checks item 1, yet no "1 true" is recorded; only the
        // later tap on 1 shows up, as "1 false".
        item(list, 1).performLongClick();
        idle();
        assertTrue(list.isChoiceMode());
        item(list, 3).performClick();
        idle();
        item(list, 1).performClick();
        idle();
        item(list, 4).performClick();
        idle();
        // Item 1 was checked and then unchecked, so only 3 and 4 remain.
        assertEquals("[3, 4]", keys(list.getSelectedPositions()));

        // clearChoices unchecks everything and ends the mode ("mode ended"); after it, a tap opens
        // the item again ("open 3").
        list.clearChoices();
        idle();
        assertFalse(list.isChoiceMode());
        assertEquals("[]", keys(list.getSelectedPositions()));
        item(list, 3).performClick();
        assertEquals("[open 0, mode, 3 true, 1 false, 4 true, mode ended, open 3]", events.toString());
    }

    @Test
    public void scrollingToTheEndTwiceAsksForOnePageUntilItHasLoaded() {
        RecyclerView list = new RecyclerView(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        list.setLayoutManager(layoutManager);
        Items items = new Items(30);
        list.setAdapter(items);
        EndlessScrollListener more = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                events.add("page");
            }
        };
        list.addOnScrollListener(more);
        activity.setContentView(list);
        idle();

        // 200 px into 3000 px is far from the end, so no page is asked for.
        list.scrollBy(0, 200);
        assertEquals(0, events.size());
        // RecyclerView stops 100000 px at the last row. Going back 300 px and forward again
        // reaches the end a second time while the first page is still loading, so the count stays
        // at one.
        list.scrollBy(0, 100000);
        list.scrollBy(0, -300);
        list.scrollBy(0, 300);
        assertEquals(1, events.size());

        // The data grows first, finishLoading then clears the loading state, and idle lays out the
        // 60 rows, so the next scroll to the new end asks for one more page.
        items.count = 60;
        items.notifyDataSetChanged();
        more.finishLoading();
        idle();
        list.scrollBy(0, 100000);
        assertEquals(2, events.size());
    }

    private static View item(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row not laid out, and this would then
        // throw; the tests only touch rows 0 to 4, the first 500 px.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String keys(SparseBooleanArray checked) {
        List<Integer> keys = new ArrayList<>();
        for (int i = 0; i < checked.size(); i++) {
            // A SparseBooleanArray can keep a position whose value is false, so only true values
            // count; keys come in ascending order, which gives "[3, 4]".
            if (checked.valueAt(i)) {
                keys.add(checked.keyAt(i));
            }
        }
        return keys.toString();
    }

    private static void idle() {
        // Runs the main-looper tasks due within the next 100 ms of clock time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
