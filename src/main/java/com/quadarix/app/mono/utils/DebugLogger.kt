/*
 * Declares an empty singleton object with no members or state.
 */
package com.quadarix.app.mono.utils

object DebugLogger
