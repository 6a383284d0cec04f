// Stand-in for LINE Login: makes the login intent and reads the access token (or error) from the result intent.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;

public final class LineLoginApi {
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";
    /** Login intent: the LINE channel id. */
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    /** Login intent: the requested scopes, space-separated. */
    public static final String EXTRA_SCOPES = "scopes";
    /** Result intent: the access token of a successful login. */
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    /** Result intent: the message of a failed login. */
    public static final String EXTRA_ERROR_MESSAGE = "error_message";

    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return new Intent(ACTION_LOGIN)
                .putExtra(EXTRA_CHANNEL_ID, channelId)
                .putExtra(EXTRA_SCOPES, TextUtils.join(" ", params.scopes));
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        String token = intent == null ? null : intent.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (token != null) {
            return new LineLoginResult(LineApiResponseCode.SUCCESS, new LineCredential(new LineAccessToken(token)));
        }
        String error = intent == null ? null : intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        if (error != null) {
            Log.e("LineLoginApi", "login failed: " + error);
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null);
        }
        return new LineLoginResult(LineApiResponseCode.CANCEL, null);
    }
}
