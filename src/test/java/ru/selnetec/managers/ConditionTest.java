package ru.selnetec.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import java.util.Arrays;
import java.util.List;

import com.google.protobuf.TextFormat;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.selnetec.configuration.proto.Condition;
import ru.selnetec.fragment.BlankFragment;
import ru.selnetec.lk.AppRunner;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;

/** J4: bindings of types 0-4 resolve, and ConditionManager picks a configuration by priority and conditions. */
@RunWith(RobolectricTestRunner.class)
public class ConditionTest {
    private static AppRunner app;

    static String label(int id, String priority, String conditions, String text) {
        return "configurations { configuration_id: " + id + priority + " template: 22 " + conditions + "\n"
                + "    bindings { value: \"8\" } bindings { value: \"8\" } bindings { value: \"1\" } bindings { value: \"1\" }\n"
                + "    bindings { value: \"FF000000\" } bindings { value: \"18\" } bindings { value: \"1\" } bindings { " + text + " } }\n";
    }

    static String child(int id, String configurations) {
        return "  children { element_id: " + id + " " + configurations + " }\n";
    }

    static String condition(String operator, String left, String right) {
        return "operator: " + operator + " bindings { " + left + " } bindings { " + right + " }";
    }

    @Before
    public void launch() throws Exception {
        if (app != null) {
            return;
        }
        app = new AppRunner("actions { type: 4 bindings { value: \"greeting\" } bindings { value: \"Hi\" } }\n"
                + "actions { " + NavigationTest.show(1, 1) + " }\n"
                + "elements { element_id: 1 configurations { configuration_id: 1 template: 0 dataset_ids: 10 bindings { value: \"FFFFFFFF\" }\n"
                + child(11, label(11, "", "", "value: \"Plain\""))
                + child(12, label(12, "", "", "type: 1 value: \"10\" index: 1"))
                + child(13, label(13, "", "", "type: 2 value: \"greeting\""))
                + child(14, "configurations { configuration_id: 14 template: 3 bindings { value: \"4\" } }")
                + child(15, label(15, "", "", "type: 3 value: \"14\" index: 0"))
                // The lowest priority whose conditions all hold wins; listed out of order.
                + child(16, label(160, " priority: 2", "", "value: \"fallback\"")
                        + label(161, " priority: 1", "conditions { " + condition("EQUAL_TO", "type: 2 value: \"greeting\"", "value: \"Hi\"")
                                + " } conditions { " + condition("EQUAL_TO", "type: 4 value: \"10\" index: 1", "value: \"2\"") + " }", "value: \"greeted\"")
                        + label(162, " priority: 0", "conditions { " + condition("EQUAL_TO", "type: 1 value: \"10\" index: 0", "value: \"nope\"") + " }", "value: \"never\""))
                + "} }\n"
                + "datasets { dataset_id: 10 cache_policy: TTL cache_params { key: \"cache-policy\" value: \"10\" } cache_params { key: \"ttl\" value: \"600000\" }\n"
                + "  rows { fields: \"First\" fields: \"Second\" } rows { fields: \"Other\" } }\n");
        app.launch();
    }

    @AfterClass
    public static void stop() {
        app.stop();
    }

    private static BlankFragment started() throws Exception {
        assertTrue(AppRunner.waitFor(() -> {
            Fragment f = app.activity().getSupportFragmentManager().findFragmentById(R.id.main_fragment);
            return f instanceof BlankFragment && ((BlankFragment) f).getScreen() != null && f.getView() != null;
        }, 30000));
        return (BlankFragment) app.activity().getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    private static boolean check(String text) throws Exception {
        Condition.Builder builder = Condition.newBuilder();
        TextFormat.merge(text, builder);
        ConditionManager manager = new ConditionManager(Logix.getInstance().getScreenManager().getCurrentScreen().getPoolDataset(),
                Logix.getInstance().getCacheManager(), null);
        return manager.checkCondition(builder.build());
    }

    @Test
    public void screenBindsEachTypeAndPicksConfigurationByPriorityAndConditions() throws Exception {
        BlankFragment screen = started();
        assertEquals(Arrays.asList("Plain", "Second", "Hi", "4", "greeted"), AppRunner.texts(screen.getView()));
    }

    @Test
    public void operatorsCompareNumbersByValueAndTextOtherwise() throws Exception {
        started();
        List<Object[]> cases = Arrays.asList(
                new Object[] {"EQUAL_TO", "1", "1", true},
                new Object[] {"EQUAL_TO", "1.0", "1", false},
                new Object[] {"NOT_EQUAL_TO", "a", "b", true},
                new Object[] {"GREATER_THAN", "10", "9", true},
                new Object[] {"GREATER_THAN", "a", "b", false},
                new Object[] {"LESS_THAN", "9", "10", true},
                new Object[] {"LESS_THAN", "b", "a", false},
                new Object[] {"GREATER_THAN_OR_EQUAL_TO", "2", "2", true},
                new Object[] {"GREATER_THAN_OR_EQUAL_TO", "1.5", "2", false},
                new Object[] {"LESS_THAN_OR_EQUAL_TO", "2", "2.5", true},
                new Object[] {"LESS_THAN_OR_EQUAL_TO", "b", "a", false},
                // BETWEEN and IN compare nothing: the condition holds.
                new Object[] {"BETWEEN", "1", "2", true},
                new Object[] {"IN", "1", "2", true});
        for (Object[] c : cases) {
            assertEquals(Arrays.toString(c), c[3],
                    check(condition((String) c[0], "value: \"" + c[1] + "\"", "value: \"" + c[2] + "\"")));
        }
        // An unresolved left side compares as "", an unresolved pair holds.
        assertTrue(check(condition("EQUAL_TO", "type: 1 value: \"10\" index: 9", "value: \"\"")));
        assertTrue(check(condition("NOT_EQUAL_TO", "type: 7 value: \"x\"", "type: 7 value: \"y\"")));
    }

    @Test
    public void datasetStatusBindingsGiveStatusRowsLoadTimeAndCacheStatus() throws Exception {
        started();
        assertTrue(check(condition("EQUAL_TO", "type: 4 value: \"10\" index: 0", "value: \"0\"")));
        assertTrue(check(condition("EQUAL_TO", "type: 4 value: \"10\" index: 1", "value: \"2\"")));
        assertTrue(check(condition("GREATER_THAN_OR_EQUAL_TO", "type: 4 value: \"10\" index: 2", "value: \"0\"")));
        assertTrue(check(condition("EQUAL_TO", "type: 4 value: \"10\" index: 3", "value: \"3\"")));
        // A dataset never loaded: no status, no rows, no load time, no cache status.
        for (int index = 0; index < 4; index++) {
            assertTrue(check(condition("EQUAL_TO", "type: 4 value: \"99\" index: " + index, "value: \"-1\"")));
        }
    }
}
