package rs.lib.mp.pixi

import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.font.TextField

object DisplayUtils {

    @JvmStatic
    fun setColorTransform(dob: DisplayObject, colorTransform: FloatArray?) {
        dob.setColorTransform(colorTransform)
    }

    /**
     * The bounds of [dob] and its visible descendants in its own coordinates: a sized object
     * (Renderable) counts from its origin to its size, a container by its children.
     */
    @JvmStatic
    fun getBounds(dob: DisplayObject): Rect2 {
        val min = Point2(Float.MAX_VALUE)
        val max = Point2(-Float.MAX_VALUE)
        if (dob is Renderable) {
            include(min, max, 0f, 0f, dob.width, dob.height)
        } else if (dob is DisplayObjectContainer) {
            for (child in dob.children) {
                if (!child.isVisible) continue
                val r = getBounds(child)
                // The corners of the child's rect in this object's coordinates.
                for (corner in arrayOf(Point2(r.x, r.y), Point2(r.right, r.y), Point2(r.x, r.bottom), Point2(r.right, r.bottom))) {
                    val p = dob.globalToLocal(child.localToGlobal(corner))
                    include(min, max, p.x, p.y, p.x, p.y)
                }
            }
        }
        if (min.x > max.x) return Rect2(0f, 0f, 0f, 0f)
        return Rect2(min.x, min.y, max.x - min.x, max.y - min.y)
    }

    private fun include(min: Point2, max: Point2, x1: Float, y1: Float, x2: Float, y2: Float) {
        min.x = minOf(min.x, x1, x2)
        min.y = minOf(min.y, y1, y2)
        max.x = maxOf(max.x, x1, x2)
        max.y = maxOf(max.y, y1, y2)
    }

    @JvmStatic
    fun getWidth(dob: DisplayObject): Float = if (dob is Renderable) dob.width else getBounds(dob).width

    @JvmStatic
    fun getHeight(dob: DisplayObject): Float = if (dob is Renderable) dob.height else getBounds(dob).height

    /** Writes the width and height of [dob] into [result]. */
    @JvmStatic
    fun getSize(dob: DisplayObject, result: Point2): Point2 {
        result.x = getWidth(dob)
        result.y = getHeight(dob)
        return result
    }

    /** Writes the x and y scale of [dob] on the stage (of its world transform) into [result]. */
    @JvmStatic
    fun getGlobalScale(dob: DisplayObject, result: Point2): Point2 {
        val tr = dob.worldTransform
        result.x = kotlin.math.sqrt(tr[0] * tr[0] + tr[3] * tr[3])
        result.y = kotlin.math.sqrt(tr[1] * tr[1] + tr[4] * tr[4])
        return result
    }

    /** Sizes a Renderable; other objects keep their size. */
    @JvmStatic
    fun setSize(dob: DisplayObject, width: Float, height: Float) {
        if (dob is Renderable) dob.setSize(width, height)
    }

    @JvmStatic
    fun addOrRemoveChild(parent: DisplayObjectContainer, child: DisplayObject, add: Boolean) {
        if (add) {
            if (child.parent !== parent) parent.addChild(child)
        } else if (child.parent === parent) {
            parent.removeChild(child)
        }
    }

    /** As [addOrRemoveChild], adding at [index]. */
    @JvmStatic
    fun addOrRemoveChildAt(parent: DisplayObjectContainer, child: DisplayObject, add: Boolean, index: Int) {
        if (add) {
            if (child.parent !== parent) parent.addChildAt(child, index)
        } else if (child.parent === parent) {
            parent.removeChild(child)
        }
    }

    /** Sets [text], cut down to end in "…" when it is wider than [maxWidth]. */
    @JvmStatic
    fun fitText(textField: TextField, text: String, maxWidth: Float) {
        textField.text = text
        var length = text.length
        while (length > 0 && textField.width > maxWidth) {
            length--
            textField.text = text.substring(0, length).trimEnd() + "…"
        }
    }

    /** True when [ancestor] is a parent, grandparent, ... of [dob]. */
    @JvmStatic
    /**
     * The tree under dob as text (the debug menu's sprite tree dump): one line per object, indented
     * by depth, with its class, name, position, size and visibility.
     */
    fun describeTree(dob: DisplayObject): String {
        val builder = StringBuilder()
        describeInto(dob, 0, builder)
        return builder.toString()
    }

    private fun describeInto(dob: DisplayObject, depth: Int, builder: StringBuilder) {
        repeat(depth) { builder.append("  ") }
        builder.append(dob::class.simpleName)
        dob.name?.let { builder.append(" \"").append(it).append('"') }
        builder.append(" x=").append(dob.x).append(", y=").append(dob.y)
        builder.append(", w=").append(getWidth(dob)).append(", h=").append(getHeight(dob))
        if (!dob.isVisible) builder.append(", hidden")
        builder.append('\n')
        if (dob is DisplayObjectContainer) {
            for (child in dob.children) describeInto(child, depth + 1, builder)
        }
    }

    fun isAncestorOf(ancestor: DisplayObject, dob: DisplayObject?): Boolean {
        var p = dob?.parent
        while (p != null) {
            if (p === ancestor) return true
            p = p.parent
        }
        return false
    }

    @JvmStatic
    fun isSameOrAncestor(ancestor: DisplayObject, dob: DisplayObject?): Boolean = ancestor === dob || isAncestorOf(ancestor, dob)

    /**
     * A new object drawing the same textures, with the same name, position, pivot, scale, rotation,
     * alpha and visibility; a container is copied with its children.
     */
    @JvmStatic
    fun copy(dob: DisplayObject): DisplayObject {
        val result = when (dob) {
            is FrameSequenceTexture -> FrameSequenceTexture(dob.subTextures)
            is TextureBitmap -> TextureBitmap(dob.requireRegion())
            is DisplayObjectContainer -> DisplayObjectContainer().also { c -> dob.children.forEach { c.addChild(copy(it)) } }
            else -> throw IllegalArgumentException("Can't copy ${dob::class.simpleName}")
        }
        result.name = dob.name
        result.x = dob.x
        result.y = dob.y
        result.pivotX = dob.pivotX
        result.pivotY = dob.pivotY
        result.scaleX = dob.scaleX
        result.scaleY = dob.scaleY
        result.rotation = dob.rotation
        result.alpha = dob.alpha
        result.isVisible = dob.isVisible
        return result
    }
}
