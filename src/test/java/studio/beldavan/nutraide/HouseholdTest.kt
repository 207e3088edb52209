/*
 * Drives the running main activity under Robolectric through the groceries, nutrition and settings
 * screens. It acts on the Compose semantics tree, then checks both the screen and the state read
 * through vm. Each test first waits until vm is ready, and the groceries and nutrition tests then
 * seed two adults and plan a week through plannedWeek. Actions reach the state asynchronously, so
 * each step that changes records is followed by until, which polls a condition on vm before the
 * next assertion. The pairing test also starts a stubs.HouseholdServer and stops it in a finally
 * block.
 */
package studio.beldavan.nutraide

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import mobile.Mobile
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs each test on Robolectric, so the activity and its Compose tree live in the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class HouseholdTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so each read goes through the current activity.
     */
    private val vm get() = compose.activity.vm

    /**
     * Polls check for up to 10 seconds, settling the UI with waitForIdle before each try so the
     * condition sees recomposed state; waitUntil throws on timeout, which fails the test. The
     * trailing waitForIdle lets the screen catch up with the state the condition just saw before
     * the caller asserts on nodes.
     */
    private fun until(check: () -> Boolean) {
        compose.waitUntil(10_000) { compose.waitForIdle(); check() }
        compose.waitForIdle()
    }

    /**
     * Matches the content description in the unmerged tree, where it stays on the node that
     * carries it even if a parent merges its children's semantics.
     */
    private fun tab(label: String) = compose.onNodeWithContentDescription(label, useUnmergedTree = true).performClick()

    /**
     * The one node offering scroll-to-index, the screen's lazy list; onNode fails if none or
     * several nodes match.
     */
    private val list get() = compose.onNode(hasScrollToIndexAction())

    /**
     * Lazy list items off screen are not composed, so a plain finder would miss them; this scrolls
     * the list until an item holding text as a substring is composed.
     */
    private fun scrollTo(text: String) =
        list.performScrollToNode(hasText(text, substring = true))

    // Two adults, the second an adult woman with high iron needs, and a week planned from the planner.
    private fun plannedWeek() {
        until { vm.ready }
        vm.edit(listOf(
            Item("adult-default-0001", "adult", defaultAdult()),
            Item("bea", "adult", json("name" to "Bea", "age" to 34, "weight" to 60, "height" to 165, "group" to "adultFHighIron", "autoEnergy" to true, "diets" to JSONArray())),
        ))
        // Waits until the report has a daily row for bea, proving the new adult reached the
        // computed report before planning starts.
        until { !vm.working && objects(array(vm.report, "daily")).any { it.optString("adult") == "bea" } }
        compose.onNodeWithText("Plan the week").performClick()
        // Planning counts as done only once meals exist, no work is pending and the report lists
        // at least one grocery line, since the groceries test reads the first line.
        until { vm.meals.isNotEmpty() && !vm.working && array(vm.report, "groceries").length() > 0 }
    }

    /**
     * Returns the first grocery record matching predicate, or null when none does, which the
     * removal check relies on.
     */
    private fun grocery(predicate: (Item) -> Boolean) = vm.records.items.firstOrNull { it.kind == "grocery" && predicate(it) }

    @Test
    fun groceriesTickLinesAddTickRemoveItemsAndSwitchWeek() {
        plannedWeek()
        tab("Groceries")
        // The report's first grocery line; its id links it to the grocery record that stores its
        // tick, read back through that record's line field.
        val line = objects(array(vm.report, "groceries")).first()
        val id = line.getString("id")
        compose.onAllNodesWithText(ingredientName(vm, line)).onFirst().assertIsDisplayed()
        // Takes the first toggleable node on screen; the checks below tie its state to the line's
        // record.
        val box = compose.onAllNodes(isToggleable()).onFirst()
        box.performClick()
        // Ticking writes a grocery record whose line is the line's id and whose checked is true;
        // the second click sets checked to false, and the box state follows the record each time.
        until { grocery { it.fields.optString("line") == id }?.fields?.optBoolean("checked") == true }
        box.assertIsOn().performClick()
        until { grocery { it.fields.optString("line") == id }?.fields?.optBoolean("checked") == false }
        box.assertIsOff()

        // A blank item is refused: the add button stays disabled.
        scrollTo("Other item")
        // Three spaces alone leave Add item disabled; performTextReplacement then swaps them for
        // the real name instead of appending to them.
        compose.onNodeWithText("Other item").performTextInput("   ")
        compose.onNodeWithText("Add item").assertIsNotEnabled()
        compose.onNodeWithText("Other item").performTextReplacement("Batteries")
        compose.onNodeWithText("Add item").assertIsEnabled().performScrollTo().performClick()
        until { grocery { it.fields.optString("text") == "Batteries" } != null }
        // Exactly one record is flagged manual, so the added item was stored once.
        assertEquals(1, vm.records.items.count { it.fields.optBoolean("manual") })
        scrollTo("Batteries")
        // The checkbox and the remove control of the Batteries row are found by their shared
        // parent: the toggleable one ticks the item, and the clickable non-toggleable one deletes
        // its record, after which the text leaves the screen.
        compose.onNode(isToggleable() and hasParent(hasText("Batteries"))).performScrollTo().performClick()
        until { grocery { it.fields.optString("text") == "Batteries" }?.fields?.optBoolean("checked") == true }
        compose.onNode(hasClickAction() and !isToggleable() and hasParent(hasText("Batteries"))).performScrollTo().performClick()
        until { grocery { it.fields.optString("text") == "Batteries" } == null }
        compose.onNodeWithText("Batteries").assertDoesNotExist()

        // Brings the list back to its start before the week buttons are used.
        list.performScrollToIndex(0)
        compose.onNodeWithContentDescription("Next week").performClick()
        // The following week has no meals, so the list shows its empty message; going back
        // restores the report's lines and the first line's name.
        until { !vm.working && vm.meals.isEmpty() }
        compose.onNodeWithText("Your grocery list is empty.").assertIsDisplayed()
        compose.onNodeWithContentDescription("Previous week").performClick()
        until { !vm.working && array(vm.report, "groceries").length() > 0 }
        compose.onAllNodesWithText(ingredientName(vm, line)).onFirst().assertIsDisplayed()
    }

    @Test
    fun nutritionShowsTheChosenAdultsDaysAndNutrientsAndAppliesASuggestion() {
        plannedWeek()
        tab("Nutrition")
        compose.onNodeWithText("Bea").performClick()
        // Bea's report row for day 0, checked against the Monday heading and its energy, formatted
        // in vm.locale and followed by kcal.
        val daily = objects(array(vm.report, "daily")).first { it.optString("adult") == "bea" && it.optInt("day") == 0 }
        compose.onNodeWithText("Monday").assertIsDisplayed()
        compose.onNodeWithText(format(daily.optDouble("kcal"), vm.locale) + " kcal", substring = true).assertIsDisplayed()
        val rows = objects(array(vm.report, "nutrients")).filter { it.optString("adult") == "bea" }
        // For each of Bea's nutrient rows, scrolls to its English name and then its total. With a
        // target above 0 the total is followed by " / ", otherwise it stands alone. The
        // upper-limit, missing-data and above-limit lines are checked only when the row has them.
        for (row in rows) {
            val total = format(row.optDouble("total"), vm.locale) + " " + row.optString("unit")
            scrollTo(vm.catalog.nutrients.getValue(row.getString("nutrient")).getString("en"))
            scrollTo(if (row.optDouble("target") > 0) "$total / " else total)
            if (row.optDouble("dailyUpper") > 0) scrollTo("Daily upper limit: " + format(row.optDouble("dailyUpper"), vm.locale))
            if (array(row, "missing").length() > 0) scrollTo("No data for: ")
            if (array(row, "upperDays").length() > 0) scrollTo("Above the upper limit on: ")
        }
        // The first row whose suggested day and slot hold a planned meal; the -1 default keeps a
        // row without suggestionDay from matching day 0, which optInt would otherwise return.
        val suggested = rows.first { row ->
            vm.meals.any { it.optInt("day") == row.optInt("suggestionDay", -1) && it.optString("slot") == row.optString("suggestionSlot") }
        }
        // The suggested recipe, whose title the suggestion line shows.
        val recipe = vm.recipes.first { it.optString("id") == suggested.getString("suggestion") }
        list.performScrollToIndex(0)
        scrollTo("Suggestion: " + vm.title(recipe))
        // Takes the first Save on screen to apply the suggestion; the wait then requires that day
        // and slot to hold the suggested recipe.
        compose.onAllNodesWithText("Save").onFirst().performScrollTo().performClick()
        until {
            vm.meals.any {
                it.optInt("day") == suggested.getInt("suggestionDay") && it.optString("slot") == suggested.getString("suggestionSlot") &&
                    it.optString("recipe") == recipe.getString("id")
            }
        }
    }

    @Test
    fun settingsSwitchLanguageAndAddEditDeleteAdults() {
        until { vm.ready }
        tab("Settings")
        // Choosing French relabels the screen at once, vm.label picks the French text, and a
        // Kitchen built anew on the application also reads fr.
        compose.onNodeWithText("Français").performClick()
        compose.onNodeWithText("Sur cet appareil uniquement").assertIsDisplayed()
        compose.onNodeWithText("Langue du système").assertIsDisplayed()
        assertEquals("Courses", vm.label("Groceries", "Courses"))
        assertEquals("fr", Kitchen(compose.activity.application).lang)
        // Choosing the system language brings the English labels back under the test's default
        // locale; English is then chosen explicitly and vm.lang reads en.
        compose.onNodeWithText("Langue du système").performClick()
        compose.onNodeWithText("On this device only").assertIsDisplayed()
        compose.onNodeWithText("English").performClick()
        assertEquals("en", vm.lang)

        compose.onNodeWithText("Adult 1").assertIsDisplayed()
        compose.onNodeWithText("Add an adult").performScrollTo().performClick()
        compose.onNodeWithText("Name").performTextInput("Bea")
        compose.onNodeWithText("Weight (kg)").performTextReplacement("60")
        compose.onNodeWithText("Height (cm)").performTextInput("165")
        // Scrolls the group choices' container until Adult woman is shown, then picks it; the
        // saved group below is adultF.
        compose.onNode(hasAnyChild(hasText("Adult woman"))).performScrollTo()
        compose.onNodeWithText("Adult woman").performClick()
        // The second toggle inside the dialog; the saved diets show it as vegetarian.
        compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[1].performScrollTo().performClick()
        // An adult aged 17 cannot be saved.
        compose.onNodeWithText("Age").performTextReplacement("17")
        compose.onNodeWithText("Save").performScrollTo().assertIsNotEnabled()
        compose.onNodeWithText("Age").performTextReplacement("34")
        // The shown estimate must match Mobile.estimateCalories for the same age, weight, height
        // and group, and it is stored unchanged as energy, hence the zero tolerance.
        val estimate = Mobile.estimateCalories(34, 60.0, 165.0, "adultF")
        compose.onNodeWithText("Estimated need: ${format(estimate, vm.locale)} kcal/day").assertExists()
        compose.onNodeWithText("Save").performScrollTo().assertIsEnabled().performClick()
        until { vm.adults.size == 2 }
        val bea = vm.adults.first { it.optString("name") == "Bea" }
        assertEquals(estimate, bea.getDouble("energy"), 0.0)
        assertEquals("adultF", bea.getString("group"))
        assertEquals("[\"vegetarian\"]", bea.getJSONArray("diets").toString())
        // A new adult keeps the automatic energy target.
        compose.onNodeWithText("Automatic energy target").assertIsDisplayed()

        // Opens Bea's row through its Edit button; switching to Manual with 1800 clears
        // autoEnergy, and the English locale formats the target as 1,800.
        compose.onNode(hasContentDescription("Edit") and hasParent(hasText("Bea"))).performScrollTo().performClick()
        compose.onNode(hasAnyChild(hasText("Manual"))).performScrollTo()
        compose.onNodeWithText("Manual").performClick()
        compose.onNodeWithText("Daily target (kcal)").performTextInput("1800")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        until { vm.adults.any { it.optString("name") == "Bea" && !it.optBoolean("autoEnergy") } }
        compose.onNodeWithText("Manual target: 1,800 kcal/day").assertIsDisplayed()

        // Removing Adult 1 leaves only Bea, both in vm.adults and on screen.
        compose.onNode(hasContentDescription("Edit") and hasParent(hasText("Adult 1"))).performScrollTo().performClick()
        compose.onNodeWithText("Remove").performScrollTo().performClick()
        until { vm.adults.size == 1 }
        compose.onNodeWithText("Adult 1").assertDoesNotExist()
        compose.onNodeWithText("Bea").assertIsDisplayed()

        // Each source link starts an activity whose data URI host is the one paired with it;
        // nextStartedActivity takes the launched intent from the activity's shadow.
        scrollTo("Version 1.1.1")
        for ((link, host) in listOf("Source" to "ciqual.anses.fr", "Fruit and vegetable seasons: ADEME" to "agirpourlatransition.ademe.fr", "Nutritional needs: ANSES" to "www.anses.fr")) {
            scrollTo(link)
            compose.onNodeWithText(link).performScrollTo().performClick()
            assertEquals(host, shadowOf(compose.activity).nextStartedActivity.data?.host)
        }
        // No step above left an error message.
        assertTrue(vm.error.isEmpty())
    }

    @Test
    fun settingsPairWithAnInviteOnTheHouseholdServerThenSyncAndInvite() {
        // The server runs for this test only; the finally block stops it even when a check fails.
        val server = stubs.HouseholdServer.start(0)
        try {
            until { vm.ready }
            tab("Settings")
            scrollTo("Server address")
            // Points the app at the server's url, then clicks the only toggleable node on the
            // screen before connecting.
            compose.onNodeWithText("Server address").performTextReplacement(server.url())
            compose.onNode(isToggleable()).performClick()
            // Without a code the connect button stays disabled.
            scrollTo("Connect")
            compose.onNodeWithText("Connect").assertIsNotEnabled()
            compose.onNodeWithText("Invite code").performTextInput(server.firstInvite())
            compose.onNodeWithText("Connect").assertIsEnabled().performClick()
            // Pairing succeeds once vm is connected and sync reaches Confirmed; Synced then
            // appears twice on screen.
            until { vm.connected && vm.state == SyncState.Confirmed }
            compose.onAllNodesWithText("Synced").assertCountEquals(2)
            scrollTo("Keep this personal code")
            // The personal pairing code held by vm is shown under its heading.
            compose.onNodeWithText(vm.pairingCode).assertIsDisplayed()
            list.performScrollToIndex(0)
            scrollTo("Invite a member")
            compose.onNodeWithText("Invite a member").performClick()
            // An invite code comes back and is shown; a manual sync then returns to Confirmed with
            // no error.
            until { vm.invite.isNotEmpty() }
            compose.onNodeWithText(vm.invite).assertIsDisplayed()
            compose.onNodeWithText("Sync now").performClick()
            until { vm.state == SyncState.Confirmed }
            assertTrue(vm.error.isEmpty())
        } finally {
            server.stop()
        }
    }
}
