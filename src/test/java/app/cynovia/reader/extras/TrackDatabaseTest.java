package app.cynovia.reader.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackDatabaseTest {

    private TrackDatabase tracks;

    @Before
    public void fillCatalogue() {
        Context context = RuntimeEnvironment.getApplication();
        tracks = new TrackDatabase(context);
        tracks.getTrackCount(0); // creates main.db with its tables
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("main.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("insert into albums (id, title, variable) values (1, 'First', 'first'), (2, 'Second', 'second')");
        db.execSQL("insert into tracks (id, album_id, title, file_name, file_length, rewarded) values "
                + "(1, 1, 'One', 'one.mp3', 60, 0), (2, 2, 'Two', 'two.mp3', 70, 1), (3, 2, 'Three', 'three.mp3', 80, 0)");
        db.close();
    }

    private int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void selectorsAndCounts() {
        assertEquals(3, count(tracks.getTracksByFilter(0)));
        assertEquals(2, count(tracks.getTracksByFilter(2)));
        assertEquals(3, tracks.getTrackCount(0));
        assertEquals(2, tracks.getTrackCount(2));
        assertEquals(0, tracks.getTrackCount(-2));
        assertEquals("Second", tracks.getAlbumTitle(2));
        assertEquals("", tracks.getAlbumTitle(9));
        assertEquals("second", tracks.getAlbumVariable(2));
        assertEquals("second", tracks.getTrackAlbumVariable(3));
        assertTrue(tracks.isRewarded(2));
        assertFalse(tracks.isRewarded(3));
    }

    @Test
    public void favouritesComeAndGo() {
        tracks.addFavourite(3);
        assertTrue(tracks.isFavourite(3));
        assertEquals(1, tracks.getTrackCount(-1));
        Cursor favourites = tracks.getTracksByFilter(-1);
        favourites.moveToFirst();
        assertEquals(3, favourites.getInt(0));
        favourites.close();
        tracks.removeFavourite(3);
        assertFalse(tracks.isFavourite(3));
        assertEquals(0, tracks.getTrackCount(-1));
    }

    @Test
    public void nextAndPreviousWrapAround() {
        assertEquals(2, tracks.getPreviousTrackId(1));
        assertEquals(1, tracks.getPreviousTrackId(3));
        assertEquals(3, tracks.getNextTrackId(1));
        assertEquals(2, tracks.getNextTrackId(3));
    }

    @Test
    public void playStatsFeedTheMostPlayedAndRecentSelectors() {
        tracks.incrementPlayCount(3);
        tracks.incrementPlayCount(3);
        tracks.incrementPlayCount(1);
        tracks.incrementPlayTime(3);
        tracks.updateLastPlayed(2);
        assertEquals(2, tracks.getTrackCount(-2));
        Cursor mostPlayed = tracks.getTracksByFilter(-2);
        mostPlayed.moveToFirst();
        assertEquals(3, mostPlayed.getInt(0));
        assertEquals(2, mostPlayed.getInt(mostPlayed.getColumnIndex("play_count")));
        assertEquals(1, mostPlayed.getInt(mostPlayed.getColumnIndex("play_time")));
        mostPlayed.close();
        assertEquals(1, tracks.getTrackCount(-3));
    }

    @Test
    public void offlineMarksSelectTheAlbumUntilDownloaded() {
        tracks.markOffline(2, 1);
        assertEquals(2, count(tracks.getOfflineTracks()));
        tracks.markDownloaded(2);
        assertEquals(1, count(tracks.getOfflineTracks()));
        tracks.markOffline(2, 0);
        assertEquals(0, count(tracks.getOfflineTracks()));
    }
}
