package rs.lib.mp.dragonBones.objects

/** The armatures of one skeleton file. */
class SkeletonData(val name: String, val frameRate: Int) {
    val armatureDataList = ArrayList<ArmatureData>()
    var extraScale = 1f

    fun getArmatureData(name: String?): ArmatureData? = armatureDataList.firstOrNull { it.name == name }

    /** Drops the armatures. */
    fun reset() {
        armatureDataList.clear()
    }
}
