/*
 * Follows the way from the app's launcher screen to the videos. It builds whichever activity the
 * manifest names as the launcher, finds the drawer's "Videos" entry, clicks it and checks the
 * intent that click starts. Then it builds the Youtube132607 screen from that intent, runs the
 * services it started and checks the loaded list.
 */
package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.mivorio.dev137436.standin.YouTubeApiStandIn;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The way to the videos from the app's start: the launcher screen's drawer. It runs in the
 * default sandbox, with the other tests of the launcher's station.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeFromTheStartTest {
    @BeforeClass
    public static void startStandIn() throws Exception {
        YouTubeApiStandIn.ensureRunning();
    }

    /** Thumbnail loads still under way would hold up later tests' loads (see YouTubeScreenTest). */
    @After
    public void dropGlide() {
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
    }

    @Test
    public void theLaunchersDrawerOpensTheVideos() throws Exception {
        // Taking the launch intent from the package manager ties the test to the activity the
        // manifest declares, not to a fixed class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        RadioHost.station();
        // The bound AudioService is handed to runStartedServices once the video screen has been
        // built.
        AudioService audio = RadioHost.bindAudioService();
        Activity start = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ListView drawer = (ListView) start.findViewById(R.id.drawer_list);
        // Searching by label keeps the test independent of the entry's position in the drawer.
        int entry = 0;
        while (!"Videos".equals(String.valueOf(drawer.getItemAtPosition(entry)))) {
            entry++;
        }
        // Clears whatever the launcher screen started during setup, so the next started activity
        // read below is the one the click opens.
        shadowOf(start).clearNextStartedActivities();

        drawer.performItemClick(null, entry, entry);

        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(Youtube132607.class.getName(), opened.getComponent().getClassName());
        Youtube132607 activity = Robolectric.buildActivity(Youtube132607.class, opened).setup().get();
        // Runs the feed load the screen started; idling afterwards delivers what that load posted
        // to the main thread.
        RadioHost.runStartedServices(audio);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Videos", activity.getTitle().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("Getting started with Mivorio apps", ((ItemViewHolder) list.findViewHolderForAdapterPosition(0)).title.getText().toString());
    }
}
