/*
 * Declares an empty class with no members or state.
 */
package com.quadarix.app.mono.utils

class PendingData
