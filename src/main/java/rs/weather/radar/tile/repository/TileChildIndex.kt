/*
 * Thread-safe record of which child tiles belong to each parent tile, with a reverse lookup from a
 * child to its parent; every method synchronizes on the instance.
 */
package rs.weather.radar.tile.repository

import rs.weather.radar.tile.TileParams

class TileChildIndex {
    private val childrenByKey = HashMap<String, ArrayList<TileParams>>()
    private val parentByKey = HashMap<String, TileParams>()

    @Synchronized
    fun getChildren(parent: TileParams): List<TileParams>? =
        childrenByKey[buildKey(parent)]

    @Synchronized
    fun addChild(parent: TileParams, child: TileParams) {
        val key = buildKey(parent)
        // Lists are created on first use, and a child already listed is ignored, so no list holds
        // duplicates.
        val children = childrenByKey[key] ?: ArrayList()
        if (children.contains(child)) return

        children.add(child)
        childrenByKey[key] = children
        parentByKey[key] = parent
    }

    @Synchronized
    fun removeChildren(parent: TileParams) {
        val key = buildKey(parent)
        childrenByKey.remove(key)
        parentByKey.remove(key)
    }

    @Synchronized
    fun findParent(child: TileParams?): TileParams? {
        // Linear scan over all parents; returns the first parent whose list holds the child, or
        // null if none does.
        for (key in childrenByKey.keys) {
            val children = childrenByKey[key]!!
            if (children.contains(child)) return (parentByKey[key])
        }
        return null
    }

    companion object {
        /**
         * Unlike the cache key, this key omits the base layer, so parents that differ only in base
         * layer share one entry.
         */
        private fun buildKey(tileParams: TileParams): String {
            val x = tileParams.x
            val y = tileParams.y
            val zoom = tileParams.zoom
            val timeMoment = tileParams.timeMoment
            val layer = tileParams.api.layerId
            return "x=$x,y=$y,z=$zoom,time=$timeMoment,layer=$layer"
        }
    }
}
