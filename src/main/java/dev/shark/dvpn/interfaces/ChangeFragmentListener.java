/*
 * Callback for hiding one fragment and showing another under a tag, or for going back.
 */
package dev.shark.dvpn.interfaces;

import androidx.fragment.app.Fragment;

public interface ChangeFragmentListener {
    void changeFragment(Fragment fragmentToHide, Fragment fragmentToShow, String tag_name, boolean mainFragment);

    void backFragment();
}
