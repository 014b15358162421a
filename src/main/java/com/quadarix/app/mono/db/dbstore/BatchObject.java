/*
 * Holds one batch row: its number, whether it is open, and who created and last updated it and
 * when. The timestamps are kept as strings.
 */
package com.quadarix.app.mono.db.dbstore;

/**
 * The fields have package access and are filled in the column order that BatchRS reads.
 */
public class BatchObject {
    String batchNo;
    boolean isOpen;

    String createdDateTime;
    String createdBy;

    String updatedDateTime;
    String updatedBy;

    public BatchObject(String batchNo, boolean isOpen,
                       String createdDateTime, String createdBy,
                       String updatedDateTime, String updatedBy) {

        this.batchNo = batchNo;
        this.isOpen = isOpen;

        this.createdDateTime = createdDateTime;
        this.createdBy = createdBy;

        this.updatedDateTime = updatedDateTime;
        this.updatedBy = updatedBy;

    }
}
