// Stand-in for Google Sign-In's account screen (play-services-auth, which no registry here
// serves), which the comments' sign-in (yo.comments.GoogleSignInProvider) opens: there is no
// Google account to pick, so it closes at once, cancelled, with a result that names no account.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
