package com.lorvanor.sdk

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.lorvanor.sdk.utils.AppStatusUtils

/**
 * Declared in the manifest, so Android creates it when the app starts: it starts the SDK before any activity.
 * It serves no data.
 */
class GCInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        val context = context!!.applicationContext
        AppStatusUtils.init(context as Application)
        GCCore.init(context)
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0
}
