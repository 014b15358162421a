/*
 * Binds an equipment monitoring view model to the screen's RecyclerView, passing the model's
 * changed positions and alert list through two adapter calls. setViewModel and the model's own
 * property-change callbacks set bits in mDirtyFlags. A rebind then runs executeBindings, which
 * takes and clears those bits under the lock and re-reads only the properties whose masks match.
 * The model is registered as local field 0, so its notifications arrive through onFieldChange. A
 * null model sends null to both adapters.
 */
package com.quadarix.app.mono.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quadarix.app.mono.R;

import common.binding.adapters.RecyclerViewBindingAdapters;

public class ActivityEquipmentMonitoringBindingImpl extends ActivityEquipmentMonitoringBinding {
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Header and information are matched by id at slots 2 and 3. The root at slot 0 and the
     * RecyclerView at slot 1 are not in this map, and they are the two views whose tags the
     * constructor clears.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();


    static {
        sViewsWithIds.put(R.id.header, 2);
        sViewsWithIds.put(R.id.information, 3);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ActivityEquipmentMonitoringBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Four slots (root, RecyclerView, header, information) are filled by mapBindings before
        // the private constructor casts each one.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ActivityEquipmentMonitoringBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the count of observed local fields; the view model uses field 0.
        super(bindingComponent, root, 1
            , (android.view.View) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (androidx.recyclerview.widget.RecyclerView) bindings[1]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.recyclerview.setTag(null);
        setRootTag(root);
        // Starts from the 'all' flag so that the first executeBindings() pass reads and applies every value.
        markAllDirty();
    }

    @Override
    public void invalidateAll() {
        markAllDirty();
    }

    public void markAllDirty() {
        synchronized(this) {
            // 0x8 is the 'all' flag. It lies inside both masks used in executeBindings(), 0xb and 0xd, so both
            // adapter calls run.
            mDirtyFlags = 0x8L;
        }
        // Schedules executeBindings so the flags set above are applied.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, including the all flag left by markAllDirty.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // 4 is the viewModel variable id. Any other id returns false and changes nothing.
        if (4 == variableId) {
            setViewModel((com.quadarix.app.mono.equipment_management.EquipmentMonitoringViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.quadarix.app.mono.equipment_management.EquipmentMonitoringViewModel ViewModel) {
        // Moves the change listener from the previous model to this one under local field 0, so
        // later property changes on the model reach onFieldChange.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x1 lies in both masks 0xb and 0xd, so both properties are re-read and both
            // adapters run.
            mDirtyFlags |= 0x1L;
        }
        // Tells observers of this binding that variable 4 changed.
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Field 0 is the only observed field. Other ids return false, so no rebind is
                // requested for them.
                return onViewModelChanged((com.quadarix.app.mono.equipment_management.EquipmentMonitoringViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onViewModelChanged(com.quadarix.app.mono.equipment_management.EquipmentMonitoringViewModel ViewModel, int fieldId) {
        switch (fieldId) {
            // Property id 0 means every property of the model changed, so this sets the same bit
            // as assigning a new model.
            case 0 : {
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
            // Property id 2 is changedPositions. It sets 0x2, which lies in mask 0xb but not 0xd,
            // so only setChangedPositions runs again.
            case 2 : {
                synchronized(this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
            // Property id 1 is alerts. It sets 0x4, which 0xd covers and 0xb does not, so only
            // setAlerts runs again.
            case 1 : {
                synchronized(this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        // Unknown property ids leave the flags untouched and report no change.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing under the lock keeps any bits another thread sets during this pass
        // for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.util.Set viewModelChangedPositions = null;
        com.quadarix.app.mono.equipment_management.EquipmentMonitoringViewModel viewModel = mViewModel;
        java.util.List viewModelAlerts = null;

        if ((dirtyFlags & 0xfL) != 0) {


                // The 0xb mask covers the model, changedPositions and all. For example, dirtyFlags
                // 0x4 (alerts only) skips this read.
                if (((dirtyFlags & 0xbL) != 0)) {
                        if (viewModel != null) {
                            // read viewModel.changedPositions
                            viewModelChangedPositions = viewModel.getChangedPositions();
                        }
                }
                if (((dirtyFlags & 0xdL) != 0)) {
                        if (viewModel != null) {
                            // read viewModel.alerts
                            viewModelAlerts = viewModel.getAlerts();
                        }
                }
        }
        // The adapter runs even when the value is null because the model is null.
        if ((dirtyFlags & 0xbL) != 0) {

            RecyclerViewBindingAdapters.setChangedPositions(this.recyclerview, viewModelChangedPositions);
        }
        if ((dirtyFlags & 0xdL) != 0) {

            RecyclerViewBindingAdapters.setAlerts(this.recyclerview, viewModelAlerts);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): viewModel.changedPositions
        flag 2 (0x4L): viewModel.alerts
        flag 3 (0x8L): all
    flag mapping end*/
}
