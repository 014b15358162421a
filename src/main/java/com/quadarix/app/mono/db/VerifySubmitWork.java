/*
 * Holds the outcome of an inspection or verification and, via toString, renders it as a PostgreSQL
 * statement calling task_submit_inspection with nine literal arguments. Unlike the task submission
 * classes it has no comment field, so toString works even when no setter was called. Its
 * constructor is public, so an instance can also be made straight from a Builder.
 */
package com.quadarix.app.mono.db;

public class VerifySubmitWork {
    private int    pTaskId;
    private String pSiteCode;
    private String pAreaCode;
    private int    pTaskScheduleNo;
    private String pScheduledDtm;
    private String pWorkDtm;
    private boolean   pIsInspection;
    private boolean   pSuccess;
    private int    pUserId;

    /**
     * Callers can pass a Builder here directly instead of calling build; both routes copy the same
     * nine fields.
     */
    public VerifySubmitWork(Builder builder) {
        pTaskId = builder.pTaskId;
        pSiteCode = builder.pSiteCode;
        pAreaCode = builder.pAreaCode;
        pTaskScheduleNo = builder.pTaskScheduleNo;
        pScheduledDtm = builder.pScheduledDtm;
        pWorkDtm = builder.pWorkDtm;
        pIsInspection = builder.pIsInspection;
        pSuccess = builder.pSuccess;
        pUserId = builder.pUserId;
    }

    // Doubles single quotes so the value can be embedded in an SQL string literal
    private static String escape(String value) {
        // A'1 becomes A''1; null stays null and is written as the text 'null'.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public String toString() {
        // With taskId 7, site S1, area A'1, schedule 3, times t1 and t2, inspection true, success
        // false and user 9 this yields SELECT
        // task_submit_inspection(7,'S1','A''1',3,'t1','t2',true,false,9); both booleans print as
        // true or false, which PostgreSQL accepts as boolean literals.
        return "SELECT task_submit_inspection(" + pTaskId + ",'" +
                escape(pSiteCode) + "','" + escape(pAreaCode) + "'," +
                pTaskScheduleNo + ",'" + escape(pScheduledDtm) + "','" +
                escape(pWorkDtm) + "'," + pIsInspection + "," + pSuccess + "," + pUserId + ");";
    }

    public static class Builder {
        private int    pTaskId;
        private String pSiteCode;
        private String pAreaCode;
        private int    pTaskScheduleNo;
        private String pScheduledDtm;
        private String pWorkDtm;
        private boolean   pIsInspection;
        private boolean   pSuccess;
        private int    pUserId;


        public Builder() {}

        public VerifySubmitWork build() {
            return new VerifySubmitWork(this);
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

        /**
         * Renders before pSuccess, as the first of the two unquoted booleans.
         */
        public Builder setIsInspection(boolean pIsInspection) {
            this.pIsInspection = pIsInspection;
            return this;
        }

        public Builder setSuccess(boolean pSuccess) {
            this.pSuccess = pSuccess;
            return this;
        }

        public Builder setUserId(int pUserId) {
            this.pUserId = pUserId;
            return this;
        }
    }
}
