package com.motorola.visualvoicemail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.motorola.visualvoicemail.ui.SpinnerActivity;
import com.motorola.visualvoicemail.ui.VvmMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): starts the app from its launcher against the voicemail
 * stand-in, saves a screenshot of the first screen the user sees to target/start.png and prints
 * that screen's texts. Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        VvmHost host = new VvmHost();
        try {
            host.launch();
            host.waitUntil(() -> host.top() != null && !(host.top() instanceof VvmMainActivity)
                    && !(host.top() instanceof SpinnerActivity));
            Activity screen = host.top();
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName()
                    + " (screenshot: target/start.png)");
            for (String text : host.visibleTexts()) {
                System.out.println("  " + text);
            }
        } finally {
            host.stop();
        }
    }
}
