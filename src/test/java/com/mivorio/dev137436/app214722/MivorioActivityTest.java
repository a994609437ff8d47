/*
 * Checks that the launcher entry is the first class in R.array.activity_000_classes and opens with
 * its manifest label as its title. It also checks that the navigation drawer lists every screen in
 * that array under its label and starts the matching screen when a row is clicked.
 */
package com.mivorio.dev137436.app214722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
    @Test
    public void startsOnFirstScreenWhoseDrawerListsAndOpensTheScreens() throws Exception {
        String[] screens = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity that answers the launcher intent within this package.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        assertEquals(screens[0], info.activityInfo.name);

        // The local station and a bound AudioService are set up before the launcher screen is
        // built.
        RadioHost.station();
        RadioHost.bindAudioService();
        // The class is loaded by the name the manifest gives, so the test follows whichever screen
        // the launcher points at.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        assertEquals(info.loadLabel(activity.getPackageManager()).toString(), activity.getTitle().toString());

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        ListView list = (ListView) activity.findViewById(R.id.drawer_list);
        assertEquals(screens.length, list.getCount());
        // Clears earlier starts, so each getNextStartedActivity below returns only the intent from
        // that row's click.
        shadowOf(activity).clearNextStartedActivities();
        for (int i = 0; i < screens.length; i++) {
            android.content.ComponentName screen = new android.content.ComponentName(activity, screens[i]);
            assertEquals(activity.getPackageManager().getActivityInfo(screen, 0).loadLabel(activity.getPackageManager()), list.getItemAtPosition(i));
            list.performItemClick(null, i, i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Clicking the row of the screen already shown starts nothing.
            if (i == 0) {
                assertNull(started);
            } else {
                assertEquals(screens[i], started.getComponent().getClassName());
            }
        }
    }
}
