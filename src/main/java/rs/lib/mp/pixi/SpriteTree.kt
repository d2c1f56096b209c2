/*
 * Builds display objects and texture regions from one shared texture and a parsed tree of FbDob
 * nodes. At construction it indexes by name every descendant of the root's children whose
 * parentName reads as true. Lookups by key, or the lazily built root, go through
 * buildDisplayObject, which makes a TextureBitmap for "image", a FrameSequenceTexture for
 * "movieClip" and a DisplayObjectContainer for any other type. buildTree recurses into containers
 * but skips marked children; those are built only on request by key or through loadChild.
 * loadChild then inserts them in the order their nodes have in the parent's FbDob. dispose empties
 * the index and disposes the texture.
 */
package rs.lib.mp.pixi

import rs.core.service.CrashReporter
import rs.core.severe
import rs.lib.mp.fb.FbBitmap
import rs.lib.mp.fb.FbDob
import rs.lib.mp.fb.FbDobIndex

class SpriteTree(
    private val texture: MpTexture,
    private val dobTree: FbDob,
) {

    private var scale = 1f
    /**
     * Name-to-node index, filled once in init and emptied by dispose; after dispose every key
     * lookup misses.
     */
    private val dobsByName = HashMap<String, FbDob>()
    /**
     * Read only to tag crash reports, so a miss after dispose can be told apart from a missing
     * name.
     */
    private var disposed = false
    /**
     * Cache for getRoot; dispose resets it.
     */
    private var root: DisplayObjectContainer? = null

    init {
        // prepare name mapping
        val childCount = dobTree.childCount
        for (i in 0 until childCount) {
            val child = checkNotNull(dobTree.getChildDob(i))
            registerNamedDobs(child)
        }
    }

    private fun buildImage(node: FbDob): TextureBitmap {
        // ownerElement supplies the region bitmap; an image without one throws instead of being
        // built without a texture.
        val regionNode = node.ownerElement
            ?: throw IllegalArgumentException("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped")
        val region = buildTexture(regionNode)
        val image = TextureBitmap(region)
        image.name = null
        if (node.name != null) {
            image.name = node.name
        }
        val x = node.transformName
        val y = node.dataName
        // x and y are required: checkNotNull throws IllegalStateException when absent, and
        // String.toFloat throws NumberFormatException on non-numeric text.
        image.x = checkNotNull(x).toFloat()
        image.y = checkNotNull(y).toFloat()

        val pivotX = node.className
        var value: Float
        if (pivotX != null) {
            value = pivotX.toFloat()
            // Only text that parses to NaN reaches this check; it keeps the object's default pivot
            // in that case.
            if (!value.isNaN()) image.pivotX = value
        }

        val pivotY = node.namespace
        if (pivotY != null) {
            value = pivotY.toFloat()
            if (!value.isNaN()) image.pivotY = value
        }

        val alpha = node.displayName
        if (alpha != null) {
            value = alpha.toFloat()
            if (!value.isNaN()) image.alpha = value
        }

        return image
    }

    private fun buildMovieClip(node: FbDob): FrameSequenceTexture {
        // One frame per element of the node, or a single frame from its ownerElement when it has
        // no elements.
        val movieClip = FrameSequenceTexture(requireNotNull(buildTextures(node)).toTypedArray())
        movieClip.name = node.name
        val x = checkNotNull(node.transformName)
        val y = checkNotNull(node.dataName)
        movieClip.x = x.toFloat()
        movieClip.y = y.toFloat()

        var value: Float
        val pivotX = node.className
        if (pivotX != null) {
            value = pivotX.toFloat()
            if (!value.isNaN()) movieClip.pivotX = value
        }

        val pivotY = node.namespace
        if (pivotY != null) {
            value = pivotY.toFloat()
            if (!value.isNaN()) movieClip.pivotY = value
        }

        val alpha = node.displayName
        if (alpha != null) {
            value = alpha.toFloat()
            if (!value.isNaN()) movieClip.alpha = value
        }

        return movieClip
    }

    private fun buildTextures(node: FbDob?): ArrayList<PointResolver>? {
        if (node == null) {
            // Logs and returns null instead of throwing; callers that need frames turn the null
            // into an exception.
            severe("SpriteTree.buildTexturesForNode(), node missing")
            return null
        }
        val list = ArrayList<PointResolver>()
        val count = node.elementCount
        if (count != 0) {
            for (i in 0 until count) {
                list.add(buildTexture(node.getElementAt(i)))
            }
        } else {
            val regionNode = checkNotNull(node.ownerElement)
            list.add(buildTexture(regionNode))
        }
        return list

    }

    private fun buildTexture(bitmap: FbBitmap): PointResolver {
        // Region coordinates are stored unscaled and multiplied by texture.scaleFactor, e.g.
        // values 10, 20, 30, 40 with scaleFactor 2 give Rect2(20, 40, 60, 80).
        val x = bitmap.getPath().toFloat() * texture.scaleFactor
        val y = bitmap.getHash().toFloat() * texture.scaleFactor
        val width = bitmap.width().toFloat() * texture.scaleFactor
        val height = bitmap.getUrl().toFloat() * texture.scaleFactor
        return PointResolver(texture, Rect2(x, y, width, height))
    }

    private fun registerNamedDobs(node: FbDob) {
        // recursively register children
        val childCount = node.childCount
        for (i in 0 until childCount) {
            // Children are registered before their parent, so when two marked nodes share a name
            // the one visited last in this post-order walk wins.
            registerNamedDobs(node.getChildDob(i))
        }
        // exit if no parent marker
        val marker = node.parentName
        // String.toBoolean is true only for "true" in any case; any other marker leaves the node
        // unindexed.
        if (marker == null || !marker.toBoolean()) return
        val name = checkNotNull(node.name)
        dobsByName[name] = node
    }

    /**
     * Build display object and all its descendants.
     * @return the root display object
     */
    fun buildTree(fbDob: FbDob): DisplayObject {
        val dob = buildDisplayObject(fbDob)
        // Images and movie clips are leaves; their child nodes are never built.
        if (dob !is DisplayObjectContainer) return dob
        if (fbDob.childCount > 0) {
            val childCount = fbDob.childCount
            for (i in 0 until childCount) {
                val child = fbDob.getChildDob(i)
                // Any child with a non-null parentName is skipped here, so marked nodes appear
                // only when requested through the index or loadChild.
                if (child.parentName != null) continue
                val childDob = buildTree(child)
                dob.addChild(childDob)
            }
        }
        return dob
    }

    /**
     * Build DisplayObject instance with its descendants by dob key.
     * @param key is dob name.
     * @return the DisplayObject instance.
     */
    fun getDisplayObject(key: String): DisplayObject {
        return checkNotNull(findDisplayObject(key))
    }

    fun findDisplayObject(key: String): DisplayObject? {
        val node = dobsByName[key]
        if (node == null) {
            // A miss is reported to CrashReporter with the key and the disposed flag rather than
            // thrown; getDisplayObject turns the null into an IllegalStateException.
            CrashReporter.setString("key", key)
            CrashReporter.setBoolean("SpriteTree.isDisposed", disposed)
            CrashReporter.recordException(IllegalStateException("SpriteTree, dob not found"))
            return null
        }
        return buildTree(node)
    }

    fun createDisplayObject(name: String?): DisplayObject? {
        val node = findDobNode(name) ?: return null
        val dob = buildDisplayObject(node)
        // Builds the node alone without its children and attaches an FbDobIndex so loadChild and
        // loadChildWithData can add children to it later.
        dob.data = FbDobIndex(node)
        return dob
    }

    fun buildDisplayObject(fbDob: FbDob): DisplayObject {
        when (fbDob.type) {
            "image" -> return buildImage(fbDob)
            "movieClip" -> return buildMovieClip(fbDob)
        }

        val container = DisplayObjectContainer()
        container.name = null
        if (fbDob.name != null) {
            container.name = fbDob.name
        }
        var text = fbDob.transformName
        // Unlike images, a container is positioned only when transformName exists; once it does,
        // dataName is required.
        if (text != null) {
            container.x = text.toFloat()
            val y = fbDob.dataName
            container.y = checkNotNull(y).toFloat()
        }

        var value: Float
        text = fbDob.className
        if (text != null) {
            value = text.toFloat()
            if (!value.isNaN()) container.pivotX = value
        }

        text = fbDob.namespace
        if (text != null) {
            value = text.toFloat()
            if (!value.isNaN()) container.pivotY = value
        }
        // Rotation is read only for containers; images and movie clips ignore slotName.
        text = fbDob.slotName
        if (text != null) {
            value = text.toFloat()
            if (!value.isNaN()) container.rotation = value
        }
        text = fbDob.displayName
        if (text != null) {
            value = text.toFloat()
            if (!value.isNaN()) container.alpha = value
        }

        return container
    }

    fun buildDisplayObjectByKey(key: String): DisplayObject? {
        // Builds only the node, without children, and returns null silently instead of reporting
        // to CrashReporter.
        val node = dobsByName[key] ?: return null
        return buildDisplayObject(node)
    }

    /**
     * Load texture for dob key.
     *
     * @param key is dob name.
     * @return the texture.
     */
    fun getTexture(key: String): PointResolver {
        return checkNotNull(findTexture(key))
    }

    fun findTexture(key: String): PointResolver? {
        val node = dobsByName[key] ?: return null
        val regionNode = node.ownerElement
            ?: throw IllegalArgumentException("SpriteTreeLoadTask.buildTextureForKeyOrNull(), \"region\" node missing, skipped")
        return buildTexture(regionNode)
    }

    /**
     * Loads textures for dob key.
     *
     * @param key is dob name.
     * @return the textures.
     */
    fun getTextures(key: String): Array<PointResolver> {
        return checkNotNull(findTextures(key))
    }

    fun findTextures(key: String): Array<PointResolver>? {
        val node = dobsByName[key]
        if (node == null) {
            // Logged with the key, then null; getTextures turns that null into an
            // IllegalStateException.
            severe("SpriteTree.buildTexturesForKey(), node not found, key=$key")
            return null
        }
        return buildTextures(node)?.toTypedArray()
    }

    fun dispose() {
        disposed = true
        dobsByName.clear()
        root = null
        // The texture is owned by this tree and disposed with it; display objects built earlier
        // still hold regions of it.
        texture.dispose()
    }

    fun findDobNode(name: String?): FbDob? {
        return dobsByName[name]
    }

    fun getBaseTexture(): MpTexture {
        return texture
    }

    /**
     * Build display object for child dob with the key provided.
     * Return null if object with that name could not be found.
     * @param parent a container to add child to
     * @param key a named dob to search in the parent's dob
     *
     */
    fun loadChild(parent: DisplayObjectContainer, key: String): DisplayObject? {
        var data = parent.data
        // The parent must carry an FbDobIndex, set by createDisplayObject or loadChildWithData, so
        // its node can be searched.
        if (data !is FbDobIndex) throw IllegalArgumentException("parent doesn't have fbDob")

        val node = data.findDob(key) ?: return null
        // Builds the whole subtree, then places it among existing children by its position in the
        // parent's node list.
        val child = buildTree(node)
        addChildInOrder(parent, child)
        return child
    }

    /**
     * Build display object for child dob with the key provided.
     * Return null if object with that name could not be found.
     * @param parent a container to add child to
     * @param key a named dob to search in the parent's dob
     */
    fun loadChildWithData(parent: DisplayObjectContainer, key: String): DisplayObject? {
        var data = parent.data
        if (data !is FbDobIndex) throw IllegalArgumentException("parent doesn't have fbDob")

        val node = data.findDob(key) ?: return null
        val child = buildDisplayObject(node)
        // Builds only the node and gives it its own index, so its children can in turn be loaded
        // one at a time.
        child.data = FbDobIndex(node)
        addChildInOrder(parent, child)
        return child
    }

    fun getRoot(): DisplayObjectContainer? {
        if (root == null) {
            // Built once and cached; the cast throws ClassCastException if the root node is of
            // type "image" or "movieClip".
            root = buildTree(dobTree) as DisplayObjectContainer
        }
        return root
    }


    companion object {
        /**
         * Walks the current display children while a cursor advances through the parent's child
         * nodes. For each display child it scans nodes from the cursor until it meets that child's
         * name, keeping the cursor there, or the new child's name, which gives the insert index.
         * Example: nodes A, B, C and display children A, C with new child B: A matches node A; for
         * C the scan passes A and reaches B, so index becomes 1 and B is inserted between A and C.
         */
        private fun insertSorted(parent: DisplayObjectContainer, parentNode: FbDob, newChild: DisplayObject) {
            var childNodeCount: Int
            var childCount: Int
            var nodeIndex: Int
            var childIndex: Int
            var childNode: FbDob
            var child: DisplayObject
            var index = -1
            childNodeCount = parentNode.childCount
            childCount = parent.children.size
            nodeIndex = 0
            childIndex = 0
            while (childIndex < childCount) {
                child = parent.getChildAt(childIndex)
                while (nodeIndex < childNodeCount) {
                    childNode = parentNode.getChildDob(nodeIndex)
                    // The cursor is not advanced on a match, so the next display child resumes
                    // scanning from this node.
                    if (childNode.name == child.name) break
                    if (childNode.name == newChild.name) {
                        index = childIndex
                        break
                    }
                    nodeIndex++
                }
                if (index == -1) {
                    childIndex++
                    continue
                }
                break
            }
            parent.addChildAt(newChild, index)
        }

        fun addChildInOrder(parent: DisplayObjectContainer, newChild: DisplayObject) {
            var data = parent.data
            if (data !is FbDobIndex) throw IllegalArgumentException("parent doesn't have fbDob")
            // Uses the FbDobIndex's dob as the reference order for insertSorted.
            insertSorted(parent, data.dob, newChild)
        }


    }
}
