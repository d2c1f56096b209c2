/*
 * Holds app-wide services set at startup; reading a lateinit one before it is set throws, while
 * notifications may stay null.
 */
package yo.lib

import rs.lib.android.map.MapFactory
import yo.lib.notification.NotificationHandler

object AppServices {
    @JvmStatic
    lateinit var signInClientAccess: SignInProvider
    @JvmStatic
    lateinit var mapFactory: MapFactory
    @JvmStatic
    lateinit var dynamicLinks: TaskFactory
    @JvmStatic
    lateinit var fileProviderAuthority: String
    @JvmStatic
    var notifications: NotificationHandler? = null
}
