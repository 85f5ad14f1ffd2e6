package ru.selnetec.net.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.selnetec.fragment.BlankFragment;
import ru.selnetec.lk.AppRunner;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.net.sis.Packet;

import static ru.selnetec.managers.NavigationTest.run;
import static ru.selnetec.managers.NavigationTest.show;

/** J3: elements, images and datasets are fetched by id, cached by their policy and reset by actions. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final int IMAGE_ID = 424242;
    private static AppRunner app;
    private static File image;

    /** A label whose text is the given binding. */
    static String label(int id, String text) {
        return "  children { element_id: " + id + " configurations { configuration_id: " + id + " template: 22\n"
                + "    bindings { value: \"8\" } bindings { value: \"8\" } bindings { value: \"1\" } bindings { value: \"1\" }\n"
                + "    bindings { value: \"FF000000\" } bindings { value: \"18\" } bindings { value: \"1\" } bindings { " + text + " } } }\n";
    }

    /** Screen ID showing the first field of dataset ID * 10. */
    static String datasetScreen(int id, String extra) {
        return "elements { element_id: " + id + " configurations { configuration_id: " + id + " template: 0 dataset_ids: " + (id * 10)
                + " bindings { value: \"FFFFFFFF\" }\n" + label(id * 10 + 1, "type: 1 value: \"" + (id * 10) + "\"") + extra + "} }\n";
    }

    static String dataset(int id, String params) {
        return "datasets { dataset_id: " + id + " cache_policy: TTL " + params + " rows { fields: \"Data " + id + "\" } }\n";
    }

    static String param(String key, String value) {
        return "cache_params { key: \"" + key + "\" value: \"" + value + "\" } ";
    }

    @Before
    public void launch() throws Exception {
        if (app != null) {
            return;
        }
        image = new File(System.getProperty("java.io.tmpdir"), "images/" + IMAGE_ID + ".png");
        image.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", image);
        String ttl = param("cache-policy", "10") + param("ttl", "600000");
        app = new AppRunner("actions { " + show(1, 1) + " }\n"
                // Screen 1: dataset 10, a label chosen by the dataset's cache status, an image.
                + datasetScreen(1, "  children { element_id: 12 configurations { configuration_id: 121 priority: 0 template: 22\n"
                        + "    conditions { operator: EQUAL_TO bindings { type: 4 value: \"10\" index: 3 } bindings { value: \"2\" } }\n"
                        + "    bindings { value: \"8\" } bindings { value: \"8\" } bindings { value: \"1\" } bindings { value: \"1\" }\n"
                        + "    bindings { value: \"FF000000\" } bindings { value: \"18\" } bindings { value: \"1\" } bindings { value: \"from cache\" } }\n"
                        + "    configurations { configuration_id: 122 priority: 1 template: 22\n"
                        + "    bindings { value: \"8\" } bindings { value: \"8\" } bindings { value: \"1\" } bindings { value: \"1\" }\n"
                        + "    bindings { value: \"FF000000\" } bindings { value: \"18\" } bindings { value: \"1\" } bindings { value: \"from net\" } } }\n"
                        + "  children { element_id: 13 configurations { configuration_id: 13 template: 20 bindings { value: \"0\" } bindings { value: \"0\" } bindings { value: \"" + IMAGE_ID + "\" } } }\n")
                + dataset(10, ttl)
                + datasetScreen(2, "") + dataset(20, param("cache-policy", "10") + param("ttl", "1"))
                + datasetScreen(3, "") + dataset(30, param("cache-policy", "5") + param("ttl", "600000"))
                + datasetScreen(4, "") + dataset(40, ttl)
                + datasetScreen(5, "") + dataset(50, ttl + param("use-key", "1"))
                + datasetScreen(6, "") + dataset(60, ttl + param("use-user-id", "1")));
        app.launch();
    }

    @AfterClass
    public static void stop() {
        app.stop();
        image.delete();
    }

    private static long requests(int command, long id) {
        return app.server.getRequests().stream().filter(p -> p.getCommand_ID() == command && p.getOptional_a() == id).count();
    }

    /** Counts of element, dataset and image requests for screen 1. */
    private static List<Long> screenOneRequests() {
        return Arrays.asList(requests(Packet.COMMAND_SCREEN, 1), requests(Packet.COMMAND_DATASET, 10), requests(Packet.COMMAND_IMAGE, IMAGE_ID));
    }

    private static Fragment current() {
        return app.activity().getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    /** Runs SHOW_SCREEN (flag 1 and the extra bindings) and waits until the new screen shows its dataset's text. */
    private static List<String> open(int id, String extraBindings) throws Exception {
        final Fragment before = current();
        run(show(id, 1) + extraBindings);
        assertTrue(AppRunner.waitFor(() -> current() != before && current() instanceof BlankFragment
                && ((BlankFragment) current()).getScreen() != null && current().getView() != null
                && AppRunner.texts(current().getView()).contains("Data " + (id * 10)), 10000));
        return AppRunner.texts(current().getView());
    }

    /** Waits until the start has shown screen 1, the last part of which is its image. */
    private static void started() throws Exception {
        assertTrue(AppRunner.waitFor(() -> requests(Packet.COMMAND_IMAGE, IMAGE_ID) > 0
                && current() instanceof BlankFragment && ((BlankFragment) current()).getScreen() != null, 30000));
    }

    private static ru.selnetec.net.cache.model.Dataset cached() {
        return Logix.getInstance().getCacheManager().getCachedDatasetById(10, "");
    }

    @Test
    public void screenPartsAreServedFromCacheUntilActionsResetThem() throws Exception {
        started();
        assertEquals(Arrays.asList(1L, 1L, 1L), screenOneRequests());

        // Shown again: element, dataset and image come from the cache, and the dataset's cache status says so.
        assertEquals("from cache", open(1, "").get(1));
        assertEquals(Arrays.asList(1L, 1L, 1L), screenOneRequests());

        // UPDATE_CACHE expires dataset 10, RESET_CACHE drops it: each time it is fetched again.
        run("type: 23 bindings { value: \"10\" } bindings { value: \"\" } bindings { value: \"\" }");
        assertTrue(AppRunner.waitFor(() -> cached().getExpire_date() == 0, 5000));
        assertEquals("from net", open(1, "").get(1));
        assertEquals(Arrays.asList(1L, 2L, 1L), screenOneRequests());
        run("type: 22 bindings { value: \"10\" } bindings { value: \"\" } bindings { value: \"\" }");
        assertTrue(AppRunner.waitFor(() -> cached() == null, 5000));
        open(1, "");
        assertEquals(Arrays.asList(1L, 3L, 1L), screenOneRequests());

        // FULL_RESET empties the whole cache.
        run("type: 7");
        assertTrue(AppRunner.waitFor(() -> cached() == null, 5000));
        open(1, "");
        assertEquals(Arrays.asList(2L, 4L, 2L), screenOneRequests());
    }

    private static long datasetRequests(int screen) {
        return requests(Packet.COMMAND_DATASET, screen * 10);
    }

    private static String key(String key) {
        return " bindings { value: \"0\" } bindings { value: \"0\" } bindings { value: \"0\" } bindings { value: \"" + key + "\" }";
    }

    private static void user(final String id) throws Exception {
        run("type: 4 bindings { value: \"user_id\" } bindings { value: \"" + id + "\" }");
        assertTrue(AppRunner.waitFor(() -> id.equals(Logix.getInstance().getUserId()), 5000));
    }

    @Test
    public void datasetsAreCachedByTtlPolicyKeyAndUser() throws Exception {
        started();
        user("u1");
        // A ttl that has run out, or a cache policy other than 10, fetches on every showing.
        open(2, "");
        open(2, "");
        assertEquals(2, datasetRequests(2));
        open(3, "");
        open(3, "");
        assertEquals(2, datasetRequests(3));
        // Policy 10 without use-key or use-user-id stays cached while a user id is known.
        open(4, "");
        open(4, "");
        assertEquals(1, datasetRequests(4));
        // use-key: cached under the screen's key (SHOW_SCREEN binding 5); another key fetches.
        open(5, key("k1"));
        open(5, key("k1"));
        assertEquals(1, datasetRequests(5));
        open(5, key("k2"));
        assertEquals(2, datasetRequests(5));
        // use-user-id: cached for the user; another user fetches.
        open(6, "");
        open(6, "");
        assertEquals(1, datasetRequests(6));
        user("u2");
        open(6, "");
        assertEquals(2, datasetRequests(6));
    }
}
