/*
 * Resolves the device's country code and advertising ID, caching both through PreferenceUtils so
 * later calls can skip the lookups. getCountryCode works through a fallback chain: stored value,
 * network operator country, a remote JSON lookup, SIM country, then the configured locale. getGAID
 * publishes any stored ID to GCCore at once and refreshes it on a background thread.
 */
package com.lorvanor.sdk.utils

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import com.lorvanor.sdk.CountryRequest
import com.lorvanor.sdk.GCCore
import com.lorvanor.sdk.Http
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.io.StringReader

internal object PhoneInfoUtils {
    @Throws(InterruptedException::class)
    fun getCountryCode(context: Context): String {
        var cc: String? = PreferenceUtils.getString("gc_region")
        if (cc.isNullOrEmpty()) {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (!tm.networkCountryIso.isNullOrBlank()) {
                cc = tm.networkCountryIso
            } else {
                // The remote lookup runs only when the network operator reports no country.
                val body = Http.getSync("http://ip-api.com/json")
                // An empty or missing response falls back to the SIM country when the SIM is
                // ready, and otherwise to the country of the first configured locale.
                if (body.isNullOrBlank()) {
                    cc = if (tm.simState == TelephonyManager.SIM_STATE_READY) {
                        tm.simCountryIso
                    } else {
                        // API 24 added the locale list; older devices read the single locale field
                        // instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) context.resources.configuration.locales[0].country else context.resources.configuration.locale.country
                    }
                } else {
                    // Any parse failure, including a null CountryRequest rejected by the !! below,
                    // takes the same SIM-then-locale fallback as an empty body.
                    try {
                        val content = StringReader(body)
                        val klaxon = Klaxon()
                        val jo = klaxon.parser(CountryRequest::class).parse(content) as JsonObject
                        val countryRequest = klaxon.fromJsonObject(jo, CountryRequest::class.java, CountryRequest::class) as CountryRequest?
                        cc = countryRequest!!.countryCode
                    } catch (e: Exception) {
                        cc = if (tm.simState == TelephonyManager.SIM_STATE_READY) {
                            tm.simCountryIso
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) context.resources.configuration.locales[0].country else context.resources.configuration.locale.country
                        }
                    }

                }
            }
            // Only non-blank results are cached, so a failed lookup is retried on the next call.
            // The value is stored as found, so a lower-case telephony code stays lower-case in
            // preferences and is upper-cased only on return.
            if (!cc.isNullOrBlank()) {
                PreferenceUtils.setString("gc_region", cc)
            }
        }
        return cc!!.uppercase()
    }

    fun getGAID() {
        try {
            // The stored ID is applied first, so GCCore.gaid holds a value before the background
            // fetch finishes.
            val gaid = PreferenceUtils.getString("gc_gaid")
            if (!gaid.isNullOrBlank()){
                GCCore.gaid = gaid
            }
            // AdvertisingIdClient must not be called on the main thread, so the refresh runs on a
            // new thread, and each call starts another one.
            val r = Runnable {
                try{
                    val adInfo =  AdvertisingIdClient.getAdvertisingIdInfo(GCCore.context)
                    val id = adInfo.id
                    // The comparison uses the value read before the thread started, so an
                    // unchanged ID is not written again.
                    if (!id.isNullOrBlank() && gaid != id){
                        // skip zeroed-out placeholder ids
                        if (!(id.startsWith("000") && id.endsWith("000"))){
                            GCCore.gaid = id
                            PreferenceUtils.setString("gc_gaid", id)
                        }
                    }
                }catch (e: Exception){
                    Log.e("PhoneInfoUtils", "getGAID: ${e}")
                }
            }
            Thread(r).start()
        } catch (e: Exception) {
            Log.e("PhoneInfoUtils", "getGAID: ${e}")
        }
    }
}
