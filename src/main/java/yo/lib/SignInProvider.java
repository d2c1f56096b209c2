package yo.lib;

import android.app.Activity;

import rs.lib.signin.SignInClient;

public abstract class SignInProvider {
    /**
     * Builds a sign-in client bound to the given activity.
     */
    public abstract SignInClient createSignIn(Activity activity);
}
