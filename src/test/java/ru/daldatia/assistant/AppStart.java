package ru.daldatia.assistant;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.mikepenz.materialdrawer.Drawer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as its launcher does, against the replacement server, and returns the main screen it opens. */
public class AppStart {

    /**
     * Kept so stop() can destroy the main screen of the previous start.
     */
    static ActivityController<? extends Activity> last;

    public static Activity start() throws Exception {
        return start(a -> { });
    }

    /** Hands each screen reached, the splash and the main screen, to {@code each}. */
    public static Activity start(Consumer<Activity> each) throws Exception {
        TestServer.start();
        // Only one main screen is alive at a time; the previous one is destroyed first.
        stop();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(StartActivityPayV4.class, launch).setup().get();
        // the demo user comes from get_balance_10 in the background
        for (int i = 0; i < 200 && app.getSharedPreferences("system", 0).getString("DemoUser", "").isEmpty(); i++) idle();
        each.accept(splash);
        Intent main = shadowOf(app).getNextStartedActivity();
        // The splash must both finish and start the next screen.
        if (!splash.isFinishing() || main == null) throw new AssertionError("the splash did not route");
        // The class is taken from the intent, so whichever screen the splash chose gets built.
        last = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup();
        Activity activity = last.get();
        idle();
        each.accept(activity);
        return activity;
    }

    /** Closes the main screen the test started, so none of its timers or views outlive the test. */
    public static void stop() {
        if (last != null) last.pause().stop().destroy();
        last = null;
    }

    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep lets background threads post their results. The second idle runs what they
        // posted.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void until(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 200 && !c.call(); i++) idle();
        // Checked again after the loop, so a timeout fails instead of passing silently.
        assertTrue(c.call());
    }

    /** A tap on the item of SlideActivityMaterial's drawer. */
    public static void drawer(Activity main, int identifier) throws Exception {
        // Read by reflection from the field "drawerResult".
        ReflectionHelpers.<Drawer.Result>getField(main, "drawerResult").setSelectionByIdentifier(identifier, true);
        idle();
    }

    /** Takes the services the app started and runs the first of this class, as Android would; false if none. */
    public static boolean runStarted(Class<? extends Service> cls) {
        boolean ran = false;
        // Drains every started service, so later calls see none of these. Only the first matching
        // one runs.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (!ran && (ran = i.getComponent().getClassName().equals(cls.getName())))
                Robolectric.buildService(cls, i).create().startCommand(0, 1);
        return ran;
    }
}
