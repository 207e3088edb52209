/*
 * Exercises the planner screen of the main activity under Robolectric. start seeds two adults, Ana
 * with no diets and Ben vegan, and can plan the full week through the screen's button; dinner
 * reads today's dinner from vm.meals. The tests then switch weeks and days, swap, lock and remove
 * meals, and check that a freshly planned slot takes no lock or batch from a removed meal.
 */
package studio.beldavan.nutraide

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A screen 400 dp wide and 2000 dp tall; no test here scrolls before clicking.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class PlannerTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = compose.activity.vm
    /**
     * Days from the shown week's first day to today, for example 3 on the Thursday of a week
     * starting Monday; Period.days holds only the day part, which equals the whole gap inside one
     * week.
     */
    private val today get() = vm.week.until(LocalDate.now()).days

    // Two adults, Ben vegan; with generate, the week is planned through the screen's button.
    private fun start(generate: Boolean) {
        // Waits for vm before seeding the two adults, whose energy and group fields are given
        // directly.
        compose.waitUntil(30_000) { vm.ready }
        vm.edit(
            listOf(
                Item("adult-a", "adult", json("name" to "Ana", "diets" to JSONArray(), "energy" to 2000, "group" to "adultF", "age" to 35, "weight" to 60, "height" to 165)),
                Item("adult-b", "adult", json("name" to "Ben", "diets" to JSONArray().put("vegan"), "energy" to 2600, "group" to "adultM", "age" to 40, "weight" to 80, "height" to 180)),
            )
        )
        // Continues only after both adults are in vm, work has finished and the report has daily
        // rows.
        compose.waitUntil(30_000) { vm.adults.size == 2 && !vm.working && vm.report.has("daily") }
        if (!generate) return
        compose.onNodeWithText("Plan the week").performClick()
        // 28 meals is a full week: 7 days of 4 slots each.
        compose.waitUntil(30_000) { vm.meals.size == 28 && !vm.working }
        compose.waitForIdle()
    }

    /**
     * Today's dinner; first throws when no meal has that day and slot.
     */
    private fun dinner() = vm.meals.first { it.optInt("day") == today && it.optString("slot") == "dinner" }

    @Test
    fun generatingPlansEveryMealWithPortionsAndEnergyPerAdult() {
        start(generate = true)
        compose.onNodeWithText("Plan the week again").assertIsDisplayed()
        // The dinner's recipe id is resolved to its recipe so its title can be found on screen;
        // Ben's portion of it must be above 0.
        val recipe = vm.recipes.first { it.optString("id") == dinner().optString("recipe") }
        compose.onAllNodesWithText(vm.title(recipe))[0].assertIsDisplayed()
        assertTrue(dinner().getJSONObject("portions").getDouble("adult-b") > 0)
        compose.onNodeWithText("Planned energy").assertIsDisplayed()
        compose.onNodeWithText("Ana: ", substring = true).assertIsDisplayed()
    }

    @Test
    fun weeksAndDaysAreChosenFromTheSwitcherAndTheDayRows() {
        start(generate = false)
        val monday = vm.week
        // Next week moves vm.week forward 7 days; the Sunday row is found by its long English
        // label of weekday, day number and month name, built here in the same pattern.
        compose.onNodeWithContentDescription("Next week").performClick()
        compose.waitForIdle()
        assertEquals(monday.plusDays(7), vm.week)
        val sunday = vm.week.plusDays(6)
        compose.onNodeWithContentDescription(
            sunday.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH))
        ).performClick()
        compose.waitForIdle()
        // Only the chosen day shows its four slots.
        compose.onNodeWithText("Breakfast").assertIsDisplayed()
        // Previous week returns to the starting week.
        compose.onNodeWithContentDescription("Previous week").performClick()
        compose.waitForIdle()
        assertEquals(monday, vm.week)
    }

    @Test
    fun swappingAndLockingAMealFromItsMenu() {
        start(generate = true)
        // Suggest an alternative must change today's dinner. Once locked, planning the week again
        // keeps the same recipe, and unlocking clears the flag. The final check rules out an empty
        // recipe id, which would make the kept comparison empty.
        val before = dinner().optString("recipe")
        compose.onNodeWithContentDescription("Dinner options").performClick()
        compose.onNodeWithText("Suggest an alternative").performClick()
        compose.waitUntil(30_000) { !vm.working && dinner().optString("recipe") != before }
        compose.onNodeWithContentDescription("Dinner options").performClick()
        compose.onNodeWithText("Lock").performClick()
        compose.waitUntil(30_000) { dinner().optBoolean("locked") }
        compose.onAllNodesWithContentDescription("Meal locked")[0].assertIsDisplayed()
        val kept = dinner().optString("recipe")
        compose.onNodeWithText("Plan the week again").performClick()
        compose.waitUntil(30_000) { !vm.working }
        assertEquals(kept, dinner().optString("recipe"))
        compose.onNodeWithContentDescription("Dinner options").performClick()
        compose.onNodeWithText("Unlock").performClick()
        compose.waitUntil(30_000) { !dinner().optBoolean("locked") }
        assertNotEquals("", kept)
    }

    @Test
    fun addingAMealThatBreaksADietShowsItsMessageAndRemovingItLeavesAPlainSlot() {
        start(generate = false)
        // Uses the first Add a meal, picks the porridge, sets Ben's portions to 2 with a batch
        // name and saves a single meal.
        compose.onAllNodesWithText("Add a meal")[0].performClick()
        compose.onNodeWithText("Find a recipe").performTextInput("porridge")
        compose.onNodeWithText("Banana almond porridge").performClick()
        compose.onNodeWithText("Ben").performTextReplacement("2")
        compose.onNodeWithText("Batch cook").performTextInput("oats")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(30_000) { vm.meals.size == 1 && !vm.working }
        val meal = vm.meals.single()
        assertEquals("starter-porridge", meal.getString("recipe"))
        assertEquals(2.0, meal.getJSONObject("portions").getDouble("adult-b"), 0.0)
        // Ben is vegan and the porridge holds milk: the report names the mistake.
        compose.onNodeWithText("This recipe doesn't suit every diner's diet.").assertIsDisplayed()
        // The batch name makes the meal show as Leftovers.
        compose.onNodeWithText("Leftovers").assertIsDisplayed()
        compose.onNodeWithContentDescription("Breakfast options").performClick()
        compose.onNodeWithText("Lock").performClick()
        compose.waitUntil(30_000) { vm.meals.single().optBoolean("locked") }
        // Tapping the meal's title opens it for removal; the lock does not stop Remove.
        compose.onAllNodesWithText("Banana almond porridge")[0].performClick()
        compose.onNodeWithText("Remove").performClick()
        compose.waitUntil(30_000) { vm.meals.isEmpty() }
        // The meal planned into the slot afterwards has neither the lock nor the batch.
        compose.onNodeWithText("Plan the week").performClick()
        compose.waitUntil(30_000) { vm.meals.size == 28 && !vm.working }
        // The breakfast on the same day after replanning; comparing both values as one pair
        // reports both on failure.
        val planned = vm.meals.single { it.optInt("day") == meal.optInt("day") && it.optString("slot") == "breakfast" }
        assertEquals(false to "", planned.optBoolean("locked") to planned.optString("batch"))
        compose.onNodeWithContentDescription("Meal locked").assertDoesNotExist()
    }

    @Test
    fun theNutritionButtonOpensTheNutritionTab() {
        start(generate = true)
        // Takes the first node titled Nutrition; the planner's plan button vanishing shows the
        // screen changed.
        compose.onAllNodesWithText("Nutrition")[0].performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Plan the week again").assertDoesNotExist()
    }
}
