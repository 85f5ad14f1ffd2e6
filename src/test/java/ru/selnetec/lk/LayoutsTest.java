package ru.selnetec.lk;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout of the app (not of its libraries) inflates with the app's theme. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failed = new ArrayList<>();
        for (Field field : R.layout.class.getFields()) {
            if (!new File("src/main/res/layout/" + field.getName() + ".xml").exists()) {
                continue;
            }
            try {
                inflater.inflate(field.getInt(null), new FrameLayout(context), false);
            } catch (RuntimeException e) {
                failed.add(field.getName() + ": " + e);
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }
}
