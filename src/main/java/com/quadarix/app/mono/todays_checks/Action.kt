/*
 * An Action's equality and hash depend only on its private name, so two Actions whose names are
 * both null are equal, and a null name hashes to 0.
 */
package com.quadarix.app.mono.todays_checks

class Action {
    private var name: String? = null

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is Action -> false
            name == other.name -> true
            else -> false
        }
    }

    override fun hashCode(): Int {
        return name?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "Action(name=$name)"
    }

}
