/*
 * Lets the user pick a named unit system or edit single aspects, and keeps the system selector and
 * the aspect items in step. Selecting a system copies its aspect values into the aspect choice
 * items. Editing an aspect copies the current selections into the "custom" system, switches the
 * selector to custom and saves it. Two flags prevent feedback loops between the listeners:
 * isLoading mutes aspect listeners while applyAspects fills the items, and isApplyingCustom stops
 * the system listener from overwriting aspects when onAspectChanged selects custom.
 */
package yo.mp.ui.settings

import rs.core.locale.LocalizedStrings
import rs.core.unit.AspectLabels
import rs.core.unit.UnitAspects
import rs.core.unit.UnitNames
import rs.core.unit.UnitSystem
import rs.core.unit.UnitSystems
import yo.ui.settings.core.ItemGroup
import yo.ui.settings.core.ChoiceItem

class UnitsSettingsScreen : SettingsScreen() {
  companion object {
    /**
     * This order sets the order of options in the selector, and buildSettings resolves each id
     * through requireSystem.
     */
    private val unitSystemIds = arrayOf("us", "metric", "uk", "finland", "russia", "custom")

    private fun onUnitSystemSelected(screen: UnitsSettingsScreen, id: String?) {
      id as String
      // When onAspectChanged selects custom, the items already show the user's edit, and applying
      // the stored custom system would overwrite them.
      if (!screen.isApplyingCustom) {
        val unitSystem = UnitSystems.requireSystem(id)
        screen.applyAspects(unitSystem)
      }
      UnitSystems.setCurrentSystem(id)
    }

    // Editing a single aspect switches the selection to the custom unit system
    private fun onAspectChanged(screen: UnitsSettingsScreen, aspect: String, value: String?) {
      // Skips the selection changes that applyAspects makes while loading a system into the items.
      if (screen.isLoading) return
      screen.isApplyingCustom = true
      value as String
      val innerColumn = screen.unitSystemItem
      // A snapshot is taken only when leaving a named system, so untouched aspects keep that
      // system's values. Example: with metric selected, changing temperature gives custom metric's
      // other values plus the new temperature.
      if (innerColumn.selection.value != "custom") {
        screen.buildCustomUnits()
      }
      innerColumn.selection.value = "custom"
      val customParts = UnitSystems.requireSystem("custom")
      // Pressure level is stored in its own level field rather than through setValue.
      if (aspect == "pressureLevel") {
        customParts.level = value
      } else {
        customParts.setValue(aspect, value)
      }
      customParts.save()
      screen.isApplyingCustom = false
    }
  }

  override fun getTitle(): String? = LocalizedStrings.translate("Units")

  private val unitSystemItem: ChoiceItem = ChoiceItem(
    id = "unit_system",
    title = getUnitSystemLabel()
  )

  /**
   * Held in a field so every build registers the same lambda instance.
   */
  private val unitSystemListener: (String?) -> Unit = { onUnitSystemSelected(this, it) }

  private var isApplyingCustom = false
  private var isLoading = false

  private val aspectsCategory = ItemGroup("aspects", LocalizedStrings.translate("Units"))

  override fun onDispose() {
    unitSystemItem.selection.removeAll()
    super.onDispose()
  }

