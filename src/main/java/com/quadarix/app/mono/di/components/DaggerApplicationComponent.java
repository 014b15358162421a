/*
 * Dependency-injection component for the application. Builder.build requires an ApplicationModule
 * and creates the component. The component wraps the module's context factory in DoubleCheck, so
 * the context is created once and then reused. injectResultSet puts that context into a
 * ResultSetWrapper, and injectApplication does nothing.
 */
package com.quadarix.app.mono.di.components;

import android.content.Context;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.db.ResultSetWrapper_MembersInjector;
import com.quadarix.app.mono.di.modules.ApplicationModule;
import com.quadarix.app.mono.di.modules.ApplicationModule_ProvideContextFactory;
import com.quadarix.app.mono.main.ui.MonikaApplication;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerApplicationComponent implements ApplicationComponent {
  private Provider<Context> provideContextProvider;

  private DaggerApplicationComponent(ApplicationModule applicationModuleParam) {

    initialize(applicationModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final ApplicationModule applicationModuleParam) {
    // DoubleCheck.provider caches the first result, so every injected ResultSetWrapper gets the
    // same Context instance.
    this.provideContextProvider = DoubleCheck.provider(ApplicationModule_ProvideContextFactory.create(applicationModuleParam));
  }

  @Override
  public void injectApplication(MonikaApplication app) {
  }

  @Override
  public void injectResultSet(ResultSetWrapper resultSet) {
    injectResultSetMembers(resultSet);
  }

  private ResultSetWrapper injectResultSetMembers(ResultSetWrapper instance) {
    ResultSetWrapper_MembersInjector.injectContext(instance, provideContextProvider.get());
    return instance;
  }

  public static final class Builder {
    private ApplicationModule applicationModule;

    private Builder() {
    }

    public ApplicationComponent build() {
      // Throws if applicationModule was never set, because the component cannot supply a Context
      // without the module.
      Preconditions.checkBuilderRequirement(applicationModule, ApplicationModule.class);
      return new DaggerApplicationComponent(applicationModule);
    }

    public Builder applicationModule(ApplicationModule applicationModule) {
      // A null module is rejected here, at the call that passes it in, rather than later in build.
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }
  }
}
