/*
 * Contract for picking the configuration that applies to an element, which ConditionManager
 * implements by priority order and condition checks.
 */
package ru.selnetec.managers;

import java.util.List;

import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Element;

public interface IConditionManager {

    /**
     * A field in an interface is implicitly public static final, so this constant is always null.
     */
    Configuration configuration = null;

    Configuration getConfiguration(Element element);
    void check(List<Configuration> listConfigs);
}
