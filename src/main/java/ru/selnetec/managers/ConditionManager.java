/*
 * Chooses which Configuration of an element applies by evaluating its conditions against live
 * values. getConfiguration sorts the element's configurations by priority and returns the first
 * whose conditions all pass. checkCondition resolves a condition's two bindings through
 * getValueBinding and compares them. Bindings are read from the shared dataset pool, cookies,
 * fields of elements on the current screen or menu, or the cache manager's dataset state.
 * mExtElement is state shared across calls, because resolving a screen-field binding overwrites
 * it.
 */
package ru.selnetec.managers;

import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Condition;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.logix.Logix;
import ru.selnetec.net.cache.CacheManager;

import templates.ExtElement;

public class ConditionManager implements IConditionManager {

    private static final String TAG = "ConditionManager";
    /**
     * Returned as a string in place of a dataset value, so a condition can compare against "-1"
     * when the id does not parse or the dataset is absent from the pool.
     */
    private static final String NOT_FOUND_DATASET = "-1";

    /**
     * Datasets keyed by numeric id. The constructor replaces this initial map with the caller's,
     * and getValueBinding checks for a null pool before each use.
     */
    private ConcurrentHashMap<Integer, Dataset> mPoolDataset = new ConcurrentHashMap<>();
    private CacheManager cacheManager;
    private ExtElement mExtElement;

    public ConditionManager(ConcurrentHashMap<Integer, Dataset> poolDataset,
                            CacheManager cacheManager,
                            ExtElement extElement) {
        this.mPoolDataset = poolDataset;
        this.cacheManager = cacheManager;
        mExtElement = extElement;
    }

    public ExtElement getExtElement() {
        return mExtElement;
    }

    /**
     * getValueBinding reassigns this field whenever it resolves a screen-field binding, so a value
     * set here lasts only until then.
     */
    public void setExtElement(ExtElement extElement) {
        mExtElement = extElement;
    }

    public ConcurrentHashMap<Integer, Dataset> getPoolDataset() {
        return mPoolDataset;
    }

