/*
 * Extension helpers on GCCore for the asset config, the device ID and text files under filesDir.
 * All of them read context, so GCCore.init must set it first. Read failures become null or a
 * default LocalConfig, and writeFile reports failure as false.
 */
package com.lorvanor.sdk

import android.provider.Settings
import com.beust.klaxon.Klaxon
import com.beust.klaxon.KlaxonException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

internal fun GCCore.readConfig(): LocalConfig {

    try {
        val inStream = context.assets.open("gocross-sdk.json")
        val availableBytes = inStream.available()
        val content = ByteArray(availableBytes)
        inStream.read(content)
        inStream.close()

        val json = content.toString(Charsets.UTF_8)

        return Klaxon().parse<LocalConfig>(json)!!
    } catch (e:IOException) {
        e.printStackTrace()
    }
    catch (e:KlaxonException){
        //JsonParse Error
    }

    // This is reached after an IOException (for example, a missing asset) or a KlaxonException, so
    // init carries on with the default config.
    return LocalConfig()


}

internal fun GCCore.getDeviceId(): String {
    return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}

fun GCCore.readFile(fileName: String): String? {

    val file = File(context.filesDir, fileName)
    // A missing file yields null, the same as a read error, so callers cannot tell the two apart.
    if (!file.exists()) return null
    var js: String? = null
    try {
        val stream = FileInputStream(file)
        val size = stream.available()
        val bytes = ByteArray(size)
        stream.read(bytes)
        stream.close()
        js = bytes.toString(Charsets.UTF_8)


    } catch (e: IOException) {
        e.printStackTrace()

    }

    return js

}

fun GCCore.writeFile(fileName: String, data: String): Boolean {
    val file = File(context.filesDir, fileName)

    try {
        // FileOutputStream truncates any existing file, so data replaces the old content. use
        // closes the stream even when write throws.
        FileOutputStream(file).use { it.write(data.toByteArray()) }
    } catch (e: IOException) {
        e.printStackTrace()
        return false // 写入失败
    }
    return true // 写入成功
}
