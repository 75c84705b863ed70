/*
 * Robolectric tests for the Bss player screen: each test starts the activity over a library of two
 * folders, A with four mp3 tracks and B with three ogg tracks. The tests then click or touch its
 * views and check the MediaPlayer shadow, the shown track name and which rows carry the marker
 * drawable. Private state such as folderIndex, trackIndex, the player and the panels is read by
 * field name through AppHost.field, so renaming those fields breaks these tests.
 */
package com.it.continuityofideas.speakersimulator;

import static com.it.continuityofideas.speakersimulator.AppHost.child;
import static com.it.continuityofideas.speakersimulator.AppHost.drawable;
import static com.it.continuityofideas.speakersimulator.AppHost.field;
import static com.it.continuityofideas.speakersimulator.AppHost.idleFor;
import static com.it.continuityofideas.speakersimulator.AppHost.text;
import static com.it.continuityofideas.speakersimulator.AppHost.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * A new instance, and so a new host, is made for each test; tearDown removes it, so every test
     * starts from the same library.
     */
    private final AppHost host = new AppHost();
    private Bss bss;
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        for (String name : new String[]{"a1.mp3", "a2.mp3", "a3.mp3", "a4.mp3"}) {
            host.track("A", name);
        }
        for (String name : new String[]{"b1.ogg", "b2.ogg", "b3.ogg"}) {
            host.track("B", name);
        }
        // The completion tests size their waits against this length: waiting 10500 ms runs past
        // one 10000 ms track.
        AppHost.playable(10000);
        bss = host.startWithLibrary(7);
        // Fetched once after start; later asserts expect the activity to keep this same
        // MediaPlayer object across track changes.
        player = field(bss, "mediaPlayer");
    }

    @After
    public void tearDown() {
        host.remove();
    }

    private int folderIndex() {
        return field(bss, "folderIndex");
    }

    private int trackIndex() {
        return field(bss, "trackIndex");
    }

    private List<String> folder(int index) {
        return bss.trackGroups.get(index);
    }

    /**
     * Checks three things together: the player runs, its data source is exactly the given path,
     * and the name label shows what getFileName gives for that path.
     */
    private void assertPlaying(String path) {
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        assertEquals(bss.getFileName(path), text(field(bss, "trackNameView")));
    }

    /**
     * Clicks the view reached by child indices 1 then 0 inside the drawer layout, which fills
     * folderViews.
     */
    private void openFolders() {
        child(field(bss, "drawerLayout"), 1, 0).performClick();
    }

    /**
     * A row counts as marked when its third child shows pleshka, and every other row must show
     * proza; passing -1 matches no row, so it asserts that none is marked.
     */
    private void assertMarked(List<? extends View> rows, int marked) {
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(i == marked ? R.drawable.pleshka : R.drawable.proza, drawable(rows.get(i), 2));
        }
    }

    /**
     * Children of the control panel's third child, used as previous (0), play (1) and next (2).
     */
    private View control(int index) {
        return child(field(bss, "controlPanel"), 2, index);
    }

    @Test
    public void folderPanelListsFoldersAndMarksTheCurrentOne() {
        openFolders();
        assertEquals(bss.folderNames.size(), bss.folderViews.size());
        for (int i = 0; i < bss.folderViews.size(); i++) {
            assertEquals(bss.folderNames.get(i), text(bss.folderViews.get(i)));
        }
        assertMarked(bss.folderViews, folderIndex());
    }

    @Test
    public void trackListMarksTheCurrentTrackAndBackMarksTheCurrentFolder() {
        openFolders();
        int current = folderIndex();
        // With two folders the other index is 1 - current: 0 gives 1 and 1 gives 0.
        int other = 1 - current;
        bss.folderViews.get(current).performClick();
        assertEquals(folder(current).size(), bss.trackViews.size());
        for (int i = 0; i < bss.trackViews.size(); i++) {
            assertEquals(bss.getFileName(folder(current).get(i)), text(bss.trackViews.get(i)));
        }
        assertMarked(bss.trackViews, trackIndex());
        // Child 0,0 of the first track panel acts as back: after the second press both trackPanels
        // and trackViews are empty.
        child(bss.trackPanels.get(0), 0, 0).performClick();

        bss.folderViews.get(other).performClick();
        // The current track belongs to the current folder, so another folder's list shows no mark.
        assertMarked(bss.trackViews, -1);
        // Tapping a track in the other folder makes that folder current, so back then marks it in
        // the folder list.
        bss.trackViews.get(1).performClick();
        child(bss.trackPanels.get(0), 0, 0).performClick();
        assertTrue(bss.trackPanels.isEmpty() && bss.trackViews.isEmpty());
        assertMarked(bss.folderViews, other);
    }

    @Test
    public void tappingATrackPlaysItFromTheListShown() {
        openFolders();
        int other = 1 - folderIndex();
        bss.folderViews.get(other).performClick();
        bss.trackViews.get(2).performClick();
        assertPlaying(folder(other).get(2));
        assertEquals(other, folderIndex());
        // Once playing, the play button's second child switches to the stop drawable.
        assertEquals(R.drawable.stop, drawable(field(bss, "playButton"), 1));
        assertMarked(bss.trackViews, 2);

        bss.trackViews.get(0).performClick();
        assertPlaying(folder(other).get(0));
        assertMarked(bss.trackViews, 0);
    }

    @Test
    public void playButtonStopsAndRestartsTheCurrentTrack() {
        View play = control(1);
        play.performClick();
        assertPlaying(folder(folderIndex()).get(0));
        assertEquals(R.drawable.stop, drawable(play, 1));
        // After 3000 ms of play, stop and play again start from position 0, so stopping does not
        // keep the position.
        idleFor(3000);
        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.play, drawable(play, 1));
        play.performClick();
        assertPlaying(folder(folderIndex()).get(0));
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void previousAndNextMoveWithinTheFolder() {
        List<String> tracks = folder(folderIndex());
        View previous = control(0);
        View next = control(2);
        // A press shows the neon drawable and the release restores it and moves; while stopped,
        // next only sets trackIndex to 1 and does not start playback.
        touch(next, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(R.drawable.mover_neon, drawable(next, 1));
        touch(next, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(R.drawable.mover, drawable(next, 1));
        assertEquals(1, trackIndex());
        assertFalse(player.isPlaying());

        control(1).performClick();
        // Playing from index 1, each further next plays the following track; one past the last
        // wraps to index 0.
        for (int i = 2; i < tracks.size(); i++) {
            touch(next, MotionEvent.ACTION_UP, 1, 1);
            assertPlaying(tracks.get(i));
        }
        touch(next, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(0, trackIndex());
        assertPlaying(tracks.get(0));

        // Three seconds into the track, previous restarts it: the index stays 0 and the position
        // returns to 0.
        idleFor(3000);
        touch(previous, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(R.drawable.movel_neon, drawable(previous, 1));
        touch(previous, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(R.drawable.movel, drawable(previous, 1));
        assertEquals(0, trackIndex());
        assertEquals(0, player.getCurrentPosition());
        // Right after next moves to index 1, previous steps back to index 0 instead of restarting.
        touch(next, MotionEvent.ACTION_UP, 1, 1);
        touch(previous, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(0, trackIndex());
        assertPlaying(tracks.get(0));
    }

    @Test
    public void completionPlaysTheNextTrackOfTheFolderAndStopsAfterTheLast() {
        openFolders();
        // The folder is found by name in folderNames, so the test does not depend on folder order.
        int a = bss.folderNames.indexOf(host.folder("A"));
        bss.folderViews.get(a).performClick();
        // Starting at index 2 of A's four tracks, one track length later index 3 plays and is
        // marked; after that last track ends nothing plays, with no wrap to the first.
        bss.trackViews.get(2).performClick();
        idleFor(10500);
        assertPlaying(folder(a).get(3));
        assertMarked(bss.trackViews, 3);
        idleFor(10500);
        assertFalse(player.isPlaying());
    }

    @Test
    public void completionLeavesAnotherFoldersListUnmarked() {
        openFolders();
        int a = bss.folderNames.indexOf(host.folder("A"));
        bss.folderViews.get(a).performClick();
        bss.trackViews.get(0).performClick();
        // Back, then opening B, leaves A playing while B's list is on screen.
        child(bss.trackPanels.get(0), 0, 0).performClick();
        bss.folderViews.get(bss.folderNames.indexOf(host.folder("B"))).performClick();
        idleFor(10500);
        // Completion still advances within A, and B's rows stay unmarked.
        assertPlaying(folder(a).get(1));
        assertMarked(bss.trackViews, -1);
    }

    @Test
    public void seekBarShowsTimesFollowsPlaybackAndSeeksWhileDragged() {
        // 3725000 ms is 1 h 2 min 5 s, shown as 01:02:05; after 65000 ms the elapsed label reads
        // 00:01:05.
        AppHost.playable(3725000);
        control(1).performClick();
        idleFor(65000);
        LinearLayout times = (LinearLayout) child(field(bss, "controlPanel"), 1);
        Bss.SeekBarView bar = (Bss.SeekBarView) times.getChildAt(1);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888));
        // Drawn before endX and progressX are read; progress is expected at endX * 65000 / 3725000
        // of the bar.
        bar.draw(canvas);
        assertEquals("00:01:05", text(times.getChildAt(0)));
        assertEquals("01:02:05", text(times.getChildAt(2)));
        float end = field(bar, "endX");
        assertEquals(end * 65000 / 3725000, (float) field(bar, "progressX"), 0.01f);

        // A move to half of endX seeks the player to 3725000 / 2 = 1862500 ms, give or take 1 ms.
        touch(bar, MotionEvent.ACTION_MOVE, end / 2, 1);
        AppHost.idle();
        assertEquals(3725000 / 2, player.getCurrentPosition(), 1);
        // While the finger is down, the bar stays at the dragged position even though 20000 ms
        // play.
        idleFor(20000);
        bar.draw(canvas);
        assertEquals(end / 2, (float) field(bar, "progressX"), 0.01f);
        // After release the bar follows playback again: 1862500 + 20000 = 1882500 ms of 3725000.
        touch(bar, MotionEvent.ACTION_UP, end / 2, 1);
        bar.draw(canvas);
        assertEquals(end * (3725000 / 2 + 20000) / 3725000, (float) field(bar, "progressX"), 0.01f);
    }

    @Test
    public void fileNameIsTheTextAfterTheLastSlash() {
        // Both a path and a bare name give the text after the last slash, and the whole string
        // when there is none.
        assertEquals("a.mp3", bss.getFileName("/storage/music/a.mp3"));
        assertEquals("a.mp3", bss.getFileName("a.mp3"));
    }
}
