package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.db.ResultSetWrapper;
import com.quadarix.app.mono.db.SQLExceptionInterpretter;
import com.quadarix.app.mono.main.utility.BuildUtil;
import com.quadarix.app.mono.utils.LogUtils;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Caches the rows of one query as objects. load() chooses between no action, a full reload and a
 * merge. Only one load runs at a time per instance.
 */
public abstract class ObjectResultSet<T> {

    protected AtomicBoolean inProgress; // loading thread in progress

    protected List<T> list; // the list we reference
    protected List<Integer> primaryKey; // the list of ResultSet column indexes comprising the primary key
    protected Map<String, Integer> pkIndex; // index map where [pk]=[list-index of object]
    /**
     * Null until the first populate calls reset(); subclasses may read it only once numLoads > 0.
     */
    protected String latestDateTime; // the latest updated_dtm timestamp from the OLTP tables

    protected String defaultQuery;

    private int numLoads; // the number of times the load process has run
    private volatile int numReloadRequests; // the number of times a reload operation has been requested
    protected long lastFullRefreshTime; // the time when the data set was last doing a full refresh
    protected long lastQueryEndTime; // the time when the last data set load finished

    // Customise the behaviour of the load() method
    protected boolean sqlLogicalErrorIsFatal; // should logical SQL errors should be treated as fatal? (if not, they are simply logged)
    protected int maxDataAgeMinutes; // the maximum acceptable age of the cached data (in minutes)
    protected boolean verboseDebugOutput; // enable verbose debugging output

    protected ObjectResultSetObserver objectResultSetObserver;

    protected int oltpColUpdatedDateTime; // the ColumnIndex in the ResultSet of the database record's updated_dtm field

    /**
     * initialize() runs last, after the defaults are set, so subclass overrides can change them.
     * Subclass field initialisers have not run yet at that point.
     */
    protected ObjectResultSet() {
        inProgress = new AtomicBoolean(false);
        list = new ArrayList<>();
        primaryKey = new ArrayList<>();
        pkIndex = new HashMap<>();
        defaultQuery = "";
        lastFullRefreshTime = 0;
        lastQueryEndTime = 0;
        sqlLogicalErrorIsFatal = false;
        maxDataAgeMinutes = 30;
        numLoads = 0;
        verboseDebugOutput = true; // toggle to enable debug mode (verbose output to debugging)
        oltpColUpdatedDateTime = -1;
        initialize();
    }

    protected ObjectResultSet(String defaultQuery) {
        this();
        this.defaultQuery = defaultQuery;
    }

    /**
     * Update the latestDateTime field with the timestamp provided
     * if it is later than the time already stored. Otherwise does nothing.
     */
    private void updateLatestDateTime(String colUpdatedDateTime) {
        // Compares the text, so it needs every value in the same fixed-width format with the most
        // significant field first. A null column value would be stored on the first row, or throw
        // on a later row.
        if (latestDateTime.isEmpty()) {
            latestDateTime = colUpdatedDateTime; // first time in
        } else if (latestDateTime.compareTo(colUpdatedDateTime) < 0) {
            // colUpdatedDateTime is > latestDateTime
            latestDateTime = colUpdatedDateTime;
        }
    }

    /**
     * Clear list, lookup map, and latestDateTime
     */
    private void reset() {
        // The observer is told here with an empty list, and again after populate fills it, so a
        // full reload notifies twice.
        onReset();
        list.clear();
        pkIndex.clear();
        latestDateTime = "";
        if (objectResultSetObserver != null) objectResultSetObserver.onDataChanged(this);
    }

