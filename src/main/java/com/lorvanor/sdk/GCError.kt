/*
 * Failure categories passed inside Errors. HTTP handling maps 404 to HttpFailure, 5xx to
 * ServerNoResponse and unparsable error bodies to HttpUnknownError.
 */
package com.lorvanor.sdk

enum class GCError {
    HttpFailure,
    HttpUnknownError,
    APIBaseURLIsNull,
    GUIDIsNull,
    TokenIsNull,
    JsonDecodeError,
    InvalidSignature,
    GoogleTokenIsNull,
    GoogleApiException,
    GooglePayFailed,
    GoogleQueryFailed,
    OrderIsPending,
    PayFailed,
    FacebookCancelError,
    FacebookExceptionError,
    ShareFailed,
    LoginFailed,
    LoginCancel,
    ServerNoResponse,
    AgeTypeIsNull,
    Unknown
}
