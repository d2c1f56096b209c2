/*
 * Adds two FragmentManager helpers. One returns the first of the manager's fragments, or null when
 * it holds none. The other removes the fragment found under a tag.
 */
@file:JvmName("FragmentExtensionsKt")

package rs.lib.android.extensions

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

fun FragmentManager.getFirstFragment(): Fragment? {
    val fragments = fragments
    return if (fragments.isEmpty()) {
        null
    } else {
        fragments.first()
    }
}

fun FragmentManager.removeFragmentByTag(tag: String) {
    findFragmentByTag(tag)?.let {
        // Nothing happens when no fragment has the tag; commit() only schedules the removal, so it
        // is not done when this returns.
        beginTransaction().remove(it).commit()
    }
}
