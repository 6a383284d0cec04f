package com.lorvanor.sdk.auth

/**
 * Endpoint paths only, with no scheme or host; every one is built on BASE_URL, so changing it
 * moves them all.
 */
object URL {
    private const val BASE_URL = "/v1/auth" // 帳號中心服務

    internal const val CONFIG = BASE_URL + "/config"
    internal const val USER = BASE_URL + "/user" // 取得用戶資訊
    internal const val LOGOUT = BASE_URL + "/logout" // 登出

    internal const val LOGIN_GUEST = BASE_URL + "/login/guest" // 訪客登入
    internal const val LOGIN_FACEBOOK = BASE_URL + "/login/facebook" // 登入by facebook token
    internal const val LOGIN_LINE = BASE_URL + "/login/line" // 登入by line token

    /**
     * Binding paths use "link" and "unlink" segments even though the constants say BIND and
     * UNBIND.
     */
    internal const val BIND_FACEBOOK = BASE_URL + "/link/facebook" // 綁定facebook token
    internal const val BIND_LINE = BASE_URL + "/link/line" // 綁定line token
    /**
     * "/linked" is its own path, not one under "/link/".
     */
    internal const val CHECK_BIND = BASE_URL + "/linked" // 查詢用戶綁定的帳號
    internal const val UNBIND_FACEBOOK = BASE_URL + "/unlink/facebook" // 解除綁定facebook token
    internal const val UNBIND_LINE = BASE_URL + "/unlink/line" // 解除綁定line token
    internal const val TOKEN_REFRESH = BASE_URL + "/token/refresh" // 更新token
    internal const val LOGIN_GOOGLE = BASE_URL + "/login/google" // 登入by google token
    internal const val BIND_GOOGLE = BASE_URL + "/link/google" // 綁定google token
    internal const val UNBIND_GOOGLE = BASE_URL + "/unlink/google" // 解除綁定google token
    internal const val LOGIN_APPLE = BASE_URL + "/login/apple" // 登入by apple token
    internal const val BIND_APPLE = BASE_URL + "/link/apple" // 綁定apple token
    internal const val UNBIND_APPLE = BASE_URL + "/unlink/apple" // 解除綁定apple token
    internal const val DAU = BASE_URL + "/dau" // 回傳DAU
}
