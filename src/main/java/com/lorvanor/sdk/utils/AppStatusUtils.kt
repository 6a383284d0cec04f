/*
 * Counts started activities and tells one listener when the app enters the foreground or
 * background. init zeroes the count and registers this object for the application's lifecycle
 * callbacks. Foreground is reported when the count goes from 0 to 1 and background when it returns
 * to 0. Only the last listener set is kept, and changes before setListener go unreported.
 */
package com.lorvanor.sdk.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tells its listener when the app comes to the foreground (its first started activity) and goes to the background
 * (its last activity stopped).
 */
object AppStatusUtils : Application.ActivityLifecycleCallbacks {
    interface AppStatusListener {
        fun onForeground()
        fun onBackground()
    }

    private var listener: AppStatusListener? = null
    private var startedActivities = 0

    fun init(application: Application) {
        startedActivities = 0
        application.registerActivityLifecycleCallbacks(this)
    }

    fun setListener(listener: AppStatusListener) {
        this.listener = listener
    }

    override fun onActivityStarted(activity: Activity) {
        // With A started, then B started, A stopped and B stopped, only A's start reports
        // foreground and only B's stop reports background.
        if (startedActivities++ == 0) listener?.onForeground()
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedActivities == 0) listener?.onBackground()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
