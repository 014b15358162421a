package com.quadarix.app.mono.db.dbstore;

/**
 * Observer for ObjectResultSet
 */
public abstract class ObjectResultSetObserver {
    /**
     * Called after reset() and after each populate, on the thread running load() or clear().
     */
    public abstract void onDataChanged(ObjectResultSet owner); // informs about a change in the records in the object data set
}
