/*
 * Checks how a task's status code, ad hoc flag, performed flag and a start, end and inspect-by
 * time set relative to the current clock decide whether TaskAndInstructionObject reports it as
 * pending, overdue, due today, completed or awaiting verification.
 */
package com.quadarix.app.mono.todays_checks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quadarix.app.mono.main.utility.TimeUtil;

import org.junit.Test;

import java.util.Date;

/** Due, pending, overdue and done, as today's checks sort a task by its window and status. */
public class TaskStatusTest {

    /** A time as the server sends it ("...+01"), minutes from now. */
    private static String at(int minutesFromNow) {
        // The offset is multiplied as a long, so large minute counts cannot overflow int; -30
        // gives a time 1,800,000 ms before now.
        String full = TimeUtil.getDateTimeFormat().format(new Date(System.currentTimeMillis() + minutesFromNow * 60_000L));
        return full.substring(0, full.length() - 2);
    }

    /**
     * Only the status, the ad hoc flag and three times given in minutes from now vary, and every
     * other constructor argument is fixed, so each case differs only in those.
     */
    private static TaskAndInstructionObject task(String status, boolean adhoc, int startMin, int endMin, int inspectByMin) {
        return new TaskAndInstructionObject(1, 1, "PR", "Procedure", "Check fridge", "T", at(startMin), "60", status, "",
                at(endMin), "", false, "", "A1", "", adhoc, "", "V", "", "", "", "", at(inspectByMin), "", "D01", "",
                0, 0, "", "", "", "", "", "", "", 1, "", 0, false);
    }

    @Test
    public void pendingInsideItsWindowOverdueAfterIt() {
        // Opened 30 minutes ago and closing in 30, so the current time falls inside the window.
        TaskAndInstructionObject open = task("P", false, -30, 30, 60);
        assertTrue(open.isPending());
        assertFalse(open.isOverdue());
        assertTrue(open.isDueToday());

        // The window closed 30 minutes ago, and the status is "A" rather than "P", so the task
        // counts as overdue and not pending.
        TaskAndInstructionObject late = task("A", false, -90, -30, 60);
        assertFalse(late.isPending());
        assertTrue(late.isOverdue());

        assertFalse(task("P", false, 30, 90, 120).isPending());   // not started yet
    }

    @Test
    public void activeWindowIsTheLastTenMinutes() {
        // The end is 5 minutes away, inside the last ten minutes; at 45 the end is 30 minutes away
        // and falls outside them.
        assertTrue(TaskAndInstructionObject.isWithinActiveWindow(task("P", false, -30, 5, 60)));
        assertFalse(TaskAndInstructionObject.isWithinActiveWindow(task("P", false, -30, 30, 60)));
    }

    @Test
    public void performedOnTheDeviceIsDoneAndWaitsForVerification() {
        TaskAndInstructionObject done = task("P", false, -30, 30, 60);
        // The status stays "P", yet the flag alone moves the task from pending to completed and
        // awaiting verification.
        done.setFlaggedAsPerformed(true);
        assertFalse(done.isPending());
        assertTrue(done.isCompleted());
        assertTrue(done.isPendingVerification());

        // Status "S" makes a regular task completed and not pending, while the ad hoc task at 58
        // with the same status still reports pending.
        assertTrue(task("S", false, -30, 30, 60).isCompleted());
        assertFalse(task("S", false, -30, 30, 60).isPending());
        assertTrue(task("S", true, -30, 30, 60).isPending());   // ad hoc tasks stay open
    }
}
