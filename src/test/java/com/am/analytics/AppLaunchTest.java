/*
 * Launches the app as Android would, through the launcher activity that the manifest names, with
 * the local stat server already up; launch() does this before each test. The first test checks
 * that the label and icon resolve and that the five start events reach the server with their data
 * and the sid and uid cookie. It then checks that each event arrives exactly once and that the
 * interval settles at 5 s. The second test checks that stopping the activity ends the ticks and
 * that a further stop only warns.
 */
package com.am.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.am.analytics.utils.HashHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest extends AnalyticsTestCase {

    private ActivityController<? extends Activity> app;

    @Before
    public void launch() throws Exception {
        // The server starts before the activity, so the very first requests can succeed.
        startServer();
        // Android starts the launcher activity that the manifest names.
        PackageManager packageManager = context.getPackageManager();
        // The package name is fixed here, whereas AppRun asks the context for it.
        Intent intent = packageManager.getLaunchIntentForPackage("com.briritec.ReactorForTwopro");
        assertEquals("com.briritec.ReactorForTwopro.UnityPlayerActivity", intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the activity's onStart
        // has run when this returns.
        app = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
    }

    @Test
    public void launchResolvesLabelAndIconAndSendsTheStartEvents() throws Exception {
        ApplicationInfo info = app.get().getApplicationInfo();
        PackageManager packageManager = app.get().getPackageManager();
        assertEquals("Reactor For Two", info.loadLabel(packageManager).toString());
        assertNotNull(info.loadIcon(packageManager));

        // Each event is awaited in turn, moving the clock 5 s per pass so that ticks keep running
        // until it arrives.
        for (String event : new String[] {"device_info", "app_info", "geo_info", "app_start", "app_install"}) {
            waitFor(() -> {
                advance(5000);
                return received("\"event\":\"" + event + "\"") > 0;
            });
        }
        // The failure message is everything the server printed, to show what was sent.
        assertTrue(received.toString(), received.toString().contains("Cookie: sid=") && received.toString().contains("; uid="));
        assertTrue(received.toString().contains("\"app_name\":\"Reactor For Two\",\"package\":\"com.briritec.ReactorForTwopro\",\"version\":\"1.0\""));
        // With no location set, the test expects zero coordinates and an empty country code.
        assertTrue(received.toString().contains("\"latitude\":\"0.0\",\"longitude\":\"0.0\",\"accuracy\":\"0.0\",\"country_code\":\"\""));
        assertTrue(received.toString().contains("\"data\":{\"version\":\"2.2.1\"}"));
        // Each info file holds its one line; the events are sent once, app_install on the first launch only.
        File events = events();
        for (String name : new String[] {"device_info", "app_info", "geo_info"}) {
            // Info files are named by the MD5 of the event name; one line each shows that nothing
            // was appended twice.
            assertEquals(1, Files.readAllLines(new File(events, HashHelper.MD5(name)).toPath()).size());
        }
        // Snapshot of finished requests; the wait below also needs no request to finish after this
        // point, so any extra send would make it time out.
        int answers = answers();
        waitFor(() -> {
            advance(5000);
            // The test reads "DATA All data = 0" as a tick that had nothing to send, and needs two
            // of them.
            return logs("DATA All data = 0") >= 2 && answers() == answers;
        });
        for (String event : new String[] {"device_info", "app_info", "geo_info", "app_start", "app_install"}) {
            // The event name is the failure message, naming the event that was sent twice or
            // never.
            assertEquals(event, 1, received("\"event\":\"" + event + "\""));
        }
        // Successes keep the interval at its 5 s floor.
        waitFor(() -> nextTickIn() > 0);
        // With only successes, the interval stays at exactly 5000 ms.
        assertEquals(5000, nextTickIn());
    }

    @Test
    public void stopEndsTheTicksAndASecondStopOnlyWarns() throws Exception {
        // Waits for a first request to finish, so the stop comes while analytics is running.
        waitFor(() -> answers() > 0);
        // Pausing and then stopping runs the activity's onStop, which the test expects to stop
        // analytics exactly once.
        app.pause().stop();
        assertEquals(1, logs("Analytics is stopped"));
        // Counts tick logs so far; five minutes of clock, with real sleeps between steps, must add
        // none.
        int ticks = logs("next request after");
        for (int i = 0; i < 5; i++) {
            advance(60_000);
            Thread.sleep(50);
        }
        assertEquals(ticks, logs("next request after"));

        // A direct second stop must only warn and leave the "stopped" log at one.
        LifecycleListener.onApplicationStop();
        assertEquals(1, logs("Analytics already stopped!!!"));
        assertEquals(1, logs("Analytics is stopped"));
    }
}
