/*
 * Binds a DBSummary to a row by copying its date, SQL and error strings into three TextViews; the
 * headers and the display view are held but never written. setItem sets dirty bit 0x1 and requests
 * a rebind. executeBindings takes and clears the flags under the lock, then reads all three
 * getters and sets all three texts together when bit 0x1 or 0x2 is set. A null item sets all three
 * texts to null. The item is not observed, so changes inside it appear only after setItem or
 * invalidateAll.
 */
package com.quadarix.app.mono.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quadarix.app.mono.R;

public class UnitDbsummaryBindingImpl extends UnitDbsummaryBinding {
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();


    static {
        // The headers and display take slots 4 to 7. sql, date and error at slots 1 to 3 are not
        // in this map. The display id comes from com.quadarix.app.R, not this module's R.
        sViewsWithIds.put(R.id.sqlheader, 4);
        sViewsWithIds.put(R.id.dateheader, 5);
        sViewsWithIds.put(R.id.errorheader, 6);
        sViewsWithIds.put(com.quadarix.app.R.id.display, 7);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public UnitDbsummaryBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Eight slots: the root, sql, date and error at 0 to 3, then the three headers and display
        // at 4 to 7.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private UnitDbsummaryBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's field order, so slot numbers are not ascending.
        // For example, date comes from slot 2, sql from slot 1 and display from slot 7.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[5]
            , (android.view.View) bindings[7]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[4]
            );
        // Only views absent from the id map have their tags cleared: date, error, sql and the
        // root.
        this.date.setTag(null);
        this.error.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.sql.setTag(null);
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
        // 3 is the item variable id. Other ids return false.
        if (3 == variableId) {
            setItem((com.quadarix.app.mono.management.db_summary.DBSummary) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setItem(@Nullable com.quadarix.app.mono.management.db_summary.DBSummary Item) {
        this.mItem = Item;
        synchronized(this) {
            // 0x1 falls inside the 0x3 mask, so all three texts are rewritten on the next pass.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so this always reports no change.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The lock-guarded copy and clear keeps bits set during the pass for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String itemDateJavaLangStringNull = null;
        java.lang.String itemSql = null;
        java.lang.String itemErrorJavaLangStringNull = null;
        com.quadarix.app.mono.management.db_summary.DBSummary item = mItem;

        if ((dirtyFlags & 0x3L) != 0) {



                // All three getters are read together, so a change to any one rewrites all three
                // views.
                if (item != null) {
                    // read item.getDate()
                    itemDateJavaLangStringNull = item.getDate();
                    // read item.sql
                    itemSql = item.getSql();
                    // read item.error
                    itemErrorJavaLangStringNull = item.getError();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.date, itemDateJavaLangStringNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.error, itemErrorJavaLangStringNull);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.sql, itemSql);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): all
    flag mapping end*/
}
