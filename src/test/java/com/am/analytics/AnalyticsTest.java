/*
 * Drives Analytics under Robolectric through LifecycleListener and checks the send loop from
 * outside. It covers the backup of a failed batch and its resending, the interval's growth and
 * shrinking, the 500-line cap on a backup, and an unfinished last line in an event file. Ticks run
 * only when advance moves the looper clock, and nextTickIn reads how far off the next one is.
 * Until startServer is called, nothing listens at the stat URL, so requests fail.
 */
package com.am.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends AnalyticsTestCase {

    @Test
    public void aBatchThatFailsIsBackedUpAndResentWithTheNextBatch() throws Exception {
        LifecycleListener.onApplicationStart(context);
        // The backup file is named after the second token of the cookie split on '=' and ';', e.g.
        // "sid=ab; uid=cd" gives "ab".
        File backup = new File(backups(), Analytics.cookieString.split("[=;]")[1]);
        // The test takes a scheduled next tick as the end of the first send, which fails with no
        // server running.
        waitFor(() -> nextTickIn() > 0);
        List<String> backedUp = Files.readAllLines(backup.toPath());
        assertTrue(backedUp.stream().anyMatch(line -> line.contains("\"event\":\"app_install\"")));

        startServer();
        // Moving the clock 10 s runs the next tick, now with a server, which must send every
        // backed-up line exactly once.
        advance(10_000);
        waitFor(() -> nextTickIn() > 0);
        for (String line : backedUp) {
            assertEquals(1, received(line));
        }
        assertFalse(backup.exists());
    }

    @Test
    public void failuresGrowTheIntervalBy5sUpTo60sAndASuccessShrinksIt() throws Exception {
        LifecycleListener.onApplicationStart(context);
        // With no server every tick fails: the first delay is 10 s, each failure adds 5 s, and 60
        // s is the ceiling, reached twice in a row here.
        for (long delay : new long[] {10_000, 15_000, 20_000, 25_000, 30_000, 35_000, 40_000, 45_000, 50_000,
                55_000, 60_000, 60_000}) {
            waitFor(() -> nextTickIn() > 0);
            assertEquals(delay, nextTickIn());
            advance(delay);
        }
        startServer();
        advance(60_000);
        waitFor(() -> nextTickIn() > 0);
        // One success after sitting at 60 s gives 55 s, a 5 s step down.
        assertEquals(55_000, nextTickIn());
    }

    @Test
    public void theBackupKeepsAtMost500Events() throws Exception {
        StringBuilder lines = new StringBuilder();
        // 520 lines, e0 to e519, in one file, to overflow the 500-line cap.
        for (int i = 0; i < 520; i++) {
            lines.append("{\"event\":\"e").append(i).append("\"}\n");
        }
        // This event file lies directly in the statistics folder, beside backups and the events
        // folder, and the test relies on ticks reading it too.
        File gameEvents = new File(statistics(), "game_events");
        append(gameEvents, lines.toString());
        LifecycleListener.onApplicationStart(context);
        File backup = new File(backups(), Analytics.cookieString.split("[=;]")[1]);
        waitFor(() -> nextTickIn() > 0);
        List<String> backedUp = Files.readAllLines(backup.toPath());
        assertEquals(500, backedUp.size());
        // A distinct count of 500 shows that no line was stored twice.
        assertEquals(500, backedUp.stream().distinct().count());

        // A further line while the backup is full; after the next failed tick, seen as the
        // interval reaching 15 s, the backup must be unchanged.
        append(gameEvents, "{\"event\":\"late\"}\n");
        advance(10_000);
        waitFor(() -> nextTickIn() == 15_000);
        assertEquals(backedUp, Files.readAllLines(backup.toPath()));
    }

    @Test
    public void aTrailingIncompleteLineWaitsAndReadLinesAreNotSentAgain() throws Exception {
        startServer();
        LifecycleListener.onApplicationStart(context);
        waitFor(() -> nextTickIn() > 0);
        File gameEvents = new File(statistics(), "game_events");
        // The second event has no newline yet, so it is an unfinished line.
        append(gameEvents, "{\"event\":\"first\"}\n{\"event\":\"sec");
        waitFor(() -> {
            advance(5000);
            return received("\"first\"") == 1;
        });
        // Nothing of the unfinished line has been sent.
        assertEquals(0, received("\"sec"));

        // Completing the line makes it "second"; "first" must still have been received only once.
        append(gameEvents, "ond\"}\n");
        waitFor(() -> {
            advance(5000);
            return received("\"second\"") == 1;
        });
        assertEquals(1, received("\"first\""));
    }
}
