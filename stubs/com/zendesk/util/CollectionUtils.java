// Stand-in for Zendesk SDK v1's com.zendesk.util.CollectionUtils.
package com.zendesk.util;

public class CollectionUtils {

    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }
}
