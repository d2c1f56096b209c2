/*
 * Binds one display, either a DisplayObject or an Armature whose display is used, to an owning
 * Armature, and poses that display each frame from the parent bone's timeline. applySlotData must
 * run before setDisplay, because setDisplay reads the lateinit displayData. setDisplay then copies
 * the slot transform, resolves displayObject, inserts it into the owner's display and applies
 * visibility and a first transform. The child helpers look up named FbDob entries in the
 * FbDobIndex held in a container's data, build display objects through spriteTree and insert them
 * with SpriteTree.addChildInOrder, so spriteTree must be assigned before any of them is called.
 */
package rs.lib.mp.dragonBones

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import rs.core.CoreConfig
import rs.lib.mp.dragonBones.objects.DisplayData
import rs.lib.mp.dragonBones.objects.SlotData
import rs.lib.mp.fb.FbDob
import rs.lib.mp.fb.FbDobIndex
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MatrixUtils
import rs.lib.mp.pixi.SpriteTree

class DragonSlot : ArmatureBase() {

    /**
     * Stays null until setDisplay receives a DisplayObject or an Armature, and while it is null
     * most methods below return without doing anything.
     */
    private var displayObject: DisplayObject? = null
    lateinit var spriteTree: SpriteTree
    /**
     * The raw value given to setDisplay; getDisplay throws if it is read before setDisplay has
     * run.
     */
    private lateinit var _display: Any
    private lateinit var displayData: DisplayData
    private var usePivot = false
    private var animation: Armature? = null
    /**
     * Multiplies only the two translations in updateTransform, never the scale factors.
     */
    private var scale = 1f
    private var visible = true

    init {
        setDirty(true)
        setChanged(true)
    }

    fun removeFromParent() {
        val displayObject: DisplayObject = displayObject ?: return
        val parent = displayObject.parent
        parent?.removeChild(displayObject)
    }

    override fun reset() {
        super.reset()

        // Every FbDobIndex in the tree is cleared before the root is disposed, and dispose is
        // skipped if the root was already disposed.
        val displayObject: DisplayObject = displayObject ?: return
        disposeDisplay(displayObject)
        if (!displayObject.isDisposed) {
            displayObject.dispose()
        }
    }

    /**
     * Depth-first pass that clears every FbDobIndex found in data. Nodes carrying
     * other data are left as they are.
     */
    private fun disposeDisplay(dob: DisplayObject) {
        val fb = dob.data
        val fb2 = (fb as? FbDobIndex)
        if (fb2 != null) fb2.clear()
        if (dob is DisplayObjectContainer) {
            for (i in dob.children.indices) {
                val child = dob.getChildAt(i)
                disposeDisplay(child)
            }
        }
    }

    fun getDisplay(): Any {
        return _display
    }

    /**
     * Throws IllegalStateException when displayData has no transform, or has no pivot while
     * usePivot is set.
     */
    fun setDisplay(display: Any) {
        this._display = display
        val displayData = displayData
        val ds = checkNotNull(displayData.transform)

        val t = getLocalTransform()
        t.copyFrom(ds)

        // Shift the local transform so that the display pivot becomes the origin
        if (usePivot) {
            val t2 = checkNotNull(displayData.pivot)
            t.x -= t2.x
            t.y -= t2.y
        }

        if (this._display is DisplayObject) {
            displayObject = this._display as DisplayObject
            displayObject?.name = getName()
        }
        else if (this._display is Armature) {
            displayObject = (this._display as Armature).display
        }

        addToContainer(getAnimation()?.display)
        updateVisibility(isVisible())
        // A pixelRatio of 0 poses the display from resultTransform alone and ignores the timeline
        // delta.
        updateTransform(0f)
    }

    fun setUsePivot(usePivot: Boolean) {
        this.usePivot = usePivot
    }

    fun setScale(scale: Float) {
        this.scale = scale
    }

    /**
     * The display is shown only when the bone, this slot and the animation are all visible;
     * without a parent bone, visibility is left unchanged.
     */
    fun updateVisibility(animationVisible: Boolean) {
        val displayObject: DisplayObject = displayObject ?: return
        val bone: Bone? = getParentArmature()
        if (bone == null) return
        displayObject.isVisible = bone.isVisible() && isVisible() && animationVisible
    }

    // Rebuilds the custom transform from the slot offset and the bone timeline interpolated by pixelRatio
    fun updateTransform(pixelRatio: Float) {
        val displayObject: DisplayObject = displayObject ?: return

        val armature = getParentArmature()
        val armatureTransform = armature?.getLocalTransform()
        val bone = getParentArmature()
        val boneTimeline = bone?.timeline

        val transform: FloatArray? = displayObject.customTransform
        // Displays without a customTransform are not touched at all.
        if (transform == null) return

        MatrixUtils.resetAffine(transform)
        if (boneTimeline == null) {
            // Without a bone timeline the display keeps the identity matrix.
            return
        }

        val resultTransform = boneTimeline.resultTransform
        val deltaTransform = boneTimeline.deltaTransform

        val localTransform = checkNotNull(getLocalTransform())

        MatrixUtils.translate(transform, localTransform.x * scale, localTransform.y * scale)
        if (CoreConfig.isSkewUsed) {
            val rotationX = ((resultTransform.skewX + deltaTransform.skewX * pixelRatio))
            val rotationY = ((resultTransform.skewY + deltaTransform.skewY * pixelRatio))
            // Skew is applied when either angle is non-zero.
            if (rotationX != 0f || rotationY != 0f) {
                MatrixUtils.skew(transform, rotationX, rotationY)
            }
        }
        else {
            val rotationX = (resultTransform.skewX + deltaTransform.skewX * pixelRatio)
            if (rotationX != 0f) {
                val rotationXRad = rotationX.toDouble()
                // The skewX angle goes to sin and cos as radians.
                MatrixUtils.rotate(transform, sin(rotationXRad).toFloat(), cos(rotationXRad).toFloat())
            }
        }
        if (!boneTimeline.hasDelta) {
            // With no delta, the scale comes from the parent's local transform rather than from
            // the timeline.
            if (armatureTransform != null) MatrixUtils.scale(transform, armatureTransform.scaleX, armatureTransform.scaleY)
        }
        else {
            MatrixUtils.scale(transform, (resultTransform.scaleX + deltaTransform.scaleX * pixelRatio),  (resultTransform.scaleY + deltaTransform.scaleY * pixelRatio))
        }
        MatrixUtils.translate(transform, ((resultTransform.x + deltaTransform.x * pixelRatio) * scale),  ((resultTransform.y + deltaTransform.y * pixelRatio)) * scale)

        displayObject.customTransformUpdated()
    }

