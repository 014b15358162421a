/*
 * Shows an alert action's name in a row's TextView. setItem stores the item, sets dirty bit 0x1
 * and requests a rebind. executeBindings takes and clears the flags under the lock and, when bit
 * 0x1 or the all bit 0x2 is set, reads getName and applies it. The item is not observed, so a
 * rename of the same object shows only after setItem or invalidateAll.
 */
package com.quadarix.app.mono.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class UnitAlertActionBindingImpl extends UnitAlertActionBinding {
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * There is no id map. Both views are matched without ids, and both have their tags cleared in
     * the constructor.
     */
    private static final android.util.SparseIntArray sViewsWithIds = null;
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public UnitAlertActionBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Two slots: the root at 0 and the action name at 1.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private UnitAlertActionBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observed local fields, because the item is held as a plain reference.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            );
        this.actionName.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        markAllDirty();
    }

    @Override
    public void invalidateAll() {
        markAllDirty();
    }

    public void markAllDirty() {
        synchronized(this) {
            // 0x2 is the 'all' flag, inside the 0x3 mask of executeBindings().
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // 3 is the item variable id. Other ids return false and leave the binding untouched.
        if (3 == variableId) {
            setItem((com.quadarix.app.mono.equipment_management.AlertActionCode) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setItem(@Nullable com.quadarix.app.mono.equipment_management.AlertActionCode Item) {
        this.mItem = Item;
        synchronized(this) {
            // 0x1 lies in the 0x3 mask, so the next pass reads the name again.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so no field change is ever handled.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing under the lock keeps bits set during the pass for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String itemNameJavaLangStringNull = null;
        com.quadarix.app.mono.equipment_management.AlertActionCode item = mItem;

        if ((dirtyFlags & 0x3L) != 0) {



                // With a null item the name text is set to null.
                if (item != null) {
                    // read item.getName()
                    itemNameJavaLangStringNull = item.getName();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.actionName, itemNameJavaLangStringNull);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): all
    flag mapping end*/
}
