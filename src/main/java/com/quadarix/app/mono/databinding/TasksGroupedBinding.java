/*
 * Exposes the checkbox, icon and title views of a grouped task row, together with a bindable item
 * slot. The subclass fills the three final fields through the protected constructor and writes
 * mItem in setItem. No setter is declared here, so callers reach it through the subclass or
 * through setVariable.
 */
package com.quadarix.app.mono.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.quadarix.app.mono.todays_checks.TaskAndInstructionObject;

public abstract class TasksGroupedBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatCheckBox checkTask;

  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final TextView itemTitle;

  /**
   * Read at each binding pass to supply the title text.
   */
  @Bindable
  protected TaskAndInstructionObject mItem;

  protected TasksGroupedBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatCheckBox checkTask, ImageView itemIcon, TextView itemTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.checkTask = checkTask;
    this.itemIcon = itemIcon;
    this.itemTitle = itemTitle;
  }
}
