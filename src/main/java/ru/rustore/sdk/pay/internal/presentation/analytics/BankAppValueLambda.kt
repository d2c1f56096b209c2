/*
 * Function object that maps a BankApp to the value currently held by its state.
 */
package ru.rustore.sdk.pay.internal.presentation.analytics

import ru.rustore.sdk.pay.internal.bank.domain.BankApp

object BankAppValueLambda : (BankApp) -> Any? {
    override fun invoke(app: BankApp): Any? {
        return app.state.value
    }
}
