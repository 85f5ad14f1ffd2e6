/*
 * Resolves a Binding to a string according to its type code: a literal value, a field from the
 * first row of a pooled dataset, a cookie, a field of a screen element found by configuration id,
 * or metadata about a dataset. The element lookup searches the current screen, then the menu, then
 * the screen pool, then the previous screen, descending each tree depth-first, and the first match
 * wins. Unknown type codes and lookups that find nothing give null.
 */
package ru.selnetec.utils;

import com.orhanobut.logger.Logger;
import com.yandex.metrica.YandexMetrica;

import java.util.concurrent.ConcurrentHashMap;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.logix.Logix;
import ru.selnetec.managers.IScreenManager;

import templates.ExtElement;

public class Dataconverter {
    private static final String TAG = "Dataconverter";

    /**
     * Binding type codes compared against binding.getType().
     */
    private static final int BINDING_VALUE = 0;
    private static final int BINDING_DATASET = 1;
    private static final int BINDING_COOKIE = 2;
    private static final int BINDING_EXT = 3;
    private static final int BINDING_META = 4;

    public static String getData(Binding binding,
                                 ConcurrentHashMap<Integer, Dataset> dataset_pool,
                                 IScreenManager screenManager,
                                 Logix logix) {
        String strRet = null;
        if (binding.getType() == BINDING_VALUE) {
            strRet = binding.getValue();
        } else if (binding.getType() == BINDING_DATASET) {
            // The binding value holds the dataset id; a non-numeric value throws
            // NumberFormatException out of this method.
            int datasetId = Integer.parseInt(binding.getValue());
            Dataset dataset = null;
            if (dataset_pool != null && dataset_pool.containsKey(datasetId)) {
                dataset = dataset_pool.get(datasetId);
            }
            if(dataset != null) {
                // A missing or empty dataset yields "", while a failure reading the field (for
                // example an out-of-range index) is reported to AppMetrica and leaves the result
                // null.
                if (dataset.getRowsCount() > 0) {
                    try {
                        strRet = dataset.getRows(0).getFields(binding.getIndex());
                    } catch (Exception e) {
                        YandexMetrica.reportError(TAG, e);
                    }
                } else {
                    strRet = "";
                }
            } else {
                strRet = "";
            }
        } else if (binding.getType() == BINDING_COOKIE) {
            strRet = logix.getCookie(binding.getValue());
        }  else if (binding.getType() == BINDING_EXT) {
            ExtElement extElement = null;

            // Any failure during the lookup, including a non-numeric id, is ignored and leaves the
            // result null.
            try {
                extElement = findExtElement(Integer.parseInt(binding.getValue()), screenManager);
            } catch (Exception e) {
                /* NOP */
            }

            if (extElement != null) {
                strRet = extElement.getField(binding.getIndex());
            }
        } else if (binding.getType() == BINDING_META) {
            int datasetId = Integer.parseInt(binding.getValue());

            // The binding index selects the metadata: 0 is the cache status text, 1 the row count
            // in the current screen's pool (-1 if absent), 2 the load time, 3 the numeric cache
            // status; any other index gives null.
            switch (binding.getIndex()) {
                case 0:
                    String cacheStatus = logix.getCacheManager()
                                           .getDatasetStatus(datasetId);
                    // String.valueOf on a null String returns the text "null", so this case never
                    // returns null itself.
                    strRet = String.valueOf(cacheStatus);
                    break;
                case 1:
                    Dataset datasetRows = screenManager.getCurrentScreen()
                                                       .getPoolDataset()
                                                       .get(datasetId);
                    if (datasetRows != null) {
                        strRet = String.valueOf(datasetRows.getRowsCount());
                    } else {
                        strRet = "-1";
                    }
                    break;
                case 2:
                    long dateLoadDataset = Logix.getInstance()
                                                .getCacheManager()
                                                .getDatasetLoadTime(datasetId);
                    strRet = String.valueOf(dateLoadDataset);
                    Logger.t("Dataconverter")
                          .d("getData: get datasetloadtime - " + datasetId);
                    break;
                case 3:
                    int openStatus = logix.getCacheManager()
                                           .getDatasetCacheStatus(datasetId);
                    strRet = String.valueOf(openStatus);
                    break;
            }
        }
        return strRet;
    }

    /**
     * Stops at the first place the id is found; the screen pool is walked in iteration order and
     * left as soon as one screen contains it.
     */
    public static ExtElement findExtElement(int id, IScreenManager screenManager) {
        ExtElement res = null;
        ExtElement scr = screenManager.getCurrentScreen();
        ExtElement menu = screenManager.getMenu();
        res = findExtElement(id, scr);

        if (res == null) {
            res = findExtElement(id, menu);
        }

        if (res == null) {
            for (ExtElement extElement : screenManager.getPoolScreen()) {
                res = findExtElement(id, extElement);
                if (res != null) {
                    break;
                }
            }
        }

        if (res == null) {
            res = findExtElement(id, screenManager.getPrevScreen());
        }

        return res;
    }

    /**
     * Depth-first search: the given element itself is checked first, then each non-null child is
     * either matched directly or searched recursively if it has children. The first match in child
     * order is returned, and null means the id is absent from this tree.
     */
    public static ExtElement findExtElement(int id, ExtElement extElement) {
        ExtElement res = null;

        if (extElement == null) {
            return null;
        }

        if (extElement.getConfiguration() != null && id == extElement.getConfiguration()
                            .getConfigurationId()) {
            res = extElement;
        } else {
            for (ExtElement el : extElement.getChildren()) {
                if (el == null) {
                    continue;
                }

                if (el.getConfiguration() != null && el.getConfiguration()
                                                        .getConfigurationId() == id) {
                    res = el;
                    break;
                } else if (el.getChildren() != null && el.getChildren()
                                                         .size() != 0) {
                    // A child whose subtree lacks the id leaves res null, so the loop moves on to
                    // the next child.
                    res = findExtElement(id, el);
                }

                if (res != null) {
                    break;
                }
            }
        }

        return res;
    }
}
