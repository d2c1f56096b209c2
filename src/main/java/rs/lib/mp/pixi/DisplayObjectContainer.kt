package rs.lib.mp.pixi

/**
 * A display object with children, drawn in list order, so the last child is on top. World
 * values cached in the children are invalidated down the tree when this object's change, and the
 * stage is handed down to children added while this container is on it.
 */
open class DisplayObjectContainer : DisplayObject() {

    val children = ArrayList<DisplayObject>()

    /** A child already here moves to the top. */
    open fun addChild(child: DisplayObject) {
        child.parent?.removeChild(child)
        addChildAt(child, children.size)
    }

    /** A child that has a parent leaves it first. */
    open fun addChildAt(child: DisplayObject, index: Int) {
        child.parent?.removeChild(child)
        children.add(index, child)
        child.parent = this
        child.invalidateWorldTransform(false)
        child.invalidateWorldAlpha()
        child.invalidateWorldVisible()
        child.updateWorldEnabled()
        child.updateColorTransform()
        child.afterAdded()
        val stage = stage
        if (stage != null) child.stageRoot = stage
    }

    open fun removeChild(child: DisplayObject) {
        if (!children.remove(child)) throw IllegalStateException("Not a child, name=${child.name}")
        if (child.stageRoot != null) child.stageRoot = null
        child.parent = null
        child.invalidateWorldTransform(false)
        child.invalidateWorldAlpha()
        child.invalidateWorldVisible()
        child.afterRemoved()
    }

    fun removeChildren() {
        for (i in children.size - 1 downTo 0) removeChild(children[i])
    }

    fun getChildAt(index: Int): DisplayObject = children[index]

    fun getChildCount(): Int = children.size

    fun getChildByNameOrNull(name: String): DisplayObject? = children.firstOrNull { it.name == name }

    fun getChildByName(name: String): DisplayObject =
        getChildByNameOrNull(name) ?: throw IllegalStateException("Child not found, name=$name")

    /** The first descendant named [name], searched depth first, or null. */
    fun getChildByNameOrNullRecursive(name: String): DisplayObject? {
        for (child in children) {
            if (child.name == name) return child
            val found = (child as? DisplayObjectContainer)?.getChildByNameOrNullRecursive(name)
            if (found != null) return found
        }
        return null
    }

    /** Disposes every child and takes it off; the container itself stays. */
    fun disposeChildren() {
        for (i in children.size - 1 downTo 0) {
            val child = children[i]
            removeChild(child)
            child.dispose()
        }
    }

    override var stageRoot: PixiStage?
        get() = super.stageRoot
        set(value) {
            if (value != null) {
                super.stageRoot = value
                for (i in children.indices) children[i].stageRoot = value
            } else {
                for (i in children.indices) children[i].stageRoot = null
                super.stageRoot = null
            }
        }

    override fun invalidateWorldTransform(restoreDefault: Boolean) {
        super.invalidateWorldTransform(restoreDefault)
        for (i in children.indices) children[i].invalidateWorldTransform(restoreDefault)
    }

    override fun invalidateWorldAlpha() {
        super.invalidateWorldAlpha()
        for (i in children.indices) children[i].invalidateWorldAlpha()
    }

    override fun invalidateWorldVisible() {
        super.invalidateWorldVisible()
        for (i in children.indices) children[i].invalidateWorldVisible()
    }

    override fun invalidateWorldClipRect() {
        super.invalidateWorldClipRect()
        for (i in children.indices) children[i].invalidateWorldClipRect()
    }

    override fun updateWorldEnabled() {
        super.updateWorldEnabled()
        for (i in children.indices) children[i].updateWorldEnabled()
    }

    /**
     * The composite is this container's transform after its parent's composite, or whichever of
     * the two exists; the children then take theirs from it.
     */
    override fun updateColorTransform() {
        val own = colorTransform
        val parentComposite = parent?.compositeColorTransform
        compositeColorTransform = when {
            own == null -> parentComposite
            parentComposite == null -> own
            else -> rs.lib.mp.color.ColorTransformUtil.concat(
                own, parentComposite,
                compositeColorTransform.takeIf { it !== own && it !== parentComposite }
                    ?: rs.lib.mp.color.ColorTransformUtil.create()
            )
        }
        isColorTransformInvalid = false
        for (i in children.indices) children[i].updateColorTransform()
    }

    override fun frameUpdate(time: Long) {
        super.frameUpdate(time)
        for (i in children.indices) children[i].frameUpdate(time)
    }

    protected open fun doBeforeChildrenDispose() {}

    /** Children are disposed after [doBeforeChildrenDispose] and before this container. */
    override fun dispose() {
        if (!isDisposed) {
            doBeforeChildrenDispose()
            for (i in children.size - 1 downTo 0) {
                if (i < children.size) children[i].dispose()
            }
        }
        super.dispose()
    }
}
