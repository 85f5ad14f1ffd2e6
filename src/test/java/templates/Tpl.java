package templates;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import ru.selnetec.lk.AppRunner;
import ru.selnetec.logix.Logix;

/** Proto-text snippets and checks shared by the template tests. */
final class Tpl {
    private Tpl() {
    }

    /** Bindings by position: a value, null for a binding of an ignored type, "@30:2" for a dataset binding (dataset 30, field 2). */
    static String b(String... values) {
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (value == null) {
                out.append(" bindings { type: 9 }");
            } else if (value.startsWith("@")) {
                String[] parts = value.substring(1).split(":");
                out.append(" bindings { type: 1 value: \"").append(parts[0]).append("\" index: ").append(parts[1]).append(" }");
            } else {
                out.append(" bindings { value: \"").append(value).append("\" }");
            }
        }
        return out.toString();
    }

    /** n placeholder bindings of a type the builder skips, to reach a higher position. */
    static String pad(int n) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < n; i++) {
            out.append(" bindings { type: 9 }");
        }
        return out.toString();
    }

    /** A Label (template 22) showing the text. */
    static String label(int id, String text) {
        return "children { element_id: " + id + " configurations { configuration_id: " + id + " template: 22"
                + b("0", "0", "1", "1", "FF000000", "14", "1", text) + " } }";
    }

    /** SET_COOKIE key = value. */
    static String cookie(String key, String value) {
        return " actions { type: 4" + b(key, value) + " }";
    }

    /** SET_COOKIE key = the calling element's field at the index. */
    static String cookieField(String key, int index) {
        return " actions { type: 4" + b(key) + " bindings { type: 3 value: \"987654\" index: " + index + " } }";
    }

    /** An event of the type running the actions. */
    static String event(int type, String actions) {
        return " events { type: " + type + " " + actions + " }";
    }

    static String cookie(String key) {
        return Logix.getInstance().getCookie(key);
    }

    /** Waits until the cookie holds the value. */
    static boolean cookieIs(final String key, final String value) throws Exception {
        return AppRunner.waitFor(() -> value.equals(Logix.getInstance().getCookie(key)), 20000);
    }

    /** An image file the stand-in server serves under the id (its images folder beside the data file). */
    static void image(int id, int width, int height) throws IOException {
        File dir = new File(System.getProperty("java.io.tmpdir"), "images");
        dir.mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, Color.RED.getRGB());
            }
        }
        File file = new File(dir, id + ".png");
        ImageIO.write(image, "png", file);
        file.deleteOnExit();
    }

    /** Serves the image and loads it into the app's cache, so later requests answer at once. */
    static void cachedImage(int id, int width, int height) throws Exception {
        image(id, width, height);
        final boolean[] loaded = {false};
        Logix.getInstance().getImage(id, new ICallback() {
            @Override
            public void success(Object image) {
                loaded[0] = true;
            }

            @Override
            public void failure() {
            }
        });
        if (!AppRunner.waitFor(() -> loaded[0], 10000)) {
            throw new AssertionError("image " + id + " not loaded");
        }
    }

    /** Puts the view in the activity's window and lays it out at a phone's size. */
    static void show(AppRunner app, View view) {
        ViewGroup content = app.activity().findViewById(android.R.id.content);
        content.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
