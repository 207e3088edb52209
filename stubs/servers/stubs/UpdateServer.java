/*
 * Stand-in for the update server (download.updates.example, port 443), which this machine lacks.
 * The app's JVM reaches it as its HTTPS proxy (https.proxyHost=127.0.0.1, https.proxyPort=<port>),
 * so Release.ORIGIN stays as it is: each CONNECT to download.updates.example:443 is answered here,
 * where the stand-in speaks TLS itself with a self-signed certificate for that host (tls.p12, made
 * by keytool; the app's JVM takes it as its trust store) and answers GETs from www/:
 * /api/v1/<app id>.json, the catalogue Release.select reads, and the release APKs it names.
 * publish builds a release of this app with aapt from src/main/AndroidManifest.xml and src/main/res
 * under a new version code and name, signs it with jarsigner with the app's key (app.p12, made by
 * keytool: the key the app under test is taken to be signed with), serves it as the universal APK
 * of one edition and channel and writes the catalogue naming it with its size and SHA-256.
 * Needs Debian's aapt and android-framework-res, and the JDK's keytool and jarsigner; run from the
 * project root. Files go to target/update-server (generated, never committed).
 * Run: main [port [version code]] (port 0 or none: any free port; default release 1.2, code 2,
 * above the app's 1.1.1, code 1); it prints the JVM options that point the app at it.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class UpdateServer implements AutoCloseable {
    public static final String PASSWORD = "camille-updater";
    public static final String HOST = "download.updates.example";
    public final File folder;
    private final File www;
    private final SSLContext tls;
    private final ServerSocket socket;

    public UpdateServer(File folder, int port) throws Exception {
        this.folder = folder;
        www = new File(folder, "www");
        www.mkdirs();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key("tls", "CN=" + HOST, "san=dns:" + HOST), PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client)).start();
                }
            } catch (IOException closed) {
                // close() ends the loop.
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int port() { return socket.getLocalPort(); }

    @Override public void close() throws IOException { socket.close(); }

    /** Builds, signs and serves release version-code, and returns the served file. */
    public File publish(String appId, String edition, String channel, String version, long code) throws Exception {
        File build = new File(folder, "build");
        build.mkdirs();
        File unsigned = new File(build, "unsigned.apk");
        File signed = new File(build, "signed.apk");
        String framework = System.getenv().getOrDefault("ANDROID_FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk");
        run("aapt", "package", "-f", "--replace-version", "--version-code", Long.toString(code), "--version-name", version,
            "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-I", framework, "-F", unsigned.getPath());
        key("app", "CN=NutrAide", "eku=codeSigning");
        run("jarsigner", "-keystore", new File(folder, "app.p12").getPath(), "-storepass", PASSWORD,
            "-signedjar", signed.getPath(), unsigned.getPath(), "app");
        String id = version + "-" + code;
        String name = "android-" + edition + "-universal-" + channel + ".apk";
        String path = "/apps/" + appId + "/" + id + "/" + name;
        File apk = new File(www, path);
        apk.getParentFile().mkdirs();
        Files.copy(signed.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath())));
        String catalogue = String.format("{\"id\":\"%s\",\"latestByPlatform\":{\"android\":\"%s\"},\"releases\":[{\"id\":\"%s\","
            + "\"version\":\"%s\",\"assets\":[{\"name\":\"%s\",\"platform\":\"android\",\"channel\":\"%s\",\"url\":\"%s\","
            + "\"sha256\":\"%s\",\"size\":%d}]}]}", appId, id, id, version, name, channel, path, sha256, apk.length());
        File json = new File(www, "api/v1/" + appId + ".json");
        json.getParentFile().mkdirs();
        Files.write(json.toPath(), catalogue.getBytes(StandardCharsets.UTF_8));
        return apk;
    }

    private void serve(Socket client) {
        try (Socket plain = client) {
            plain.setSoTimeout(20000);
            String connect = line(plain.getInputStream());
            while (!line(plain.getInputStream()).isEmpty()) { }
            // Only tunnels to the update host are answered; the client's TLS then ends here.
            if (!connect.startsWith("CONNECT " + HOST + ":443 ")) {
                reply(plain.getOutputStream(), "403 Forbidden", new byte[0]);
                return;
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            // Layered over the tunnel as the server side, in the form both the JDK's TLS and
            // Conscrypt (which Robolectric installs first) take.
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, HOST, 443, true)) {
                secure.setUseClientMode(false);
                String[] request = line(secure.getInputStream()).split(" ");
                while (!line(secure.getInputStream()).isEmpty()) { }
                File file = new File(www, request.length > 1 ? request[1] : "/");
                boolean found = "GET".equals(request[0]) && file.isFile()
                    && file.getCanonicalPath().startsWith(www.getCanonicalPath() + File.separator);
                reply(secure.getOutputStream(), found ? "200 OK" : "404 Not Found", found ? Files.readAllBytes(file.toPath()) : new byte[0]);
            }
        } catch (IOException gone) {
            // A client that goes away ends only its own exchange.
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') line.append((char) c);
        return line.toString();
    }

    private static void reply(OutputStream out, String status, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
            .getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Loads folder/alias.p12, made first by keytool with a new RSA key when it is missing. */
    private KeyStore key(String alias, String name, String extension) throws Exception {
        File file = new File(folder, alias + ".p12");
        if (!file.isFile()) {
            run("keytool", "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", name, "-ext", extension);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) { store.load(in, PASSWORD.toCharArray()); }
        return store;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + ": " + output);
    }

    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(new File("target/update-server"), args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.publish("nutraide", "stable", "release", args.length > 1 ? args[1] : "1.2", args.length > 2 ? Long.parseLong(args[2]) : 2);
        System.out.println("-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + server.port()
            + " -Djavax.net.ssl.trustStore=" + new File(server.folder, "tls.p12").getAbsolutePath()
            + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
        Thread.currentThread().join();
    }
}
