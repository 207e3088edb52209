/*
 * Fetches a small JSON catalogue and release files over HTTPS, then checks a saved file against an
 * expected size and SHA-256. Every request goes through open, which only returns a connection that
 * has already answered 200. catalogue and download stream its body through copy, which enforces a
 * byte cap, a ten-minute deadline and, when a length is expected, an exact length. download calls
 * verify only after the stream and connection are closed, so the hash covers the fully written
 * file.
 */
package studio.beldavan.updater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

final class Transfer {
    interface Progress { void update(int percent); }

    /**
     * Redirects are not followed, so any 3xx reply fails the 200 check. On that or any other I/O
     * failure the connection is disconnected before the exception propagates, so callers never
     * receive a half-open connection.
     */
    static HttpsURLConnection open(String url) throws IOException {
        Release.requireTrustedUrl(url);
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        // Asking for an unencoded body keeps the byte count in copy comparable with the release
        // size.
        c.setRequestProperty("Accept-Encoding", "identity");
        c.setUseCaches(false);
        try {
            if (c.getResponseCode() != 200) throw new IOException("Unexpected HTTP status");
            return c;
        } catch (IOException e) {
            c.disconnect();
            throw e;
        }
    }

    static String catalogue(String appId) throws Exception {
        HttpsURLConnection c = open(Release.ORIGIN + "/api/v1/" + appId + ".json");
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Capped at 1 MiB; expected -1 skips the final length check and leaves the percentage
            // at 0.
            copy(in, out, 1024 * 1024, -1, null);
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    static void download(Release release, File target, Progress progress) throws Exception {
        HttpsURLConnection c = open(release.url);
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            copy(in, out, release.size, release.size, progress);
        } finally {
            c.disconnect();
        }
        verify(target, release.size, release.sha256);
    }

    /**
     * max is checked before each write, so no byte past the cap reaches out; for a download max
     * equals expected, so one surplus byte fails. Example: 500,000 of 2,000,000 bytes gives 25,
     * and progress is called only when that integer changes.
     */
    static void copy(InputStream in, OutputStream out, long max, long expected, Progress progress) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        long deadline = System.nanoTime() + 10L * 60L * 1000_000_000L;
        int lastPercent = -1;
        for (int read; (read = in.read(buffer)) != -1; ) {
            total += read;
            if (total > max || System.nanoTime() > deadline) throw new IOException("Transfer limit exceeded");
            out.write(buffer, 0, read);
            int percent = expected > 0 ? (int) (total * 100 / expected) : 0;
            if (progress != null && percent != lastPercent) {
                progress.update(percent);
                lastPercent = percent;
            }
        }
        if (expected >= 0 && total != expected) throw new IOException("Truncated download");
    }

    static void verify(File file, long size, String expectedHex) throws Exception {
        if (file.length() != size) throw new IOException("Wrong size");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            for (int read; (read = in.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        // Masking yields 0 to 255, so byte -1 prints as "ff".
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        if (!hex.toString().equalsIgnoreCase(expectedHex)) throw new IOException("Checksum mismatch");
    }
}
