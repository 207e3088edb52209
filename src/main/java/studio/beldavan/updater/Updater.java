/*
 * Checks a remote catalogue for a newer release whenever a chosen activity comes to the
 * foreground, offers it in a dialog and, if accepted, looks it up again and opens UpdateActivity
 * with its details. Lookups run on the single IO thread and their results are posted to MAIN,
 * where the fields are read and written. foreground holds the activity weakly and is cleared on
 * pause, so late results reach only an activity that is still resumed. checkNow adds a manual path
 * that also reports an up-to-date or failed check by toast.
 */
package studio.beldavan.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class Updater implements Application.ActivityLifecycleCallbacks {
    /**
     * Returns the release to offer, or null when there is none; a thrown exception marks the check
     * as failed.
     */
    interface Lookup { Release latest() throws Exception; }

    /**
     * One worker thread, so catalogue requests run one at a time in submission order.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Updater instance;
    private final Application app;
    private final Lookup lookup;
    private WeakReference<Activity> foreground = new WeakReference<>(null);
    private boolean checking;
    private boolean manualCheck;
    private Release available;
    private AlertDialog dialog;

    Updater(Application app, Lookup lookup) {
        this.app = app;
        this.lookup = lookup;
        // Drop any stored snooze and check-schedule state.
        app.getSharedPreferences("camille-updater", Context.MODE_PRIVATE).edit()
            .remove("snooze").remove("nextCheck").remove("nextCheckV2").apply();
    }
    /**
     * The lookup reads the catalogue through latest; the package-private constructor lets another
     * Lookup be supplied.
     */
    private Updater(Application app) { this(app, () -> latest(app)); }

    static void initialize(Application app) {
        // An empty app id disables the updater entirely, and a second call is a no-op.
        if (instance != null || app.getString(R.string.camille_update_app_id).isEmpty()) return;
        instance = new Updater(app);
        app.registerActivityLifecycleCallbacks(instance);
    }

    /**
     * API 28 added the long version code; earlier releases only have the int versionCode.
     */
    static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    @Override public void onActivityResumed(Activity activity) {
        String configured = app.getString(R.string.camille_update_prompt_activity);
        // With no activity configured, only the launcher activity triggers a check; otherwise the
        // class name must match exactly. Skipped activities leave foreground unchanged.
        if (configured.isEmpty()) {
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launcher == null || !activity.getComponentName().equals(launcher.getComponent())) return;
        } else if (!configured.equals(activity.getComponentName().getClassName())) return;
        foreground = new WeakReference<>(activity);
        // Each resume starts at most one request, and an open dialog is not replaced.
        if (!checking && dialog == null) check();
    }

    static void checkNow(Activity activity) {
        initialize(activity.getApplication());
        if (instance == null) return;
        instance.foreground = new WeakReference<>(activity);
        // manualCheck stays set until a posted result, so a check already in flight also reports
        // to this activity.
        instance.manualCheck = true;
        Toast.makeText(activity, R.string.camille_update_checking, Toast.LENGTH_SHORT).show();
        if (!instance.checking) instance.check();
    }

    private static Release latest(Application app) throws Exception {
        String id = app.getString(R.string.camille_update_app_id);
        JSONObject root = new JSONObject(Transfer.catalogue(id));
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // FLAG_DEBUGGABLE chooses between "debug" and "release"; the installed version code,
        // supported ABIs and edition go to Release.select, whose result is returned as is.
        String kind = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "debug" : "release";
        return Release.select(root, id, app.getString(R.string.camille_update_edition), kind,
            Arrays.asList(Build.SUPPORTED_ABIS), code(info));
    }

    private void check() {
        // Set before the task is queued, so a resume during the request does not queue a second
        // one.
        checking = true;
        IO.execute(() -> {
            Release found = null;
            boolean checked = false;
            try {
                found = lookup.latest();
                checked = true;
            } catch (Exception error) {
                Log.w("CamilleUpdater", "Update catalogue check failed; retrying on next foreground entry", error);
            }
            Release result = found;
            boolean accessible = checked;
            MAIN.post(() -> {
                checking = false;
                available = result;
                Activity activity = foreground.get();
                // Only a manual check with no release gets a toast: "current" when the lookup
                // returned, "check failed" when it threw; a found release is left to offer.
                if (manualCheck && activity != null && !activity.isFinishing() && !activity.isDestroyed()
                    && result == null) {
                    Toast.makeText(activity, accessible ? R.string.camille_update_current : R.string.camille_update_check_failed,
                        Toast.LENGTH_LONG).show();
                }
                manualCheck = false;
                // available is overwritten even with null, so a failed check withdraws an earlier
                // offer.
                offer();
            });
        });
    }

    private void offer() {
        Activity activity = foreground.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || available == null || dialog != null) return;
        Release release = available;
        dialog = new AlertDialog.Builder(activity)
            .setTitle(R.string.camille_update_title)
            .setMessage(activity.getString(R.string.camille_update_available, release.version))
            .setPositiveButton(R.string.camille_update_download, (d, value) -> downloadLatest(activity))
            .setNegativeButton(R.string.camille_update_later, (d, value) -> {})
            .create();
        // Clearing dialog on dismissal lets a later resume check and offer again.
        dialog.setOnDismissListener(d -> dialog = null);
        dialog.show();
    }

    private void downloadLatest(Activity activity) {
        Toast.makeText(activity, R.string.camille_update_checking, Toast.LENGTH_SHORT).show();
        // The catalogue is read again instead of reusing available, so the screen gets the newest
        // entry, and a release that has since disappeared gives the "current" toast.
        IO.execute(() -> {
            Release selected;
            try { selected = lookup.latest(); }
            catch (Exception error) {
                Log.w("CamilleUpdater", "Could not refresh accepted update", error);
                MAIN.post(() -> {
                    if (foreground.get() == activity && !activity.isFinishing() && !activity.isDestroyed())
                        Toast.makeText(activity, R.string.camille_update_check_failed, Toast.LENGTH_LONG).show();
                });
                return;
            }
            MAIN.post(() -> {
                // Results are dropped unless the same activity is still the resumed one.
                if (foreground.get() != activity || activity.isFinishing() || activity.isDestroyed()) return;
                if (selected == null) {
                    Toast.makeText(activity, R.string.camille_update_current, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(activity, UpdateActivity.class)
                    .putExtra("version", selected.version)
                    .putExtra("code", selected.code)
                    .putExtra("url", selected.url)
                    .putExtra("sha256", selected.sha256)
                    .putExtra("size", selected.size)
                    .putExtra("locale", activity.getResources().getConfiguration().getLocales().toLanguageTags());
                activity.startActivity(intent);
            });
        });
    }

    @Override public void onActivityPaused(Activity activity) {
        if (foreground.get() != activity) return;
        // Clearing foreground makes pending results skip this activity, and resetting dialog lets
        // a return to it offer again.
        foreground.clear();
        if (dialog != null) { dialog.dismiss(); dialog = null; }
    }
    @Override public void onActivityCreated(Activity activity, Bundle saved) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle saved) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
