/*
 * Serves the verified update that Download leaves in cache/app-updater/update.apk under
 * content://<package>.camille-updater/update.apk, read-only, so the package installer can read the
 * file UpdateActivity hands it with a read grant. Its two static methods are the app's way in:
 * attach joins the updater to the app's activities, so the launcher's resume checks the catalogue,
 * and checkNow is the manual check behind a settings button.
 */
package studio.beldavan.updater;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    public static void attach(Activity activity) { Updater.initialize(activity.getApplication()); }

    public static void checkNow(Activity activity) { Updater.checkNow(activity); }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the one file is served, and only for reading.
        if (!"/update.apk".equals(uri.getPath()) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        File file = new File(new File(getContext().getCacheDir(), "app-updater"), "update.apk");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
