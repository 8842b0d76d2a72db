package dev.shark.dvpn;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import dev.dev7.appgd.GDController;

import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The README's start command: starts the app as a phone's launcher does, with the signature
 * check's own result, lets it run a few seconds, then prints what the screen shows and saves
 * target/screenshot.png. Not part of the test run.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        GDController.IS_APPLICATION_HEALTHY = signatureCheckPassed;
        MainActivity activity = launch(Intent.ACTION_MAIN);
        long until = System.currentTimeMillis() + 3000;
        waitFor("the app to run", () -> System.currentTimeMillis() > until);
        System.out.println("==== The screen shows ====\n" + screenText() + "==========================");

        View decor = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screenshot));
        for (View root : windowRoots()) {
            if (root != decor && root.isShown()) {
                Canvas canvas = new Canvas(screenshot);
                canvas.translate((decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f);
                root.draw(canvas);
            }
        }
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            assertTrue(screenshot.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
