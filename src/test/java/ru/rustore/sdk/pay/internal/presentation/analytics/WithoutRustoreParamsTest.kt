/*
 * Checks three mapper variants, each built from a params map and called with an installed flag.
 * Each returns the params with the flag entry set to the inverted flag, replacing any value
 * already present.
 */
package ru.rustore.sdk.pay.internal.presentation.analytics

import org.junit.Assert.assertEquals
import org.junit.Test

class WithoutRustoreParamsTest {
    @Test
    fun theInvertedInstalledFlagReplacesAnIncomingWithoutRustoreValue() {
        val params = mapOf("invoiceId" to "invoice-1", "without_rustore" to "stale")
        val mappers = listOf(WithoutRustoreMapper(params), ParamsWithoutRustoreLambda(params), ParamsWithoutRustoreLambdaAlt(params))
        for (mapper in mappers) {
            // true gives "false" and false gives "true"; the incoming "stale" value never
            // survives.
            assertEquals(mapOf("invoiceId" to "invoice-1", "without_rustore" to "false"), mapper(true))
            assertEquals(mapOf("invoiceId" to "invoice-1", "without_rustore" to "true"), mapper(false))
        }
    }
}
