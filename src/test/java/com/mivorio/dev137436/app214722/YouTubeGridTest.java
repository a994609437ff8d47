/*
 * Builds the YouTube screen under a given screen configuration and reads its grid's span count. It
 * checks that count in a narrow portrait configuration and a wide landscape one.
 */
package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The grid's columns: at least one on a small phone, at most five on a wide tablet. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeGridTest {
    /**
     * Each call builds a fresh activity, so the span count reflects the qualifiers in the calling
     * test's own Config.
     */
    private static int columns() {
        Youtube132607 activity = Robolectric.buildActivity(Youtube132607.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-port")
    public void aSmallPhoneShowsOneColumn() {
        assertEquals(1, columns());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void aWideTabletShowsAtMostFive() {
        assertEquals(5, columns());
    }
}
