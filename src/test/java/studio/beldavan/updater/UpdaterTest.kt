/*
 * The updater's jobs, each from the app's start (MainActivity under Robolectric) against the update
 * server's stand-in (stubs.UpdateServer), which this JVM reaches as its HTTPS proxy and trusts
 * through its certificate: the resume offer, the update screen through to the installer, a
 * corrupted download, and the settings button's toasts.
 */
package studio.beldavan.updater

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.KeyStore
import java.security.cert.Certificate
import java.util.concurrent.CountDownLatch
import java.util.jar.JarFile
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowToast
import studio.beldavan.nutraide.MainActivity
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var server: UpdateServer
    private lateinit var served: File
    private lateinit var factory: SSLSocketFactory

    @Before
    fun start() {
        server = UpdateServer(File("target/update-server"), 0)
        // The updater keeps one instance and one download a process; each test is a new app.
        Updater::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Download.current = null
        File(app.cacheDir, "app-updater").deleteRecursively()
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server.port().toString())
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys("tls")) }
        factory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
    }

    @After
    fun stop() {
        server.close()
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        HttpsURLConnection.setDefaultSSLSocketFactory(factory)
    }

    private fun keys(name: String) = KeyStore.getInstance("PKCS12").apply {
        File(server.folder, "$name.p12").inputStream().use { load(it, UpdateServer.PASSWORD.toCharArray()) }
    }

    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun launch(version: String, code: Long) {
        served = server.publish("nutraide", "stable", "release", version, code)
        ActivityScenario.launch(MainActivity::class.java)
    }

    /** Starts the app with release 1.2 (code 2) on the server, accepts the offer, and gives UpdateActivity's intent. */
    private fun offer(): Intent {
        launch("1.2", 2)
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Version 1.2 is available.", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var started: Intent? = null
        until { started = shadowOf(app).nextStartedActivity; started?.component?.className == UpdateActivity::class.java.name }
        return started!!
    }

    /** UpdateActivity's title, status, progress bar, action and later button. */
    private fun views(activity: Activity): List<View> {
        val layout = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        return (0 until layout.childCount).map { layout.getChildAt(it) }
    }

    /**
     * Robolectric cannot read an APK's signers (its StrictJarFile lacks the native zip reader) and
     * its installed app has none: the app gets the key the stand-in signs with, and the download
     * Robolectric's own parse of the served APK with the signer the JDK reads from its signature.
     */
    private fun signers(apk: File) {
        val packages = shadowOf(app.packageManager)
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signing(keys("app").getCertificate("app"))
        val signer = JarFile(apk).use { jar ->
            val entry = jar.getJarEntry("AndroidManifest.xml")
            jar.getInputStream(entry).use { it.readBytes() }
            entry.codeSigners.single().signerCertPath.certificates[0]
        }
        val parsed = app.packageManager.getPackageArchiveInfo(apk.path, 0)!!.apply { signingInfo = signing(signer) }
        packages.setPackageArchiveInfo(File(app.cacheDir, "app-updater/update.part").absolutePath, parsed)
    }

    private fun signing(certificate: Certificate) =
        SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(certificate.encoded))) }

    @Test
    fun resumeOffersNewerReleaseAndDownloadOpensUpdateScreen() {
        val intent = offer()
        assertEquals("1.2" to 2L, intent.getStringExtra("version") to intent.getLongExtra("code", 0))
        assertEquals("https://download.updates.example/apps/nutraide/1.2-2/android-stable-universal-release.apk", intent.getStringExtra("url"))
    }

    @Test
    fun updateScreenDownloadsVerifiesAndHandsTheFileToTheInstaller() {
        val intent = offer()
        signers(served)
        // The download waits on the updater's one worker thread until the screen has shown it.
        val hold = CountDownLatch(1).also { Updater.IO.execute(it::await) }
        val screen = Robolectric.buildActivity(UpdateActivity::class.java, intent).setup()
        val (_, status, progress) = views(screen.get())
        assertEquals("Downloading… 0%" to View.VISIBLE, (status as TextView).text to progress.visibility)
        hold.countDown()
        // Ready starts the install at once; installs are not allowed yet, so it asks for them.
        until { status.text == "Allow this app to install updates, then come back." }
        assertEquals(100, (progress as ProgressBar).progress)
        val settings = shadowOf(screen.get()).nextStartedActivityForResult
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.intent.action)
        assertEquals("package:studio.beldavan.nutraide", settings.intent.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(screen.get()).receiveResult(settings.intent, Activity.RESULT_OK, null)
        screen.pause().resume()
        val install = shadowOf(screen.get()).nextStartedActivityForResult
        assertEquals("android.intent.action.INSTALL_PACKAGE" to 81, install.intent.action to install.requestCode)
        assertEquals("The update is ready to install.", status.text)
        // Left open: closing a ParcelFileDescriptor needs java.io opened to Robolectric on JDK 17.
        assertArrayEquals(served.readBytes(), app.contentResolver.openInputStream(install.intent.data!!)!!.readBytes())
    }

    @Test
    fun corruptedDownloadEndsInFailedWithRetry() {
        val intent = offer()
        // The file changes after the catalogue was read: same size, another SHA-256.
        served.writeBytes(served.readBytes().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() })
        val (_, status, _, action) = views(Robolectric.buildActivity(UpdateActivity::class.java, intent).setup().get())
        until { (status as TextView).text == "The update download failed." }
        assertEquals("Retry" to View.VISIBLE, (action as TextView).text to action.visibility)
    }

    @Test
    fun settingsButtonToastsCurrentThenCheckFailedWithTheServerDown() {
        launch("1.1.1", 1)
        compose.onNodeWithContentDescription("Settings", useUnmergedTree = true).performClick()
        // The server holds the installed release, the version Settings shows.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Version 1.1.1"))
        assertEquals("1.1.1", app.packageManager.getPackageInfo(app.packageName, 0).versionName)
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Check for updates"))
        compose.onNodeWithText("Check for updates").performClick()
        until { ShadowToast.getTextOfLatestToast() == "You have the latest version." }
        server.close()
        compose.onNodeWithText("Check for updates").performClick()
        until { ShadowToast.getTextOfLatestToast() == "Couldn't check for updates." }
    }
}
