/*
 * Tests how FunctionSignal, UnitSignal and Observable dispatch. Listeners run in the order they
 * were added. Removals and clear() made during a dispatch take effect at once, while listeners
 * added during a dispatch wait for the next fire. Once and dynamic listeners run a single time,
 * and Observable notifies only when its value changes. Each test records calls in a list and
 * compares the whole list, so order and count are both checked.
 */
package rs.core.event

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SignalTest {
    @Test
    fun firesToListenersInOrderAndUnsubscribesByTheSameLambda() {
        val signal = FunctionSignal<String>()
        val calls = mutableListOf<String>()
        // Kept in a variable so that remove receives the very lambda instance that add was given.
        val first: (String) -> Unit = { calls.add("first:$it") }
        signal.add(first)
        signal.addListener(ObjectEventListener { calls.add("second:$it") })

        signal.fire("a")
        signal.remove(first)
        // With first removed, only the second listener sees "b".
        signal.fire("b")

        assertEquals(listOf("first:a", "second:a", "second:b"), calls)
    }

    @Test
    fun listenerRemovedWhileDispatchingIsSkippedAndGone() {
        val signal = FunctionSignal<Int>()
        val calls = mutableListOf<String>()
        // lateinit lets the first listener refer to second before second exists; it is assigned
        // before any fire.
        lateinit var second: ObjectEventListener<Int>
        signal.addListener(ObjectEventListener {
            calls.add("first")
            signal.removeListener(second)
        })
        second = ObjectEventListener { calls.add("second") }
        signal.addListener(second)

        // The first listener removes second during this dispatch, so second runs neither for 1 nor
        // for 2.
        signal.fire(1)
        signal.fire(2)

        assertEquals(listOf("first", "first"), calls)
        assertFalse(signal.containsListener(second))
    }

    @Test
    fun listenerAddedWhileDispatchingWaitsForTheNextDispatch() {
        val signal = FunctionSignal<Int>()
        val calls = mutableListOf<Int>()
        val late = ObjectEventListener<Int> { calls.add(-it) }
        // Trace: fire(1) records 1 and adds late, which does not run in that dispatch; fire(2)
        // records 2, and then late records -2.
        signal.add { value ->
            calls.add(value)
            // The has check stops fire(2) from adding late a second time.
            if (!signal.has(late)) signal.addListener(late)
        }

        signal.fire(1)
        signal.fire(2)

        assertEquals(listOf(1, 2, -2), calls)
    }

    @Test
    fun onceListenerRunsOnTheFirstDispatchOnly() {
        val signal = FunctionSignal<Int>()
        val calls = mutableListOf<Int>()
        signal.once { calls.add(it) }
        // A dynamic listener, like once, runs only on the first fire, giving [1, 10]; afterwards
        // no listener is left.
        signal.addDynamicListener(ObjectEventListener { calls.add(it * 10) })

        signal.fire(1)
        signal.fire(2)

        assertEquals(listOf(1, 10), calls)
        assertFalse(signal.hasListeners())
    }

    @Test
    fun unitSignalNotifiesParameterlessListeners() {
        val signal = UnitSignal()
        var count = 0
        // UnitSignal listeners implement the parameterless onEvent.
        val listener = object : EventListener<Any?> {
            override fun onEvent() {
                count++
            }
        }
        signal.add(listener)
        signal.fire()
        signal.remove(listener)
        signal.fire()

        assertEquals(1, count)
    }

    @Test
    fun observableFiresOnlyWhenTheValueChanges() {
        val observable = Observable(1)
        val seen = mutableListOf<Int>()
        observable.add { seen.add(it) }

        // 1 equals the initial value and the second 2 repeats the current one, so only the first 2
        // is seen.
        observable.value = 1
        observable.value = 2
        observable.value = 2

        assertEquals(listOf(2), seen)
        assertEquals(2, observable.value)
        // Listeners stay registered after being notified.
        assertTrue(observable.hasListeners())
    }

    @Test
    fun clearWhileDispatchingSkipsTheRestAndEmptiesTheSignal() {
        val signal = FunctionSignal<Int>()
        val calls = mutableListOf<String>()
        signal.addListener(ObjectEventListener {
            calls.add("first")
            // Clearing inside the first listener skips the second in the same dispatch.
            signal.clear()
        })
        signal.addListener(ObjectEventListener { calls.add("second") })

        signal.fire(1)

        assertEquals(listOf("first"), calls)
        assertFalse(signal.hasListeners())
    }
}
