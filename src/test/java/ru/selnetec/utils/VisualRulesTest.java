package ru.selnetec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.selnetec.threading.BackgroundTask;
import ru.selnetec.threading.TaskManager;

/** The rules of Visual, FontBuilder and TaskManager that every template rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class VisualRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sizesColoursAlignmentAndImages() {
        assertEquals(30, Visual.dptopx(context.getResources(), 15));
        assertEquals("xhdpi", Visual.getMetric(context));
        assertEquals(Color.argb(0x80, 0xE3, 0x06, 0x11), Visual.getIntFromRgbaString("80E30611"));
        assertEquals(Color.rgb(0xE3, 0x06, 0x11), Visual.getIntFromRgbaString("#E30611"));
        assertEquals(Gravity.START | Gravity.CENTER_VERTICAL, Visual.getTextAligment("1"));
        assertEquals(Gravity.END | Gravity.CENTER_VERTICAL, Visual.getTextAligment("3"));
        assertEquals(Gravity.CENTER, Visual.getTextAligment("2"));
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Bitmap back = Visual.base64ToBitmap(Visual.bitmapToBase64(bitmap, true));
        assertEquals(3, back.getWidth());
        assertEquals(Color.RED, back.getPixel(1, 1));
    }

    @Test
    public void fontsLoadByNameAndFallBackForUnknownNames() {
        Typeface bold = FontBuilder.load("Lato-Bold", context);
        assertTrue(bold != Typeface.DEFAULT);
        assertSame(bold, FontBuilder.load("Lato-Bold", context));
        assertSame(Typeface.DEFAULT, FontBuilder.load("NoSuchFont", context));
    }

    @Test
    public void tasksRunInParallel() throws Exception {
        final CountDownLatch bothStarted = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) {
            TaskManager.execTask(new BackgroundTask() {
                @Override
                protected Boolean exec() {
                    bothStarted.countDown();
                    try {
                        bothStarted.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return null;
                }

                @Override
                protected void postExec(Boolean result) {
                }
            });
        }
        assertTrue(bothStarted.await(5, TimeUnit.SECONDS));
    }
}
