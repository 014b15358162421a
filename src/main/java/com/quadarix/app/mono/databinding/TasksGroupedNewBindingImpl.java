/*
 * Shows a task-and-instruction item's display description as the title of a grouped task row.
 * setItem stores the item, sets bit 0x1 and requests a rebind. executeBindings takes and clears
 * the flags under the lock, then re-reads the description and sets the title whenever bit 0x1 or
 * the all bit 0x2 is present. Nothing observes the item itself, so edits to the same object appear
 * only after setItem or invalidateAll. The checkbox and icon are located but not written here.
 */
package com.quadarix.app.mono.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quadarix.app.mono.R;

public class TasksGroupedNewBindingImpl extends TasksGroupedNewBinding {
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Icon and checkbox are found by id at slots 2 and 3. The root (slot 0) and title (slot 1) are
     * absent from this map, so they are the views whose tags get cleared.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();


    static {
        sViewsWithIds.put(R.id.item_icon, 2);
        sViewsWithIds.put(R.id.check_task, 3);
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public TasksGroupedNewBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private TasksGroupedNewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observed local fields; the item is not watched for changes.
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatCheckBox) bindings[3]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        this.itemTitle.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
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
            // 0x2 is the 'all' flag. It is covered by the 0x3 mask in executeBindings(), so the title is set on
            // the first pass.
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
        // 3 is the item variable id. Any other id returns false.
        if (3 == variableId) {
            setItem((com.quadarix.app.mono.todays_checks.TaskAndInstructionObject) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setItem(@Nullable com.quadarix.app.mono.todays_checks.TaskAndInstructionObject Item) {
        this.mItem = Item;
        synchronized(this) {
            // 0x1 is covered by the 0x3 mask, so the next pass re-reads the title.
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
            // The lock-guarded copy and clear keeps bits raised mid-pass for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.CharSequence itemTitleText = null;
        com.quadarix.app.mono.todays_checks.TaskAndInstructionObject item = mItem;

        if ((dirtyFlags & 0x3L) != 0) {



                // With a null item the title is set to null.
                if (item != null) {
                    // read item.getDisplayDescription()
                    itemTitleText = item.getDisplayDescription();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.itemTitle, itemTitleText);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): all
    flag mapping end*/
}
