/*
 * Holds SkeletonData by name and lazily creates one ArmatureFactory per name, bound to the current
 * sprite tree. setSpriteTree drops every factory, so the next getFactory builds fresh ones bound
 * to the new tree. reset also resets each stored SkeletonData.
 */
package rs.lib.mp.dragonBones

import rs.lib.mp.dragonBones.objects.SkeletonData
import rs.lib.mp.pixi.SpriteTree

class ArmatureFactoryCache(private var spriteTree: SpriteTree?) {
    private val factories = HashMap<String, ArmatureFactory>()
    private val skeletonDatas = HashMap<String, SkeletonData>()

    private fun clearFactories() {
        for (factory in factories.values) {
            // initialize(false) leaves the skeleton data untouched, since it stays stored here by
            // name and can back a new factory.
            factory.initialize(false)
        }
        factories.clear()
    }

    fun addSkeletonData(name: String, data: SkeletonData) {
        skeletonDatas[name] = data;
    }

    fun reset() {
        clearFactories()
        for (data in skeletonDatas.values) {
            data.reset()
        }
    }

    /**
     * Throws when no sprite tree is set or no skeleton data was added under this name; the name
     * also becomes the factory's prefix for display lookups.
     */
    fun getFactory(name: String): ArmatureFactory {
        var factoryCache = factories[name]
        return if (factoryCache != null) {
            factoryCache
        } else {
            factoryCache = ArmatureFactory()
            factoryCache.spriteTree = spriteTree ?: error("Required value was null.")
            factoryCache.name = name
            factoryCache.skeletonData = skeletonDatas[name] ?: error("Required value was null.")
            factories[name] = factoryCache
            factoryCache
        }
    }

    fun setSpriteTree(v: SpriteTree?) {
        clearFactories()
        this.spriteTree = v
    }

}
