/*
 * Named accessor abstraction: subclasses read and write one value V on objects of type T.
 */
package rs.lib.mp.animator

import kotlin.reflect.KClass

abstract class Property<T, V>(val name: String){

        var type: KClass<*>? = null


        abstract fun get(obj: T): V

         open fun isReadOnly() = false

        abstract fun set(obj: T, value: V)

}
