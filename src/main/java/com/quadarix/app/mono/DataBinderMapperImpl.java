/*
 * Connects six layout resources to their binding classes and translates binding ids and tags in
 * both directions. A layout resource id is first mapped to a local constant from 1 to 6 and then
 * checked against the root view's tag before the matching binding is built. Layouts this mapper
 * does not know produce null, so the mapper returned by collectDependencies can try them. Two
 * holder classes supply the reverse tables, from tag to layout id and from BR id to name, and each
 * is built on its first use.
 */
package com.quadarix.app.mono;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.quadarix.app.mono.databinding.ActivityEquipmentMonitoringBindingImpl;
import com.quadarix.app.mono.databinding.TasksGroupedBindingImpl;
import com.quadarix.app.mono.databinding.TasksGroupedNewBindingImpl;
import com.quadarix.app.mono.databinding.UnitAlertActionBindingImpl;
import com.quadarix.app.mono.databinding.UnitDbsummaryBindingImpl;
import com.quadarix.app.mono.databinding.UnitTransmittedDataLogBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * The local layout constants start at 1 because SparseIntArray.get returns 0 for a missing key,
   * so 0 has to keep meaning "not one of these layouts".
   */
  private static final int LAYOUT_ACTIVITYEQUIPMENTMONITORING = 1;

  private static final int LAYOUT_TASKSGROUPED = 2;

  private static final int LAYOUT_TASKSGROUPEDNEW = 3;

  private static final int LAYOUT_UNITALERTACTION = 4;

  private static final int LAYOUT_UNITDBSUMMARY = 5;

  private static final int LAYOUT_UNITTRANSMITTEDDATALOG = 6;

  /**
   * Maps each R.layout id to its local constant. Adding a layout needs a new constant, an entry
   * here, a case in getDataBinder and a tag in InnerLayoutIdLookup.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(6);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.quadarix.app.mono.R.layout.activity_equipment_monitoring, LAYOUT_ACTIVITYEQUIPMENTMONITORING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.quadarix.app.mono.R.layout.tasks_grouped, LAYOUT_TASKSGROUPED);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.quadarix.app.mono.R.layout.tasks_grouped_new, LAYOUT_TASKSGROUPEDNEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.quadarix.app.mono.R.layout.unit_alert_action, LAYOUT_UNITALERTACTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.quadarix.app.mono.R.layout.unit_dbsummary, LAYOUT_UNITDBSUMMARY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.quadarix.app.mono.R.layout.unit_transmitted_data_log, LAYOUT_UNITTRANSMITTEDDATALOG);
  }

  /**
   * Supplies the base adapters mapper as a dependency, so binding ids and layouts not handled here
   * can be resolved through it.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // For example, R.layout.tasks_grouped looks up to 2, which requires the tag
    // "layout/tasks_grouped_0" and returns a TasksGroupedBindingImpl. An unknown id looks up to 0,
    // skips the whole block and returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // The tag is read only after the layout is known, so an untagged view fails only for these
      // six layouts.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYEQUIPMENTMONITORING: {
          // The tag must match the exact string. A tag for a different layout, or for another
          // variant suffix, throws instead of falling through to null.
          if ("layout/activity_equipment_monitoring_0".equals(tag)) {
            return new ActivityEquipmentMonitoringBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_equipment_monitoring is invalid. Received: " + tag);
        }
        case  LAYOUT_TASKSGROUPED: {
          if ("layout/tasks_grouped_0".equals(tag)) {
            return new TasksGroupedBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for tasks_grouped is invalid. Received: " + tag);
        }
        case  LAYOUT_TASKSGROUPEDNEW: {
          if ("layout/tasks_grouped_new_0".equals(tag)) {
            return new TasksGroupedNewBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for tasks_grouped_new is invalid. Received: " + tag);
        }
        case  LAYOUT_UNITALERTACTION: {
          if ("layout/unit_alert_action_0".equals(tag)) {
            return new UnitAlertActionBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for unit_alert_action is invalid. Received: " + tag);
        }
        case  LAYOUT_UNITDBSUMMARY: {
          if ("layout/unit_dbsummary_0".equals(tag)) {
            return new UnitDbsummaryBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for unit_dbsummary is invalid. Received: " + tag);
        }
        case  LAYOUT_UNITTRANSMITTEDDATALOG: {
          if ("layout/unit_transmitted_data_log_0".equals(tag)) {
            return new UnitTransmittedDataLogBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for unit_transmitted_data_log is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // An empty or null array gives null before any lookup. For a known layout, only the first
    // view's tag is checked, and each path either returns null or throws.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Reverse of the table above. An unknown tag gives 0 rather than null.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Ids outside 0 to 4 return null from SparseArray.get.
    return InnerBrLookup.sKeys.get(localId);
  }

  /**
   * The nested holder delays building the map until getLayoutId first touches sKeys.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(6);

    static {
      sKeys.put("layout/activity_equipment_monitoring_0", com.quadarix.app.mono.R.layout.activity_equipment_monitoring);
      sKeys.put("layout/tasks_grouped_0", com.quadarix.app.mono.R.layout.tasks_grouped);
      sKeys.put("layout/tasks_grouped_new_0", com.quadarix.app.mono.R.layout.tasks_grouped_new);
      sKeys.put("layout/unit_alert_action_0", com.quadarix.app.mono.R.layout.unit_alert_action);
      sKeys.put("layout/unit_dbsummary_0", com.quadarix.app.mono.R.layout.unit_dbsummary);
      sKeys.put("layout/unit_transmitted_data_log_0", com.quadarix.app.mono.R.layout.unit_transmitted_data_log);
    }
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(5);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "alerts");
      sKeys.put(2, "changedPositions");
      sKeys.put(3, "item");
      sKeys.put(4, "viewModel");
    }
  }
}