    public void setPoolDataset(ConcurrentHashMap<Integer, Dataset> poolDataset) {
        this.mPoolDataset = poolDataset;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public Configuration getConfiguration(Element element) {
        // Sorts a copy, leaving the message's own list as it is, since protobuf message lists are
        // unmodifiable.
        List<Configuration> cpnfigurations = new ArrayList<>(element.getConfigurationsList());

        // Ascending priority, so lower numbers are tried first: configurations with priorities 3
        // and 1 are checked in the order 1, 3.
        Collections.sort(cpnfigurations, new Comparator<Configuration>() {
            @Override
            public int compare(final Configuration object1, final Configuration object2) {
                return object1.getPriority() - object2.getPriority();
            }
        });

        for (Configuration config : cpnfigurations) {
            boolean flag = true;
            // &= does not short-circuit, so every condition is evaluated even after one fails, and
            // any mExtElement change it makes still happens. A configuration with no conditions
            // passes at once.
            for (Condition c : config.getConditionsList()) {
                flag &= checkCondition(c);
            }

            if (!flag) continue;

            return config;
        }

        // Reached when no configuration passed or the element has none.
        return null;
    }

    /**
     * Resolves one binding to a string by its type: 0 gives the raw value, 2 a cookie, 1 a field
     * of the first dataset row, 3 a screen element field, and 4 dataset state. Other types give
     * null. For types 1, 3 and 4 the binding's value also serves as a numeric id.
     */
    private String getValueBinding(Binding value) {
        // Stays null when the value is not an integer. Type 1 then returns null, and types 3 and 4
        // return "-1" through the type 4 branch.
        Integer intValue = null;
        try {
            intValue = Integer.parseInt((value.getValue()));
        } catch (NumberFormatException ex ) {
        }

        if (value == null) {
            return null;
        }

        switch (value.getType()) {
            case 0: // plain value
                return value.getValue();
            case 2: // cookie
                return Logix.getInstance().getCookie(value.getValue());
            case 1: // field of the first dataset row

                if (mPoolDataset == null || intValue == null) {
                    return null;
                }
                Dataset dataset = mPoolDataset.get(intValue);
                if (dataset == null || dataset.getRowsCount() <= 0)
                    return null;
                try {
                    // Only row 0 is read. A failing lookup, such as an index past the row's
                    // fields, is reported and yields null.
                    return dataset.getRows(0).getFields(value.getIndex());
                }catch(Exception e) {
                    YandexMetrica.reportError(TAG, e);
                    return null;
                }
            case 3: // field of a screen element

                ExtElement currentScreen = Logix.getInstance().getScreenManager().getCurrentScreen();
                ExtElement menu = Logix.getInstance().getScreenManager().getMenu();

                // mExtElement is overwritten here and kept between calls. When no current screen
                // with a configuration is available, the element is looked up in the menu.
                if (currentScreen != null && currentScreen.getConfiguration() != null && intValue != null) {
                    // The current screen itself matches when its configuration id equals the
                    // binding id. Otherwise its child elements are searched.
                    if (currentScreen.getConfiguration().getConfigurationId() == intValue) {
                        mExtElement = currentScreen;
                    } else {
                        mExtElement = ActionManager.findExtElement(intValue.intValue(), currentScreen);
                    }

                } else {
                    mExtElement = null;
                }

                if (mExtElement == null && intValue !=null) {

                    // The menu is searched both when no current screen with a configuration exists
                    // and when the screen search found nothing.
                    mExtElement = ActionManager.findExtElement(intValue.intValue(), menu);

                }

                if (mExtElement != null) {
                    return mExtElement.getField(value.getIndex());
                }
                // no element found: falls through to the dataset state lookup
            case 4: // dataset state
                if (intValue == null) {
                    return NOT_FOUND_DATASET;
                }
                // Index values other than 0 to 3 leave this switch and the method returns null.
                switch (value.getIndex()) {
                    case 0: // status
                        return String.valueOf(cacheManager.getDatasetStatus(intValue));
                    case 1: // row count
                        if (mPoolDataset == null) {
                            return NOT_FOUND_DATASET;
                        }
                        Dataset dataset1 = mPoolDataset.get(intValue);
                        return dataset1 != null ?
                                String.valueOf(dataset1.getRowsCount()) : NOT_FOUND_DATASET;
                    case 2: // load time
                        if (mPoolDataset == null) {
                            return NOT_FOUND_DATASET;
                        }
                        return String.valueOf(Logix.getInstance().getCacheManager().getDatasetLoadTime(intValue));
                    case 3: // cache status
                        return String.valueOf(cacheManager.getDatasetCacheStatus(intValue));
                }

        }
        return null;

    }

    /**
     * Compares the values of bindings 0 and 1 with the condition's operator. A missing right value
     * makes the condition pass, and a missing left value with a present right one is treated as
     * the empty string. Operator numbers outside 0 to 5 also pass.
     */
    public boolean checkCondition(Condition e) {
        boolean flag = true;

        String value1 = getValueBinding(e.getBindings(0));
        String value2 = getValueBinding(e.getBindings(1));

        if (value1 == null && value2 != null) {
            value1 = "";
        }

        if (value1 == null || value2 == null) {
            return flag;
        }

        // numeric comparison when both values parse as floats, string comparison otherwise
        switch (e.getOperator().getNumber()) {
            case 0: // equal
                flag &= value1.equals(value2);
                break;
            case 1: // not equal
                flag &= !value1.equals(value2);
                break;
            case 2: // greater
                // With operator 2, "10" and "9" parse, so 10.0 > 9.0 is true. With "10" and "9a"
                // the string rule applies, and '1' sorts before '9', so the result is false.
                try {
                    Float val1 = Float.parseFloat(value1);
                    Float val2 = Float.parseFloat(value2);
                    flag &= (val1 > val2);
                } catch (NumberFormatException ex) {
                    flag &= value1.compareTo(value2) > 0;
                }

                break;
            case 3: // less
                try {
                    Float val1 = Float.parseFloat(value1);
                    Float val2 = Float.parseFloat(value2);
                    flag &= (val1 < val2);
                } catch (NumberFormatException ex) {
                    flag &= value1.compareTo(value2) < 0;
                }

                break;
            case 4: // greater or equal
                try {
                    Float val1 = Float.parseFloat(value1);
                    Float val2 = Float.parseFloat(value2);
                    flag &= (val1 >= val2);
                } catch (NumberFormatException ex) {
                    flag &= value1.compareTo(value2) >= 0;
                }
                break;
            case 5: // less or equal
                try {
                    Float val1 = Float.parseFloat(value1);
                    Float val2 = Float.parseFloat(value2);
                    flag &= (val1 <= val2);
                } catch (NumberFormatException ex) {
                    flag &= value1.compareTo(value2) <= 0;
                }
                break;
        }

        return flag;
    }

    @Override
    public void check(List<Configuration> listConfigs) {

    }
}
