/*
 * Converts millisecond playback positions and durations into whole-second percentages, seek
 * offsets and clock-style text.
 */
package app.cynovia.reader.extras;

public class PlaybackTimeUtils {


    public int getProgressPercent(long playBackTime, long duration) {
        // Both values are truncated to whole seconds first, so 30500 of 120000 ms gives 30 / 120 =
        // 25.
        return (int) (((int) (playBackTime / 1000) / (double) (int) (duration / 1000)) * 100);
    }

    public String formatDuration(long duration) {

        int hours = (int) (duration / (1000 * 60 * 60));
        int minutes = (int) (duration % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((duration % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        String result = "";

        if (hours > 0) {
            result += hours + ":";
        }

        // Minutes are never zero-padded, so 3725000 ms gives "1:2:05".
        result += minutes + ":";

        if (seconds < 10) {
            result += "0" + seconds;
        } else {
            result += seconds + "";
        }

        return result;
    }

    public int percentOfDuration(int percent, int duration) {

        int sec = duration / 1000;

        return (int) ((percent / (double) 100) * sec) * 1000;
    }
}
