/*
 * Declares the views and the view-model slot for the equipment monitoring screen. The implementing
 * subclass fills the three final view fields through the protected constructor. It also implements
 * setViewModel, which stores the model, marks the binding dirty and requests a rebind.
 */
package com.quadarix.app.mono.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.app.mono.equipment_management.EquipmentMonitoringViewModel;

public abstract class ActivityEquipmentMonitoringBinding extends ViewDataBinding {
  @NonNull
  public final View header;

  @NonNull
  public final TextView information;

  @NonNull
  public final RecyclerView recyclerview;

  /**
   * Written by setViewModel and read at each binding pass to supply the changed positions and the
   * alert list.
   */
  @Bindable
  protected EquipmentMonitoringViewModel mViewModel;

  protected ActivityEquipmentMonitoringBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View header, TextView information, RecyclerView recyclerview) {
    super(_bindingComponent, _root, _localFieldCount);
    this.header = header;
    this.information = information;
    this.recyclerview = recyclerview;
  }

  /**
   * Implementations register the model for change callbacks and set a dirty bit before requesting
   * a rebind.
   */
  public abstract void setViewModel(@Nullable EquipmentMonitoringViewModel viewModel);
}
