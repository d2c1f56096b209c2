// Stand-in for the RuStore pay SDK's internals (not the library): declared from the calls of
// the in-tree copies of its pay.internal classes, with only the members they use.
// There is no store account here, so there are no user data to read: getUserData answers an
// error.
package ru.rustore.sdk.pay.internal.user.data

import ru.rustore.sdk.core.exception.RuStoreException
import ru.rustore.sdk.reactive.single.Single

class UserData

class UserRepository {
    fun getUserData(): Single<UserData> = Single { _, onError -> onError(RuStoreException("No user data: there is no store account")) }
}

internal object UserDataMapper : (UserData) -> Map<String, String> {
    override fun invoke(data: UserData): Map<String, String> = emptyMap()
}

internal class UserDataProvider(val repository: UserRepository)
