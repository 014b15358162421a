/*
 * Injects an Android Context into a ResultSetWrapper by assigning its context field directly, with
 * no null check.
 */
package com.quadarix.app.mono.db;

import android.content.Context;

import javax.inject.Provider;

public final class ResultSetWrapper_MembersInjector  {

    private Provider<Context> contextProvider;

    public static void injectContext(ResultSetWrapper instance, Context context) {
        instance.context = context;
    }
}
