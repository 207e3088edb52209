package mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.HouseholdServer;

public class ReplicaEngineTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private HouseholdServer server;
    private String first;
    private Replica one;
    private Replica two;

    @Before public void pair() throws Exception {
        server = HouseholdServer.start(0);
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/api/v1/redeem").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("invite", server.firstInvite()).toString().getBytes(StandardCharsets.UTF_8));
        }
        String code = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("code");
        first = folder.newFolder().getPath();
        one = ReplicaEngine.open(first);
        two = ReplicaEngine.open(folder.newFolder().getPath());
        one.connect(server.url(), code);
        two.connect(server.url(), code);
    }

    @After public void stop() {
        server.stop();
    }

    /**
     * The value is JSON-quoted text, so names read back with their quotes; replaces lists the ids
     * of the versions this edit supersedes.
     */
    private static String op(String id, String value, String... replaces) throws Exception {
        return new JSONArray().put(new JSONObject().put("record", "adult-1").put("id", id).put("kind", "adult")
            .put("field", "name").put("value", JSONObject.quote(value)).put("replaces", new JSONArray(replaces))).toString();
    }

    // The versions of adult-1's name as "id=value" pairs, in view order.
    private static String name(Replica replica) throws Exception {
        JSONObject view = new JSONObject(replica.view());
        // Requires the replica's pending count to be zero before the name is read.
        assertEquals(0, view.getInt("pending"));
        JSONArray versions = view.getJSONArray("records").getJSONObject(0).getJSONObject("fields").getJSONArray("name");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < versions.length(); i++) {
            text.append(versions.getJSONObject(i).getString("id")).append('=').append(versions.getJSONObject(i).getString("value")).append(' ');
        }
        return text.toString().trim();
    }

    @Test public void anEditReachesTheOtherCopyAndIsKeptOnDisk() throws Exception {
        one.apply(op("a", "Ann"));
        assertTrue(one.sync());
        assertTrue(two.sync());
        assertEquals("a=\"Ann\"", name(two));
        assertEquals(name(one), name(two));
        // Reopening the first folder after close must give the same name from disk alone.
        one.close();
        assertEquals("a=\"Ann\"", name(ReplicaEngine.open(first)));
    }

    @Test public void concurrentEditsConflictUntilOneReplacesBoth() throws Exception {
        one.apply(op("a", "Ann"));
        one.sync();
        two.sync();
        one.apply(op("b", "Bea", "a"));
        two.apply(op("c", "Cy", "a"));
        one.sync();
        two.sync();
        // b and c each replace a without naming each other, so both versions stay, b first, on
        // both copies.
        assertEquals("b=\"Bea\" c=\"Cy\"", name(one));
        assertEquals(name(one), name(two));
        // d names both b and c in replaces, so it supersedes them and is left alone on each copy.
        two.apply(op("d", "Cy", "b", "c"));
        one.sync();
        two.sync();
        assertEquals("d=\"Cy\"", name(one));
        assertEquals(name(one), name(two));
    }
}
