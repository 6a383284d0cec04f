// Stand-in for Google Sign-In: builds clients and reads the chosen account's id token from the result intent.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    /** Sign-in intent: the requested scopes, space-separated. */
    public static final String EXTRA_SCOPES = "scopes";
    /** Sign-in intent: the server client id asked for with requestIdToken. */
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    /** Sign-in intent: true while an account is still signed in (signOut not called since). */
    public static final String EXTRA_SIGNED_IN = "signed_in";
    /** Result intent: the chosen account's id token. */
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final int SIGN_IN_CANCELLED = 12501;

    static GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) {
            return new Task<>(null, new ApiException(SIGN_IN_CANCELLED));
        }
        signedIn = new GoogleSignInAccount(idToken);
        return new Task<>(signedIn, null);
    }
}
