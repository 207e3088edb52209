/*
 * Drives the recipes tab and its dialogs in the main activity under Robolectric: search, the
 * recipe sheet, cook mode, batch and grocery planning, sharing, printing, editing, importing,
 * exporting and bulk library tools. Helpers find nodes by text while waiting up to WAIT, and node
 * skips editable fields so that a search box holding a title is not matched for it. own writes a
 * recipe record straight through vm.edit, and pick answers the system pickers the screen launches.
 * Shadows for WebView and PrintManager let printing finish and record job names without rendering.
 */
package studio.beldavan.nutraide

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class RecipesScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = compose.activity.vm
    // The first test of a run starts Robolectric and the app, which can take long on a slow machine.
    private val WAIT = 30_000L

    /**
     * Waits for vm, opens the Recipes tab by its content description and, when search is not
     * empty, replaces the query; an empty search leaves the field as it is.
     */
    private fun recipes(search: String = "") {
        compose.waitUntil(WAIT) { vm.ready }
        compose.onNodeWithContentDescription("Recipes", useUnmergedTree = true).performClick()
        if (search.isNotEmpty()) compose.onNodeWithText("Find a recipe").performTextReplacement(search)
    }

    /**
     * Waits until at least one node holds text, matched whole or as a substring; it returns
     * nothing.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.waitUntil(WAIT) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    // A field, found by its label or its text.
    private fun field(text: String): SemanticsNodeInteraction {
        shows(text)
        // The first match, which can be the field's label or a field already holding that text.
        return compose.onAllNodesWithText(text).onFirst()
    }

    // A text, button or row, not a field holding the same text.
    private fun node(text: String, wait: Long = WAIT): SemanticsNodeInteraction {
        // Excludes nodes with a set-text action; for example, after recipes("Lentil pie") the
        // search box holds that title too.
        compose.waitUntil(wait) { compose.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(hasText(text) and !hasSetTextAction()).onFirst()
    }

    /**
     * Scrolls before clicking, since the target may lie outside the visible area.
     */
    private fun click(text: String) = node(text).performScrollTo().performClick()

    private fun open(title: String) {
        recipes(title)
        click(title)
        // Waits for the sheet's Recipe notebook heading before continuing.
        shows("Recipe notebook")
    }

    private fun own(id: String, recipe: String) {
        compose.waitUntil(WAIT) { vm.ready }
        // Writes the recipe record directly, without the editor, then waits until vm.recipes lists
        // it.
        vm.edit(listOf(Item(id, "recipe", JSONObject(recipe))))
        compose.waitUntil(WAIT) { vm.recipes.any { it.optString("id") == id } }
    }

    // Answers the system picker the screen started, as the user choosing uri.
    private fun pick(uri: Uri) {
        val activity = shadowOf(compose.activity)
        // The last activity started for a result, which is the picker; its result comes back with
        // RESULT_OK and uri as data.
        val started = activity.nextStartedActivityForResult
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    @Test
    fun browseAndSearchStarterAndOwnRecipes() {
        // Lentil pie is an own recipe tagged pastry: the search finds it by title and by tag, and
        // zzz matches nothing.
        own("own-pie", """{"title":"Lentil pie","yield":4,"tags":["pastry"]}""")
        recipes()
        node("Banana almond porridge")
        node("Lentil pie")
        recipes("lentil")
        node("Tomato lentil stew")
        node("Lentil pie")
        compose.onNodeWithText("Banana almond porridge").assertDoesNotExist()
        recipes("pastry")
        node("Lentil pie")
        recipes("zzz")
        node("No recipe found")
    }

    @Test
    fun sheetFillsAmountsAndOpensTheLinkedSubRecipe() {
        open("Spaghetti with lentil sauce")
        // The spaghetti sheet shows filled amounts such as 400 g, and every {{amount placeholder
        // in its method is replaced; the Tomato lentil stew link opens that recipe's own method.
        node("400 g")
        click("Method")
        shows("Make the tomato lentil stew with 250 g lentils and 400 g crushed tomatoes.", true)
        compose.onAllNodesWithText("{{amount", true).fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
        click("Tomato lentil stew")
        shows("Tomato lentil stew")
        click("Method")
        shows("Soften the onion, garlic and carrot in", true)
    }

    @Test
    fun cookStepByStepWithPortionsPanTicksAndKeptProgress() {
        // A cake for 8 in a 20 cm pan with 200 g flour and two method steps, the second lasting 30
        // minutes.
        own("own-cake", """{"title":"Test cake","yield":8,"diameter":20,"lines":[{"id":"flour","text":"flour","qty":200,"unit":"g","food":"flour"}],
            "steps":["Mix {{amount:flour}} flour.","Bake."],"method":[{"text":"Mix {{amount:flour}} flour.","ingredients":["flour"]},{"text":"Bake.","minutes":30}]}""")
        open("Test cake")
        click("Cook")
        node("Step 1 / 2")
        // 16 portions double the flour to 400 g; a 40 cm pan then gives 800 g.
        field("Cook portions").performTextReplacement("16")
        node("Mix 400 g flour.")
        field("Round pan diameter (cm)").performTextReplacement("40")
        node("Mix 800 g flour.")
        // Ticking the only ingredient stores its line id in the recipe-cooking preferences under
        // own-cake.checked.
        compose.onNode(isToggleable()).performClick()
        assertEquals(setOf("flour"), compose.activity.getSharedPreferences("recipe-cooking", 0).getStringSet("own-cake.checked", null))
        // A portion count that is not a number hides the ingredient list.
        field("Cook portions").performTextReplacement("abc")
        compose.onNode(isToggleable()).assertDoesNotExist()
        // Step 2 is kept after two Close clicks and reopening the recipe.
        click("Next")
        node("Step 2 / 2")
        compose.onNodeWithContentDescription("Close").performClick()
        compose.onNodeWithContentDescription("Close").performClick()
        open("Test cake")
        click("Cook")
        node("Step 2 / 2")
        // Turning off the clock's auto advance keeps the timer from running on. After one second
        // the button reads Restart timer, and the preferences hold a time for step index 1 that is
        // later than now.
        compose.mainClock.autoAdvance = false
        click("Start timer")
        compose.mainClock.advanceTimeBy(1_000)
        node("Restart timer")
        assertTrue(compose.activity.getSharedPreferences("recipe-cooking", 0).getLong("own-cake.timer.1", 0) > System.currentTimeMillis())
        // Finishing clears the saved step and ticks: cooking it again starts afresh.
        compose.mainClock.autoAdvance = true
        click("Finish")
        click("Cook")
        node("Step 1 / 2")
        // Finish removed the saved ticks.
        assertEquals(null, compose.activity.getSharedPreferences("recipe-cooking", 0).getStringSet("own-cake.checked", null))
    }

    @Test
    fun batchPlanSavesSlotRecordsThePlannerShows() {
        open("Tomato lentil stew")
        click("Add to week")
        // 5 portions for Adult 1 leave Add batch to week disabled, and 2 enable it.
        field("Adult 1").performTextReplacement("5")
        node("Add batch to week").assertIsNotEnabled()
        field("Adult 1").performTextReplacement("2")
        // The day and the meal share the cooking row; the meal is chosen there.
        click("Lunch")
        click("Add batch to week")
        // The batch writes a single lunch meal of the stew that carries a batch id.
        compose.waitUntil(WAIT) { vm.meals.any { it.optString("recipe") == "starter-lentil-stew" && it.optString("batch").isNotBlank() } }
        assertEquals(listOf("lunch"), vm.meals.map { it.optString("slot") })
        compose.onNodeWithContentDescription("Planner", useUnmergedTree = true).performClick()
        // The batch starts on the week's first day; its panel shows the lunch.
        compose.onNodeWithContentDescription(vm.week.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH))).performClick()
        node("Tomato lentil stew")
        compose.onNodeWithContentDescription("Lunch options").assertExists()
    }

    @Test
    fun addRecipeLinesToGroceriesForPortions() {
        open("Banana almond porridge")
        click("More actions")
        click("Add to groceries")
        // 0 portions disable Add ingredients. At 4, the porridge adds lines written as food,
        // quantity and unit, such as oats · 160 g and milk · 800 ml, twice the 80 g and 400 ml in
        // its shared method. The assertTrue message lists every line on failure.
        field("Shopping portions").performTextReplacement("0")
        node("Add ingredients").assertIsNotEnabled()
        field("Shopping portions").performTextReplacement("4")
        click("Add ingredients")
        node("Added to groceries")
        val groceries = vm.records.items.filter { it.kind == "grocery" }.map { it.fields.optString("text") }
        assertTrue(groceries.toString(), "oats · 160 g" in groceries && "milk · 800 ml" in groceries)
    }

    @Test
    fun nutritionPerPortion() {
        open("Apple and almonds")
        // Opening the section shows energy and protein lines per portion.
        click("Estimated nutrition per portion")
        shows("Energy · ", true)
        shows("Protein · ", true)
    }

    // The page loads at once and each print job's name is kept.
    @Implements(WebView::class)
    class LoadedWebView : ShadowWebView() {
        /**
         * The real WebView behind this shadow, passed to the page-finished callback.
         */
        @RealObject
        lateinit var page: WebView

        @Implementation
        override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
            // super keeps the shadow's record of the loaded data; the callback then fires straight
            // away, since Robolectric's WebView loads no page, so the screen can go on to print.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
            webViewClient.onPageFinished(page, "about:blank")
        }
    }

    @Implements(PrintManager::class)
    class PrintJobs {
        /**
         * Replaces PrintManager.print: the job's name is recorded and no PrintJob is returned.
         */
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? = null.also { jobs += name }

        companion object {
            /**
             * Lives in the companion, so it lasts for the whole test process; the print test waits
             * until it holds exactly the porridge title.
             */
            val jobs = mutableListOf<String>()
        }
    }

    @Test
    @Config(shadows = [LoadedWebView::class, PrintJobs::class])
    fun shareAsTextAndPrint() {
        open("Banana almond porridge")
        click("More actions")
        click("Share")
        // Share starts a chooser; its wrapped intent carries the plain text, which begins with the
        // title line and numbers the method steps with filled amounts.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("Banana almond porridge\n") && "1. Bring 400 ml milk to a simmer and stir in 80 g oats." in text)
        click("More actions")
        // Print goes through LoadedWebView and then PrintJobs, which records the recipe title as
        // the job name.
        click("Print")
        compose.waitUntil(WAIT) { PrintJobs.jobs == listOf("Banana almond porridge") }
    }

    @Test
    fun addEditAndCopyRecipesWithPhotos() {
        recipes()
        click("Add recipe")
        field("Title").performTextInput("Test soup")
        click("Add ingredient")
        field("Quantity").performTextInput("200")
        field("Name").performTextInput("lentils")
        // An ingredient without a matched food shows this warning until a food is chosen from the
        // suggestions.
        node("Match each ingredient to a food first.")
        click("lentils")
        compose.onNodeWithText("Match each ingredient to a food first.").assertDoesNotExist()
        click("Add step")
        field("1.").performTextInput("Simmer the lentils.")
        // The second Add photo belongs to the step, and that photo cannot be saved here; the cover
        // photo is accepted in the form.
        compose.onAllNodesWithText("Add photo")[1].performScrollTo().performClick()
        pick(Uri.parse("content://photos/step.jpg"))
        node("Could not save step photo")
        click("Add photo")
        pick(Uri.parse("content://photos/cover.jpg"))
        node("New photo chosen")
        click("Save")
        // Saving with a photo needs the household server, so the photo is removed before saving
        // again.
        node("Connect to your household server to add recipe photos.")
        click("Remove photo")
        click("Save")
        recipes("Test soup")
        click("Test soup")
        click("Edit")
        field("Title").performTextReplacement("Test lentil soup")
        click("Save")
        recipes("Test lentil soup")
        node("Test lentil soup")
        // The renamed recipe keeps the matched food and the step text.
        val saved = vm.recipes.first { it.optString("title") == "Test lentil soup" }
        assertEquals("lentils", saved.getJSONArray("lines").getJSONObject(0).getString("food"))
        assertEquals("Simmer the lentils.", saved.getJSONArray("steps").getString(0))
        open("Apple and almonds")
        // Edit a copy saves a second recipe with the same title, so two non-editable nodes show
        // it.
        click("Edit a copy")
        click("Save")
        recipes("Apple and almonds")
        compose.waitUntil(WAIT) { compose.onAllNodes(hasText("Apple and almonds") and !hasSetTextAction()).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun importPastedSharedLinkAndPhoto() {
        recipes()
        click("Import recipe")
        field("Recipe link").performTextInput("https://example.org/soup")
        click("Fetch")
        // Fetch needs the household server; clearing the error first shows that the photo import
        // raises the same message on its own.
        node("Connect to your household server first.")
        vm.clearError()
        click("Choose photo")
        pick(Uri.parse("content://photos/recipe.jpg"))
        node("Connect to your household server first.")
        // 501 lines, one over the 500-line limit the message names.
        field("Ingredients, one a line").performTextInput((1..501).joinToString("\n") { "$it g rice" })
        click("Read ingredients")
        node("Use at most 500 ingredient lines.")
        // Two pasted lines become two editable ingredient fields.
        field("Ingredients, one a line").performTextReplacement("200 g lentils\n1 onion, chopped")
        click("Read ingredients")
        field("200 g lentils")
        field("1 onion, chopped")
        compose.onNodeWithContentDescription("Close").performClick()
        // A draft the household server read from a link opens in the editor the same way.
        vm.imported = JSONObject("""{"title":"Soup from a link","ingredients":["2 carrots"],"steps":["Boil."]}""")
        // The draft's title, ingredient and step each appear as editable fields.
        field("Soup from a link")
        field("2 carrots")
        field("Boil.")
        compose.onNodeWithContentDescription("Close").performClick()
        // pendingText opens Import recipe with the text already filled in.
        vm.pendingText = "3 carrots"
        node("Import recipe")
        field("3 carrots")
    }

    @Test
    fun exportAndImportAllRecipesAsZip() {
        // Captures the exported bytes through Robolectric's content resolver and later feeds them
        // back in.
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        val out = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("content://files/recipes.zip"), out)
        recipes()
        click("Export ZIP")
        pick(Uri.parse("content://files/recipes.zip"))
        node("Recipes exported")
        // Bytes that are not a ZIP fail with this message.
        resolver.registerInputStream(Uri.parse("content://files/bad.zip"), ByteArrayInputStream("not a zip".toByteArray()))
        click("Import ZIP")
        pick(Uri.parse("content://files/bad.zip"))
        node("Could not import this recipe ZIP.")
        // Reimporting the export brings back one recipe per starter.
        resolver.registerInputStream(Uri.parse("content://files/in.zip"), ByteArrayInputStream(out.toByteArray()))
        click("Import ZIP")
        pick(Uri.parse("content://files/in.zip"))
        // Saving every recipe of the archive takes a while under Robolectric.
        node("Recipes imported · ${vm.starter.size}", 60_000)
    }

    @Test
    fun libraryToolsTagTheMatchingRecipes() {
        recipes("lentil")
        // The apply button is disabled and shows (0) until a value is typed; with legumes it
        // applies to the three lentil recipes, which the legumes search then finds.
        click("Organize")
        click("Add tag")
        node("Apply to recipes (0)").assertIsNotEnabled()
        field("New value").performTextInput("legumes")
        click("Apply to recipes (3)")
        recipes("legumes")
        node("Tomato lentil stew")
        node("Lentil and carrot soup")
        node("Spaghetti with lentil sauce")
    }

    // The lentil recipes as saved by the tools, each a copy of its starter.
    private fun lentils() = vm.records.items.filter { it.kind == "recipe" && it.id.startsWith("starter-lentil") }.map { it.fields }

    @Test
    fun libraryToolsMoveRenameConvertAndReplaceOverTheMatchingRecipes() {
        recipes("lentil")
        click("Organize")
        // With no tool picked, the value sets the book of each of the three lentil records to
        // Pulses.
        field("New value").performTextInput("Pulses")
        click("Apply to recipes (3)")
        compose.waitUntil(WAIT) { lentils().size == 3 && lentils().all { it.optString("book") == "Pulses" } }
        // The list names the cookbook and its search finds it.
        recipes("pulses")
        // Three nodes contain Pulses, one for each recipe in the list.
        compose.waitUntil(WAIT) { compose.onAllNodesWithText("Pulses", substring = true).fetchSemanticsNodes().size == 3 }
        node("Tomato lentil stew")
        click("Organize")
        // Renaming batch to big batch replaces the tag on every lentil recipe.
        click("Rename or merge tag")
        click("batch")
        field("New value").performTextInput("big batch")
        click("Apply to recipes (3)")
        compose.waitUntil(WAIT) { lentils().all { "big batch" in texts(array(it, "tags")) && "batch" !in texts(array(it, "tags")) } }
        // Only the two recipes with lines in ml change.
        click("Organize")
        click("Convert unit")
        click("ml")
        field("New value").performTextInput("cl")
        // 0.1 new units per old unit turns, for example, 400 ml into 40 cl; only two lentil
        // recipes end up with cl lines.
        field("New units per old unit").performTextReplacement("0.1")
        click("Apply to recipes (2)")
        compose.waitUntil(WAIT) { lentils().count { r -> objects(array(r, "lines")).any { it.optString("unit") == "cl" } } == 2 }
        click("Organize")
        // Replace food swaps lentils for chickpeas in each recipe's lines.
        click("Replace food")
        click("lentils")
        field("Find a food").performTextInput("chick")
        click("chickpeas")
        click("Apply to recipes (3)")
        compose.waitUntil(WAIT) { lentils().all { r -> objects(array(r, "lines")).none { it.optString("food") == "lentils" } } }
    }
}
