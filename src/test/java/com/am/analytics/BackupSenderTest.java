package com.am.analytics;

import static com.am.analytics.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupSenderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final File leftover = new File(backups(context), "earlier-session");
    private HttpServer server;

    @After
    public void stop() {
        LifecycleListener.onApplicationStop();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void aLeftoverBackupIsSentAsOneArrayAndDeleted() throws Exception {
        append(leftover, "{\"event\":\"old1\"}\n{\"event\":\"old2\"}\n");
        server = startServer(context, received);
        LifecycleListener.onApplicationStart(context);
        waitFor(() -> !leftover.exists());
        assertTrue(received.toString(), received.toString().contains("  {\"event\":\"old1\"}\n  {\"event\":\"old2\"}\n"));
    }

    @Test
    public void aBackupThatFailsIsKeptAndRetriedAfterAMinute() throws Exception {
        append(leftover, "{\"event\":\"old1\"}\n");
        LifecycleListener.onApplicationStart(context);
        waitFor(() -> logs("send error") == 1);
        assertTrue(leftover.exists());

        server = startServer(context, received);
        advance(59_000);
        Thread.sleep(200);
        assertTrue(leftover.exists());
        advance(1000);
        waitFor(() -> !leftover.exists());
        assertEquals(1, count(received, "{\"event\":\"old1\"}"));
    }

    @Test
    public void aBackupThatTheServerRejectsIsKept() throws Exception {
        append(leftover, "not an event\n");
        server = startServer(context, received);
        LifecycleListener.onApplicationStart(context);
        waitFor(() -> logs("send error") == 1);
        assertTrue(leftover.exists());
        assertEquals(1, count(received, "Rejected"));
    }

    @Test
    public void fiftyBackupsLoseOneFileUnsent() throws Exception {
        for (int i = 0; i < 50; i++) {
            append(new File(backups(context), "session-" + i), "{\"event\":\"old\"}\n");
        }
        LifecycleListener.onApplicationStart(context);
        assertEquals(49, backups(context).list((dir, name) -> name.startsWith("session-")).length);
    }
}
