/*
 * Reads and writes the SDK's private preferences file gc_sdk. init must run before any get, set or
 * remove, or the lateinit field throws. Writes use apply, so they are saved in the background.
 */
package com.lorvanor.sdk.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's stored values (token, guid, login type, region, pending order).
 */
object PreferenceUtils {
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = context.getSharedPreferences("gc_sdk", Context.MODE_PRIVATE)
    }

    /**
     * Null when the key was never set or was removed.
     */
    fun getString(key: String): String? = preferences.getString(key, null)

    fun setString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun remove(key: String) = preferences.edit().remove(key).apply()
}
