package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

/** The grid's columns on a few screens, and the small parsers of the list. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeGridTest {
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
    @Config(qualifiers = "w360dp-h640dp-port")
    public void aPhoneShowsTwoColumns() {
        assertEquals(2, columns());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void aPhoneOnItsSideShowsThree() {
        assertEquals(3, columns());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void aWideTabletShowsAtMostFive() {
        assertEquals(5, columns());
    }

    @Test
    public void publishedDatesAreReadAsTheApiWritesThem() {
        Date expected = new Date(1719565200000L);
        assertEquals(expected, TimeUtils.parseDate("2024-06-28T09:00:00Z"));
        assertEquals(expected, TimeUtils.parseDate("2024-06-28T09:00:00.000Z"));
        assertEquals(expected, TimeUtils.parseDate("2024-06-28T11:00:00+02:00"));
        assertNull(TimeUtils.parseDate("yesterday"));
    }

    @Test
    public void aspectRatiosAreReadAsWidthToHeight() {
        assertEquals(16f / 9f, AspectRatioImageView.parseRatio("16:9"), 1e-6);
        assertEquals(0f, AspectRatioImageView.parseRatio("16x9"), 0);
        assertEquals(0f, AspectRatioImageView.parseRatio("1:0"), 0);
    }

    @Test
    public void timestampsCompareInTheOrderOfTime() {
        assertEquals("2024-06-28 09:00:00.000", TimestampUtils.getTimestamp(1719565200000L));
        assertEquals(-1, Integer.signum(TimestampUtils.getTimestamp(999L).compareTo(TimestampUtils.getTimestamp(1000L))));
    }
}
