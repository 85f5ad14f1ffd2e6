/*
 * Turns off the "shifting" look of a support-library BottomNavigationView. It sets the private
 * mShiftingMode field of its menu view to false through reflection, then turns shifting off on
 * every item. If the field cannot be found or written, the error is logged and no item is touched.
 */
package ru.selnetec.utils;

import android.annotation.SuppressLint;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;

import com.orhanobut.logger.Logger;

import java.lang.reflect.Field;

public class BottomNavigationViewHelper {
    private static final String TAG = "BottomNavigationViewHel";

    @SuppressLint("RestrictedApi")
    public static void disableShiftMode(BottomNavigationView navigationView) {
        // The first child of the navigation view is cast to BottomNavigationMenuView; a
        // ClassCastException here is not caught.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigationView.getChildAt(0);
        try {
            // getDeclaredField only searches the runtime class of menuView itself, not its
            // superclasses.
            Field shiftingMode = menuView.getClass()
                                         .getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            // Access is turned back off once the value has been written.
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(i);
                itemView.setShiftingMode(false);
                // Re-applies each item's current checked state from its menu item after its mode
                // has changed.
                itemView.setChecked(itemView.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            Logger.t(TAG).e(e.fillInStackTrace(), "Unable to get shift mode field");
        } catch (IllegalAccessException e) {
            Logger.t(TAG).e(e.fillInStackTrace(), "Unable to change value of shift mode");
        }
    }
}
