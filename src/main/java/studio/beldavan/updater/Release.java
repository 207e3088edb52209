/*
 * Reads an update catalog in JSON, finds the latest Android release, takes its version code from
 * the release id, and picks the APK asset that fits the device's ABIs, edition and channel. Asset
 * URLs and integrity fields are checked before an immutable Release is built for Download.
 * requireTrustedUrl checks an endpoint string against the fixed origin host.
 */
package studio.beldavan.updater;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Release {
    static final String ORIGIN = "https://download.updates.example";
    final String version;
    final long code;
    final String url;
    final String sha256;
    final long size;

    Release(String version, long code, String url, String sha256, long size) {
        this.version = version;
        this.code = code;
        this.url = url;
        this.sha256 = sha256;
        this.size = size;
    }

    static Release select(JSONObject catalog, String appId, String edition, String ownChannel,
            List<String> abis, long installed) throws Exception {
        if (!appId.equals(catalog.getString("id"))) throw new IllegalArgumentException("Wrong app");
        JSONObject latestByPlatform = catalog.optJSONObject("latestByPlatform");
        // The top-level latest field is used only when latestByPlatform is absent.
        String latestId = latestByPlatform == null ? catalog.getString("latest")
                : latestByPlatform.optString("android", "");
        JSONArray releases = catalog.getJSONArray("releases");
        for (int releaseIndex = 0; releaseIndex < releases.length(); releaseIndex++) {
            JSONObject release = releases.getJSONObject(releaseIndex);
            if (!latestId.equals(release.getString("id"))) continue;
            String version = release.getString("version");
            // The id must be the version, a dash and digits. Pattern.quote makes dots literal, so
            // version "1.4.2" with id "1.4.2-57" gives code 57.
            if (!latestId.matches(Pattern.quote(version) + "-[0-9]+")) return null;
            long code = Long.parseLong(latestId.substring(version.length() + 1));
            if (code <= installed) return null;
            String prefix = "android-" + (edition.isEmpty() ? "" : edition + "-");
            List<String> names = new ArrayList<>();
            // The list order sets preference. With abis [arm64-v8a, armeabi-v7a], no edition and
            // channel "stable", it is android-arm64-stable.apk, then android-universal-stable.apk,
            // then android-stable.apk. Other ABIs add nothing.
            for (String abi : abis) {
                if ("arm64-v8a".equals(abi)) names.add(prefix + "arm64-" + ownChannel + ".apk");
                else if ("x86_64".equals(abi)) names.add(prefix + "x64-" + ownChannel + ".apk");
            }
            names.add(prefix + "universal-" + ownChannel + ".apk");
            if (edition.isEmpty()) names.add(prefix + ownChannel + ".apk");
            JSONArray assets = release.getJSONArray("assets");
            // Names form the outer loop, so the most preferred name that has a matching asset
            // wins, whatever order the assets are in.
            for (String expected : names) {
                for (int assetIndex = 0; assetIndex < assets.length(); assetIndex++) {
                    JSONObject asset = assets.getJSONObject(assetIndex);
                    if (!expected.equals(asset.getString("name"))
                            || !"android".equals(asset.getString("platform"))
                            || !ownChannel.equals(asset.getString("channel"))) continue;
                    String path = "/apps/" + appId + "/" + latestId + "/" + expected;
                    String url = asset.getString("url");
                    // The URL must be exactly the expected path, either bare or prefixed with
                    // ORIGIN. Any other URL throws instead of being skipped, and the stored URL is
                    // always the ORIGIN form.
                    if (!url.equals(path) && !url.equals(ORIGIN + path)) {
                        throw new IllegalArgumentException("Untrusted URL");
                    }
                    String sha256 = asset.getString("sha256");
                    long size = asset.getLong("size");
                    // The hash must be 64 hex characters, and the size must be from 1 byte to
                    // 1073741824 bytes (2^30).
                    if (!sha256.matches("[a-fA-F0-9]{64}") || size <= 0 || size > 1073741824L) {
                        throw new IllegalArgumentException("Invalid integrity metadata");
                    }
                    return new Release(version, code, ORIGIN + path, sha256, size);
                }
            }
            // Stops at the first release whose id matches; if it has no suitable asset, no later
            // release is tried.
            return null;
        }
        return null;
    }

    static void requireTrustedUrl(String value) {
        URI uri = URI.create(value);
        // Requires https, the exact host, and no user info, explicit port or fragment. URI.create
        // itself throws IllegalArgumentException on malformed syntax.
        if (!"https".equals(uri.getScheme()) || !"download.updates.example".equals(uri.getHost())
                || uri.getRawUserInfo() != null || uri.getPort() != -1
                || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("Untrusted endpoint");
        }
    }
}
