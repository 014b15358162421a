/*
 * Holds one task completion tied to a batch and a product and, via toString, renders it as a
 * PostgreSQL statement calling task_submit_work with twelve literal arguments. These are the ten
 * arguments of the plain task submission followed by the batch number and the product id.
 * PostgreSQL selects a function by name and argument types, so this call resolves to a
 * twelve-argument task_submit_work. The Builder collects the values and build copies them once
 * into the instance.
 */
package com.quadarix.app.mono.db;

public class TaskSubmitWorkBatchCreation {
    private int    pTaskId;
    private String pSiteCode;
    private String pAreaCode;
    private int    pTaskScheduleNo;
    private String pScheduledDtm;
    private String pWorkDtm;
    private boolean   pSuccess;
    private String pComment;
    private int    pUserId;
    private String pCorrectiveActionCodeCsv;

    private String pBatchNo;
    private int    pProductId;

    /**
     * Copies every field the instance declares; any that were never set stay 0, false or null.
     */
    private TaskSubmitWorkBatchCreation(Builder builder) {
        pTaskId = builder.pTaskId;
        pWorkDtm = builder.pWorkDtm;
        pSuccess = builder.pSuccess;
        pSiteCode = builder.pSiteCode;
        pAreaCode = builder.pAreaCode;
        pComment = builder.pComment;
        pUserId = builder.pUserId;
        pTaskScheduleNo = builder.pTaskScheduleNo;
        pScheduledDtm = builder.pScheduledDtm;
        pBatchNo = builder.pBatchNo;
        pProductId = builder.pProductId;
        pCorrectiveActionCodeCsv = builder.pCorrectiveActionCodeCsv;
    }

    // Doubles single quotes so the value can be embedded in an SQL string literal
    private static String escape(String value) {
        // A null input returns null, which is then written as the quoted text 'null'; e.g. B'1
        // becomes B''1.
        return value == null ? null : value.replace("'", "''");
    }

    // Produces a String with the appropriate postgresql function to execute in order to produce the action to be performed on the DB.
    @Override
    public String toString() {
        // Replace line breaks with pipe characters and escape single quotes
        String comment = pComment.replace("\n", "|");
        // pComment must be non-null for the replace above; e.g. "ok\nit's" ends up as "ok|it''s".
        comment = comment.replace("'", "''");

        // With the values 7, S1, A1, 3, t1, t2, false, C1, ok, 9, B'1 and 42 this yields SELECT
        // task_submit_work(7,'S1','A1',3,'t1', 't2',false ,'C1','ok',9,'B''1',42); productId is
        // the only unquoted value after the user id.
        return "SELECT task_submit_work(" + pTaskId + ",'" +
                escape(pSiteCode) + "','" +  escape(pAreaCode) + "'," +
                pTaskScheduleNo + ",'" +
                escape(pScheduledDtm) + "', '" + escape(pWorkDtm) + "'," +
                pSuccess + " ,'" + escape(pCorrectiveActionCodeCsv) + "','" +
                comment + "'," +
                pUserId + ",'" +
                escape(pBatchNo) + "'," +
                pProductId + ");";

    }

    /**
     * Mutable and unsynchronised; each setter returns this for chaining.
     */
    public static class Builder {
        private int    pTaskId;
        private String pSiteCode;
        private String pAreaCode;
        private int    pTaskScheduleNo;
        private String pScheduledDtm;
        private String pWorkDtm;
        private boolean   pSuccess;
        private String pComment;
        private String pProcess;
        private int    pUserId;
        private String pCorrectiveActionCodeCsv;

        private String pBatchNo;
        private int    pProductId;

        public Builder() {}

        public TaskSubmitWorkBatchCreation build() {
            return new TaskSubmitWorkBatchCreation(this);
        }

        public Builder setTaskId(int pTaskId) {
            this.pTaskId = pTaskId;
            return this;
        }

        public Builder setSiteCode(String pSiteCode) {
            this.pSiteCode = pSiteCode;
            return this;
        }

        public Builder setAreaCode(String pAreaCode) {
            this.pAreaCode = pAreaCode;
            return this;
        }

        public Builder setTaskScheduleNo(int pTaskScheduleNo) {
            this.pTaskScheduleNo = pTaskScheduleNo;
            return this;
        }

        public Builder setScheduledDtm(String pScheduledDtm) {
            this.pScheduledDtm = pScheduledDtm;
            return this;
        }

        public Builder setWorkDtm(String pWorkDtm) {
            this.pWorkDtm = pWorkDtm;
            return this;
        }

        public Builder setSuccess(boolean pSuccess) {
            this.pSuccess = pSuccess;
            return this;
        }

        public Builder setComment(String pComment) {
            this.pComment = pComment;
            return this;
        }

        public Builder setUserId(int pUserId) {
            this.pUserId = pUserId;
            return this;
        }

        /**
         * A null batch number renders as the quoted text 'null'.
         */
        public Builder setBatchNo(String pBatchNo) {
            this.pBatchNo = pBatchNo;
            return this;
        }

        /**
         * Left unset, the product id renders as 0.
         */
        public Builder setProductId(int pProductId) {
            this.pProductId = pProductId;
            return this;
        }

        public Builder setCorrectiveActionCodeCsv(String pCorrectiveActionCodeCsv) {
            this.pCorrectiveActionCodeCsv = pCorrectiveActionCodeCsv;
            return this;
        }
    }
}
