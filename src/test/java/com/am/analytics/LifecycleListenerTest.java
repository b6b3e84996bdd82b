package com.am.analytics;

import static com.am.analytics.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LifecycleListenerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        LifecycleListener.onApplicationStop();
    }

    @Test
    public void startClearsTheEventsFolderKeepsBackupsAndStartsFromTheConfigs() throws Exception {
        File stale = new File(events(context), "stale");
        File backup = new File(backups(context), "earlier-session");
        append(stale, "{\"event\":\"stale\"}\n");
        append(backup, "{\"event\":\"kept\"}\n");

        LifecycleListener.onApplicationStart(context, "ignored", "ignored", "ignored", "ignored");

        assertFalse(stale.exists());
        assertTrue(backup.exists());
        assertEquals("reactor_for_two_pro", Analytics.innerId);
        assertEquals("http://localhost:8731/stat", Analytics.URL);
        File[] written = events(context).listFiles((dir, name) -> !name.equals("stale"));
        List<String> appStart = null;
        for (File file : written) {
            List<String> lines = Files.readAllLines(file.toPath());
            if (lines.get(0).contains("\"event\":\"app_start\"")) {
                appStart = lines;
            }
        }
        assertEquals(1, appStart.size());
        assertTrue(appStart.get(0).contains("\"inner_id\":\"reactor_for_two_pro\""));
        assertTrue(appStart.get(0).contains("\"data\":{\"version\":\"2.2.1\"}"));
    }

    @Test
    public void secondStartWarnsAndARestartSendsNoSecondInstall() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        HttpServer server = startServer(context, received);
        try {
            LifecycleListener.onApplicationStart(context);
            LifecycleListener.onApplicationStart(context);
            assertEquals(1, logs("Analytics already started!!!"));
            assertEquals(1, logs("init"));
            waitFor(() -> count(received, "app_install") == 1 && count(received, "app_start") == 1);

            LifecycleListener.onApplicationStop();
            LifecycleListener.onApplicationStart(context);
            waitFor(() -> {
                advance(5000);
                return count(received, "app_start") == 2;
            });
            assertEquals(1, count(received, "app_install"));
            // Each start is a new session.
            long sessions = received.toString().lines().filter(line -> line.contains("Cookie: sid="))
                    .map(line -> line.substring(line.indexOf("sid="))).distinct().count();
            assertEquals(2, sessions);
        } finally {
            server.stop(0);
        }
    }
}
