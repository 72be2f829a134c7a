package ru.daldatia.assistant;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as its launcher does, against the replacement server, and returns the main screen it opens. */
public class AppStart {

    static ActivityController<? extends Activity> last;

    public static Activity start() throws Exception {
        return start(a -> { });
    }

    /** Hands each screen reached, the splash and the main screen, to {@code each}. */
    public static Activity start(Consumer<Activity> each) throws Exception {
        TestServer.start();
        // the previous test's main screen is paused, so its strip timers stop as they do on Android
        if (last != null) try { last.pause().stop(); } catch (RuntimeException e) { } finally { last = null; }
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(StartActivityPayV4.class, launch).setup().get();
        // the demo user comes from get_balance_10 in the background
        for (int i = 0; i < 200 && app.getSharedPreferences("system", 0).getString("DemoUser", "").isEmpty(); i++) idle();
        each.accept(splash);
        Intent main = shadowOf(app).getNextStartedActivity();
        if (!splash.isFinishing() || main == null) throw new AssertionError("the splash did not route");
        last = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup();
        Activity activity = last.get();
        idle();
        each.accept(activity);
        return activity;
    }

    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
