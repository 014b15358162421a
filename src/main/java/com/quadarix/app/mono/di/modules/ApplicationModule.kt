/*
 * Dagger module built around the MonikaApplication it is given: its Application binding is
 * singleton-scoped, while Context is unscoped and read from applicationContext each time it is
 * provided.
 */
package com.quadarix.app.mono.di.modules

import android.app.Application
import android.content.Context

import com.quadarix.app.mono.main.ui.MonikaApplication

import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class ApplicationModule(private val application: MonikaApplication) {

    @Singleton
    @Provides
    fun getApplication(): Application {
        return application
    }

    @Provides
    fun provideContext(): Context {
        return application.applicationContext
    }

}
