/*
 * Holds the action-name TextView of an alert action row and the bindable item whose name it shows.
 * The subclass assigns the view in the protected constructor and sets mItem in setItem. getItem
 * returns the current item, or null before one is set.
 */
package com.quadarix.app.mono.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.quadarix.app.mono.equipment_management.AlertActionCode;

public abstract class UnitAlertActionBinding extends ViewDataBinding {
  @NonNull
  public final TextView actionName;

  @Bindable
  protected AlertActionCode mItem;

  protected UnitAlertActionBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView actionName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionName = actionName;
  }

  @Nullable
  public AlertActionCode getItem() {
    return mItem;
  }
}
