/*
 * Seeds backup files in the backups folder, as an earlier session would leave them, and checks how
 * a start handles them. A backup must be sent as one array and then deleted, or kept when the send
 * fails or the server rejects it. After a failure it must be retried only once 60 s of clock have
 * passed. With 50 backups, one file must be gone right after start, with no server to receive it.
 */
package com.am.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupSenderTest extends AnalyticsTestCase {

    /**
     * backups() only builds a path, so this field holds no file until append writes one.
     */
    private final File leftover = new File(backups(), "earlier-session");

    @Test
    public void aLeftoverBackupIsSentAsOneArrayAndDeleted() throws Exception {
        append(leftover, "{\"event\":\"old1\"}\n{\"event\":\"old2\"}\n");
        startServer();
        LifecycleListener.onApplicationStart(context);
        waitFor(() -> !leftover.exists());
        // The server prints each event of a batch indented by two spaces, so the two lines in a
        // row show that both events went in one array.
        assertTrue(received.toString(), received.toString().contains("  {\"event\":\"old1\"}\n  {\"event\":\"old2\"}\n"));
    }

    @Test
    public void aBackupThatFailsIsKeptAndRetriedAfterAMinute() throws Exception {
        append(leftover, "{\"event\":\"old1\"}\n");
        LifecycleListener.onApplicationStart(context);
        // No server yet, so the send fails and the file must stay.
        waitFor(() -> logs("send error") == 1);
        assertTrue(leftover.exists());

        startServer();
        // At 59 s of clock the file is still there; the 200 ms real sleep gives an early retry
        // time to show.
        advance(59_000);
        Thread.sleep(200);
        assertTrue(leftover.exists());
        // The last second brings the clock to 60 s, when the retry runs against the now-running
        // server.
        advance(1000);
        waitFor(() -> !leftover.exists());
        assertEquals(1, received("{\"event\":\"old1\"}"));
    }

    @Test
    public void aBackupThatTheServerRejectsIsKept() throws Exception {
        // Not JSON, so the server answers 400 and prints "Rejected".
        append(leftover, "not an event\n");
        startServer();
        LifecycleListener.onApplicationStart(context);
        waitFor(() -> logs("send error") == 1);
        assertTrue(leftover.exists());
        assertEquals(1, received("Rejected"));
    }

    @Test
    public void fiftyBackupsLoseOneFileUnsent() throws Exception {
        for (int i = 0; i < 50; i++) {
            append(new File(backups(), "session-" + i), "{\"event\":\"old\"}\n");
        }
        LifecycleListener.onApplicationStart(context);
        // Counted right after start, without waiting: one of the 50 files is already gone, and no
        // server ran to receive it.
        assertEquals(49, backups().list((dir, name) -> name.startsWith("session-")).length);
    }
}
