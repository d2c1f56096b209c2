package yo.nativeland.shared.town.train

import rs.core.random.RandomUtils
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * Goods van. The GoodsVan symbol holds one child per kind of van; updateVisuals shows the child of
 * this van's kind, and inside it the child named after the material (open containers) or the
 * subtype (the post van), tinted with the cargo colour when one is set.
 */
class Carriage(
    train: Train,
    spriteTree: SpriteTree,
    landscapeView: LandscapeView,
    dob: DisplayObject
) : TrainCar(train, landscapeView, dob) {
    var kind: String = "ntv"
    var material: String = "empty"
    private var subtype: String? = null
    private var cargoColor = -1

    init {
        vanLength = DisplayUtils.getWidth(container)
        initWheels(container)
    }

    fun loadCargo(load: CargoLoad) {
        kind = checkNotNull(load.loadType) { "CargoLoad not built" }
        subtype = load.loadSubtype
        cargoColor = load.loadColor
    }

    fun updateVisuals() {
        var body: DisplayObjectContainer? = null
        for (child in container.children) {
            if (child.name !in KINDS) continue
            child.isVisible = child.name == kind
            if (child.isVisible) body = child as? DisplayObjectContainer
        }
        if (body == null) return
        val detail = if (kind == "openContainer") material else subtype
        for (child in body.children) {
            if (child.name in MATERIALS || child.name == subtype) child.isVisible = child.name == detail
        }
        if (cargoColor != -1) {
            ColorUtil.setColor(body.requestColorTransform(), cargoColor)
            body.applyColorTransform()
        }
    }

    /**
     * What a group of vans carries; one load is built per group and shared by its vans. A load
     * with no type set picks one of the covered, container and tank kinds when built.
     */
    class CargoLoad {
        internal var loadType: String? = null
        internal var loadSubtype: String? = null
        internal var loadColor = -1

        fun setType(type: String) {
            loadType = type
        }

        fun setSubtype(subtype: String) {
            loadSubtype = subtype
        }

        fun setColor(color: Int) {
            loadColor = color
        }

        fun build() {
            if (loadType == null) loadType = RandomUtils.requireRandomElement(LOAD_KINDS)
        }
    }

    private companion object {
        val KINDS = arrayOf("ntv", "container", "tank", "openContainer", "wood")
        val LOAD_KINDS = arrayOf("ntv", "container", "tank")
        val MATERIALS = arrayOf("empty", "coal", "sand")
    }
}
