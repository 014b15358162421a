// Stand-in for androidx.databinding.OnRebindCallback (the data-binding runtime is not served): hooks called around each run of a binding's pending bindings.
package androidx.databinding;

public abstract class OnRebindCallback<T extends ViewDataBinding> {
    public boolean onPreBind(T binding) {
        return true;
    }

    public void onCanceled(T binding) {
    }

    public void onBound(T binding) {
    }
}
