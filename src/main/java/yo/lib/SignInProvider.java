/*
 * Abstract factory that builds an rs.lib sign-in provider bound to a given Activity.
 */
package yo.lib;

import android.app.Activity;

public abstract class SignInProvider {
    public abstract rs.lib.signin.SignInProvider createSignIn(Activity activity);
}
