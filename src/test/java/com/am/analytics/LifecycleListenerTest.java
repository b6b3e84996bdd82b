/*
 * Checks what a start does to the files and to static state, and how a repeated start and a
 * restart behave. The events folder must be emptied while backups stay. Analytics.innerId and
 * Analytics.URL must come from the asset configs, and exactly one app_start line must be written.
 * A second start must only warn, and a restart must send app_start again but app_install only
 * once, under a new session cookie.
 */
package com.am.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LifecycleListenerTest extends AnalyticsTestCase {

    @Test
    public void startClearsTheEventsFolderKeepsBackupsAndStartsFromTheConfigs() throws Exception {
        File stale = new File(events(), "stale");
        File backup = new File(backups(), "earlier-session");
        append(stale, "{\"event\":\"stale\"}\n");
        append(backup, "{\"event\":\"kept\"}\n");

        // The four extra arguments are passed as "ignored"; the asserts below expect the id and
        // URL from the asset configs instead.
        LifecycleListener.onApplicationStart(context, "ignored", "ignored", "ignored", "ignored");

        assertFalse(stale.exists());
        assertTrue(backup.exists());
        assertEquals("reactor_for_two_pro", Analytics.innerId);
        assertEquals("http://localhost:8731/stat", Analytics.URL);
        List<String> appStart = new ArrayList<>();
        // app_start is searched for in every file of the events folder, so the test does not
        // depend on which file it lands in.
        for (File file : events().listFiles()) {
            for (String line : Files.readAllLines(file.toPath())) {
                if (line.contains("\"event\":\"app_start\"")) {
                    appStart.add(line);
                }
            }
        }
        assertEquals(1, appStart.size());
        // The line carries the inner id from the build config.
        assertTrue(appStart.get(0).contains("\"inner_id\":\"reactor_for_two_pro\""));
        assertTrue(appStart.get(0).contains("\"data\":{\"version\":\"2.2.1\"}"));
    }

    @Test
    public void secondStartWarnsAndARestartSendsNoSecondInstall() throws Exception {
        // The server starts first, so sends succeed and received counts each event.
        startServer();
        LifecycleListener.onApplicationStart(context);
        LifecycleListener.onApplicationStart(context);
        assertEquals(1, logs("Analytics already started!!!"));
        // A single "init" log shows that the second start did no setup of its own.
        assertEquals(1, logs("init"));
        waitFor(() -> {
            advance(5000);
            return received("app_install") == 1 && received("app_start") == 1;
        });

        LifecycleListener.onApplicationStop();
        // Stop and start again in the same test; the preferences remain, so the test expects no
        // second app_install.
        LifecycleListener.onApplicationStart(context);
        waitFor(() -> {
            advance(5000);
            return received("app_start") == 2;
        });
        assertEquals(1, received("app_install"));
        // Each start is a new session.
        long sessions = received.toString().lines().filter(line -> line.contains("Cookie: sid="))
                .map(line -> line.substring(line.indexOf("sid="))).distinct().count();
        // The count takes the cookie text from "sid=" on each printed batch line; two distinct
        // values mean the restart used a new session id.
        assertEquals(2, sessions);
    }
}
