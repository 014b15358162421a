/*
 * Exposes the views of a database summary row: value TextViews for SQL, date and error, their
 * three header TextViews, and a display View. It also holds a bindable DBSummary item. The
 * subclass passes all seven views through the protected constructor in alphabetical order of field
 * name and sets mItem when an item is bound.
 */
package com.quadarix.app.mono.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.quadarix.app.mono.management.db_summary.DBSummary;

public abstract class UnitDbsummaryBinding extends ViewDataBinding {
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
  public final TextView sql;

  @NonNull
  public final TextView sqlheader;

  /**
   * Supplies the SQL, date and error strings at each binding pass.
   */
  @Bindable
  protected DBSummary mItem;

  protected UnitDbsummaryBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView date, TextView dateheader, View display, TextView error, TextView errorheader,
      TextView sql, TextView sqlheader) {
    super(_bindingComponent, _root, _localFieldCount);
    this.date = date;
    this.dateheader = dateheader;
    this.display = display;
    this.error = error;
    this.errorheader = errorheader;
    this.sql = sql;
    this.sqlheader = sqlheader;
  }
}
