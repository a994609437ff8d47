/*
 * Base activity for the app's screens. onCreate has the subclass lay out its view, and for screens
 * with reachable parents that goes through setContentView(int), which wraps the layout in a
 * navigation drawer whose entries come from getParentClassNamesArray. Whether that drawer exists
 * then decides, back in onCreate, if the toolbar gets a drawer toggle or an up button. onCreate
 * also logs a view event, asks AdManager for an interstitial and schedules onDelayedAdLoad, and
 * onPostCreate syncs the toggle and reports the toolbar colour through onToolbarSwatchReady.
 */
package com.mivorio.dev137436.app214722;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of every screen: lays out the screen's content inside a navigation drawer that lists the
 * app's screens, sets up the toolbar, and gives the screens their hooks.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MS = 2000;

    private final Handler handler = new Handler();
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /** Tells whether an activity is one of the screens that its parent list names. */
    public static class ActivityHelper {
        /**
         * True only when the activity is a MivorioActivity whose own class name appears in its own
         * parent list; navigationStyle does not affect the result.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            return (activity instanceof MivorioActivity)
                    && Arrays.asList(((MivorioActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    /**
     * Posted from onCreate and removed in onDestroy; the isFinishing check also skips the hook for
     * a screen that is closing but not yet destroyed.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the action bar setup below, because drawerLayout is only set when the
        // subclass's layout goes through setContentView(int) with reachable parents.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A hidden toolbar gets no toggle or up button; with a drawer the home button opens
            // it; otherwise only detail screens show an up arrow, which onOptionsItemSelected
            // turns into finish().
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (drawerLayout != null) {
                drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
                drawerLayout.addDrawerListener(drawerToggle);
                actionBar.setDisplayHomeAsUpEnabled(true);
            } else if (isDetailActivity()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        Analytics.trackEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
        AdManager.requestInterstitial(this);
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the toggle's indicator in line with the drawer's open or closed state once the
        // saved view state has been restored.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }

        // Stays -1 when the screen does not handle its own window colour or the theme has no
        // colorPrimary; the text colour is reported as -1 in every case.
        int windowColor = -1;
        if (getHandleCustomWindowColor()) {
            TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
            windowColor = a.getColor(0, -1);
            a.recycle();
        }
        onToolbarSwatchReady(windowColor, -1);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * A screen whose parents can be reached gets its layout inside the navigation drawer.
     */
    @Override
    public void setContentView(int layoutResID) {
        if (!isParentReachable()) {
            super.setContentView(layoutResID);
            return;
        }

        // The screen's layout is inflated into content_frame of the drawer layout, so its views
        // are still found from the activity as usual.
        super.setContentView(R.layout.drawer_main);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.content_frame), true);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // screens and titles are filled in step, so a drawer row's position indexes the screen it
        // names; each title is the activity's label from the package manager.
        final List<Class<?>> screens = new ArrayList<Class<?>>();
        List<CharSequence> titles = new ArrayList<CharSequence>();
        PackageManager packageManager = getPackageManager();
        for (String className : getParentClassNamesArray()) {
            try {
                Class<?> screen = Class.forName(className);
                titles.add(packageManager.getActivityInfo(new ComponentName(this, screen), 0).loadLabel(packageManager));
                screens.add(screen);
            } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                // A screen that is not in this build is left out of the drawer.
            }
        }

        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                final Class<?> screen = screens.get(position);
                // Tapping the entry of the screen already shown only closes the drawer; any other
                // entry hands AdManager.showInterstitial a runnable that starts its screen.
                if (screen != MivorioActivity.this.getClass()) {
                    AdManager.showInterstitial(MivorioActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(MivorioActivity.this, screen));
                        }
                    });
                }
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Called once the toolbar's colours are known; -1 stands for no colour.
     */
    protected void onToolbarSwatchReady(int windowColor, int textColor) {
    }

    /**
     * Returns true, so the menu is shown, only when the platform would show it and showMenu is
     * set.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first look, so a home tap opens or closes the drawer instead
        // of finishing the screen.
        if ((drawerToggle != null) && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if ((item.getItemId() == android.R.id.home) && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
