/*
 * Robolectric tests that send a SQL command through RunService.outgoing and check the tenant
 * database, the transmitted-data log kept as JSON in preferences, and the queue file
 * taskCompleted.txt that RunService.queue replays. When the connection fails, which the tests
 * cause by setting the port to 1, the command is queued. A command that the server runs and
 * rejects is only logged. Each test signs in at D03, and its sign-off rows, matched by the 'T10 '
 * comment prefix, are deleted before and after it.
 */
package com.quadarix.app.mono.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quadarix.app.mono.host.TestHost;
import com.quadarix.app.mono.main.services.OutgoingService;
import com.quadarix.app.mono.main.services.RunService;
import com.quadarix.app.mono.main.utility.PrefManager;
import com.quadarix.app.mono.management.transmitted_data_log.TransmittedData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** One SQL command sent through OutgoingService, and the queue ExecuteQueryService replays when the server is back. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {
    // A command that stores a text typed by the user: two lines and a pipe.
    private static final String SIGN_OFF = "SELECT activity_sign_off('D03', now(),\n'T10 checked|signed\nsecond line');";

    @Before
    public void signIn() throws Exception {
        TestHost.signedIn("demo", "carla", "carla1234", "D03");
        // Cleaning before as well as after removes rows that an interrupted earlier run left
        // behind.
        clean();
    }

    @After
    public void clean() throws Exception {
        try (Connection c = TestHost.owner("demo")) {
            c.createStatement().execute("DELETE FROM activity_sign_off WHERE comment LIKE 'T10 %'");
        }
    }

    private static void send(String sql) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OutgoingService.class).putExtra("query", sql);
        // The assertions right after send read the results at once, so they rely on this call
        // having finished the command.
        RunService.outgoing(intent);
    }

    private static void replay() {
        RunService.queue();
        HomeScreenTest.idle();
    }

    private static List<String> queue() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "taskCompleted.txt");
        // Each queued command is one line, and a missing file counts as an empty queue; SIGN_OFF
        // contains line breaks yet counts as one entry.
        return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<>();
    }

    private static List<TransmittedData> log() {
        // Gson returns null for an empty or missing log string, and that null becomes an empty
        // list.
        List<TransmittedData> l = new Gson().fromJson(PrefManager.getInstance().getString("TransmittedData", ""), new TypeToken<List<TransmittedData>>() {}.getType());
        return l == null ? new ArrayList<>() : l;
    }

    private static TransmittedData last() {
        List<TransmittedData> l = log();
        // The newest entry is last; this throws on an empty log.
        return l.get(l.size() - 1);
    }

    private static List<String> signOffs() throws Exception {
        List<String> out = new ArrayList<>();
        try (Connection c = TestHost.owner("demo")) {
            ResultSet r = c.createStatement().executeQuery("SELECT s.comment || ' by ' || u.full_name FROM activity_sign_off s JOIN users u USING (user_id) WHERE comment LIKE 'T10 %'");
            while (r.next()) out.add(r.getString(1));
        }
        return out;
    }

    @Test
    public void aCommandRunsOnTheTenantConnectionAndIsLogged() throws Exception {
        send(SIGN_OFF);
        // The stored text keeps its pipe and line breaks, and the row is credited to the signed-in
        // user.
        assertEquals(List.of("T10 checked|signed\nsecond line by Carla Diaz"), signOffs());
        assertEquals("successful", last().getStatus());
        assertTrue(queue().isEmpty());
    }

    @Test
    public void aCommandTheServerRefusesIsLoggedAsAFailureNotQueued() throws Exception {
        // The connection works but the server rejects the call, so the command is logged as failed
        // and not queued.
        send("SELECT activity_sign_off('NOSITE', now(), 'T10 refused');");
        assertTrue(last().getStatus(), last().getStatus().startsWith("failed: "));
        assertEquals(1, log().size());
        assertTrue(queue().isEmpty());
    }

    @Test
    public void withTheServerDownTheCommandIsQueuedAndReplayedOnceItIsBack() throws Exception {
        // Port 1 makes the connection fail, which is the case that queues the command.
        PrefManager.getInstance().putString("Port", "1");
        send(SIGN_OFF);
        assertEquals("failed to connect", last().getStatus());
        assertEquals(1, queue().size());
        // Still down: the queue waits.
        replay();
        assertEquals(1, queue().size());
        // Restores the working port, so the next replay can reach the server.
        TestHost.serverSettings();
        replay();
        assertEquals(List.of("T10 checked|signed\nsecond line by Carla Diaz"), signOffs());
        assertTrue(queue().isEmpty());
        assertEquals("successful", last().getStatus());
    }

    @Test
    public void aQueuedCommandThatKeepsFailingIsRetriedTwiceThenGivenUp() throws Exception {
        PrefManager.getInstance().putString("Port", "1");
        // Both commands are queued while the server is down, with the rejected one at the head.
        send("SELECT activity_sign_off('NOSITE', now(), 'T10 never');");
        send(SIGN_OFF);
        TestHost.serverSettings();
        replay();
        // Each replay tries the head of the queue. A head that keeps failing stays in place and
        // raises contError, so the second command waits behind it.
        assertEquals("yes - retrying", last().getQueued());
        assertEquals(2, queue().size());
        replay();
        assertEquals(2, PrefManager.getInstance().getInt("contError", 0));
        replay();
        // On the third attempt the head is dropped and contError resets to 0, leaving only
        // SIGN_OFF queued and unsent.
        assertEquals("yes - removed after 3 attempts", last().getQueued());
        assertEquals(0, PrefManager.getInstance().getInt("contError", -1));
        assertEquals(1, queue().size());
        assertTrue(signOffs().isEmpty());
        // The line behind it goes through on the next replay.
        replay();
        assertTrue(queue().isEmpty());
        assertFalse(signOffs().isEmpty());
    }
}
