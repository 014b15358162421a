/*
 * Wraps an ApplicationModule as a javax.inject Provider of Context. get() and the static
 * nonNullContext both call provideContext on the module, and a null result throws through
 * Preconditions.checkNotNull instead of being returned.
 */
package com.quadarix.app.mono.di.modules;

import android.content.Context;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvideContextFactory implements Provider<Context> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideContextFactory(ApplicationModule module) {
    this.module = module;
  }

  /**
   * Static shortcut that builds a factory around the given module.
   */
  public static ApplicationModule_ProvideContextFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideContextFactory(module);
  }

  public static Context nonNullContext(ApplicationModule instance) {
    Context context = instance.provideContext();
    Preconditions.checkNotNull(context, "Cannot return null from a non-@Nullable @Provides method");
    return context;
  }

  @Override
  public Context get() {
    return nonNullContext(module);
  }
}
