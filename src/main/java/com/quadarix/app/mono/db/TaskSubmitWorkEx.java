/*
 * Holds the fullest form of a task completion, adding process, metric code, range and value to the
 * batch and product fields. Through toString it renders as one PostgreSQL statement calling
 * task_submit_work with sixteen literal arguments, so the server resolves it to a sixteen-argument
 * version by argument count and types. Values are gathered with the chainable Builder, whose
 * setters may be called in any order, and build copies them once into the instance, which has no
 * setters of its own.
 */
package com.quadarix.app.mono.db;

public class TaskSubmitWorkEx {
    private int    pTaskId;
    private String pSiteCode;
    private String pAreaCode;
    private int    pTaskScheduleNo;
    private String pScheduledDtm;
    private String pWorkDtm;
    private boolean   pSuccess;
    private String pComment;
    private int    pUserId;

    private String pBatchNo;
    private int    pProductId;
    private String pProcess;
    private String pMetriCode;
    private String pCorrectiveActionCodeCsv;
    private String pRange;
    private String pValue;

    /**
     * Copies all sixteen builder fields; unset ints stay 0, pSuccess false and the strings null.
     */
    private TaskSubmitWorkEx(Builder builder) {
        pTaskId = builder.pTaskId;
        pSiteCode = builder.pSiteCode;
        pAreaCode = builder.pAreaCode;
        pTaskScheduleNo = builder.pTaskScheduleNo;
        pScheduledDtm = builder.pScheduledDtm;
        pWorkDtm = builder.pWorkDtm;
        pSuccess = builder.pSuccess;
        pComment = builder.pComment;
        pUserId = builder.pUserId;
        pBatchNo = builder.pBatchNo;
        pProductId = builder.pProductId;
        pProcess = builder.pProcess;
        pMetriCode = builder.pMetriCode;
        pCorrectiveActionCodeCsv = builder.pCorrectiveActionCodeCsv;
        pRange = builder.pRange;
        pValue = builder.pValue;
    }

    // Doubles single quotes so the value can be embedded in an SQL string literal
    private static String escape(String value) {
        // For example 5'C becomes 5''C; a null input returns null, which is written into the
        // statement as 'null'.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Only pComment has to be non-null; every other string goes through escape, which tolerates
     * null.
     */
    @Override
    public String toString() {
        // Replace line breaks with pipe characters and escape single quotes
        String comment = pComment.replace("\n", "|");
        // The order matters: newlines become pipes first, then quotes are doubled, so "ok\nit's"
        // gives "ok|it''s".
        comment = comment.replace("'", "''");

        // After the twelve batch arguments come four quoted strings: process, metric code, range
        // and value. With P1, M1, 0-5 and 3.2 the tail reads ...,42,'P1','M1','0-5','3.2'); so
        // range and value reach the server as text even when they hold numbers.
        return "SELECT task_submit_work(" + pTaskId + ",'" +
                escape(pSiteCode) + "','" +  escape(pAreaCode) + "'," +
                pTaskScheduleNo + ",'" +
                escape(pScheduledDtm) + "', '" + escape(pWorkDtm) + "'," +
                pSuccess + " ,'" + escape(pCorrectiveActionCodeCsv) + "','" +
                comment + "'," +
                pUserId + ",'" +
                escape(pBatchNo) + "'," +
                pProductId + ",'" +
                escape(pProcess) + "','" +
                escape(pMetriCode) + "','" +
                escape(pRange) + "','" +
                escape(pValue) + "');";
    }


    /**
     * Setters are declared in no particular order, but toString fixes the rendered argument order,
     * not the order of the calls.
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
        private int    pUserId;

        private String pBatchNo;
        /**
         * Left unset, the product id renders as 0 rather than as a missing value.
         */
        private int pProductId;
        private String pProcess;
        private String pMetriCode;
        private String pCorrectiveActionCodeCsv;
        private String pRange;
        private String pValue;

        public Builder() {}

        public Builder setSiteCode(String pSiteCode) {
            this.pSiteCode = pSiteCode;
            return this;
        }

        public Builder setSuccess(boolean pSuccess) {
            this.pSuccess = pSuccess;
            return this;
        }

        public Builder setTaskId(int pTaskId) {
            this.pTaskId = pTaskId;
            return this;
        }

        public Builder setTaskScheduleNo(int pTaskScheduleNo) {
            this.pTaskScheduleNo = pTaskScheduleNo;
            return this;
        }

        public Builder setUserId(int pUserId) {
            this.pUserId = pUserId;
            return this;
        }

        public Builder setValue(String pValue) {
            this.pValue = pValue;
            return this;
        }

        public Builder setWorkDtm(String pWorkDtm) {
            this.pWorkDtm = pWorkDtm;
            return this;
        }

        /**
         * No field is checked here; a missing comment only surfaces later as a
         * NullPointerException from toString.
         */
        public TaskSubmitWorkEx build() {
            return new TaskSubmitWorkEx(this);
        }

        public Builder setAreaCode(String pAreaCode) {
            this.pAreaCode = pAreaCode;
            return this;
        }

        public Builder setBatchNo(String pBatchNo) {
            this.pBatchNo = pBatchNo;
            return this;
        }

        public Builder setComment(String pComment) {
            this.pComment = pComment;
            return this;
        }

        public Builder setCorrectiveActionCodeCsv(String pCorrectiveActionCodeCsv) {
            this.pCorrectiveActionCodeCsv = pCorrectiveActionCodeCsv;
            return this;
        }

        public Builder setMetriCode(String pMetriCode) {
            this.pMetriCode = pMetriCode;
            return this;
        }

        public Builder setProcess(String pProcess) {
            this.pProcess = pProcess;
            return this;
        }

        public Builder setProductId(int pProductId) {
            this.pProductId = pProductId;
            return this;
        }

        /**
         * Stored as text and quoted verbatim apart from quote doubling.
         */
        public Builder setRange(String pRange) {
            this.pRange = pRange;
            return this;
        }

        public Builder setScheduledDtm(String pScheduledDtm) {
            this.pScheduledDtm = pScheduledDtm;
            return this;
        }
    }
}
