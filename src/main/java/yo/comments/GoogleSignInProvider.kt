package yo.comments

import android.app.Activity
import android.content.Intent
import rs.lib.signin.SignInProvider
import rs.lib.signin.SignInResult

/**
 * Stand-in for the Google sign-in client of the comments: no account service is at hand, so a
 * sign-in returns no account, no token can be had, and a sign-out is done at once.
 */
class GoogleSignInProvider(private val activity: Activity) : SignInProvider {

    override fun getSignInIntent(): Intent =
        Intent(ACTION_SIGN_IN).setPackage(activity.packageName)

    override fun getSignInResultFromIntent(intent: Intent): SignInResult = SignInResult()

    override fun buildRedirectUrl(url: String): String =
        throw IllegalStateException("no sign-in service")

    override fun setCallback(callback: Function0<*>) {
        callback.invoke()
    }

    companion object {
        const val ACTION_SIGN_IN = "yo.comments.action.SIGN_IN"
    }
}
