package com.quadarix.app.mono.main.models

import h.b.b_2
import h.b.o.a

class RxBus {
    private val bus: a<Any> = a.v()
    fun post(obj: Any) {
        bus.e(obj)
    }

    /**
     * Exposes the same bus object that post() writes to, typed as b_2.
     */
    val bus1: b_2<Any>
        get() = bus
}
