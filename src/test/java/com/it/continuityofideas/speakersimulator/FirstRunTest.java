/*
 * Follows Bss through its first run: what each permission result leads to, the splash activity Vic
 * it starts for a result, the policy or refusal panel it shows, and how its MediaScanner writes
 * .list in the files folder for the PlaylistLoader to group by folder. Tests drive the activity
 * through Robolectric controllers and shadows and read private state by reflection through
 * AppHost.field. Where the app works on its own threads, the test lets real time pass with
 * AppHost.waitFor, which idles the main looper between checks. IntFileStore values such as .raz
 * and poly carry state across launches within one test, because all launches share the
 * application's files folder.
 */
package com.it.continuityofideas.speakersimulator;

import static com.it.continuityofideas.speakersimulator.AppHost.PERMISSIONS;
import static com.it.continuityofideas.speakersimulator.AppHost.child;
import static com.it.continuityofideas.speakersimulator.AppHost.field;
import static com.it.continuityofideas.speakersimulator.AppHost.idle;
import static com.it.continuityofideas.speakersimulator.AppHost.text;
import static com.it.continuityofideas.speakersimulator.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Shorthands for the result arrays that are handed to onRequestPermissionsResult.
     */
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.remove();
    }

    private static ShadowActivity.IntentForResult vicRequest(Bss bss) {
        // This takes the next recorded start from the shadow's queue, so each call consumes one
        // entry.
        ShadowActivity.IntentForResult started = shadowOf(bss).getNextStartedActivityForResult();
        // The result is non-null only if that entry targets Vic. An earlier entry, such as a
        // recorded permission request, makes it null.
        return started != null && started.intent.getComponent() != null
                && started.intent.getComponent().getClassName().equals(Vic.class.getName()) ? started : null;
    }

    private static void assertVisualizerOnAndVicStarted(Bss bss) {
        // The visualizer must be enabled, and the splash must have been started with request code
        // 567456.
        assertTrue(bss.visualizer.getEnabled());
        ShadowActivity.IntentForResult vic = vicRequest(bss);
        assertNotNull(vic);
        assertEquals(567456, vic.requestCode);
    }

    @Test
    public void grantedPermissionsTurnTheVisualizerOnAndStartTheSplash() {
        // Permissions are granted before launch, so Bss goes straight to the visualizer and the
        // splash without asking or waiting for a permission result.
        AppHost.grantAll();
        assertVisualizerOnAndVicStarted(AppHost.launch().get());
    }

    /** A device whose output visualizer refuses to be enabled. */
    @Implements(Visualizer.class)
    public static class RefusingVisualizer extends ShadowVisualizer {
        @Implementation
        protected int native_setEnabled(boolean enabled) {
            return Visualizer.ERROR_INVALID_OPERATION;
        }
    }

    @Test
    @Config(shadows = RefusingVisualizer.class)
    public void aVisualizerThatWillNotStartLeavesTheCallerFree() throws Exception {
        // Permissions are not granted here; enableVisualizer is called directly instead of being
        // reached through a permission result.
        Bss bss = AppHost.launch().get();
        // Off the main thread, so that a caller held for good fails the test instead of hanging it.
        Thread enabling = new Thread(bss::enableVisualizer);
        // A daemon thread that never returns cannot keep the test JVM alive.
        enabling.setDaemon(true);
        enabling.start();
        enabling.join(5000);
        // If the thread is still running after the 5000 ms join, enableVisualizer is blocking its
        // caller, and the test fails.
        assertFalse(enabling.isAlive());
        assertFalse(bss.visualizer.getEnabled());
    }

    @Test
    public void splashScrollsThenFinishesAndIgnoresBack() {
        // setup() takes Vic through create, start, resume and visible.
        ActivityController<Vic> controller = Robolectric.buildActivity(Vic.class).setup();
        Vic vic = controller.get();
        FrameAnimationView speaker = vic.speakerView;
        int width = vic.getResources().getDisplayMetrics().widthPixels;
        int height = vic.getResources().getDisplayMetrics().heightPixels;
        // All three layers are expected to match the display size in pixels.
        for (Bitmap layer : Arrays.asList(speaker.baseBitmap, speaker.movingBitmap, speaker.overlayBitmap)) {
            assertEquals(width, layer.getWidth());
            assertEquals(height, layer.getHeight());
        }

        long start = System.currentTimeMillis();
        // Window focus is what sets the splash going; every elapsed time below is measured from
        // this point.
        controller.windowFocusChanged(true);
        waitFor(() -> System.currentTimeMillis() - start > 1500);
        // After 1.5 s the scroll has still not moved.
        assertEquals(0, (int) field(speaker, "offset"));
        waitFor(() -> (int) field(speaker, "offset") > 0);
        // The offset first moves no earlier than about 2.9 s after focus.
        assertTrue(System.currentTimeMillis() - start >= 2900);
        vic.onBackPressed();
        // Back is ignored: the splash does not finish on it.
        assertFalse(vic.isFinishing());
        waitFor(vic::isFinishing);
        // The splash then finishes by itself, no earlier than about 4.9 s after focus.
        assertTrue(System.currentTimeMillis() - start >= 4900);
    }

    @Test
    public void splashScrollStartedTwiceEndsOnceAcross() {
        // The view is built outside any activity, and its bitmaps are loaded at 100 by 50
        // directly.
        FrameAnimationView speaker = new FrameAnimationView(RuntimeEnvironment.getApplication());
        speaker.loadBitmaps(100, 50);
        speaker.startScroll(true);
        // A second start while the first is running must not change the result: after 2 s the
        // offset is expected to be exactly 150.
        speaker.startScroll(true);
        long start = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - start > 2000);
        assertEquals(150, (int) field(speaker, "offset"));
    }

    @Test
    public void acceptPulseGrowsOnASquareButtonAndTwoPulsesTakeTurns() {
        PulseTextView accept = new PulseTextView(RuntimeEnvironment.getApplication());
        // Laying out and drawing at 200 by 200 gives the view a square size before it animates.
        accept.layout(0, 0, 200, 200);
        accept.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        accept.startAnimation();
        // The animation is started twice, to check that two pulses take turns rather than adding
        // up.
        accept.startAnimation();
        int highest = 0;
        long end = System.currentTimeMillis() + 3000;
        // A busy loop with no sleep samples alpha for 3 s from the test thread, and keeps the
        // highest value seen.
        while (System.currentTimeMillis() < end) {
            highest = Math.max(highest, (int) field(accept, "alpha"));
        }
        // The peak reached over those 3 s must be exactly 50.
        assertEquals(50, highest);
    }

    @Test
    public void splashResultShowsThePolicyOnceAndAcceptRemovesIt() {
        AppHost.grantAll();
        Bss bss = AppHost.launch().get();
        FrameLayout content = bss.contentFrame;
        int before = content.getChildCount();
        // Delivers RESULT_OK to Bss as if Vic had finished, reusing the intent of the recorded
        // start.
        shadowOf(bss).receiveResult(vicRequest(bss).intent, Activity.RESULT_OK, null);

        // The result adds two views to contentFrame; the policy panel is the second of them, at
        // index before + 1.
        assertEquals(before + 2, content.getChildCount());
        View panel = content.getChildAt(before + 1);
        // The header is child 0 of the panel, the text is child 2 and the accept button is child
        // 4.
        assertEquals(bss.getString(R.string.polit), text(child(panel, 0)));
        assertEquals(bss.getString(R.string.politex), text(child(panel, 2)));
        // Once the policy is shown, poly is stored as 1.
        assertEquals(1, new IntFileStore(bss).readInt("poly"));
        PulseTextView accept = (PulseTextView) child(panel, 4);
        assertEquals(bss.getString(R.string.polites), text(accept));
        accept.performClick();
        // Accept removes both added views, so the child count returns to its earlier value.
        assertEquals(before, content.getChildCount());

        // A second launch in the same test reads poly = 1 from the shared files folder, so the
        // same splash result adds nothing.
        Bss again = AppHost.launch().get();
        int count = again.contentFrame.getChildCount();
        shadowOf(again).receiveResult(vicRequest(again).intent, Activity.RESULT_OK, null);
        assertEquals(count, again.contentFrame.getChildCount());
    }

    @Test
    public void refusedAudioBlocksTheAppUntilExit() {
        // Without granted permissions Bss requests them; the code of the last request is fed back
        // with every permission denied.
        Bss bss = AppHost.launch().get();
        FrameLayout overlay = field(bss, "overlayFrame");
        bss.onRequestPermissionsResult(
                shadowOf(bss).getLastRequestedPermission().requestCode, PERMISSIONS, new int[]{DENIED, DENIED, DENIED});

        // The refusal panel lands in overlayFrame at index 1.
        assertEquals(2, overlay.getChildCount());
        View panel = overlay.getChildAt(1);
        assertEquals(bss.getString(R.string.permot), text(child(panel, 0)));
        // While the refusal panel is up, contentFrame does not handle a touch-down, so the rest of
        // the screen stays blocked.
        assertFalse(AppHost.touch(bss.contentFrame, MotionEvent.ACTION_DOWN, 160, 100));
        View exit = child(panel, 2);
        assertEquals(bss.getString(R.string.permnet), text(exit));
        exit.performClick();
        // The only way out is the exit view, and it finishes the activity.
        assertTrue(bss.isFinishing());
    }

    @Test
    public void audioGrantedResultStartsTheSplashAndAnEmptyResultChangesNothing() {
        Bss bss = AppHost.launch().get();
        // The request code is captured before the queue of recorded starts is drained below.
        int code = shadowOf(bss).getLastRequestedPermission().requestCode;
        FrameLayout overlay = field(bss, "overlayFrame");
        // Drops what was recorded so far: Robolectric records the permission request as started.
        while (shadowOf(bss).getNextStartedActivityForResult() != null) {
            continue;
        }

        // An empty grant array, which Android delivers when a request is interrupted, must not
        // create a visualizer, start the splash or show the refusal panel.
        bss.onRequestPermissionsResult(code, PERMISSIONS, new int[0]);
        assertNull(bss.visualizer);
        assertNull(shadowOf(bss).getNextStartedActivityForResult());
        assertEquals(0, overlay.getChildCount());

        // Granting only the first permission, RECORD_AUDIO, is enough to turn the visualizer on
        // and start the splash, with no refusal panel.
        bss.onRequestPermissionsResult(code, PERMISSIONS, new int[]{GRANTED, DENIED, DENIED});
        assertVisualizerOnAndVicStarted(bss);
        assertEquals(0, overlay.getChildCount());
    }

    /** The paths of this host's folder in .list; none while the scanner rewrites it. */
    private List<String> listed(Bss bss) {
        List<String> mine = new ArrayList<>();
        try {
            // The file is read afresh each time; only lines under this host's root are kept, so
            // other folders on /storage do not count.
            for (String line : Files.readAllLines(new File(bss.getFilesDir(), ".list").toPath())) {
                if (line.startsWith(host.root.getPath())) {
                    mine.add(line);
                }
            }
        } catch (IOException missing) {
            // A missing or unreadable file gives an empty list, so any waitFor that compares
            // against it keeps waiting.
            mine.clear();
        }
        return mine;
    }

    @Test
    public void firstScanListsAudioFilesAndLoadsThemOnce() throws Exception {
        Set<String> audio = new HashSet<>();
        // Six lower-case extensions spread over two folders, one of them nested, make up the
        // expected set.
        for (String name : new String[]{"a.mp3", "b.wav", "c.ogg"}) {
            audio.add(host.track("Rock", name));
        }
        for (String name : new String[]{"d.aac", "e.flac", "f.amr"}) {
            audio.add(host.track("Jazz/Live", name));
        }
        // An upper-case .MP3 and a .txt file are added too; the expected count of 6 means neither
        // is picked up.
        host.track("Rock", "SONG.MP3");
        host.track("Jazz/Live", "notes.txt");

        Bss bss = host.startWithLibrary(6);
        // .raz is read as 1 once the first scan has completed.
        waitFor(() -> new IntFileStore(bss).readInt(".raz") == 1);
        // The lists are compared as sets, so the order the scanner writes does not matter.
        waitFor(() -> audio.equals(new HashSet<>(listed(bss))));
        assertEquals(6, host.count(bss));
    }

    @Test
    public void scanPassesOverAFolderThatCannotBeListed() throws Exception {
        String song = host.track("Open", "song.mp3");
        File open = new File(host.folder("Open"));
        // This folder claims to be a directory, but listFiles returns null for it, as it would for
        // a folder that cannot be read.
        File locked = new File(host.root, "Locked") {
            public boolean isDirectory() {
                return true;
            }

            public File[] listFiles() {
                return null;
            }
        };
        Bss bss = AppHost.launch().get();
        // Both orders are tried, so the null listing must neither stop the scan nor cause the
        // readable folder after it to be skipped.
        for (File[] folders : new File[][]{{locked, open}, {open, locked}}) {
            File top = new File(host.root.getPath()) {
                public File[] listFiles() {
                    return folders;
                }
            };
            // MediaScanner is an inner class, so it needs a Bss instance; a new scanner each round
            // starts with empty mediaPaths.
            Bss.MediaScanner scanner = bss.new MediaScanner();
            // scanDirectory is called by reflection, synchronously on the test thread.
            ReflectionHelpers.callInstanceMethod(scanner, "scanDirectory", ClassParameter.from(File.class, top));
            assertEquals(Arrays.asList(song), scanner.mediaPaths);
        }
    }

    @Test
    public void emptyLibraryKeepsTheScanningTextAndPlayDoesNothing() {
        AppHost.grantAll();
        Bss bss = AppHost.launch().get();
        long scanned = System.currentTimeMillis();
        // After the scan flag is set, the test waits a further 500 ms, so a load that arrived late
        // would still show up before the checks.
        waitFor(() -> new IntFileStore(bss).readInt(".raz") == 1 && System.currentTimeMillis() - scanned > 500);
        assertEquals(bss.getString(R.string.scans), text(field(bss, "trackNameView")));
        // The play button is child 1 of the control panel's child 2.
        View play = child(field(bss, "controlPanel"), 2, 1);
        play.performClick();
        assertFalse(((MediaPlayer) field(bss, "mediaPlayer")).isPlaying());
        // Pressing play with an empty library leaves the player stopped and keeps the play icon on
        // top.
        assertEquals(R.drawable.play, AppHost.drawable(play, 1));
    }

    @Test
    public void laterStartLoadsTheSavedListFirstAndRescans() throws Exception {
        String a1 = host.track("A", "one.mp3");
        String a2 = host.track("A", "two.mp3");
        String b1 = host.track("B", "three.mp3");
        String gone = host.folder("Old") + "gone.mp3";
        Application app = RuntimeEnvironment.getApplication();
        // .raz = 1 marks an earlier scan, so the saved .list written next is loaded first.
        new IntFileStore(app).writeInt(".raz", 1);
        // The saved list interleaves a path in the Old folder, which does not exist on disk,
        // between the two A tracks.
        Files.write(new File(app.getFilesDir(), ".list").toPath(), Arrays.asList(a1, gone, a2, b1));

        // The count of 4 includes the missing file, because the saved list is loaded as written.
        Bss bss = host.startWithLibrary(4);
        // folderNames gives each folder's index into trackGroups; A's two paths stay together and
        // in list order, even with another path between them.
        assertEquals(Arrays.asList(a1, a2), bss.trackGroups.get(bss.folderNames.indexOf(host.folder("A"))));
        assertEquals(Arrays.asList(b1), bss.trackGroups.get(bss.folderNames.indexOf(host.folder("B"))));
        assertEquals(Arrays.asList(gone), bss.trackGroups.get(bss.folderNames.indexOf(host.folder("Old"))));
        // The first track of the first group is the one shown.
        assertEquals("one.mp3", text(field(bss, "trackNameView")));
        // The rescan rewrites .list without the missing path.
        waitFor(() -> new HashSet<>(Arrays.asList(a1, a2, b1)).equals(new HashSet<>(listed(bss))));
    }

    @Test
    public void intFileStoreReadsZeroWhenMissingOrEmptyAndKeepsTheLatestValue() throws Exception {
        IntFileStore store = new IntFileStore(RuntimeEnvironment.getApplication());
        // A missing file and a zero-length file both read as 0.
        assertEquals(0, store.readInt("missing"));
        new File(store.filesDir + "empty").createNewFile();
        assertEquals(0, store.readInt("empty"));
        store.writeInt("fon", 3);
        store.writeInt("fon", 2);
        // The second write replaces the first, so the latest value is the one read.
        assertEquals(2, store.readInt("fon"));
    }

    @Test
    public void loaderKeepsAFoldersPathsTogetherWhenOthersComeBetween() throws Exception {
        Bss bss = AppHost.launch().get();
        Files.write(new File(bss.getFilesDir(), ".list").toPath(),
                Arrays.asList("/x/A/1.mp3", "/x/B/1.mp3", "/x/A/2.mp3", "/x/C/1.mp3", "/x/B/2.mp3"));
        // run() executes synchronously on the test thread, straight from the hand-written .list.
        bss.new PlaylistLoader().run();
        // Folders keep the order in which they first appear, with a trailing slash. A, B, A, C, B
        // groups as A with 2 paths, B with 2 and C with 1.
        assertEquals(Arrays.asList("/x/A/", "/x/B/", "/x/C/"), bss.folderNames);
        assertEquals(Arrays.asList("/x/A/1.mp3", "/x/A/2.mp3"), bss.trackGroups.get(0));
        assertEquals(Arrays.asList("/x/B/1.mp3", "/x/B/2.mp3"), bss.trackGroups.get(1));
        // Runs whatever the loader posted to the main looper, so nothing pending is left over.
        idle();
    }
}
