/*
 * Adapts an Android KeyEvent, copying the key code and meta state into the base event and reading
 * the action and repeat count from the wrapped event on each access.
 */
package rs.lib.pixi

import android.view.KeyEvent
import rs.lib.mp.pixi.KeyEvent2

@Suppress("FunctionName")
class NativeKeyEvent (nativeEvent: KeyEvent, timestamp: Long) : KeyEvent2(nativeEvent.keyCode, nativeEvent.metaState, timestamp) {

    private val keyEvent: KeyEvent = nativeEvent

    override val action: Int
        get ( ) = keyEvent.action

    override fun getRepeatCount(): Int = keyEvent.repeatCount

}
