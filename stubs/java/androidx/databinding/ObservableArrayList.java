// Stand-in for androidx.databinding.ObservableArrayList (the data-binding runtime is not served): an ArrayList that tells its list callbacks of items added and cleared.
package androidx.databinding;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Only add(T) and clear() tell listeners here. Unlike the library, remove, set, addAll and add at
 * an index change the list silently.
 */
public class ObservableArrayList<T> extends ArrayList<T> implements ObservableList<T> {
    private transient List<OnListChangedCallback> mListeners;

    @Override
    public synchronized void addOnListChangedCallback(OnListChangedCallback<? extends ObservableList<T>> listener) {
        if (mListeners == null) {
            mListeners = new CopyOnWriteArrayList<>();
        }
        mListeners.add(listener);
    }

    @Override
    public synchronized void removeOnListChangedCallback(OnListChangedCallback<? extends ObservableList<T>> listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    @Override
    public boolean add(T object) {
        super.add(object);
        if (mListeners != null) {
            for (OnListChangedCallback listener : mListeners) {
                listener.onItemRangeInserted(this, size() - 1, 1);
            }
        }
        return true;
    }

    @Override
    public void clear() {
        int oldSize = size();
        super.clear();
        if (oldSize != 0 && mListeners != null) {
            for (OnListChangedCallback listener : mListeners) {
                listener.onItemRangeRemoved(this, 0, oldSize);
            }
        }
    }
}
