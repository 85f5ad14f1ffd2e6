package templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static templates.Tpl.b;
import static templates.Tpl.cookie;
import static templates.Tpl.cookieField;
import static templates.Tpl.event;
import static templates.Tpl.pad;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.selnetec.lk.AppRunner;
import ru.selnetec.lk.R;

/** J7: the speed test (template 114) measures against a local HTTP server, shows the speeds, takes a rating and sends it. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestTemplateTest {
    private AppRunner app;
    private HttpServer server;
    private ExecutorService workers;

    @After
    public void tearDown() {
        app.stop();
        server.stop(0);
        workers.shutdownNow();
    }

    @Test
    public void speedTestMeasuresShowsRatesAndSendsAndRecoversFromFailures() throws Exception {
        startServer();
        app = AppRunner.started();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // a full run, with its links from a dataset
        ExtElement full = app.build(AppRunner.element(speedTest(900, " bindings { type: 1 value: \"90\" } bindings { type: 1 value: \"90\" index: 1 }")),
                AppRunner.dataset("dataset_id: 90 rows { fields: \"" + base + "/download\" fields: \"" + base + "/upload\" }"));
        ExtElement downloadFails = app.build(AppRunner.element(speedTest(910, b(base + "/fail", base + "/upload"))));
        ExtElement uploadFails = app.build(AppRunner.element(speedTest(920, b(base + "/download", base + "/fail"))));
        Button start = full.getView().findViewById(R.id.btnStart);
        assertEquals("Start", start.getText().toString());
        // updating the element binds its dataset links again; the start button keeps its label
        full.updateElements(full.getPoolDataset());
        assertEquals("Start", start.getText().toString());

        start.performClick();
        downloadFails.getView().findViewById(R.id.btnStart).performClick();
        uploadFails.getView().findViewById(R.id.btnStart).performClick();
        // ping, then the download with its progress dots
        assertTrue(AppRunner.waitFor(() -> start.getVisibility() == View.INVISIBLE
                && full.getView().findViewById(R.id.aminContainer).getVisibility() == View.VISIBLE, 10000));
        assertTrue(AppRunner.waitFor(() -> !text(full, R.id.speedTxtValue1).isEmpty() && !text(uploadFails, R.id.speedTxtValue1).isEmpty()
                && downloadFails.getView().findViewById(R.id.btnStart).getVisibility() == View.VISIBLE, 40000));
        assertTrue(text(full, R.id.speedTxtValue1).matches("\\d+[.,]\\d Mbit/s"));
        // a failed download brings the start button back
        assertEquals(View.INVISIBLE, downloadFails.getView().findViewById(R.id.aminContainer).getVisibility());

        // the upload starts 6 s after the download
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(AppRunner.waitFor(() -> !text(full, R.id.speedTxtValue2).isEmpty()
                && uploadFails.getView().findViewById(R.id.btnStart).getVisibility() == View.VISIBLE, 40000));
        assertTrue(text(full, R.id.speedTxtValue2).matches("\\d+[.,]\\d Mbit/s"));
        assertEquals(View.INVISIBLE, uploadFails.getView().findViewById(R.id.aminContainer).getVisibility());

        // the rating screen follows 6 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.VISIBLE, full.getView().findViewById(R.id.ratingLayout).getVisibility());
        assertEquals(text(full, R.id.speedTxtValue1), text(full, R.id.ratingTextDownload));
        assertEquals(text(full, R.id.speedTxtValue2), text(full, R.id.ratingTextUpload));
        ((RatingBar) full.getView().findViewById(R.id.ratingSpeedBar)).setRating(3);
        full.getView().findViewById(R.id.radio2).performClick();
        full.getView().findViewById(R.id.btnSend).performClick();
        assertTrue(Tpl.cookieIs("inBuilding", "1"));
        assertEquals("3", cookie("rate"));
        assertEquals(text(full, R.id.speedTxtValue1), String.format("%.1f", Float.parseFloat(cookie("down"))) + " Mbit/s");
        assertEquals(text(full, R.id.speedTxtValue2), String.format("%.1f", Float.parseFloat(cookie("up"))) + " Mbit/s");
        assertTrue(Float.parseFloat(cookie("down")) > 0);
    }

    /** A download without a content length (chunked, never ending) still stops at the time limit and shows its speed. */
    @Test
    public void chunkedDownloadStopsInTimeAndShowsSpeed() throws Exception {
        startServer();
        server.createContext("/endless", exchange -> {
            byte[] chunk = new byte[8192];
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                while (true) {
                    out.write(chunk);
                    out.flush();
                    pause(4);
                }
            }
        });
        app = AppRunner.started();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ExtElement element = app.build(AppRunner.element(speedTest(930, b(base + "/endless", base + "/upload"))));
        element.getView().findViewById(R.id.btnStart).performClick();
        assertTrue(AppRunner.waitFor(() -> !text(element, R.id.speedTxtValue1).isEmpty(), 30000));
        assertTrue(Float.parseFloat(text(element, R.id.speedTxtValue1).split(" ")[0].replace(',', '.')) > 0);
    }

    private static String text(ExtElement element, int id) {
        return ((TextView) element.getView().findViewById(id)).getText().toString();
    }

    /** A speed test element with the two link bindings (36, 37) given; ping goes to this machine. */
    private static String speedTest(int id, String links) {
        return "element_id: " + id + " configurations { configuration_id: " + id + " template: 114" + pad(36) + links + pad(7)
                + b("Start", "Download", "Upload", "Testing", "Please wait", "Cancel", "Rate the speed", "Moscow", "Indoors", "Outdoors",
                "Send", "Again", "Mbit/s", "127.0.0.1")
                + event(0, cookieField("down", 0) + cookieField("up", 1) + cookieField("rate", 2) + cookieField("inBuilding", 3)) + " }";
    }

    /** Serves /download (256 KiB at about 2 MB/s), takes /upload bodies at about 4 MB/s, and answers /fail with 500. */
    private void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        workers = Executors.newCachedThreadPool();
        server.setExecutor(workers);
        server.createContext("/download", exchange -> {
            byte[] chunk = new byte[8192];
            exchange.sendResponseHeaders(200, 32L * chunk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 32; i++) {
                    out.write(chunk);
                    out.flush();
                    pause(4);
                }
            }
        });
        server.createContext("/upload", exchange -> {
            drain(exchange, 16);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/fail", exchange -> {
            drain(exchange, 0);
            pause(100);
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
    }

    private static void drain(HttpExchange exchange, int pauseMillis) throws IOException {
        byte[] buffer = new byte[65536];
        try (InputStream in = exchange.getRequestBody()) {
            while (in.read(buffer) != -1) {
                pause(pauseMillis);
            }
        }
    }

    private static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
