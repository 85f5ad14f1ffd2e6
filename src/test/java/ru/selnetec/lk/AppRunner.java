package ru.selnetec.lk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import com.google.protobuf.TextFormat;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import stubserver.StubServer;
import templates.ElementBuilder;
import templates.ExtElement;

/** Starts the stand-in server with a configuration and MainActivity against it. */
public class AppRunner {
    public StubServer server;
    public ActivityController<MainActivity> controller;

    public AppRunner(String application) throws IOException {
        File data = File.createTempFile("app", ".txtpb");
        data.deleteOnExit();
        Files.write(data.toPath(), application.getBytes(StandardCharsets.UTF_8));
        server = new StubServer(0, data);
        server.start();
        System.setProperty("lk.ws.url", "ws://127.0.0.1:" + server.getPort() + "/ws/");
    }

    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    public void stop() {
        server.stop();
    }

    /** The smallest Application: its action shows screen 1, an empty Screen. */
    public static final String BLANK_APP = "actions { type: 1 bindings { value: \"1\" } bindings { value: \"1\" index: 1 } }\n"
            + "elements { element_id: 1 configurations { template: 0 bindings { value: \"FFFFFFFF\" } } }\n";

    /** MainActivity started against the server with BLANK_APP, its first screen shown. */
    public static AppRunner started() throws Exception {
        AppRunner runner = new AppRunner(BLANK_APP);
        final MainActivity activity = runner.launch();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) != null, 30000);
        return runner;
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** An Element from protobuf text format. */
    public static Element element(String text) throws TextFormat.ParseException {
        Element.Builder builder = Element.newBuilder();
        TextFormat.merge(text, builder);
        return builder.build();
    }

    /** A Dataset from protobuf text format. */
    public static Dataset dataset(String text) throws TextFormat.ParseException {
        Dataset.Builder builder = Dataset.newBuilder();
        TextFormat.merge(text, builder);
        return builder.build();
    }

    /** Builds an element the way the program does, with the given datasets in its pool. */
    public ExtElement build(Element element, Dataset... datasets) {
        ConcurrentHashMap<Integer, Dataset> pool = new ConcurrentHashMap<>();
        for (Dataset dataset : datasets) {
            pool.put((int) dataset.getDatasetId(), dataset);
        }
        return new ElementBuilder(element, activity(), pool).build();
    }

    /** Runs the main looper until the condition holds or the time runs out. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Texts of the visible views under the root, in tree order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
