package com.lorvanor.sdk

/**
 * The SDK's error: thrown and caught inside it, and handed to every failure callback.
 */
class Errors(
    val error: GCError,
    override val message: String = error.name,
    val code: Long = 0
) : Exception(message) {
    override fun toString(): String = "Errors(error=$error, message=$message, code=$code)"
}

/**
 * An error body from the server, as {"message": .., "code": ..}.
 */
internal data class HttpError(val message: String = "", val code: Long = 0)
