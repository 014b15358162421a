package com.quadarix.app.mono.utils

// Logging calls are kept but write nothing.
object LogUtils {
    @JvmStatic
    fun logWithTag(tag: String?, message: String) {
    }

    /**
     * Drops the message, though arguments are still built by callers.
     */
    @JvmStatic
    fun log(message: String?) {
    }

}
