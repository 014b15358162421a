/*
 * Orders ProcessObject values by the natural order of their process field.
 */
package com.quadarix.app.mono.cooking_and_chilling

object ProcessComparator : Comparator<ProcessObject> {
    override fun compare(o1: ProcessObject, o2: ProcessObject): Int {
        return o1.process.compareTo(o2.process)
    }
}
