/*
 * Runs the app inside Robolectric on a 360x640 dp hdpi screen and writes a PNG of the window to
 * target/ after each stage: launch, player, splash and policy. Sample files from stubs/audio are
 * copied into the host's root and Bss is launched. The permission request is then answered by
 * hand, and the splash activity Vic, which Bss starts for a result, is driven until it finishes
 * and its result is handed back to Bss. host.remove runs in finally whether or not a step fails.
 */
package com.it.continuityofideas.speakersimulator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The README's start command, not a test: runs the app in Robolectric, its host here, as a phone
 * would, and writes a PNG of the screen after each step into target/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        try {
            // Each sample becomes one library file; the wait below expects the library count to
            // equal the number of samples.
            File[] samples = new File("stubs/audio").listFiles();
            for (File sample : samples) {
                Files.copy(sample.toPath(), new File(host.root, sample.getName()).toPath());
            }
            // Robolectric's setup() takes the activity through create, start, resume and visible,
            // so the window is laid out for the first shot.
            Bss bss = Robolectric.buildActivity(Bss.class).setup().get();
            shoot(bss, "1-launch");

            // The user allows the permission request.
            ShadowActivity.PermissionsRequest request = shadowOf(bss).getLastRequestedPermission();
            AppHost.grantAll();
            // No dialog answers the request, so the callback is called directly with one GRANTED
            // entry for each requested permission.
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            bss.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            SpectrumView speaker = AppHost.field(bss, "speakerView");
            // Waits until the library holds every sample and the speaker view's xyiRezz is no
            // longer 100 wide.
            AppHost.waitFor(() -> host.count(bss) == samples.length && speaker.xyiRezz.getWidth() != 100);
            // The phone's sound output reaches the visualizer.
            ((ShadowVisualizer) Shadow.extract(bss.visualizer)).triggerDataCapture();
            AppHost.idle();
            shoot(bss, "2-player");

            ShadowActivity.IntentForResult splash = shadowOf(bss).getNextStartedActivityForResult();
            // The splash is built from the intent Bss passed to startActivityForResult.
            ActivityController<Vic> vic = Robolectric.buildActivity(Vic.class, splash.intent).setup();
            // Robolectric gives no window focus; do what the window would.
            vic.windowFocusChanged(true);
            long shown = System.currentTimeMillis();
            // Measured on the wall clock, so the splash is shown for more than 3500 ms before the
            // shot.
            AppHost.waitFor(() -> System.currentTimeMillis() - shown > 3500);
            shoot(vic.get(), "3-splash");
            AppHost.waitFor(vic.get()::isFinishing);
            // Vic's result code and intent are delivered to Bss as its activity result, then Vic
            // is torn down.
            shadowOf(bss).receiveResult(splash.intent, shadowOf(vic.get()).getResultCode(),
                    shadowOf(vic.get()).getResultIntent());
            vic.pause().stop().destroy();
            AppHost.idle();
            shoot(bss, "4-policy");
        } finally {
            host.remove();
        }
    }

    private static void shoot(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view; a zero width or height would make createBitmap throw.
        // PNG is lossless, so the quality of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/" + name + ".png");
    }
}
