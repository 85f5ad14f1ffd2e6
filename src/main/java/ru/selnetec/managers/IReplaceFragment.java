/*
 * Contract for swapping in a support-library fragment at a given screen level.
 */
package ru.selnetec.managers;

import android.support.v4.app.Fragment;

public interface IReplaceFragment {
    public void replace(Fragment fragment, int levelScreen);
}
