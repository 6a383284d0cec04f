// Stand-in for Google Sign-In: the client that makes the sign-in intent and signs the account out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .putExtra(GoogleSignIn.EXTRA_SCOPES, String.join(" ", options.scopes))
                .putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.serverClientId)
                .putExtra(GoogleSignIn.EXTRA_SIGNED_IN, GoogleSignIn.signedIn != null);
    }

    public void signOut() {
        GoogleSignIn.signedIn = null;
    }
}
