/*
 * Renders MainActivity's first screen without a device. It starts the activity under Robolectric
 * with native graphics, takes the latest alert dialog the start showed and prints its title. It
 * then draws the activity window and that dialog, centred on top, into one bitmap and saves it as
 * a PNG.
 */
package com.elririo.elanerp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/** The start: launches MainActivity as a launcher would, prints the dialog it shows, writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        // setupActivity runs create, start and resume, so any dialog shown during startup already
        // exists when the next line asks for it.
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle());

        View screen = activity.getWindow().getDecorView();
        // The dialog has its own window, so drawing the activity's decor view alone would leave it
        // out of the picture.
        View box = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Centres the dialog: a 480×800 screen and a 400×300 box give a shift of (40, 250).
        canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
        box.draw(canvas);
        // The path is relative to the working directory, and the stream fails unless a target
        // directory already exists there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
