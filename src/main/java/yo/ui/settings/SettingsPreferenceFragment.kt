/*
 * Binds the items of a SettingsScreen model onto preferences inflated from an XML resource, and
 * writes user edits back into the model. The subclass creates the model lazily. It is built once
 * in onCreateSettings and re-read on every resume through refreshItems, which finds each item's
 * preference by its id and copies its state onto it. Choice items also subscribe to their
 * selection so that changes made in the model repaint the list. Those subscriptions are kept in
 * listenerBindings and dropped before every rebind and on destroy, and options are saved on every
 * pause.
 */
package yo.ui.settings

import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import rs.core.event.ObjectEventListener
import yo.core.AppBuild
import yo.mp.ui.settings.SettingsScreen
import yo.ui.settings.core.ChoiceItem
import yo.ui.settings.core.ItemGroup
import yo.ui.settings.core.SelectableItem
import yo.ui.settings.core.SwitchItem
import yo.ui.settings.core.TitledItem

abstract class SettingsPreferenceFragment(
    private val preferenceResId: Int
) : BaseSettingsFragment() {

    /**
     * Created on first access by the subclass's createViewModel, so one model instance serves
     * every later lifecycle callback of this fragment.
     */
    private val viewModelLazy = lazy { provideViewModel(this) }

    /**
     * Selection listeners added during the current binding pass; emptied before each rebind so a
     * refresh never leaves two listeners on the same selection.
     */
    private val listenerBindings = mutableListOf<ListenerBinding>()

    abstract fun createViewModel(): SettingsScreen

    /**
     * Runs last in bindItem for every bound item, so an override sees the preference already
     * configured by the base class.
     */
    protected open fun onBindPreference(pref: Preference, item: SelectableItem) {
        // Optional hook for subclasses
    }

    fun getViewModel(): SettingsScreen = viewModelLazy.value

    override fun onCreateSettings(savedInstanceState: Bundle?) {
        // Preferences must exist before refreshItems, because bindItem raises an error for any
        // selectable item whose id is not found.
        addPreferencesFromResource(preferenceResId)
        getViewModel().buildSettings()
        refreshItems()

        // The immersive flag is ORed into the existing flags, so flags already set on the window
        // are kept.
        if (AppBuild.isEmbedded()) {
            val decorView = requireActivity().window.decorView
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    override fun onPause() {
        super.onPause()
        // Options are saved each time the screen leaves the foreground, not only when it is
        // destroyed.
        detachModel()
    }

    override fun onResume() {
        super.onResume()
        refreshItems()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposeBindings()
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        // Accepts every change here; switches and choice lists get their own change listeners in
        // bindItem.
        return true
    }

    private fun detachModel() {
        getViewModel().saveOptions()
    }

    private fun disposeBindings() {
        listenerBindings.forEach { it.unbind() }
        listenerBindings.clear()
    }

    /**
     * The order matters: the model refreshes first, then old listeners are removed, then items are
     * rebound. A group's own preference, if present, becomes a non-selectable header and its
     * children are bound one by one; any other top-level item is cast to SelectableItem.
     */
    protected open fun refreshItems() {
        getViewModel().refreshItems()
        disposeBindings()
        requireActivity().setTitle(getViewModel().getTitle())
        getViewModel().items.forEach { item ->
            val pref = findPreference<Preference>(item.id)
            if (item is ItemGroup) {
                pref?.let {
                    it.setTitle(item.title)
                    it.setEnabled(item.isEnabled)
                    it.setSelectable(false)
                }
                item.items.forEach { bindItem(it) }
            } else {
                bindItem(item as SelectableItem)
            }
        }
    }

    private fun bindItem(item: SelectableItem) {
        // A group header may be missing from the resource, but a missing preference for a
        // selectable item stops with an error.
        val pref = findPreference<Preference>(item.id) ?: error("pref missing id=${item.id}")
        pref.setSelectable(item.isSelectable)
        pref.setEnabled(item.isEnabled)
        if (item is TitledItem) {
            pref.setTitle(item.title)
            pref.setSummary(item.summary)
            // Taps reach this fragment only while the item is visible; otherwise the click
            // listener is cleared.
            pref.setOnPreferenceClickListener(if (item.isVisible) this else null)
        }

        if (item is SwitchItem) {
            val swpr = pref as SwitchPreferenceCompat
            swpr.setChecked(item.checked.value)
            // The preference keeps the new state only if the model's checked value reads back
            // equal to what was written, so a model that rejects or alters the value leaves the
            // switch as it was.
            pref.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    item.checked.value = newValue as Boolean
                    item.checked.value == newValue
                }

        } else if (item is ChoiceItem) {
            val listPreference = pref as CustomListPreference
            listPreference.setValue(item.selection.value)
            forwardListPreference(this, listPreference, item)
            val binding = ListPreferenceListener(item, listPreference)
            item.selection.addListener(binding)
            listenerBindings += binding
            listPreference.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    binding.setSuppressed(true)
                    item.selection.value = newValue as String
                    binding.setSuppressed(false)
                    selectListEntry(listPreference, item.selection.value)
                    true
                }
        }
        onBindPreference(pref, item)
    }

    private fun bindListPreference(preference: CustomListPreference, item: ChoiceItem) {
        preference.setTitle(item.title)
        preference.setDialogTitle(item.title)
        // Entries and entry values come from the same map, so the shown text at an index always
        // matches the stored key at that index.
        preference.setEntries(item.options.values.toTypedArray())
        preference.setEntryValues(item.options.keys.toTypedArray())
        preference.setValue(item.selection.value)
        selectListEntry(preference, item.selection.value)
    }

    private fun selectListEntry(preference: CustomListPreference, value: String?) {
        // Example: entry values [a, b, c] with value b give index 1, so the summary becomes the
        // second entry; a null or unknown value leaves the summary unchanged.
        val valueIndex = listOf(*preference.getEntryValues()).indexOf(value)
        if (valueIndex != -1) {
            preference.setSummary(preference.getEntries()[valueIndex])
        }
    }

    private inner class ListPreferenceListener(
        private val item: SelectableItem,
        private val preference: Preference
    ) : ListenerBinding(item) {
        /**
         * True only while the fragment itself writes the selection.
         */
        private var suppressed = false

        override fun unbind() {
            (item as ChoiceItem).selection.removeListener(this)
        }
        override fun onEvent(event: String?) {
            onValueChanged(event as String)
        }

        fun onValueChanged(event: String) {
            if (suppressed) return
            forwardListPreference(this@SettingsPreferenceFragment, preference as CustomListPreference, item as ChoiceItem)
        }
        fun setSuppressed(value: Boolean) {
            suppressed = value
        }
    }
    abstract inner class ListenerBinding(item: SelectableItem) : ObjectEventListener<String?> {
        abstract fun unbind()
    }

    companion object {
        @JvmStatic
        private fun provideViewModel(hostFragment: SettingsPreferenceFragment): SettingsScreen {
            return hostFragment.createViewModel()
        }

        @JvmStatic
        fun forwardListPreference(
            hostFragment: SettingsPreferenceFragment,
            preference: CustomListPreference,
            item: ChoiceItem
        ) {
            hostFragment.bindListPreference(preference, item)
        }
    }
}
