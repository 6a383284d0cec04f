/*
 * Records the current month under this user's key, so the info handler skips types 1 and 2 until
 * the month changes, then reports success.
 */
package com.lorvanor.sdk.auth

import com.lorvanor.sdk.utils.PreferenceUtils

internal class GCAgeVerificationSaveDate(
    private val now: String,
    private val listener: GCAgeVerificationListener
) : (String) -> Unit {
    override fun invoke(it: String) {
        PreferenceUtils.setString("loginTypeDate_${GCAuth.getUUID()}", now)
        listener.success()
    }
}
