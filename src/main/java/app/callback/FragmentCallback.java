/*
 * Decides whether a Back press is used up by popping one entry off the fragment's child back
 * stack. The activity handles Back itself only when the fragment has nothing nested left to pop.
 */
package app.callback;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/** What MainActivity asks first on Back: the fragment's child back stack pops one level. */
public class FragmentCallback {
    private final MainActivity mainActivity;
    private final Fragment fragment;

    public FragmentCallback(MainActivity mainActivity, Fragment fragment) {
        this.mainActivity = mainActivity;
        this.fragment = fragment;
    }

    /** True when Back was taken here. */
    public boolean onBackPressed() {
        // A finishing activity or a detached fragment has no usable child manager, so Back is left
        // to the caller.
        if (mainActivity.isFinishing() || !fragment.isAdded()) {
            return false;
        }
        if (fragment.getChildFragmentManager().getBackStackEntryCount() == 0) {
            return false;
        }
        fragment.getChildFragmentManager().popBackStack();
        return true;
    }
}
