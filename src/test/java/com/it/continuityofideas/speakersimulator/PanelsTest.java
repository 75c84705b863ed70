/*
 * Exercises Bss after two playable tracks have loaded. The test opens drawer rows into panels in
 * overlayFrame, makes choices that are saved and then restored by a fresh launch, feeds visualizer
 * captures into the wave and speaker views, and toggles the controls by tapping. setUp must finish
 * before any test body, because the tests rely on both tracks being counted and on granted
 * permissions. start() can be called again mid-test to relaunch, and it replaces controller, bss
 * and overlay, so later reads see the new activity. Animated scrolls are advanced by hand through
 * settle, because the tests run no draw passes.
 */
package com.it.continuityofideas.speakersimulator;

import static com.it.continuityofideas.speakersimulator.AppHost.child;
import static com.it.continuityofideas.speakersimulator.AppHost.field;
import static com.it.continuityofideas.speakersimulator.AppHost.idle;
import static com.it.continuityofideas.speakersimulator.AppHost.tap;
import static com.it.continuityofideas.speakersimulator.AppHost.text;
import static com.it.continuityofideas.speakersimulator.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

    /**
     * A fresh folder is made for each test instance and removed in tearDown.
     */
    private final AppHost host = new AppHost();
    private ActivityController<Bss> controller;
    private Bss bss;
    private FrameLayout overlay;

    @Before
    public void setUp() throws Exception {
        host.track("Album", "one.mp3");
        host.track("Album", "two.mp3");
        // The two empty files play for 10 s each through the MediaPlayer shadow; permissions are
        // granted so that no refusal panel appears.
        AppHost.playable(10000);
        AppHost.grantAll();
        start();
        // Waits until both tracks of this host's folder have been loaded.
        waitFor(() -> host.count(bss) == 2);
    }

    private void start() {
        controller = AppHost.launch();
        bss = controller.get();
        overlay = field(bss, "overlayFrame");
    }

    @After
    public void tearDown() {
        host.remove();
    }

    private DrawerLayout drawer() {
        return field(bss, "drawerLayout");
    }

    /** Steps a view's animated scroll, which settles only in draw passes, while the clock runs. */
    private static void settle(View view) {
        // Forty steps of 16 ms move the clock 640 ms. computeScroll is called by hand because no
        // draw pass runs here.
        for (int i = 0; i < 40; i++) {
            AppHost.idleFor(16);
            view.computeScroll();
        }
    }

    /** Drawer row 0 folders, 1 speaker, 2 colour, 3 about; returns the panel it opened. */
    private View row(int index) {
        // Rows sit at even child indices of the drawer's child 1, so row n is child 2n.
        child(drawer(), 1, index * 2).performClick();
        // The panel the row opens is taken from overlay index 1.
        return overlay.getChildAt(1);
    }

    private int resId(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void menuButtonOpensTheDrawerAndEachRowClosesItAndOpensItsPanel() {
        for (int i = 0; i < 4; i++) {
            // The menu button is the first child of menuScroll's first child.
            child(bss.menuScroll, 0, 0).performClick();
            settle(drawer());
            assertTrue(drawer().isDrawerOpen(Gravity.START));
            View panel = row(i);
            settle(drawer());
            assertFalse(drawer().isDrawerVisible(Gravity.START));
            assertEquals(2, overlay.getChildCount());
            // Opening another row while a panel is up must keep the first panel: the count stays 2
            // and index 1 is the same view.
            row((i + 1) % 4);
            assertEquals(2, overlay.getChildCount());
            assertSame(panel, overlay.getChildAt(1));
            // Back closes the panel, so the next round starts with an empty overlay.
            bss.onBackPressed();
        }
    }

    @Test
    public void speakerModeIsShownSavedAndRestored() {
        SpectrumView speaker = field(bss, "speakerView");
        View background = field(bss, "backgroundLayout");
        assertEquals(1, (int) field(speaker, "mode"));
        // By default the speaker is in mode 1, with the korpus3 background.
        assertEquals(R.drawable.korpus3, resId(background));
        View list = child(row(1), 2, 0);
        for (int i = 0; i < 3; i++) {
            // Entry i of the list carries mode i + 1 and a loaded image.
            assertEquals(i + 1, (int) field(child(list, i), "mode"));
            assertNotNull(((ModeImageView) child(list, i)).image);
        }
        // Choosing the second entry closes the panel, switches to mode 2 with the kolonka1
        // background and stores 2 under fon.
        child(list, 1).performClick();
        assertEquals(0, overlay.getChildCount());
        assertEquals(2, (int) field(speaker, "mode"));
        assertEquals(R.drawable.kolonka1, resId(background));
        assertEquals(2, bss.loadSetting("fon"));

        // Relaunching in the same test must read fon back and restore mode 2 together with its
        // background.
        start();
        assertEquals(2, (int) field(field(bss, "speakerView"), "mode"));
        assertEquals(R.drawable.kolonka1, resId(field(bss, "backgroundLayout")));
    }

    @Test
    public void colourSwatchesColourTheWaveAndTheChoiceIsRestored() {
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.CYAN};
        int[] swatches = {R.drawable.spred, R.drawable.spgreen, R.drawable.spblue, R.drawable.spbel, R.drawable.spcian};
        for (int i = 0; i < 5; i++) {
            // The row is reopened on every pass, because each choice closes its panel.
            View swatch = child(row(2), 2, 0, i);
            assertEquals(swatches[i], resId(swatch));
            swatch.performClick();
            assertEquals(0, overlay.getChildCount());
            assertEquals(colours[i], (int) field(field(bss, "waveformView"), "strokeColor"));
            // Swatch i sets colours[i] as the wave's stroke and stores i + 1 under spec; for
            // example, the first swatch gives red and stores 1.
            assertEquals(i + 1, bss.loadSetting("spec"));
        }
        start();
        // After relaunch the last choice, cyan, is restored.
        assertEquals(Color.CYAN, (int) field(field(bss, "waveformView"), "strokeColor"));
    }

    @Test
    public void aboutPanelShowsHeaderAndText() {
        View panel = row(3);
        // The header is child 0 of the panel and the text is child 2.
        assertEquals(bss.getString(R.string.opro), text(child(panel, 0)));
        assertEquals(bss.getString(R.string.oprodn), text(child(panel, 2)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void capturesReachTheViewsAndTheSpeakerPumps() {
        // The shadow of the app's own visualizer supplies the data for every capture below.
        ShadowVisualizer visualizer = Shadow.extract(bss.visualizer);
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            // Every waveform byte is 64.
            public int getWaveForm(byte[] samples) {
                Arrays.fill(samples, (byte) 64);
                return Visualizer.SUCCESS;
            }

            public int getFft(byte[] bins) {
                // Only bins 2 and 3 are set; the speaker's copy is checked at bin 2.
                bins[2] = 100;
                bins[3] = 50;
                return Visualizer.SUCCESS;
            }
        });
        WaveformView wave = field(bss, "waveformView");
        SpectrumView speaker = field(bss, "speakerView");
        wave.setcol(1);
        // The bitmap matches the wave view's laid-out size.
        Bitmap frame = Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888);
        visualizer.triggerDataCapture();
        // Before play, a capture leaves the wave without samples and draws nothing red, yet the
        // FFT still reaches the speaker.
        assertNull(field(wave, "samples"));
        wave.draw(new Canvas(frame));
        assertFalse(hasRed(frame));
        byte[] bins = field(speaker, "fft");
        assertEquals(100, bins[2]);

        // Pressing play makes the next capture reach the wave, and its stroke is then drawn in
        // red.
        child(field(bss, "controlPanel"), 2, 1).performClick();
        visualizer.triggerDataCapture();
        assertNotNull(field(wave, "samples"));
        wave.draw(new Canvas(frame));
        assertTrue(hasRed(frame));
        // A sample array twice as long must still draw without failing.
        wave.setSamples(new byte[((byte[]) field(wave, "samples")).length * 2]);
        wave.draw(new Canvas(frame));

        ((AudioManager) bss.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // At volume 5 a draw drives the peak above 0.02; it must then fall below 0.001 over real
        // time, without further input.
        speaker.draw(new Canvas(Bitmap.createBitmap(speaker.getWidth(), speaker.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(speaker.peak > 0.02f);
        waitFor(() -> speaker.peak < 0.001f);
    }

    private static boolean hasRed(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                // A pixel counts as red when its red channel exceeds the larger of green and blue
                // by more than 60: (255,0,0) qualifies, while white (255,255,255) gives 0 and does
                // not.
                if (Color.red(pixel) - Math.max(Color.green(pixel), Color.blue(pixel)) > 60) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void tapOnContentHidesAndBringsBackTheControls() {
        View panel = field(bss, "controlPanel");
        // tap first lets 100 ms of clock pass, then touches the content area at (160,100).
        tap(bss, 160, 100);
        settle(bss.menuScroll);
        // The first tap takes the control panel off the screen and scrolls the menu away, so
        // scrollY becomes positive.
        assertNull(panel.getParent());
        assertTrue(bss.menuScroll.getScrollY() > 0);
        tap(bss, 160, 100);
        // The second tap puts the panel back with an animation, and the menu scrolls back to 0.
        assertSame(bss.contentFrame, panel.getParent());
        assertNotNull(panel.getAnimation());
        settle(bss.menuScroll);
        assertEquals(0, bss.menuScroll.getScrollY());
    }

    @Test
    public void policyAndRefusalPanelsStopTheTapToggle() {
        View panel = field(bss, "controlPanel");
        // While the policy panel is showing, a tap must leave the controls in place.
        bss.showPolicyPanel();
        tap(bss, 160, 100);
        assertSame(bss.contentFrame, panel.getParent());

        // Removing the last two children of contentFrame takes the policy panel's views away
        // again.
        bss.contentFrame.removeViewAt(bss.contentFrame.getChildCount() - 1);
        bss.contentFrame.removeViewAt(bss.contentFrame.getChildCount() - 1);
        // Denying audio under request code 348799 brings up the refusal panel, which must also
        // block the toggle.
        bss.onRequestPermissionsResult(348799, AppHost.PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        tap(bss, 160, 100);
        assertSame(bss.contentFrame, panel.getParent());
    }

    @Test
    public void overlayTapAndBackClosePanelsAndBackThenFinishes() {
        row(0);
        // Opening the first folder adds a third view to the overlay.
        bss.folderViews.get(0).performClick();
        assertEquals(3, overlay.getChildCount());
        // A tap near the top, at y = 30, closes every panel and clears the folder, track and panel
        // lists.
        tap(bss, 160, 30);
        assertEquals(0, overlay.getChildCount());
        assertTrue(bss.folderViews.isEmpty() && bss.trackViews.isEmpty() && bss.trackPanels.isEmpty());

        row(0);
        // The first back closes the open panel without finishing; only the second back finishes
        // the activity.
        bss.onBackPressed();
        assertEquals(0, overlay.getChildCount());
        assertTrue(bss.folderViews.isEmpty());
        assertFalse(bss.isFinishing());
        bss.onBackPressed();
        assertTrue(bss.isFinishing());
    }

    @Test
    public void adBannerShowsLoadedAdsAndHidesFailedOnes() {
        assertEquals(View.VISIBLE, bss.adView.getVisibility());
        // The banner's listener is read by reflection, then told the load failed.
        AdListener listener = field(bss.adView, "listener");
        listener.onAdFailedToLoad(3);
        assertEquals(View.GONE, bss.adView.getVisibility());
        idle();
        // After the main looper idles, the banner is visible again.
        assertEquals(View.VISIBLE, bss.adView.getVisibility());
    }

    @Test
    public void closingReleasesTheVisualizerThePlayerAndTheSpeakersDecay() {
        // References are kept now, because destroy sets bss.visualizer to null.
        Visualizer visualizer = bss.visualizer;
        MediaPlayer player = field(bss, "mediaPlayer");
        SpectrumView speaker = field(bss, "speakerView");
        speaker.setFft(new byte[64]);
        // Drawing with an FFT of 64 zero bytes starts this speaker's DecayThread.
        speaker.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        Thread decay = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // this$0 is the hidden reference to the enclosing SpectrumView, which tells this
            // speaker's thread apart from any other's.
            if (thread instanceof SpectrumView.DecayThread && field(thread, "this$0") == speaker) {
                decay = thread;
            }
        }
        assertNotNull(decay);
        controller.pause().stop().destroy();
        assertNull(bss.visualizer);
        // A released visualizer throws IllegalStateException on use; reaching fail means it was
        // never released.
        try {
            visualizer.getEnabled();
            fail("visualizer not released");
        } catch (IllegalStateException released) {
        }
        // END is the shadow's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // An effectively final copy is needed for the lambda; the decay thread must end once the
        // activity is destroyed.
        Thread ended = decay;
        waitFor(() -> !ended.isAlive());
    }

    @Test
    public void squareSpeakerStillSizesItsImages() {
        SpectrumView speaker = new SpectrumView(bss);
        speaker.configure(1, 300, 300);
        // run() loads the bitmaps synchronously; a square 300 by 300 speaker in mode 1 yields an
        // image 275 wide.
        speaker.new BitmapLoaderThread().run();
        assertEquals(275, speaker.kiraOb.getWidth());
    }

    @Test
    public void speakerLevelStaysAtMostFourHundredthsHoweverLoud() {
        SpectrumView speaker = new SpectrumView(bss);
        speaker.configure(1, 320, 280);
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 280, Bitmap.Config.ARGB_8888));
        AudioManager audio = (AudioManager) bss.getSystemService(Context.AUDIO_SERVICE);
        // Every volume from 1 to the stream maximum is tried, each with all bins at both byte
        // extremes.
        for (int volume = 1; volume <= audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC); volume++) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            for (byte loud : new byte[]{Byte.MIN_VALUE, Byte.MAX_VALUE}) {
                byte[] bins = new byte[64];
                Arrays.fill(bins, loud);
                speaker.setFft(bins);
                speaker.draw(canvas);
                // After each draw the peak must be positive and no more than 0.04, however loud
                // the input.
                assertTrue(speaker.peak > 0f && speaker.peak <= 0.04f);
            }
        }
    }
}
