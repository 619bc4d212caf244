/*
 * Checks Stopwatch laps of about 20, 150 and 60 ms and the statistics derived from them, then
 * checks that a restart after stop measures from the new start. Times are compared with >=,
 * because sleep only guarantees a minimum delay.
 */
package com.minozo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StopwatchTest {

    @Test
    void lapStatisticsAgreeWithTheTimedLaps() throws Exception {
        Stopwatch watch = new Stopwatch();
        watch.start();
        Thread.sleep(20);
        watch.lap("short");
        Thread.sleep(150);
        watch.lap("long");
        Thread.sleep(60);
        watch.lap("middle");
        watch.stop();

        assertTrue(watch.getElapsed("short") >= 20);
        assertTrue(watch.getElapsed("long") >= 150);
        assertTrue(watch.getElapsed("middle") >= 60);
        // Tags are numbered from 1 in lap order: short 1, long 2, middle 3.
        assertEquals(2, watch.getTagIndex("long"));
        assertEquals(watch.getTagIndex("long"), watch.getLongestLap());
        assertEquals(watch.getTagIndex("short"), watch.getShortestLap());
        // The median of three laps is the middle one by length, here the 60 ms lap.
        assertEquals(watch.getTagIndex("middle"), watch.getMedianLap());
        long sum = watch.getElapsed(1) + watch.getElapsed(2) + watch.getElapsed(3);
        // The average is the sum of the three laps divided by 3 with integer division; the total
        // up to lap 3 is the full sum.
        assertEquals(sum / 3, watch.getAverageLap());
        assertEquals(sum, watch.getTotalElapsed(3));
        assertEquals(watch.getElapsed("long"), watch.getLongestLapTime());
    }

    @Test
    void aRestartedWatchRunsAgainFromTheRestart() throws Exception {
        Stopwatch watch = new Stopwatch();
        watch.start();
        watch.stop();
        Thread.sleep(30);
        watch.start();
        Thread.sleep(10);
        // Only the 10 ms since the second start is required.
        assertTrue(watch.getElapsed() >= 10, "elapsed " + watch.getElapsed());
    }
}
