// Stand-in for the RuStore pay SDK's internals (not the library): declared from the calls of
// the in-tree copies of its pay.internal classes, with only the members they use.
package ru.rustore.sdk.pay.internal.bank.domain

import ru.rustore.sdk.reactive.subject.StateObservable

class BankApp(val state: StateObservable<*>)
