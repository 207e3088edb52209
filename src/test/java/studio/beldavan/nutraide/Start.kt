/*
 * The README's start command on this machine: starts the stand-ins from stubs/ (the household
 * server, and the update server answering for download.updates.example with the installed
 * release), opens MainActivity under Robolectric (the host here), plans the week when it is empty,
 * and writes a PNG of each of the five tabs to target/screens/. Not a test: surefire runs it only
 * by name.
 */
package studio.beldavan.nutraide

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.HouseholdServer
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
class Start {
    private val servers = object : ExternalResource() {
        lateinit var household: HouseholdServer
        lateinit var updates: UpdateServer

        override fun before() {
            household = HouseholdServer.start(0)
            println("Household server: ${household.url()}  first invite: ${household.firstInvite()}")
            updates = UpdateServer(File("target/update-server"), 0)
            updates.publish("nutraide", "stable", "release", "1.1.1", 1)
            System.setProperty("https.proxyHost", "127.0.0.1")
            System.setProperty("https.proxyPort", updates.port().toString())
            val keys = KeyStore.getInstance("PKCS12").apply {
                File(updates.folder, "tls.p12").inputStream().use { load(it, UpdateServer.PASSWORD.toCharArray()) }
            }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
        }

        override fun after() {
            updates.close()
            household.stop()
        }
    }
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(servers).around(compose)

    // Read through the activity each time: that also runs the main looper's pending work.
    private val vm get() = compose.activity.vm

    @Test
    fun start() {
        compose.waitUntil(20_000) { vm.ready && !vm.working && vm.report.has("daily") }
        if (vm.meals.isEmpty()) compose.onNodeWithText("Plan the week").performClick()
        compose.waitUntil(20_000) { !vm.working && vm.meals.isNotEmpty() }
        val screens = File("target/screens").apply { mkdirs() }
        for (tab in listOf("Planner", "Recipes", "Groceries", "Nutrition", "Settings")) {
            compose.onNodeWithContentDescription(tab, useUnmergedTree = true).performClick()
            compose.waitForIdle()
            val file = File(screens, tab.lowercase() + ".png")
            val window = compose.activity.window.decorView
            val image = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(image))
            file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Wrote ${file.path}")
        }
    }
}
