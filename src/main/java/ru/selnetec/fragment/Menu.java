/*
 * Empty support-library fragment with no view or behaviour of its own.
 */
package ru.selnetec.fragment;

import android.support.v4.app.Fragment;

public class Menu extends Fragment {

    public Menu() {
    }
}
