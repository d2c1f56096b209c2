/*
 * Contract for a sign-in backend: sign-in Intent, result parsing, redirect URLs, callback.
 */
package rs.lib.signin;

import android.content.Intent;

import kotlin.jvm.functions.Function0;

public interface SignInProvider {
    
    Intent getSignInIntent();

    SignInResult getSignInResultFromIntent(Intent intent);

    String buildRedirectUrl(String url);

    void setCallback(Function0 callback);
}
