/*
 * Wraps an ApplicationModule as a javax.inject Provider of Application. get() delegates to the
 * static nonNullApplication, which reads the module's application and throws through
 * Preconditions.checkNotNull when it is null, so callers never receive null.
 */
package com.quadarix.app.mono.di.modules;

import android.app.Application;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvideApplicationFactory implements Provider<Application> {
  private ApplicationModule module;

  public ApplicationModule_ProvideApplicationFactory(ApplicationModule module) {
    this.module = module;
  }

  public static Application nonNullApplication(ApplicationModule instance) {
    Application application = instance.getApplication();
    Preconditions.checkNotNull(application, "Cannot return null from a non-@Nullable @Provides method");
    return application;
  }

  @Override
  public Application get() {
    return nonNullApplication(module);
  }
}
