/*
 * The README's start command on this machine: starts the household stand-in from stubs/, opens
 * MainActivity under Robolectric (the host here), plans the week when it is empty, and writes a
 * PNG of each of the five tabs to target/screens/. Not a test: surefire runs it only by name.
 */
package studio.beldavan.nutraide

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.HouseholdServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
class Start {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = compose.activity.vm

    @Test
    fun start() {
        val household = HouseholdServer.start(0)
        println("Household server: ${household.url()}  first invite: ${household.firstInvite()}")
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
        household.stop()
    }
}
