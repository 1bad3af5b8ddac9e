package com.cyvinix.starbound.guide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StandInStore;
import com.cyvinix.starbound.guide.stubs.StandInSites;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Starts the app on a Robolectric device: the stand-in sites and store, the launcher activity, the
 * services it starts. Prints the news rows and writes target/start.png. Tests share its device part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Shared across test classes; each class's teardown stops whichever instance it holds at that
     * moment.
     */
    static StandInSites sites;

    /** Serves stubs/site and puts the stand-in store on the device, as a phone has it installed. */
    static StandInStore device(boolean withStore) throws Exception {
        // A new instance replaces any earlier one without stopping it, so callers stop it in their
        // teardown.
        sites = StandInSites.start(new File("stubs/site/feed.xml"), new File("stubs/site/wiki"));
        Application app = RuntimeEnvironment.getApplication();
        StandInStore store = new StandInStore(app);
        if (withStore) {
            // Binding an intent with this action and package then connects to store under the
            // given component.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "StandInStore"), store);
        }
        return store;
    }

    @After
    public void stopSites() {
        if (sites != null) sites.stop();
    }

    /** Launches the manifest's launcher activity, then runs what it starts. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out when it is returned.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        runServices();
        return activity;
    }

    /** Runs each of the app's services that it started, as the device would, and idles the loopers. */
    static void runServices() {
        Intent intent;
        // getNextStartedService removes the intent it returns. The loop therefore ends only after
        // every queued start, including starts queued during earlier runs, has been taken.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null) { // the store's bind intent is listed here too
                // onHandleIntent is called directly on the test thread, so the service's work is
                // done when the call returns.
                Robolectric.buildService(RSSFeedService.class, intent).create().get().onHandleIntent(intent);
            }
        }
        // Idling afterwards delivers what was posted to the main thread, such as the toasts the
        // tests check.
        idle();
    }

    static void idle() {
        // Runs only tasks already queued on the main looper; it does not wait for other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while background threads work. */
    static void await(Callable<Boolean> condition) throws Exception {
        // At most 100 tries 50 ms apart, about five seconds. On timeout it returns without
        // failing, so callers assert the condition themselves.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        device(true);
        Activity activity = launch();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Waits for the first rows; only the rows laid out on screen are printed.
        await(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(text(row, R.id.title_text) + " | " + text(row, R.id.date_posted) + " | "
                    + text(row, R.id.author_text) + " | " + text(row, R.id.description_text));
        }
        View window = activity.getWindow().getDecorView();
        // The native graphics mode lets drawing produce real pixels; the bitmap is sized to the
        // laid-out decor view.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream creates no
        // directories.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
    }
}
