/*
 * No-op function object that takes Unit and does nothing.
 */
package ru.rustore.sdk.pay.internal.presentation.analytics

object EmptyLambda : (Unit) -> Unit {
    override fun invoke(unit: Unit) {}
}
