/*
 * Receiver for named SDK events, each with an optional parameter map.
 */
package com.lorvanor.sdk

import java.util.HashMap

interface EventInterface {
    fun addLog(map: HashMap<String, out Any>?, eventType: String)
}
