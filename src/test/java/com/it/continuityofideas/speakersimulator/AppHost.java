package com.it.continuityofideas.speakersimulator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone's part for the tests: permissions, an audio folder of its own under /storage
 * (the second root that MediaScanner walks), playable media and real time for the app's threads.
 */
final class AppHost {

    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    final File root;
    private final File storage = new File("/storage");
    private final boolean madeStorage;

    AppHost() {
        madeStorage = storage.mkdir();
        root = new File(storage, "speakertest" + System.nanoTime());
        root.mkdirs();
    }

    /** An (empty) audio file; returns its path as the scanner writes it. */
    String track(String folder, String name) throws Exception {
        File file = new File(new File(root, folder), name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file.getAbsolutePath();
    }

    String folder(String folder) {
        return new File(root, folder).getAbsolutePath() + "/";
    }

    void remove() {
        delete(root);
        if (madeStorage) {
            storage.delete();
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** Every path plays for durationMs; the host's part, since Robolectric decodes no audio. */
    static void playable(int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    static ActivityController<Bss> launch() {
        return Robolectric.buildActivity(Bss.class).setup();
    }

    /** Starts Bss with all permissions and waits until the loader has shown a track name. */
    Bss startWithLibrary(int tracks) {
        grantAll();
        Bss bss = launch().get();
        waitFor(() -> count(bss) == tracks && !text(field(bss, "trackNameView")).equals(
                bss.getString(R.string.scans)));
        return bss;
    }

    /** Tracks of this host's folders that the app has loaded. */
    int count(Bss bss) {
        int n = 0;
        for (int i = 0; i < bss.trackGroups.size(); i++) {
            if (bss.trackGroups.get(i).get(0).startsWith(root.getPath())) {
                n += bss.trackGroups.get(i).size();
            }
        }
        return n;
    }

    /** Lets real time pass for the app's threads, idling the main looper meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances Robolectric's clock, running what falls due on the main looper. */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static View child(View parent, int... path) {
        for (int index : path) {
            parent = ((ViewGroup) parent).getChildAt(index);
        }
        return parent;
    }

    /** The resource a TextView's compound drawable (0 left, 1 top, 2 right) was made from. */
    static int drawable(View view, int side) {
        Drawable drawable = ((TextView) view).getCompoundDrawables()[side];
        return shadowOf(drawable).getCreatedFromResId();
    }

    static boolean touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        boolean handled = view.dispatchTouchEvent(event);
        event.recycle();
        return handled;
    }

    /**
     * A finger down and up at one point of the screen, through the whole window once laid out;
     * then runs the one task that the tap may post, before any draw pass ends its animations.
     */
    static void tap(Bss bss, float x, float y) {
        idleFor(100);
        View root = bss.getWindow().getDecorView();
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        touch(root, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).runOneTask();
    }
}