  override fun buildSettings() {
    clear()
    val mainGroup = ItemGroup("main", null)
    this.addItem(mainGroup)
    val currentSystem = UnitSystems.getCurrentSystem()
    unitSystemItem.options.clear()
    for (id in unitSystemIds) {
      val system = UnitSystems.requireSystem(id)
      unitSystemItem.options.put(id, LocalizedStrings.translate(system.displayName))
    }
    // The selection is set before the listener is added, so loading the current system does not
    // call onUnitSystemSelected.
    unitSystemItem.selection.value = currentSystem.id
    mainGroup.addItem(unitSystemItem)
    aspectsCategory.items.clear()
    addItem(aspectsCategory)
    var index = 0
    // index follows the position in ASPECT_IDS to pick the matching entry in ASPECT_NAMES; it is
    // also incremented for pressureLevel, so the two arrays stay aligned.
    for (aspectId in AspectLabels.ASPECT_IDS) {
      if (aspectId == "pressureLevel") {
        val pressureItem = ChoiceItem(
          id = aspectId,
          title = LocalizedStrings.translate("Display pressure for")
        )
        // The pressure item has two fixed options instead of ones taken from UnitAspects.
        pressureItem.options.put("sea", LocalizedStrings.translate("Sea level"))
        pressureItem.options.put("location", LocalizedStrings.translate("Location level"))
        aspectsCategory.addItem(pressureItem)
      } else {
        val options = UnitAspects.getAspectOptions(aspectId)
        val innerColumn = ChoiceItem(
          id = aspectId,
          title = LocalizedStrings.translate(AspectLabels.ASPECT_NAMES[index])
        )
        for (option in options.keys) {
          val label = UnitNames.getLabel(option)
          innerColumn.options.put(option, label)
        }
        aspectsCategory.addItem(innerColumn)
      }
      index++
    }
    // Fills the aspect items before their listeners are attached below.
    applyAspects(currentSystem)
    // Keyed by this lambda, so a rebuild replaces the listener instead of adding another one.
    unitSystemItem.selection.add(unitSystemListener)
    for (aspectItem in aspectsCategory.items) {
      val aspectItemTyped = aspectItem as ChoiceItem
      val aspectId = aspectItemTyped.id
      // Each lambda captures its own aspectId, so every item reports the aspect it belongs to.
      aspectItemTyped.selection.add { onAspectChanged(this, aspectId, it) }
    }
  }

  private fun applyAspects(system: UnitSystem) {
    isLoading = true
    for (aspectId in AspectLabels.ASPECT_IDS) {
      // The cast assumes every id in ASPECT_IDS was added as a ChoiceItem by buildSettings.
      val item = getItemById(aspectId) as ChoiceItem
      if (aspectId != "pressureLevel") {
        val upcastInnerColumn = system.getAspectValue(aspectId)
        item.selection.value = upcastInnerColumn
      }
    }
    setPressureLevel(system.pressureLevel)
    isLoading = false
  }

  private fun buildCustomUnits() {
    val customParts = UnitSystems.requireSystem("custom")
    for (aspectItem in aspectsCategory.items) {
      val aspectItemTyped = aspectItem as ChoiceItem
      val id = aspectItemTyped.id
      if (id != "pressureLevel") {
        val value = aspectItemTyped.selection.value as String
        customParts.setValue(id, value)
      }
      val item = getItemById("pressureLevel") as ChoiceItem
      val value = item.selection.value as String
      customParts.level = value
    }
    // Saved once after all aspect values are copied.
    customParts.save()
  }

  private fun setPressureLevel(value: String) {
    val item = getItemById("pressureLevel") as ChoiceItem
    item.selection.value = value
  }

  /**
   * Returns the translation up to its first colon, trimmed of characters at or below a space;
   * "Unit system:" gives "Unit system", and " Units : x" gives "Units".
   */
  private fun getUnitSystemLabel(): String {
    var str = LocalizedStrings.translate("Unit system:")
    val colonIndex = str.indexOf(":")
    if (colonIndex != -1) {
      str = str.substring(0, colonIndex)
    }
    // Trim whitespace from both ends of the label
    var startIndex = 0
    var endIndex = str.length - 1
    var charIndexFound = false
    while (startIndex <= endIndex) {
      // The scan moves startIndex forward past blanks until it finds a non-blank, then moves
      // endIndex back past trailing blanks.
      val compareWithBlank = str[if (charIndexFound) endIndex else startIndex] <= ' '
      if (!charIndexFound) {
        if (compareWithBlank) {
          startIndex++
        } else {
          charIndexFound = true
        }
      } else if (!compareWithBlank) {
        break
      } else {
        endIndex--
      }
    }
    // For an all-blank string, startIndex ends one past endIndex, so the result is empty.
    str = str.subSequence(startIndex, endIndex + 1).toString()
    return str
  }
}
