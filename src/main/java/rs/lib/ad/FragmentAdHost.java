/*
 * An AdController that also builds a preparation Task2 from an Activity and attaches itself to a
 * Fragment.
 */
package rs.lib.ad;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import rs.core.task.Task2;

public interface FragmentAdHost extends AdController {
    Task2 prepareTask(Activity activity);
    void attachToFragment(Fragment fragment);
}
