/*
 * Launches one screen of the app and reports what it shows. The launcher activity comes from the
 * package manager, or a named screen replaces it. The station, the YouTube API and a bound
 * AudioService are brought up before the activity is built. The test then advances the main looper
 * frame by frame so that background work can land. Finally it walks the decor view tree to print
 * the visible texts and renders the same tree to a PNG.
 */
package com.mivorio.dev137436.app214722;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.mivorio.dev137436.standin.YouTubeApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app here: launches the manifest's MAIN/LAUNCHER activity under Robolectric and shows
 * what a person would see, its visible texts on standard output and a picture in target/screen.png.
 * The station and YouTube API stand-ins and a bound AudioService are the host's part. With
 * -Dstart.screen=NAME (Youtube132607, Custompage455456...) it opens that screen instead, as its
 * drawer entry does. Run it with the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Length of one simulated frame in milliseconds, used both as a real sleep and as a looper
     * advance.
     */
    private static final int FRAME_MS = 16;
    /**
     * 150 frames of 16 ms give about 2.4 s of wall time and the same amount of looper time for
     * thumbnails and other background loads to settle.
     */
    private static final int SETTLE_FRAMES = 150;

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity that answers MAIN/LAUNCHER in this package; if the manifest
        // declares none, get(0) throws and the run fails here.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        // Making the intent explicit gives it a component, which the Class.forName call below
        // reads; without it getComponent() would be null.
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        String screen = System.getProperty("start.screen");
        // For example, -Dstart.screen=Youtube132607 resolves to the package name plus
        // ".Youtube132607"; a name with no matching class makes Class.forName throw.
        if (screen != null) {
            // The screen as its drawer entry opens it.
            launch = new Intent().setClassName(info.activityInfo.packageName, info.activityInfo.packageName + "." + screen);
        }
        // The host pieces are started before the activity is built so that the activity finds them
        // as it comes up.
        RadioHost.station();
        YouTubeApiStandIn.ensureRunning();
        AudioService audioService = RadioHost.bindAudioService();
        // Frames drawn and view animations run as on a device (thumbnails fade in over frames).
        ShadowView.setUseRealDrawTraversals(true);
        ShadowView.setUseRealViewAnimations(true);
        // setup() drives the activity through its creation and resume steps, and asSubclass
        // rejects a named class that is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs after setup so that services the activity started while coming up are handled
        // together with the bound AudioService.
        RadioHost.runStartedServices(audioService);
        // What the screen loads in the background (thumbnails) lands within a few seconds.
        for (int i = 0; i < SETTLE_FRAMES; i++) {
            // The real sleep gives background threads time to deliver their results, while
            // idleMainLooper moves the paused main looper forward by the same 16 ms so that
            // delayed posts and animations run.
            Thread.sleep(FRAME_MS);
            ShadowLooper.idleMainLooper(FRAME_MS, TimeUnit.MILLISECONDS);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        printTexts(root);

        // Uses the decor view's laid-out size, so the picture has exactly the window's dimensions.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown() is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        // A WebView's page content is not made of TextViews, so only its URL is printed in
        // brackets.
        if (view instanceof WebView) {
            System.out.println("[page " + ((WebView) view).getUrl() + "]");
        }
        // Empty texts are left out so that blank labels do not add blank lines.
        if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, depth first, so the printout follows the view
            // hierarchy.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
