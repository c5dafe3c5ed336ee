package app.cynovia.reader.extras;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlaybackTimeUtilsTest {

    private final PlaybackTimeUtils utils = new PlaybackTimeUtils();

    @Test
    public void progressAndPositionsWorkInWholeSeconds() {
        assertEquals(25, utils.getProgressPercent(30500, 120000));
        assertEquals(100, utils.getProgressPercent(120000, 120000));
        assertEquals(62000, utils.percentOfDuration(50, 125500));
        assertEquals(0, utils.percentOfDuration(0, 125500));
    }

    @Test
    public void durationsShowHoursOnlyWhenThereAreAny() {
        assertEquals("1:2:05", utils.formatDuration(3725000));
        assertEquals("0:59", utils.formatDuration(59999));
        assertEquals("12:30", utils.formatDuration(750000));
    }
}
