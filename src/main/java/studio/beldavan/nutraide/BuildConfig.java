/*
 * The build constants the Android build would generate for this package.
 */
package studio.beldavan.nutraide;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
