package ru.selnetec.lk;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the start shows the Application's first screen with its dataset's text. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppRunner app;

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void startShowsFirstScreenWithDatasetText() throws Exception {
        app = new AppRunner(""
                + "actions { type: 1 bindings { type: 0 value: \"100\" index: 0 } bindings { type: 0 value: \"1\" index: 1 } }\n"
                + "elements { element_id: 100 configurations { configuration_id: 1 template: 0 dataset_ids: 10\n"
                + "  bindings { type: 0 value: \"FFFFFFFF\" }\n"
                + "  children { element_id: 101 configurations { configuration_id: 2 template: 22\n"
                + "    bindings { value: \"8\" } bindings { value: \"8\" } bindings { value: \"1\" } bindings { value: \"1\" }\n"
                + "    bindings { value: \"FF000000\" } bindings { value: \"18\" } bindings { value: \"1\" } bindings { value: \"Hello\" } } }\n"
                + "  children { element_id: 102 configurations { configuration_id: 3 template: 21\n"
                + "    bindings { value: \"8\" } bindings { value: \"8\" } bindings { value: \"0\" } bindings { value: \"0\" }\n"
                + "    bindings { value: \"48\" } bindings { value: \"999\" } bindings { value: \"FFE30613\" } bindings { value: \"FFFFFFFF\" }\n"
                + "    bindings { value: \"16\" } bindings { value: \"2\" } bindings { type: 1 value: \"10\" index: 0 } } } } }\n"
                + "datasets { dataset_id: 10 cache_policy: NO_CACHE rows { fields: \"Pay now\" } }\n");
        final MainActivity activity = app.launch();
        assertTrue(AppRunner.waitFor(() -> AppRunner.texts(activity.findViewById(R.id.main_fragment)).contains("Pay now"), 30000));
        assertTrue(AppRunner.texts(activity.findViewById(R.id.main_fragment)).contains("Hello"));
    }
}