    /**
     * Populates the result set and optionally merges the records with the current list.
     *
     * @param rs    The result set to load the data from
     * @param merge A flag indicating if the existing list should be kept and merged with (otherwise it is cleared first)
     */
    private void populate(ResultSetWrapper rs, boolean merge) throws SQLException {
        // Optionally clear the existing list and lookup map
        if (!merge) {
            reset();
        } else {
            logDebug("[ populate ] merging fetched rows with " + list.size() + " existing rows..");
        }
        // Create a new lookup set
        HashSet<String> ht = null;
        // Without key columns every row is appended, so a merge appends duplicates of rows already
        // held.
        if (!primaryKey.isEmpty()) {
            ht = new HashSet<>(); // If primary key columns are defined, a set of keys is used to detect duplications
        }
        int countAdd = 0; // counts the rows added
        int countMerge = 0;
        // Fetch the rows
        while (rs.next()) {
            // Runs before mapRow so onRow and the updated_dtm tracking see the row first.
            processRow(rs);
            T o = mapRow(rs);
            if (ht != null) {
                // We have a complex or custom primary key: to be certain we don't have duplications in the result set, test for its existing presence
                Iterator<Integer> it = primaryKey.iterator();
                // The key joins the column values in primaryKey order. Columns 2 and 5 with values
                // A and 7 give _$PK(A)_$PK(7).
                String k = "";
                while (it.hasNext()) {
                    String v = rs.readString(it.next());
                    k += "_$PK(" + v + ")";
                }
                // Before actually using the key, make sure it isn't already in the set
                if (!ht.contains(k)) {
                    ht.add(k);
                } else {
                    log("[ populate ] <<WARNING>> Duplicate PK entry in data set (" + k + ")");
                }
                // A key repeated within one result set replaces its earlier object, so the last
                // row wins. On a merge, existing rows are replaced in place and their list index
                // stays the same.
                if (pkIndex.containsKey(k)) {
                    // Replace the item
                    int idx = pkIndex.get(k);
                    logDebug("[ populate ] Replacing existing record (idx=" + idx + " pk=" + k + ")");
                    list.set(pkIndex.get(k), o);
                    countMerge++;
                    // Replaced rows are counted in countMerge, not countAdd.
                    continue;
                } else {
                    logDebug("[ populate ] Adding record (idx=" + list.size() + " pk=" + k + ")");
                    pkIndex.put(k, list.size());
                    list.add(o);
                }
            } else {
                // Add to list
                // Without primary key columns, no duplication check is done
                logDebug("[ populate ] Adding record (idx=" + list.size() + ")");
                list.add(o);
            }
            countAdd++;
        }
        if (!latestDateTime.isEmpty()) {
            logDebug("[ populate ] latestDateTime: " + latestDateTime);
        }
        logDebug("[ populate ] Added " + countAdd + " rows and merged " + countMerge + " rows");
        // Send notification of the result set change
        if (objectResultSetObserver != null) {
            objectResultSetObserver.onDataChanged(this);
        }
        // Inform derived classes
        onPopulated();
    }

    /**
     * Executed on each ResultSet row prior to mapping that row onto an object - can be used to read specific data
     * associated with the row which needs to be acquired through the ResultSet via field lookup.
     */
    private void processRow(ResultSetWrapper rs) throws SQLException {
        onRow(rs);
        // Determine the greatest value for the optional updated_dtm field
        if (oltpColUpdatedDateTime > -1) updateLatestDateTime(rs.readString(oltpColUpdatedDateTime));
    }

    /**
     * Clear list, lookup map, etc
     */
    public void clear() {
        log("[ clear ]");
        reset();
        onClear();
        numLoads = 0;
    }

    /**
     * Set the column index of the updated_dtm field so we can extract dates and determine the latest value
     * when doing incremental database updates
     */
    protected void setOltpColUpdatedDateTime(int columnIndex) {
        oltpColUpdatedDateTime = columnIndex;
    }

    /**
     * Add a column index to capture in the primary key (used to determine if a record already exists in the data set by
     * comparing the relevant columns).
     */
    protected void addPrimaryKey(int columnIndex) {
        // Key column order is the order of the first calls; repeated indexes are ignored.
        if (!primaryKey.contains(columnIndex)) primaryKey.add(columnIndex);
    }

    public int size() { // return list.size()
        return list.size();
    }

