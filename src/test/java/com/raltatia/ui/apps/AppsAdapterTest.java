/*
 * Checks under Robolectric that AppsAdapter binds each added App, and the listeners passed with
 * it, to the row for that position. It also checks that rebinding the same holder to a row added
 * without listeners clears what the earlier bind set.
 */
package com.raltatia.ui.apps;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.raltatia.ui.model.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class AppsAdapterTest {

    @Test
    public void rowsShowTheAppAndTakeTheListenersOfTheirPosition() {
        // The adapter and RecyclerView are built from a set-up activity, so the row layout
        // inflates in a working context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new LinearLayoutManager(activity));
        AppsAdapter adapter = new AppsAdapter(activity);
        // A one-element array is used because the anonymous listener may only touch effectively
        // final locals; it counts the clicks the row passes on.
        final int[] clicks = {0};
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        };
        View.OnFocusChangeListener focus = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        };
        ColorDrawable icon = new ColorDrawable(0xff336699);
        adapter.addItem(new App("Music", icon), focus, click);
        // The second app is added with null listeners, so the later bind shows whether binding
        // clears the first row's listeners or leaves them in place.
        adapter.addItem(new App("Photos", new ColorDrawable(0xff996633)), null, null);

        AppsAdapter.ViewHolder holder = adapter.onCreateViewHolder(grid, 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Music", holder.mAppLabel.getText().toString());
        assertSame(icon, holder.mAppIcon.getDrawable());
        assertSame(focus, holder.itemView.getOnFocusChangeListener());
        holder.itemView.performClick();
        assertEquals(1, clicks[0]);

        // The same holder is rebound to position 1, as a recycled row would be, so nothing from
        // position 0 may carry over.
        adapter.onBindViewHolder(holder, 1);
        assertEquals("Photos", holder.mAppLabel.getText().toString());
        assertFalse(holder.itemView.hasOnClickListeners());
        assertEquals(null, holder.itemView.getOnFocusChangeListener());
        assertEquals(2, adapter.getItemCount());
    }
}
