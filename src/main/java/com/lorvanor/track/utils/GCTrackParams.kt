/*
 * Holds constant parameter key strings for tracked event data, all prefixed af_.
 */
package com.lorvanor.track.utils

object GCTrackParams {
    const val CONTENT_ID = "af_content_id"//内容ID
    const val CONTENT_TYPE = "af_content_type"//内容类型
    const val REVENUE = "af_revenue"//内购收入
    const val CURRENCY = "af_currency"//货币类型
}
