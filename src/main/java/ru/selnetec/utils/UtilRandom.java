/*
 * Keeps one lazily created Random subclass instance and hands out random long and int values from
 * it through static calls.
 */
package ru.selnetec.utils;

import java.util.Random;

public class UtilRandom extends Random{
    private static UtilRandom random;

    private static UtilRandom getInstance(){
        if(random == null){
            random = new UtilRandom();
        }
        return random;
    }

    public static long getLong(){
        return getInstance().nextLong();
    }

    public static int getInt(){
        return getInstance().nextInt();
    }
}
