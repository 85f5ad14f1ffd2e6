package ru.selnetec.lk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the stand-in server with stubs/stubserver/app.txtpb, MainActivity against it;
 * prints the first screen's texts and writes target/start-screen.png.
 * Run: mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        String data = new String(Files.readAllBytes(new File("stubs/stubserver/app.txtpb").toPath()), StandardCharsets.UTF_8);
        AppRunner app = new AppRunner(data);
        try {
            final MainActivity activity = app.launch();
            final View screen = activity.findViewById(R.id.main_fragment);
            AppRunner.waitFor(() -> !AppRunner.texts(screen).isEmpty(), 30000);
            System.out.println("First screen shows: " + AppRunner.texts(screen));
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/start-screen.png");
        } finally {
            app.stop();
        }
    }
}
