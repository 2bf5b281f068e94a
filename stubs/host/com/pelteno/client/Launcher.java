// The start, as the app's host does it here: Robolectric stands in for the Android device. It
// registers the key store stand-in, starts the dashboard stand-in (port: -Dport, else a free one),
// sets the app's dashboard URL to it, creates MainActivity on a TV-sized screen and saves the first
// screen as target/start.png. Run: mvn -B test -Dtest=Launcher
package com.pelteno.client;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends Harness {
    @Test
    public void start() throws Exception {
        MainActivity app = launch();
        settle(() -> app.config.has("playlists"));
        View window = app.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) { assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out)); }
        System.out.println("Started on " + dashboard.base + "/api.php; first screen saved as target/start.png");
    }
}