    // Write a text message to the file
    public void appendToTaskFile(String msg) {
        // Each call opens, appends a line ending in CRLF, and closes the file; a failure is
        // logged, not thrown.
        File root = new File(BuildUtil.getUniversalVersionDirectory(), BuildUtil.getVersionFolder());
        if (!root.exists()) {
            root.mkdirs();
        }
        File taskLog = new File(root, "taskservice.txt");

        try (FileWriter writer = new FileWriter(taskLog, true)) {
            writer.append(msg).append("\r\n");
            writer.flush();
        } catch (Exception e) {
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Mark the object as stale (requests a reload)
     */
    public synchronized void invalidate() {
        log("[ invalidate ]");
        numReloadRequests++;
    }

    /**
     * @return true if the data has been loaded and the last full refresh is older than maxDataAgeMinutes
     */
    public boolean isExpired() {
        long now = System.currentTimeMillis();
        // Int arithmetic: 30 minutes gives 1,800,000 ms. Values above 35,791 minutes overflow the
        // int.
        return numLoads > 0 && now - lastFullRefreshTime > maxDataAgeMinutes * 1000 * 60;
    }

    public boolean isLoaded() {
        return numLoads > 0;
    }

    public boolean isInProgress() {
        return inProgress.get();
    }

    /**
     * @return returns the internal list (this returned list is a copy)
     */
    public ArrayList<T> copyList() {
        // Shallow copy; the objects themselves are shared with the cache.
        return new ArrayList<>(list);
    }

    // The names callers use for the same copy.
    public ArrayList<T> list() { return copyList(); }

    public ArrayList<T> getList() { return copyList(); }

    public ArrayList<T> getAll() { return copyList(); }

    public ArrayList<T> getItems() { return copyList(); }

    /**
     * Performs a load operation.
     *
     * @param c the database connection
     * @return true if the list is reloaded/updated
     * @throws SQLException throws an exception if sql logic fails and sqlLogicalErrorIsFatal = true, or on a connection failure
     */
    public boolean load(Connection c) throws SQLException {
        // Determine if a reload is required
        logDebug("[ load ] -----");
        logDebug("[ load ] begin (number of reload requests: " + numReloadRequests + ")");
        // Checked before claiming inProgress, since this return is outside the finally that
        // releases it.
        if (c == null) {
            log("[ load ] cannot continue: connection is null");
            return false;
        }
        // Exit if already loading
        if (!inProgress.compareAndSet(false, true)) {
            log("[ load ] cannot continue: already in progress <!> <!>");
            return false;
        }
        // Snapshot, so invalidate() calls made while this load runs are still seen afterwards.
        int reloadRequestCount = numReloadRequests;
        boolean returnValue = false;
        Statement pstmt = null;
        ResultSetWrapper rs = null;
        String sql = "";
        try {
            // This return is inside the try, so finally still clears inProgress.
            if (c.isClosed()) {
                // Abort if the connection is dead
                log("[ load ] cannot continue: connection is closed");
                return false;
            } else {
                String refreshReason = null;
                // Determine reload strategy based upon the data and derived class
                // -> Reload required when:
                if (numLoads == 0) {
                    refreshReason = "(not loaded)";
                } else if (reloadRequestCount > 0) {
                    refreshReason = "(reload requests = " + numReloadRequests + ")";
                } else if (isExpired()) {
                    refreshReason = "(data expired)";
                } else {
                    if (isFullReloadRequired(c)) {
                        refreshReason = "(class indicates full reload required)";
                    }
                }
                if (refreshReason != null) {
                    // A full reload is required: there was a hit against one of the above conditions
                    log("[ load ] reload required " + refreshReason);
                    sql = getQuery(); // full refresh
                } else {
                    // Determine if a reload is even necessary if we don't currently have expired/invalid data
                    if (!isMergeRequired(c)) {
                        log("[ load ] no load required");
                        return false;
                    } else {
                        log("[ load ] merge required");
                        sql = getMergeQuery(); // incremental merge
                    }
                }
                // Send the query
                logDebug("[ load ] sending query: " + sql);
                appendToTaskFile(new Date().toString() + " [ load ] sending query: " + sql);
                // Database action prior to query
                beforeQuery(c, refreshReason != null);
                pstmt = c.prepareStatement(sql);
                setQueryParameters((PreparedStatement) pstmt);
                rs = new ResultSetWrapper(((PreparedStatement) pstmt).executeQuery());
                logDebug("[ load ] query complete; loading data..");
                appendToTaskFile(new Date().toString() + " [ load ] query complete; loading data..");
                // Clear the existing list and lookup map (unless there is a merge)
                populate(rs, refreshReason == null);
                numLoads++;
                long now = System.currentTimeMillis(); // obtain the end-time
                lastQueryEndTime = now;
                if (refreshReason != null) lastFullRefreshTime = now;
                // If invalidate() was called during the load, one request is kept, so the next
                // load reloads again.
                synchronized (this) {
                    if (numReloadRequests == reloadRequestCount) {
                        // The request is complete (as there hasn't been any additional reloads requested)
                        numReloadRequests = 0;
                    } else {
                        // Update requested at some point during the above
                        numReloadRequests = 1;
                    }
                }
                logDebug("[ load ] done (rows=" + list.size() + " loads=" + numLoads + ")");
                returnValue = true;
            }
        } catch (SQLException e ) {
            // Log the error; it is only rethrown if logical errors are fatal or the connection failed
            log("[ load ] exception occurred while accessing the database: SQLState=" + e.getSQLState());
            appendToTaskFile(new Date().toString() + " [ load ] exception occurred while accessing the database: SQLState=" + e.getSQLState());
            LogUtils.logWithTag("Exception is ", String.valueOf(e.getMessage()));
            ResultSetWrapper.logFailedQuery(sql, String.valueOf(e.getMessage()));
            // Other SQL errors are only logged, and load returns false with the old list kept.
            // Exceptions that are not SQLException pass through, but finally still clears
            // inProgress.
            if (sqlLogicalErrorIsFatal) {
                throw e;
            } else {
                if (SQLExceptionInterpretter.isConnectionFailure(e)) {
                    // Cannot load the data as a serious connection related error occurred
                    throw e;
                }
            }
        } finally {
            // Close the Statement
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (SQLException ex) {
                    // don't be too bothered
                }
            }
            inProgress.set(false);
        }
        return returnValue;
    }

    public void log(String msg) {
        LogUtils.log("ORS<" + this.getClass().getSimpleName() + "> " + msg);
    }

    public void logDebug(String msg) {
        if (verboseDebugOutput) LogUtils.log("ORS<" + this.getClass().getSimpleName() + "> " + msg);
    }

    // Methods intended for derived classes----------------------------------------------------------------------------

    public String getQuery() { // get the full-refresh query
        return defaultQuery;
    }

    /**
     * Binds the values of the parameters that the load query (full or merge) takes; none by default.
     */
    protected void setQueryParameters(PreparedStatement s) throws SQLException {
    }

    /**
     * Same as the full query unless overridden.
     */
    public String getMergeQuery() { // get the merge refresh query
        return getQuery();

    }

    /**
     * @return true if the merge (delta-load) query should be used, instead of a full reload query
     */
    protected boolean isMergeRequired(Connection c) throws SQLException {
        return false; // disabled
    }

    /**
     * @return true if the database tables have changed and a full-record reload is required
     */
    protected boolean isFullReloadRequired(Connection c) throws SQLException {
        return false;
    }

    protected void onReset() { // called when the object is reset()
    }

    protected void onClear() { // called when the object is cleared
    }

    protected void onPopulated() { // called when the object is populated() (implies a load() has been performed successfully)
    }

    /**
     * Runs on the calling thread before the main query, while inProgress is held.
     */
    protected void beforeQuery(Connection c, boolean reloadRequired) throws SQLException {
        // send any queries here prior to the main query (must make sure this method executes quickly)
    }

    protected void initialize() { // called at end of constructor call
    }

    protected void onRow(ResultSetWrapper r) throws SQLException { // called immediately prior to mapRow()
    }

    protected abstract T mapRow(ResultSetWrapper r) throws SQLException; // implement this method to convert a ResultSet row to an object
}
