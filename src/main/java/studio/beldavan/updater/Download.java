/*
 * Runs one shared background download of a release APK into the app's cache directory, then checks
 * it against the installed app before marking it ready. obtain starts or reuses the job on
 * Updater.IO. run moves state from downloading through verifying to ready or failed. Progress goes
 * out through volatile fields and a weakly held UpdateActivity, which is redrawn on the main
 * thread.
 */
package studio.beldavan.updater;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;

final class Download {
    /**
     * The single job shared by all callers; it is only read and replaced inside the synchronized
     * obtain.
     */
    static Download current;

    final Release release;
    /**
     * Volatile because run writes it on the IO thread while render reads it on the main thread.
     */
    volatile String state = "downloading";
    volatile int percent;
    /**
     * Held weakly so a running job does not keep a closed activity alive; it starts empty, so
     * changed does nothing until observe is called.
     */
    private WeakReference<UpdateActivity> observer = new WeakReference<>(null);

    private Download(Release release) {
        this.release = release;
    }

    /**
     * A job for the same sha256 is reused even when already ready; only a failed job or a
     * different release starts a new one. The application context keeps the background run from
     * holding an activity.
     */
    static synchronized Download obtain(Context context, Release release) {
        if (current != null && current.release.sha256.equals(release.sha256)
                && !"failed".equals(current.state)) return current;
        Download job = new Download(release);
        current = job;
        Context app = context.getApplicationContext();
        Updater.IO.execute(() -> job.run(app));
        return job;
    }

    void observe(UpdateActivity activity) {
        observer = new WeakReference<>(activity);
    }

    void detach(UpdateActivity activity) {
        // Clears the observer only if it is still this activity, so a newer activity that already
        // called observe stays attached.
        if (observer.get() == activity) observer.clear();
    }

    private void changed() {
        // The observer is read when the posted task runs, not when it is posted, so it reaches
        // whichever activity is attached at that moment.
        Updater.MAIN.post(() -> {
            UpdateActivity activity = observer.get();
            if (activity != null) activity.render();
        });
    }

    private void run(Context context) {
        File directory = new File(context.getCacheDir(), "app-updater");
        File partial = new File(directory, "update.part");
        File complete = new File(directory, "update.apk");
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create cache");
            }
            // A leftover update.apk is reused only if Transfer.verify accepts it with the
            // release's size and hash. Otherwise it is deleted, and if deletion fails the whole
            // job fails.
            boolean ready = false;
            if (complete.isFile()) {
                try {
                    Transfer.verify(complete, release.size, release.sha256);
                    ready = true;
                } catch (Exception ignored) {
                    if (!complete.delete()) throw new IOException("Cannot clear cache");
                }
            }
            if (!ready) {
                Transfer.download(release, partial, value -> {
                    percent = value;
                    changed();
                });
            }
            state = "verifying";
            changed();
            // Checks whichever file holds the bytes: complete when reused, partial when just
            // downloaded. The rename happens only after this passes.
            validate(context, ready ? complete : partial, release);
            if (!ready && !partial.renameTo(complete)) throw new IOException("Cannot save update");
            state = "ready";
        } catch (Exception ignored) {
            // Any failure removes both files, so the next obtain starts over instead of finding a
            // bad cached file.
            partial.delete();
            complete.delete();
            state = "failed";
        }
        changed();
    }

    static void validate(Context context, File file, Release release) throws Exception {
        PackageManager packages = context.getPackageManager();
        // API 28 and later report signers through signingInfo; older versions use the signatures
        // field.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo package_ = packages.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = packages.getPackageInfo(context.getPackageName(), flags);
        // Rejects the file if it cannot be parsed, is a different package, has a version code
        // other than the catalog's, is not newer than the installed app, has a different version
        // name, or needs a newer SDK than the device has.
        if (package_ == null || !context.getPackageName().equals(package_.packageName)
                || Updater.code(package_) != release.code
                || Updater.code(package_) <= Updater.code(installed)
                || !release.version.equals(package_.versionName)
                || package_.applicationInfo == null
                || package_.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new IOException("Incompatible update");
        }
        Signature[] incoming = Build.VERSION.SDK_INT >= 28
                ? package_.signingInfo.getApkContentsSigners() : package_.signatures;
        Signature[] current = Build.VERSION.SDK_INT >= 28
                ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        // Signers are compared as sets, so order is ignored. They must match exactly, and an APK
        // with no signers is rejected.
        if (incoming == null || current == null || incoming.length == 0
                || !new HashSet<>(Arrays.asList(incoming)).equals(new HashSet<>(Arrays.asList(current)))) {
            throw new IOException("Signing certificate mismatch");
        }
    }
}
