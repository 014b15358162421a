/*
 * Holds the inputs of one task completion and, through toString, renders them as a single
 * PostgreSQL statement calling task_submit_work with ten literal arguments. Values are collected
 * with the mutable Builder and copied once into the instance by build. Strings are quoted inline
 * with their single quotes doubled, not bound as parameters.
 */
package com.quadarix.app.mono.db;

public class TaskSubmitWork {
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

    /**
     * Unset builder fields carry Java defaults into the instance: 0 for the ints, false for
     * pSuccess and null for the strings.
     */
    private TaskSubmitWork(Builder builder) {
        pTaskId = builder.pTaskId;
        pSiteCode = builder.pSiteCode;
        pAreaCode = builder.pAreaCode;
        pWorkDtm = builder.pWorkDtm;
        pSuccess = builder.pSuccess;
        pComment = builder.pComment;
        pUserId = builder.pUserId;
        pCorrectiveActionCodeCsv = builder.pCorrectiveActionCodeCsv;
        pTaskScheduleNo = builder.pTaskScheduleNo;
        pScheduledDtm = builder.pScheduledDtm;
    }

    // Doubles single quotes so the value can be embedded in an SQL string literal
    private static String escape(String value) {
        // For example O'Brien becomes O''Brien; a null stays null, and concatenation then writes
        // the text null between the quotes, i.e. 'null', not SQL NULL.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * pComment must be non-null or the first replace throws NullPointerException; the other
     * strings go through escape, which tolerates null.
     */
    @Override
    public String toString() {
        // Replace line breaks with pipe characters and escape single quotes
        String comment = pComment.replace("\n", "|");
        // Newlines become pipes before quotes are doubled, so "ok\nit's" ends up as "ok|it''s".
        comment = comment.replace("'", "''");

        // With taskId 7, site S1, area A'2, schedule 3, times t1 and t2, success true, CSV C1,
        // comment ok and user 9 this yields SELECT task_submit_work(7,'S1','A''2',3,'t1',
        // 't2',true ,'C1','ok',9); the CSV argument comes before the comment.
        return "SELECT task_submit_work(" + pTaskId + ",'" +
                escape(pSiteCode) + "','" + escape(pAreaCode) + "'," +
                pTaskScheduleNo + ",'" +
                escape(pScheduledDtm) + "', '" + escape(pWorkDtm) + "'," +
                pSuccess + " ,'" + escape(pCorrectiveActionCodeCsv) + "','" +
                comment + "'," +
                pUserId + ");";
    }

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
        private String pCorrectiveActionCodeCsv;

        public Builder() {}

        /**
         * Performs no validation; each call copies the current builder values into a fresh
         * instance, so later setter calls leave earlier results unchanged.
         */
        public TaskSubmitWork build() {
            return new TaskSubmitWork(this);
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

        public Builder setCorrectiveActionCodeCsv(String pCorrectiveActionCodeCsv) {
            this.pCorrectiveActionCodeCsv = pCorrectiveActionCodeCsv;
            return this;
        }
    }
}
