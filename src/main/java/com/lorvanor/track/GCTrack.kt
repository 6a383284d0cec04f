/*
 * Forwards app events to both AppsFlyer and Firebase Analytics and registers itself as GCCore's
 * event sink. init must run first: it sets the Firebase instance, starts AppsFlyer with the dev
 * key from GCCore.localConfig, records the AppsFlyer UID and installs this object as GCCore.event.
 * The conversion listener turns AppsFlyer's first-launch flag into a FIRST_OPEN event through the
 * same addLog path.
 */
package com.lorvanor.track

import android.os.Bundle
import android.util.Log
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.lorvanor.sdk.EventInterface
import com.lorvanor.sdk.GCCore
import com.lorvanor.track.utils.GCTrackType
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

object GCTrack: EventInterface {
    /**
     * Set in init. If addLog runs before init, the access throws, the try around logEvent catches
     * it, and AppsFlyer still receives the event.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private val conversionDataListener = object : AppsFlyerConversionListener {
        override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
            Log.i("GCTrack", "onConversionDataSuccess: ${conversionData}")
            conversionData?.let {
                if (it.containsKey("is_first_launch")) {
                    val type = it["is_first_launch"]
                    // Only the string "true" matches; a Boolean or any other value is ignored.
                    if (type == "true") {
                        addLog(null, GCTrackType.FIRST_OPEN)
                    }
                }
            }
        }

        override fun onConversionDataFail(errorMessage: String?) {
            Log.e("GCTrack", "error onConversionDataFail :  $errorMessage")
        }
        override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
            // map is used only to log each pair; its result is discarded.
            attributionData?.map {
                Log.i("GCTrack", "onAppOpenAttribution: ${it.key} = ${it.value}")
            }
        }

        override fun onAttributionFailure(errorMessage: String?) {
            Log.e("GCTrack", "error onAttributionFailure :  $errorMessage")
        }
    }
    fun init() {
        firebaseAnalytics = Firebase.analytics
        AppsFlyerLib.getInstance().init(GCCore.localConfig.appsflyerDevKey, conversionDataListener, GCCore.context)
        AppsFlyerLib.getInstance().start(GCCore.context)
        // The string template turns a null UID into the text "null".
        GCCore.appsflyerID = "${AppsFlyerLib.getInstance().getAppsFlyerUID(GCCore.context)}"
        GCCore.event = this
    }

    override fun addLog(map: HashMap<String, out Any>?, eventType: String) {
        Log.i("GCTrack", "addLog: ${eventType}")
        // AppsFlyer receives the original map, while Firebase receives the converted bundle below.
        AppsFlyerLib.getInstance().logEvent(GCCore.context, eventType, map)

        val bundle = Bundle()
        // Every value is stored as its toString() text, so Firebase gets strings even for numbers;
        // a null or empty map sends an empty bundle.
        if (!map.isNullOrEmpty()) {
            for (key in map.keys) {
                val value = map[key]
                bundle.putString(key, value.toString())
            }
        }

        try {
            firebaseAnalytics.logEvent(eventType, bundle)
        } catch (e: Exception) {
            Log.e("GCTrack", "failed: ${e}")
        }
    }
}
