/*
 * Checks MetadataTask against the local test station from RadioHost: a reachable stream yields the
 * station's status figures and one of its songs as the title. An unreachable stream yields the
 * shared empty result, and ResolveResult.parse is checked on its own with non-status text and with
 * a title that contains commas.
 */
package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import station.ShoutcastStation;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private ResolveResult result;

    /**
     * The field is cleared first so the wait ends on this call's callback and not on a result left
     * by an earlier fetch.
     */
    private ResolveResult fetch(String uri) throws Exception {
        result = null;
        new MetadataTask(new MetadataTask.Callback() {
            @Override
            public void onMetadataLoaded(ResolveResult loaded) {
                result = loaded;
            }
        }).execute(uri);
        RadioHost.await(() -> result != null);
        return result;
    }

    @Test
    public void readsTheStationsStatusPage() throws Exception {
        ShoutcastStation station = RadioHost.station();
        ResolveResult status = fetch(RadioHost.STREAM);
        // Each figure is compared with the station's own constants, so the parsed fields must line
        // up with the status page's order.
        assertEquals(1, status.status);
        assertEquals(station.getListeners(), status.currentListeners);
        assertEquals(ShoutcastStation.MAX_LISTENERS, status.maxListeners);
        assertEquals(ShoutcastStation.BITRATE, status.bitrate);
        assertTrue(Arrays.asList(ShoutcastStation.SONGS).contains(status.getTitle()));
    }

    @Test
    public void aStationThatCannotBeReachedOrReadGivesTheEmptyResult() throws Exception {
        // Port 1 refuses the connection, and the result is the very same empty instance that parse
        // returns for text that is not a status page.
        assertSame(ResolveResult.empty(), fetch("http://127.0.0.1:1/stream"));
        assertSame(ResolveResult.empty(), ResolveResult.parse("#EXTM3U"));
        // The title is everything after the first six comma-separated fields: "3,1,4,32,2,128,A,
        // B, C" gives "A, B, C", with its own commas kept.
        assertEquals("A, B, C", ResolveResult.parse("<html><body>3,1,4,32,2,128,A, B, C</body></html>").getTitle());
    }
}
