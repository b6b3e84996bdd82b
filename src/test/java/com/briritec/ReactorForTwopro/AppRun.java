/*
 * Runs the launcher activity that the manifest names for this package under Robolectric, with
 * every log printed to stdout. It steps real time and the looper clock together, 100 ms at a time,
 * so ticks fire at their real pace. At the end it pauses, stops and destroys the activity.
 */
package com.briritec.ReactorForTwopro;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a test: starts the app under Robolectric as Android would, through the manifest's launcher
 * activity, shows its log and lets it run for -Dseconds (30 by default) before stopping it.
 * Run it with `mvn test -Dtest=AppRun`, with the stat server replacement up to see the events.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        // Sends every log to stdout as it is written.
        ShadowLog.stream = System.out;
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<? extends Activity> app = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        // Ten steps of 100 ms per second, e.g. -Dseconds=5 gives 50 steps, about 5 s of clock and
        // of wall time.
        for (long i = 0; i < Long.getLong("seconds", 30) * 10; i++) {
            Thread.sleep(100);
            // The clock moves 100 ms per step, matching the sleep, so a tick scheduled 5 s ahead
            // runs after about 5 s of real time.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        app.pause().stop().destroy();
    }
}
