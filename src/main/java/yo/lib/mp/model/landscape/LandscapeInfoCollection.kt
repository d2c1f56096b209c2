package yo.lib.mp.model.landscape

import rs.core.event.FunctionSignal

/**
 * Every LandscapeInfo the app knows, by id. A changed info is written to the landscape table by
 * the repository.
 */
object LandscapeInfoCollection {
    private val infos = LinkedHashMap<String, LandscapeInfo>()
    private val changed = LinkedHashSet<String>()

    /**
     * Fires with the info that changed.
     */
    @JvmField
    val onChange = FunctionSignal<LandscapeInfo>()

    @JvmStatic
    fun getOrNull(id: String?): LandscapeInfo? = if (id == null) null else infos[id]

    /**
     * Throws when no info has this id.
     */
    @JvmStatic
    fun get(id: String): LandscapeInfo = infos[id] ?: throw IllegalStateException("LandscapeInfo not found, id=$id")

    @JvmStatic
    fun has(id: String): Boolean = infos.containsKey(id)

    @JvmStatic
    fun put(info: LandscapeInfo) {
        infos[info.id] = info
    }

    @JvmStatic
    fun remove(id: String) {
        infos.remove(id) ?: return
        changed.remove(id)
        LandscapeRepository.deleteLandscape(id)
    }

    @JvmStatic
    fun all(): Collection<LandscapeInfo> = infos.values

    /**
     * Writes the infos changed since the last apply.
     */
    @JvmStatic
    fun apply() {
        if (changed.isEmpty()) return
        val list = changed.mapNotNull { infos[it] }
        changed.clear()
        LandscapeRepository.writeInfos(list)
    }

    internal fun onInfoChanged(info: LandscapeInfo) {
        if (infos[info.id] !== info) put(info)
        changed.add(info.id)
        onChange.fire(info)
        apply()
    }
}
