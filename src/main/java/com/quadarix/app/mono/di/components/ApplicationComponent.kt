/*
 * Dagger component scoped as a singleton and built from ApplicationModule, which performs member
 * injection into a ResultSetWrapper and into the MonikaApplication instance.
 */
package com.quadarix.app.mono.di.components

import com.quadarix.app.mono.db.ResultSetWrapper
import com.quadarix.app.mono.di.modules.ApplicationModule
import com.quadarix.app.mono.main.ui.MonikaApplication

import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [ApplicationModule::class])
interface ApplicationComponent {
    fun injectResultSet(resultSet: ResultSetWrapper)
    fun injectApplication(application: MonikaApplication)
}
