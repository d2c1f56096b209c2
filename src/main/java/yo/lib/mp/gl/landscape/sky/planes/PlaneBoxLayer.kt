/*
 * On validation, sets its first child's bounds from its width and 80% of its height; that child
 * must be a PlaneBox.
 */
package yo.lib.mp.gl.landscape.sky.planes

import yo.lib.mp.gl.landscape.sky.SkyBase
import yo.lib.mp.gl.landscape.sky.SkyChild

class PlaneBoxLayer(sky: SkyBase) : SkyChild(sky) {

    override fun onValidate() {
        val box = getChildAt(0) as PlaneBox
        box.setBounds(0f, height * 0.8f, width, height * 0.8f)
    }
}