    /**
     * Passing the current armature again does nothing. Otherwise the slot leaves the old
     * armature's slot list, then either joins the new one and its display or, for null, is removed
     * from its parent.
     */
    override fun setUserData(animation: Armature?) {
        if (this.animation == animation) return
        this.animation?.removeSlot(this)
        this.animation = animation
        if (this.animation != null) {
            this.animation?.addSlot(this)
            addToContainer(this.animation?.display)
        }
        else {
            removeFromParent()
        }
    }

    fun applySlotData(slotData: SlotData) {
        setName(slotData.name)
        displayData = slotData.displayData
    }

    override fun isVisible(): Boolean {
        return visible
    }

    override fun setVisible(visible: Boolean) {
        if (this.visible == visible) return
        this.visible = visible
        updateVisibility(isVisible())
    }

    /**
     * A negative index appends; any other index is clamped to the child count, so index 10 with 3
     * children inserts at 3.
     */
    fun addToContainer(container: DisplayObjectContainer?, index: Int = -1) {
        val displayObject: DisplayObject = displayObject ?: return
        container ?: return
        if (index < 0) {
            container.addChild(displayObject)
            return
        }

        container.addChildAt(displayObject, min(index, container.children.size))
    }

    fun findFbChild(name: String): FbDob? {
        // The display must be a container whose data is an FbDobIndex, or the casts
        // throw.
        return findFbChildIn(this.displayObject as DisplayObjectContainer, name)
    }

    /**
     * container.data must be an FbDobIndex, or the cast throws; a name that is not found gives
     * null.
     */
    fun findFbChildIn(container: DisplayObjectContainer, name: String): FbDob? {
        return (container.data as FbDobIndex).findDob(name)
    }

    /**
     * Builds and attaches a new subtree from the FbDob on every call, rather than returning a
     * child that already exists.
     */
    fun getChildByName(name: String): DisplayObject? {
        val fbChild = findFbChild(name) ?: return null
        val newDisplay = createDisplayFrom(this.displayObject as DisplayObjectContainer, fbChild)
        return newDisplay
    }

    fun addNewChild(newChildDob: DisplayObject): DisplayObject {
        return attachChild(this.displayObject as DisplayObjectContainer, newChildDob)
    }

    fun createChildIn(container: DisplayObjectContainer?, name: String): DisplayObject? {
        var familyContainer = container
        // With no container given, the slot's own display is used, and it must be a
        // DisplayObjectContainer.
        if (familyContainer == null) familyContainer = getDisplay() as DisplayObjectContainer
        val fbChild = findFbChildIn(familyContainer, name) ?: return null
        val newDisplay = createDisplayFrom(familyContainer, fbChild)
        return newDisplay
    }

    fun createDisplayFrom(container: DisplayObjectContainer, fbNewChildDob: FbDob): DisplayObject {
        return attachChild(container, this.spriteTree.buildTree(fbNewChildDob))
    }

    fun attachChild(container: DisplayObjectContainer, newChildDob: DisplayObject): DisplayObject {
        SpriteTree.addChildInOrder(container, newChildDob)
        return newChildDob
    }

    /**
     * Unlike createDisplayFrom, this uses buildDisplayObject, and it stores a fresh FbDobIndex in
     * the new object's data so that later lookups and reset can work on it.
     */
    fun createAndAddChild(name: String): DisplayObject? {
        val fbNewChildDob = findFbChild(name) ?: return null
        val newDisplayObject = addNewChild(this.spriteTree.buildDisplayObject(fbNewChildDob))
        newDisplayObject.data = FbDobIndex(fbNewChildDob)
        return newDisplayObject
    }

    /**
     * Each call builds a new child, and the return is null when the name is missing.
     */
    fun setChildColor(name: String, color: Int): DisplayObject? {
        val child = getChildByName(name)
        child?.color = color
        return child
    }

    fun setChildColorIn(container: DisplayObjectContainer?, name: String, color: Int): DisplayObject? {
        val child = createChildIn(container, name) ?: return null
        child.color = color
        return child
    }

    fun setChildColorLight(name: String, color: Int) {
        val child = getChildByName(name)
        child?.setColorLight(color)
    }

    fun setChildColorLightIn(container: DisplayObjectContainer?, name: String, color: Int) {
        val child = createChildIn(container, name) ?: return
        child.setColorLight(color)
    }


    fun getAnimation(): Armature? {
        return animation
    }

    /**
     * Non-null only when the display passed to setDisplay was an Armature.
     */
    fun getAnimationDisplay(): Armature? {
        return _display as? Armature
    }
}
