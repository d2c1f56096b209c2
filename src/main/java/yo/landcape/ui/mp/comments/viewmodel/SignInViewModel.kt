/*
 * Runs sign-in for commenting between a screen and a SignInProvider through callbacks that the
 * screen registers. startSignIn hands the provider's intent to the launcher with RC_SIGN_IN, and
 * the screen must pass the result on to handleActivityResult. That method either hands an ID token
 * straight to the token listener or, when it has only an email, fetches a token in a coroutine
 * while the state listener shows progress. The client must be set before startSignIn or
 * handleActivityResult, because both use checkNotNull on it. onCleared cancels any pending request
 * and drops every listener and the client.
 */
package yo.landcape.ui.mp.comments.viewmodel

import android.content.Intent
import androidx.lifecycle.ViewModel
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.signin.SignInProvider
import yo.landcape.ui.mp.comments.util.CommentsLog

class SignInViewModel : ViewModel() {

    /**
     * Receives true while a sign-in or sign-out step is running, and false when that step ends or
     * fails.
     */
    private var signInStateListener: ((Boolean) -> Unit)? = null
    private var tokenListener: ((String?) -> Unit)? = null
    private var signedOutListener: (() -> Unit)? = null
    private var signInLauncher: ((Intent, Int) -> Unit)? = null
    private var errorListener: ((String, Int) -> Unit)? = null
    private var signInClient: SignInProvider? = null
    private var requestJob: Job? = null


    companion object {

        /**
         * Request code passed to the launcher and checked in handleActivityResult to pick out
         * sign-in results.
         */
        const val RC_SIGN_IN = 111
    }

    fun setSignInStateListener(listener: ((Boolean) -> Unit)?) {
        signInStateListener = listener
    }

    fun setErrorListener(listener: ((String, Int) -> Unit)?) {
        errorListener = listener
    }

    fun setTokenListener(listener: ((String?) -> Unit)?) {
        tokenListener = listener
    }

    fun setSignedOutListener(listener: (() -> Unit)?) {
        signedOutListener = listener
    }

    fun setSignInClient(client: SignInProvider?) {
        signInClient = client
    }

    /** A screen's view is gone: the state listener it set goes (the model lives with the activity). */
    fun release() {
        signInStateListener = null
    }

    override fun onCleared() {
        cancelRequest()
        signInLauncher=null
        signInStateListener = null
        tokenListener = null
        signedOutListener = null
        errorListener = null
        signInClient = null
    }

    fun getSignInStateListener() = signInStateListener
    fun getTokenListener() = tokenListener

    fun getSignInClient() = signInClient


    /**
     * Returns true for every RC_SIGN_IN result, including one with a null data intent, and false
     * for any other request code.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        var finished = false
        CommentsLog.logInfo("SignInViewModel", "onActivityResult: resultCode=$resultCode")
        if (requestCode == RC_SIGN_IN) {
            if (data == null) return true
            val signInResult = checkNotNull(signInClient).getSignInResultFromIntent(data)
            val tokenId = signInResult?.idToken
            CommentsLog.logInfo(
                "SignInViewModel",
                "onActivityResult: received idToken ${tokenId != null}"
            )
            if (tokenId != null) {
                // Continue with server side commenting sign-in.
                tokenListener?.invoke(tokenId)
                finished = true
            } else {
                // Without an ID token, falls back to the email to fetch a token asynchronously;
                // finished is still true even though the token arrives later.
                val account = signInResult?.email
                if (account != null) {
                    requestAccessToken(account)
                } else {
                    errorListener?.invoke("Sign In Error!", 1)
                }
                finished = true
            }
        }
        return finished
    }

    fun startSignIn() {
        CommentsLog.logInfo("SignInViewModel", "onSignIn:")
        val rsSignInProvider = checkNotNull(signInClient)
        val intent = rsSignInProvider.signInIntent

        signInLauncher?.invoke(intent, RC_SIGN_IN)
    }

    fun signOut() {
        CommentsLog.logInfo("SignInViewModel", "onSignOut:")
        // Shows progress at once; the false state and the signed-out listener fire only when the
        // client calls back.
        signInStateListener?.invoke(true)
        signInClient?.setCallback { onSignOutComplete() }
    }

    fun cancelRequest() {
        requestJob?.cancel()
        requestJob = null
    }

    private fun onSignOutComplete() {
        signInStateListener?.invoke(false)
        signedOutListener?.invoke()
    }


    /**
     * Installed in the request coroutine, so that a failure ends the progress state and sends a
     * null token to the token listener.
     */
    inner class SignInExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()

            signInStateListener?.invoke(false)
            tokenListener?.invoke(null)
        }
    }

    private fun requestAccessToken(email: String) {
        CommentsLog.logInfo("SignInViewModel", "requestAccessToken:")
        // The job is kept so that cancelRequest and onCleared can cancel it.
        requestJob =
            CoroutineScope(SignInExceptionHandler() + Dispatchers.Main).launch {
                signInStateListener?.invoke(true)
                val client = checkNotNull(signInClient)
                // buildRedirectUrl runs on the IO dispatcher, and its result goes to the token
                // listener back on Main.
                val commentJwt = withContext(Dispatchers.IO) {
                    client.buildRedirectUrl(email)
                }
                signInStateListener?.invoke(false)
                tokenListener?.invoke(commentJwt)
            }


    }

    fun setSignInLauncher(launcher: ((Intent, Int) -> Unit)?) {
        signInLauncher = launcher
    }


}
