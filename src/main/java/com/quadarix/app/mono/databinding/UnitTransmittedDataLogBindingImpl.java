/*
 * Locates the nine views of a transmitted data log row and hands them to the base class, but binds
 * no data to them. The only dirty bit is the all flag 0x1, set by markAllDirty. executeBindings
 * just clears it, and setVariable accepts any id without storing anything. Text shown in these
 * views therefore comes from code that sets it on the public fields.
 */
package com.quadarix.app.mono.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quadarix.app.mono.R;

public class UnitTransmittedDataLogBindingImpl extends UnitTransmittedDataLogBinding {
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();


    static {
        // Every view, the value fields included, is found through this map at slots 1 to 9. The
        // display id comes from com.quadarix.app.R.
        sViewsWithIds.put(R.id.sqlheader, 1);
        sViewsWithIds.put(R.id.sql, 2);
        sViewsWithIds.put(R.id.dateheader, 3);
        sViewsWithIds.put(R.id.date, 4);
        sViewsWithIds.put(R.id.errorheader, 5);
        sViewsWithIds.put(R.id.error, 6);
        sViewsWithIds.put(R.id.queuedheader, 7);
        sViewsWithIds.put(R.id.queued, 8);
        sViewsWithIds.put(com.quadarix.app.R.id.display, 9);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public UnitTransmittedDataLogBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Ten slots: the root at 0 and the nine mapped views at 1 to 9.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private UnitTransmittedDataLogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's field order, so date comes from slot 4 and
        // sqlheader from slot 1.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (android.view.View) bindings[9]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Only the root's tag is cleared, because every other view was found by id.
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
            // 0x1 is the single flag and stands for all.
            mDirtyFlags = 0x1L;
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
        // Accepts every id and value without storing anything, so it always reports the variable
        // as set.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so this always reports no change.
        return false;
    }

    @Override
    protected void executeBindings() {
        // There is nothing to apply to the views. The pass only clears the flags, so hasPendingBindings() then
        // returns false.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): all
    flag mapping end*/
}
