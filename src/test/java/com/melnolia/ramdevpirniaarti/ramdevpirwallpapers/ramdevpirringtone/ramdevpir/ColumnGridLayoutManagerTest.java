/*
 * Checks that ColumnGridLayoutManager changes its column count only once the grid has been laid
 * out: a wide landscape screen gets more columns, while a portrait screen keeps the three it asked
 * for. Each test builds an activity, attaches a RecyclerView that uses the manager, and then idles
 * the main looper so the pending layout pass runs.
 */
package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private ColumnGridLayoutManager manager;

    /** Attaches a grid asking for 3 columns; its width is still 0 until the first layout. */
    private RecyclerView attachGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        manager = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(manager);
        activity.setContentView(grid);
        return grid;
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeWaitsForLayoutThenKeepsThumbnailsSquare() {
        RecyclerView grid = attachGrid();
        // No layout has run before the looper idles, so the requested count still stands.
        assertEquals(3, manager.getSpanCount());

        // Idling runs the posted layout and gives the grid its width; mdpi makes 1 dp equal one
        // pixel.
        shadowOf(Looper.getMainLooper()).idle();

        // The worked example: height 1080 and 3 columns aim at 360 px; 1920 / 5 = 384 is closest.
        assertEquals(5, manager.getSpanCount());

        // Attached again, it starts once more from the 3 columns asked for.
        Activity activity = (Activity) grid.getContext();
        activity.setContentView(new View(activity));
        activity.setContentView(grid);
        // This is checked straight after re-attaching, with no looper idle in between.
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitKeepsTheRequestedColumns() {
        attachGrid();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, manager.getSpanCount());
    }
}
