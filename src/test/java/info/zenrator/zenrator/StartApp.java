package info.zenrator.zenrator;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import info.zenrator.stub.SystemDomain;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): with the stand-in server up, launches SplashActivity as the launcher would,
 * follows the activities it starts, prints the texts that the first screen shows and writes them
 * and a screenshot to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Runs in native graphics mode so that draw() below puts real pixels into the bitmap.
     */
    @Test
    public void start() throws Exception {
        // start() also resets the running server's account data, tokens, sessions and uploads, so
        // the first screen meets a fresh server.
        SystemDomain.start();
        Activity screen = Screens.start();
        View root = screen.getWindow().getDecorView();

        String texts = Screens.texts(screen);
        File out = new File("target/start");
        out.mkdirs();
        Files.write(new File(out, "screen.txt").toPath(), texts.getBytes(StandardCharsets.UTF_8));
        // The size comes from the laid-out decor view; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("First screen: " + screen.getClass().getSimpleName() + "\n" + texts
                + "Written: target/start/screen.txt, target/start/screen.png");
    }
}
