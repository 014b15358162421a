package com.quadarix.app.mono.main.models

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RxBus {
    private val bus: PublishSubject<Any> = PublishSubject.create()
    fun post(obj: Any) {
        bus.onNext(obj)
    }

    /**
     * Exposes the same bus object that post() writes to, typed as Observable.
     */
    val bus1: Observable<Any>
        get() = bus
}
