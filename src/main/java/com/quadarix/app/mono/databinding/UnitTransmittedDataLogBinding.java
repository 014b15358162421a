/*
 * Exposes the views of a transmitted data log row: value and header TextViews for SQL, date, error
 * and queued, plus a display View. No bindable variable is declared. The subclass therefore only
 * assigns the nine final fields through the protected constructor, in alphabetical order of field
 * name. Any text these views show has to be set on the public fields directly.
 */
package com.quadarix.app.mono.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class UnitTransmittedDataLogBinding extends ViewDataBinding {
  @NonNull
  public final TextView date;

  @NonNull
  public final TextView dateheader;

  @NonNull
  public final View display;

  @NonNull
  public final TextView error;

  @NonNull
  public final TextView errorheader;

  @NonNull
  public final TextView queued;

  @NonNull
  public final TextView queuedheader;

  @NonNull
  public final TextView sql;

  @NonNull
  public final TextView sqlheader;

  protected UnitTransmittedDataLogBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView date, TextView dateheader, View display, TextView error,
      TextView errorheader, TextView queued, TextView queuedheader, TextView sql,
      TextView sqlheader) {
    super(_bindingComponent, _root, _localFieldCount);
    this.date = date;
    this.dateheader = dateheader;
    this.display = display;
    this.error = error;
    this.errorheader = errorheader;
    this.queued = queued;
    this.queuedheader = queuedheader;
    this.sql = sql;
    this.sqlheader = sqlheader;
  }
}
