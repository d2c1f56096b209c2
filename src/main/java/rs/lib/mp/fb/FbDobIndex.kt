/*
 * Lazily maps names to the children of one display object that have no parentName, building the
 * map on the first findDob or clear. When two children share a name, the later one wins. After
 * clear() the map stays empty, because it is never rebuilt.
 */
package rs.lib.mp.fb

class FbDobIndex(fbDob: FbDob) {
    val dob: FbDob
    private val index: HashMap<String, FbDob> by lazy {
        buildIndex()
    }

    init {
        dob = fbDob;
    }

    fun clear() {
        index.clear();
    }

    fun findDob(s: String?): FbDob? {
        return index[s];
    }

    private fun buildIndex(): HashMap<String, FbDob> {
        val result: HashMap<String, FbDob> = HashMap();
        for (i in 0..dob.childCount - 1) {
            val childDob = checkNotNull(dob.getChildDob(i));
            if (childDob.parentName == null) {
                result.put(checkNotNull(childDob.name), childDob);
            }
        }
        return result;
    }
}
