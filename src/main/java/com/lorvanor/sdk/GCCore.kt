/*
 * Keeps the SDK's process-wide state. init fills the context, config, device, app version, signing
 * info, AES key and region. configure then sets the API base URL and the OS and runs the signature
 * check. init must come before configure, because configure writes device.os and device is
 * lateinit until init assigns it.
 */
package com.lorvanor.sdk

import android.content.Context
import com.lorvanor.sdk.utils.PhoneInfoUtils
import com.lorvanor.sdk.utils.PreferenceUtils
import com.lorvanor.sdk.utils.SignCheckUtils

object GCCore {
    lateinit var context: Context
    var apiBaseURL: String? = null
    var appsflyerID: String = ""
    var event: EventInterface? = null
    var sdkVersion: String = "1.2.0"
    var localConfig: LocalConfig = LocalConfig()
    internal lateinit var device: Device

    internal lateinit var apkSignInfo: APKSignInfo
    internal lateinit var appVersion: String //versionName
    internal var gaid: String = ""
    internal var region: String = ""

    internal fun init(context: Context) {
        this.context = context
        PreferenceUtils.init(this.context)

        // The order matters here: AESCrypt.init below is keyed from localConfig.key, so readConfig
        // must run before it.
        localConfig = readConfig() // 读取本地配置
        val deviceId = getDeviceId() // 获取设备ID
        device = Device(deviceId = deviceId)

        val packageManager = this.context.packageManager
        val packageInfo = packageManager.getPackageInfo(this.context.packageName, 0)
        appVersion = packageInfo.versionName
        apkSignInfo = APKSignInfo(SignCheckUtils.packageSign(this.context), this.context.packageName)

        AESCrypt.init(localConfig.key) //初始化AES key
        PhoneInfoUtils.getGAID()
        region = PhoneInfoUtils.getCountryCode(this.context)
    }

    fun configure(baseUrl: String, channel: OS = OS.ANDROID) {
        apiBaseURL = baseUrl
        device.os = channel

        // The init-success event is logged only from checkSign's first callback, and only if event
        // was assigned beforehand.
        SignCheckUtils.checkSign({
            event?.addLog(null, "gcsdk_init_success")
        }) { }
    }
}
