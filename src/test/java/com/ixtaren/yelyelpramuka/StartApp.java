/*
 * Opens the audio screen, with its services hosted, and prints the toolbar title and the visible
 * list rows. It then lays the decor out at 480 x 800, draws it with native graphics into an ARGB
 * bitmap and writes it as PNG.
 */
package com.ixtaren.yelyelpramuka;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command: opens the audio screen in Robolectric, the host, prints its title and rows
 * and saves a screenshot as target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio210726 activity = Robolectric.buildActivity(Audio210726.class).setup().get();
        host.run();
        System.out.println("Screen: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (String row : Host.rows(activity)) {
            System.out.println("Row: " + row);
        }
        View screen = Host.layOut(activity);
        // Sized from layOut, so the bitmap is always 480 x 800.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or opening the file fails.
        try (OutputStream output = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
