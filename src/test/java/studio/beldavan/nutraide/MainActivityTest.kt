/*
 * Launches the main activity under Robolectric and checks the first screen once vm reports ready:
 * the header, the on-device status line, the five tabs found by content description, the planner's
 * plan button, more than three starter recipes and an empty error string.
 */
package studio.beldavan.nutraide

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsHeaderTabsAndThePlannerWithStarterRecipes() {
        // Allows 30 seconds, as the first start in a run can be slow.
        compose.waitUntil(30_000) { compose.activity.vm.ready }
        compose.onNodeWithText("NutrAide").assertIsDisplayed()
        compose.onNodeWithText("On this device only").assertIsDisplayed()
        for (tab in listOf("Planner", "Recipes", "Groceries", "Nutrition", "Settings")) {
            compose.onNodeWithContentDescription(tab, useUnmergedTree = true).assertExists()
        }
        compose.onNodeWithText("Plan the week").assertIsDisplayed()
        assertTrue(compose.activity.vm.recipes.size > 3)
        assertEquals("", compose.activity.vm.error)
    }
}
