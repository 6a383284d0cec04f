// Stand-in for Google Sign-In: the options a client signs in with (requested scopes and server client id).
package com.google.android.gms.auth.api.signin;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
    /**
     * Holds only the profile scope; Google Sign-In's default also requests the user id (openid).
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(Collections.singleton("profile"), null);

    final Set<String> scopes;
    final String serverClientId;

    private GoogleSignInOptions(Set<String> scopes, String serverClientId) {
        this.scopes = scopes;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private final Set<String> scopes;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            scopes = new LinkedHashSet<>(options.scopes);
            serverClientId = options.serverClientId;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            scopes.add("email");
            return this;
        }

        public Builder requestId() {
            scopes.add("openid");
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, serverClientId);
        }
    }
}
