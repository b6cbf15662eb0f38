package com.norvilio.togglit.proto;

import static com.norvilio.togglit.proto.Host.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start: Robolectric hosts MainActivity as a phone would, with Bluetooth on and three
 * devices nearby. Writes the screen to target/screen.png and prints the cards' names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class AppStart {
    /**
     * Makes no assertions; it only leaves the image and the names behind. The target folder must
     * exist, or the stream throws.
     */
    @Test
    public void start() throws Exception {
        MainActivity activity = Host.start(true).get();
        announce("1Sheeld #1", "00:11:22:33:44:01");
        announce("Headset", "00:11:22:33:44:09");
        announce("1Sheeld #2", "00:11:22:33:44:02");
        // Ends the scan, so the cards are laid out before the screen is drawn.
        finishScan();
        View screen = activity.getWindow().getDecorView();
        // The decor view has a size only because setup and idle have laid it out. A zero size
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Cards: " + cardNames(activity));
    }
}
