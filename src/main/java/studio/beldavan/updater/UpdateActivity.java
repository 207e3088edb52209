/*
 * Shows an update screen for a release passed in the launch intent, follows a Download job and
 * hands the finished file to the system installer. onCreate validates the extras, builds the views
 * in code with a locale-specific context and obtains the job; onResume observes it and renders,
 * onPause detaches. render maps job.state to the visible controls and starts install once when the
 * state is "ready". install either opens the unknown-sources settings screen (request 82) or
 * launches the package installer on a content URI (request 81). Both flags survive recreation
 * through the saved-state bundle.
 */
package studio.beldavan.updater;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public final class UpdateActivity extends Activity {
    private TextView status;
    private ProgressBar progress;
    private Button action;
    private Download job;
    private boolean permissionRequested;
    private boolean installationAttempted;
    /**
     * Context used to build every view and look up strings; it is this activity unless the intent
     * carries a locale.
     */
    private Context localized;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Restoring these flags keeps a recreated activity from auto-installing again or losing
        // the permission hint.
        if (saved != null) {
            permissionRequested = saved.getBoolean("permissionRequested");
            installationAttempted = saved.getBoolean("installationAttempted");
        }
        localized = this;
        String locale = getIntent().getStringExtra("locale");
        // The extra holds language tags; the wrapped context applies them plus a Material light
        // theme without changing the activity's own resources.
        if (locale != null && !locale.isEmpty()) {
            Configuration configuration = new Configuration(getResources().getConfiguration());
            configuration.setLocales(LocaleList.forLanguageTags(locale));
            localized = new ContextThemeWrapper(
                createConfigurationContext(configuration),
                android.R.style.Theme_Material_Light_NoActionBar);
        }
        Release release = new Release(
            getIntent().getStringExtra("version"),
            getIntent().getLongExtra("code", 0),
            getIntent().getStringExtra("url"),
            getIntent().getStringExtra("sha256"),
            getIntent().getLongExtra("size", 0));
        // A missing URL or checksum, or a non-positive size or version code, closes the screen at
        // once; version itself may be null.
        if (release.url == null || release.sha256 == null || release.size <= 0 || release.code <= 0) {
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(localized);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 24 dp in pixels, e.g. 48 at density 2.0.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        // Insets are added to the fixed base padding rather than the view's current padding, so
        // repeated inset passes do not accumulate.
        layout.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(
                padding + insets.getSystemWindowInsetLeft(),
                padding + insets.getSystemWindowInsetTop(),
                padding + insets.getSystemWindowInsetRight(),
                padding + insets.getSystemWindowInsetBottom());
            return insets;
        });
        TextView title = new TextView(localized);
        title.setText(R.string.camille_update_title);
        title.setTextSize(24);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        layout.addView(title);
        status = new TextView(localized);
        status.setTextSize(18);
        status.setPadding(0, padding, 0, padding);
        layout.addView(status);
        progress = new ProgressBar(localized, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        layout.addView(progress);
        action = new Button(localized);
        action.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
        layout.addView(action);
        Button later = new Button(localized);
        later.setText(R.string.camille_update_later);
        later.setOnClickListener(view -> finish());
        layout.addView(later);
        ScrollView scroll = new ScrollView(localized);
        scroll.setFillViewport(true);
        scroll.addView(layout);
        setContentView(scroll);
        job = Download.obtain(this, release);
        action.setOnClickListener(view -> {
            // After a failure the same button retries by obtaining a job again and observing it at
            // once, since onResume does not run for a click; otherwise it installs.
            if ("failed".equals(job.state)) {
                job = Download.obtain(this, release);
                job.observe(this);
                render();
            } else {
                install();
            }
        });
    }

    @Override public void onResume() {
        super.onResume();
        if (job != null) {
            job.observe(this);
            render();
        }
    }

    @Override public void onPause() {
        if (job != null) job.detach(this);
        super.onPause();
    }

    @Override public void onSaveInstanceState(Bundle state) {
        state.putBoolean("permissionRequested", permissionRequested);
        state.putBoolean("installationAttempted", installationAttempted);
        super.onSaveInstanceState(state);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // onActivityResult runs before onResume, so clearing the flag after returning from
        // settings with permission granted lets the next render start the install automatically.
        if (request == 82 && getPackageManager().canRequestPackageInstalls()) installationAttempted = false;
    }

    void render() {
        // Job updates that arrive while the screen is closing are ignored.
        if (isFinishing() || isDestroyed() || job == null) return;
        boolean ready = "ready".equals(job.state);
        boolean failed = "failed".equals(job.state);
        progress.setVisibility(ready || failed ? View.GONE : View.VISIBLE);
        progress.setProgress(job.percent);
        progress.setIndeterminate("verifying".equals(job.state));
        action.setVisibility(ready || failed ? View.VISIBLE : View.GONE);
        action.setText(failed ? R.string.camille_update_retry : R.string.camille_update_install);
        if (ready) {
            // The permission text stays only while a requested permission is still missing.
            status.setText(permissionRequested && !getPackageManager().canRequestPackageInstalls()
                ? R.string.camille_update_permission : R.string.camille_update_ready);
        }
        else if (failed) status.setText(R.string.camille_update_failed);
        else if ("verifying".equals(job.state)) status.setText(R.string.camille_update_verifying);
        else status.setText(localized.getString(R.string.camille_update_downloading, job.percent));
        // installationAttempted limits the automatic install to once; later attempts come from the
        // button or the settings return path.
        if (ready && !installationAttempted) install();
    }

    private void install() {
        // Set first so that even a redirected or failed attempt counts and render does not loop
        // back into install.
        installationAttempted = true;
        try {
            if (!getPackageManager().canRequestPackageInstalls()) {
                permissionRequested = true;
                status.setText(R.string.camille_update_permission);
                startActivityForResult(new Intent(
                    "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                    Uri.parse("package:" + getPackageName())), 82);
                return;
            }
            // The file is served through a content URI under this package's authority, with read
            // access granted by the flag and the URI also set as ClipData.
            Uri uri = Uri.parse("content://" + getPackageName() + ".camille-updater/update.apk");
            Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE")
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra("android.intent.extra.RETURN_RESULT", true);
            intent.setClipData(ClipData.newRawUri("APK", uri));
            startActivityForResult(intent, 81);
        } catch (RuntimeException error) {
            status.setText(R.string.camille_update_install_failed);
        }
    }
}
