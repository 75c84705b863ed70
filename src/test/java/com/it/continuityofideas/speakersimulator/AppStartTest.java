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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.remove();
    }

    @Test
    public void bssStartsWithThePlayerScreen() throws Exception {
        host.track("Album", "First Song.mp3");
        Bss bss = host.startWithLibrary(1);

        FrameLayout contentFrame = bss.contentFrame;
        LinearLayout controlPanel = field(bss, "controlPanel");
        assertSame(contentFrame, controlPanel.getParent());
        assertEquals("First Song.mp3", text(field(bss, "trackNameView")));
        assertEquals("00:00:00", text(field(bss, "positionView")));
        assertEquals("00:00:00", text(field(bss, "durationView")));
        assertTrue(child(controlPanel, 1, 1) instanceof Bss.SeekBarView);
        assertEquals(R.drawable.play, drawable(field(bss, "playButton"), 1));
        assertEquals(R.drawable.setti, drawable(child(bss.menuScroll, 0, 0), 0));
        assertTrue(bss.adView.isShown());
        assertEquals(View.VISIBLE, bss.adView.getVisibility());
    }
}
