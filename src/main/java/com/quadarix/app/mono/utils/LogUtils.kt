/*
 * Offers tag and level variants as static methods callable from Java on the object; every body is
 * empty, yet callers still build their message arguments before each call.
 */
package com.quadarix.app.mono.utils

// Logging calls are kept but write nothing.
object LogUtils {
    @JvmStatic
    fun logWithTag(tag: String?, message: String) {
    }

    @JvmStatic
    fun log(message: String?) {
    }

    @JvmStatic
    fun log(tag: String?, message: String?) {
    }

    @JvmStatic
    fun debug(message: String?) {
    }

    @JvmStatic
    fun logDebug(message: String?) {
    }

    @JvmStatic
    fun logInfo(message: String?) {
    }

    @JvmStatic
    fun error(tag: String?, message: String?) {
    }

    @JvmStatic
    fun logError(tag: String?, message: String?) {
    }

    @JvmStatic
    fun logException(tag: String?, message: String?) {
    }

}
