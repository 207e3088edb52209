/*
 * The replica engine behind Replica: keeps the records the household server confirmed as per-field
 * lists of competing versions, in state.json under its directory, together with the server, the
 * pairing code, how far the server's log was read, and the operations sent but not yet accepted.
 * apply sends operations to the server; sync reads the server's log from where it stopped and
 * applies each operation as the Store does: it removes the versions it replaces and adds its own,
 * so copies that read the same log hold the same versions and concurrent writes stay side by side.
 */
package mobile;

import go.Seq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReplicaEngine {
    // Pages of the server's log read by one sync before it reports the pull as incomplete.
    private static final int PAGES = 16;

    private final File directory;
    private JSONObject state = new JSONObject();
    private String token = "";
    private boolean closed;

    // Without a path the records are kept in memory only.
    ReplicaEngine(String path) {
        directory = path == null ? null : new File(path);
    }

    /**
     * Opens the replica kept under path, which is created on the first save.
     */
    static Replica open(String path) {
        ReplicaEngine engine = new ReplicaEngine(path);
        File file = engine.file();
        try {
            if (file.exists()) {
                engine.state = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException exception) {
            throw new IllegalStateException("replica_unreadable", exception);
        }
        return new Replica(Seq.incRef(engine));
    }

    static ReplicaEngine of(int refnum) {
        return (ReplicaEngine) Seq.getRef(refnum);
    }

    synchronized void close() {
        closed = true;
    }

    /**
     * Opens a session with the pairing code, so a wrong code fails here, and keeps both.
     */
    synchronized void connect(String server, String credential) throws Exception {
        live();
        token = post(server, "session", new JSONObject().put("code", credential), "").getString("token");
        // Another server or pairing code is another household: its log is read from the start.
        if (!server.equals(state.optString("server")) || !credential.equals(state.optString("credential"))) {
            state.remove("records");
            state.remove("cursor");
        }
        state.put("server", server).put("credential", credential);
        save();
    }

    /**
     * Keeps the batch's operations, once each, until the server has accepted them.
     */
    synchronized void apply(String batchJSON) throws Exception {
        live();
        JSONArray outbox = array(state, "outbox");
        Set<String> queued = new HashSet<>();
        for (int i = 0; i < outbox.length(); i++) {
            queued.add(outbox.getJSONObject(i).getString("id"));
        }
        JSONArray batch = new JSONArray(batchJSON);
        for (int i = 0; i < batch.length(); i++) {
            if (queued.add(batch.getJSONObject(i).getString("id"))) {
                outbox.put(batch.getJSONObject(i));
            }
        }
        state.put("outbox", outbox);
        save();
        push();
    }

    /**
     * Sends what is still unsent, then reads the log; true once it was read to its end.
     */
    synchronized boolean sync() throws Exception {
        live();
        push();
        JSONObject records = object(state, "records");
        for (int page = 0; page < PAGES; page++) {
            JSONObject reply = call("replica/pull", new JSONObject().put("since", state.optLong("cursor")));
            JSONArray ops = reply.getJSONArray("ops");
            for (int i = 0; i < ops.length(); i++) {
                project(records, ops.getJSONObject(i));
            }
            state.put("records", records).put("cursor", reply.getLong("next"));
            save();
            if (reply.getBoolean("complete")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The confirmed records with the unsent operations on top, in the shape Store.merge reads.
     */
    synchronized String view() throws Exception {
        live();
        JSONObject records = new JSONObject(object(state, "records").toString());
        JSONArray outbox = array(state, "outbox");
        for (int i = 0; i < outbox.length(); i++) {
            project(records, outbox.getJSONObject(i));
        }
        JSONArray list = new JSONArray();
        for (Iterator<String> ids = records.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject record = records.getJSONObject(id);
            list.put(new JSONObject().put("id", id).put("kind", record.getString("kind")).put("fields", record.getJSONObject("fields")));
        }
        return new JSONObject().put("records", list).put("pending", outbox.length()).toString();
    }

    // Drops the versions op replaces and any earlier copy of op, then adds op's version.
    private static void project(JSONObject records, JSONObject op) throws Exception {
        JSONObject record = records.optJSONObject(op.getString("record"));
        if (record == null) {
            record = new JSONObject().put("kind", op.getString("kind")).put("fields", new JSONObject());
            records.put(op.getString("record"), record);
        }
        Set<String> removed = new HashSet<>();
        JSONArray replaces = array(op, "replaces");
        for (int i = 0; i < replaces.length(); i++) {
            removed.add(replaces.getString(i));
        }
        removed.add(op.getString("id"));
        JSONArray versions = array(record.getJSONObject("fields"), op.getString("field"));
        JSONArray kept = new JSONArray();
        for (int i = 0; i < versions.length(); i++) {
            if (!removed.contains(versions.getJSONObject(i).getString("id"))) {
                kept.put(versions.getJSONObject(i));
            }
        }
        kept.put(new JSONObject().put("id", op.getString("id")).put("value", op.getString("value")));
        record.getJSONObject("fields").put(op.getString("field"), kept);
    }

    private void push() throws Exception {
        JSONArray outbox = array(state, "outbox");
        if (outbox.length() > 0) {
            call("replica/push", new JSONObject().put("ops", outbox));
            state.put("outbox", new JSONArray());
            save();
        }
    }

    // A session is opened again with the kept pairing code after the replica is reopened.
    private JSONObject call(String endpoint, JSONObject body) throws Exception {
        String server = state.optString("server");
        if (server.isEmpty()) {
            throw new IllegalStateException("not_connected");
        }
        if (token.isEmpty()) {
            token = post(server, "session", new JSONObject().put("code", state.getString("credential")), "").getString("token");
        }
        return post(server, endpoint, body, token);
    }

    private static JSONObject post(String server, String endpoint, JSONObject body, String bearer) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.replaceAll("/+$", "") + "/api/v1/" + endpoint).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(35_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (!bearer.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                InputStream error = connection.getErrorStream();
                String code = error == null ? "" : new JSONObject(read(error)).optString("code");
                throw new IllegalStateException(code.isEmpty() ? "request_failed" : code);
            }
            return new JSONObject(read(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream input) throws Exception {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private void live() {
        if (closed) {
            throw new IllegalStateException("closed");
        }
    }

    private File file() {
        return directory == null ? null : new File(directory, "state.json");
    }

    // Written to a temporary file first, so a crash never leaves half a state behind.
    private void save() throws Exception {
        File file = file();
        if (file == null) {
            return;
        }
        directory.mkdirs();
        File temporary = new File(directory, "state.json.tmp");
        Files.write(temporary.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static JSONArray array(JSONObject object, String key) {
        JSONArray value = object.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    private static JSONObject object(JSONObject object, String key) {
        JSONObject value = object.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }
}
