package rs.lib.mp.dragonBones.objects

/** A slot of the armature's skin: its bone ([parentName]) and its display. */
class SlotData(val name: String, val parentName: String, val displayData: DisplayData)
