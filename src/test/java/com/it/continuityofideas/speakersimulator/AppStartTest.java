/*
 * Checks the screen Bss shows once a one-track library has loaded, and the label text sizes it
 * picks for different screen shapes. Each test instance builds its own AppHost folder and deletes
 * it afterwards, so tracks from one test are never counted in another.
 */
package com.it.continuityofideas.speakersimulator;

import static com.it.continuityofideas.speakersimulator.AppHost.child;
import static com.it.continuityofideas.speakersimulator.AppHost.drawable;
import static com.it.continuityofideas.speakersimulator.AppHost.field;
import static com.it.continuityofideas.speakersimulator.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * JUnit creates a new instance for each test, so every test gets a fresh folder whose name is
     * suffixed with System.nanoTime().
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.remove();
    }

    @Test
    public void bssStartsWithThePlayerScreen() throws Exception {
        // The file is empty. startWithLibrary waits until exactly one track of this folder is
        // loaded and the track name no longer shows the scanning text.
        host.track("Album", "First Song.mp3");
        Bss bss = host.startWithLibrary(1);

        FrameLayout contentFrame = bss.contentFrame;
        LinearLayout controlPanel = field(bss, "controlPanel");
        // The control panel must be a direct child of contentFrame, not nested deeper.
        assertSame(contentFrame, controlPanel.getParent());
        assertEquals("First Song.mp3", text(field(bss, "trackNameView")));
        // Nothing has played yet, so both the position and the duration read zero.
        assertEquals("00:00:00", text(field(bss, "positionView")));
        assertEquals("00:00:00", text(field(bss, "durationView")));
        assertTrue(child(controlPanel, 1, 1) instanceof Bss.SeekBarView);
        // Side 1 is the top compound drawable of the play button.
        assertEquals(R.drawable.play, drawable(field(bss, "playButton"), 1));
        assertEquals(R.drawable.setti, drawable(child(bss.menuScroll, 0, 0), 0));
        assertTrue(bss.adView.isShown());
        assertEquals(View.VISIBLE, bss.adView.getVisibility());
    }

    @Test
    public void labelsGetATextSizeWhenTheLongSideIs1280AndOnASquareScreen() {
        // Worked example: portrait and landscape 720x1280dp both expect 16 px for the track name
        // and 12 px for the position, while a square 600dp screen expects 13 and 10.
        String[] screens = {"w720dp-h1280dp", "w1280dp-h720dp", "w600dp-h600dp"};
        int[][] sizes = {{16, 12}, {16, 12}, {13, 10}};
        for (int i = 0; i < screens.length; i++) {
            RuntimeEnvironment.setQualifiers(screens[i]);
            Bss bss = AppHost.launch().get();
            // getTextSize returns pixels, and the delta of 0 demands an exact match.
            assertEquals(sizes[i][0], ((TextView) field(bss, "trackNameView")).getTextSize(), 0);
            assertEquals(sizes[i][1], ((TextView) field(bss, "positionView")).getTextSize(), 0);
        }
    }
}
