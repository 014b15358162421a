/*
 * Collects RxJava subscriptions so they can be disposed together, creating the CompositeDisposable
 * on the first add.
 */
package com.quadarix.app.mono.utils

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Wrapper class that hides compositeDisposable's init and null checks.
 */
class AndroidDisposable {

    private var compositeDisposable : CompositeDisposable? = null

    fun add(disposable: Disposable) {
        if (compositeDisposable == null) {
            compositeDisposable = CompositeDisposable()
        }
        compositeDisposable?.add(disposable)
    }

    /**
     * Does nothing when nothing was ever added.
     */
    fun clear() {
        compositeDisposable?.dispose()
        compositeDisposable?.clear()
    }

}
