/*
 * Turns recipe JSON into display data: numbered steps merged with saved step details and optional
 * French text, ingredient names, amount placeholders in instructions, and composable ingredient
 * rows. Quantities are multiplied by a scale factor and formatted with the kitchen's locale.
 */
package studio.beldavan.nutraide

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.text.TextUtils
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Stored step details are kept only while their text still matches the step at the same index.
fun methodOf(recipe: JSONObject, french: Boolean): List<JSONObject> {
    val steps = array(recipe, "steps").texts()
    val stepsFr = array(recipe, "stepsFr").texts()
    val method = array(recipe, "method").objects()
    return steps.mapIndexed { index, step ->
        val value = method.getOrNull(index)?.takeIf { it.optString("text") == step }?.copy() ?: JSONObject()
        // A blank or missing French entry falls back to the English step.
        val text = if (french) stepsFr.getOrNull(index)?.ifBlank { step } ?: step else step
        value.put("text", text)
    }
}

/**
 * Uses the line's own text when the food id gives a blank name.
 */
fun ingredientName(vm: Kitchen, line: JSONObject) = vm.food(line.optString("food")).ifBlank { line.optString("text") }

// Replaces each {{amount:id}} placeholder with the scaled quantity of the matching ingredient line.
private fun renderInstruction(vm: Kitchen, text: String, lines: List<JSONObject>, scale: Double) =
    Regex("\\{\\{amount:([\\w-]+)\\}\\}").replace(text) { match ->
        val line = lines.firstOrNull { it.optString("id") == match.groupValues[1] }
        when {
            // An unknown id shows a label instead of leaving the placeholder. A matched line with
            // qty 2 at scale 1.5 shows 3.0 and the raw unit, and a missing qty counts as 0.
            line == null -> vm.label("missing quantity", "quantité manquante")
            line.optBoolean("toTaste") -> vm.label("to taste", "selon le goût")
            else -> "${format(line.optDouble("qty", 0.0) * scale, vm.locale)} ${line.optString("unit")}"
        }
    }

@Composable
private fun IngredientRows(vm: Kitchen, lines: List<JSONObject>, scale: Double) {
    lines.forEachIndexed { index, line ->
        if (line.optString("group").isNotBlank() && lines.getOrNull(index - 1)?.optString("group") != line.optString("group")) {
            Text(line.optString("group"), style = MaterialTheme.typography.titleMedium)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            val amount = if (line.optBoolean("toTaste")) vm.label("To taste", "Selon le goût")
            else "${format(line.optDouble("qty", 0.0) * scale, vm.locale)} ${unitName(line.optString("unit"))}"
            Text(amount, modifier = Modifier.widthIn(min = 64.dp), style = MaterialTheme.typography.labelLarge)
            // Blank parts are dropped so the separator only sits between a name and a note.
            Text(listOf(ingredientName(vm, line), line.optString("note")).filter(String::isNotBlank).joinToString(" · "))
        }
        HorizontalDivider()
    }
}

/*
 * Shows a recipe as a full-screen sheet whose body is notebookSheetContent, with the views kept in
 * the saveable `view` string. The back handler always returns to "book" before closing.
 */
@Composable
fun Notebook(
    vm: Kitchen, recipe: JSONObject, edit: () -> Unit, close: () -> Unit,
    openRelated: (String) -> Unit = {},
) {
    // Holds "book", "cook" or "batch". rememberSaveable
    // keeps the current view across configuration changes.
    val viewState = rememberSaveable { mutableStateOf("book") }
    var view by viewState
    // The details, the cooking view and the batch planner all read these lines.
    val lines = objects(recipe.array("lines"))
    val method = methodOf(recipe, vm.french)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Portions drives the quantities; every ingredient line scales off it.
    val portionsState = rememberSaveable { mutableStateOf(recipe.optString("yield")) }
    val shoppingState = rememberSaveable { mutableStateOf(false) }
    // Plain remember, so the message from the last grocery add is lost on configuration change,
    // while the shopping form's flag survives.
    val messageState = remember { mutableStateOf("") }

    // Back and the × return to the book first; only close the sheet from there.
    val back = { if (view == "book") close() else view = "book" }
    // The title is non-null asserted, so this throws if vm.title returns null while a sub-view is
    // open.
    Sheet((if (view == "book") vm.label("Recipe notebook", "Carnet de recette") else vm.title(recipe))!!, back) {
        notebookSheetContent(vm, recipe, method, lines, viewState, close, portionsState, scope, shoppingState, edit, context, messageState, openRelated)
    }
}

/*
 * Renders the body of a recipe sheet from a JSON recipe, choosing a cooking view, a batch planner
 * or a details view from the string held in viewState. The details view reads recipe fields with
 * opt accessors, so missing keys fall back to defaults instead of throwing. It builds a plain-text
 * copy of the recipe for the share menu, and offers a shopping-portions form that hands a checked
 * count to addShoppingAction. Ingredients and method sit side by side when the sheet is at least
 * 640 dp wide, and behind filter chips when it is narrower. Nutrition is loaded only once the user
 * expands it, and loading restarts whenever the recipe's JSON changes.
 */
// Sheet body of the notebook screen: the cooking view, the batch planner or the recipe details.
@Composable
fun ColumnScope.notebookSheetContent(
    vm: Kitchen,
    recipe: JSONObject,
    steps: List<JSONObject>,
    lines: List<JSONObject>,
    viewState: MutableState<String>,
    close: () -> Unit,
    portionsState: MutableState<String>,
    scope: CoroutineScope,
    shoppingState: MutableState<Boolean>,
    edit: () -> Unit,
    context: Context,
    messageState: MutableState<String>,
    openRelated: (String) -> Unit
) {
    // Any view other than "cook" or "batch" lands in the details branch, so the "book" value set
    // by the cooking view's callback brings the user back here.
    when (currentView(viewState)) {
        "cook" -> Cooking(vm, recipe, steps, lines) { setView(viewState, "book") }
        "batch" -> BatchPlanner(vm, recipe, close)
        else -> {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        RecipeImage(vm, recipe, Modifier.size(86.dp, 80.dp))
        Column {
            Text(
                vm.title(recipe),
                fontFamily = FontFamily.Serif,
                style = MaterialTheme.typography.headlineMedium
            )
            Text(
                t(
                    R.string.yield_count, format(
                        recipe.optDouble("yield"),
                        vm.locale
                    )
                ) +
                    " · " + t(slotLabel(recipe.optString("slot", "any"))),
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
    // The raw "yield" string is repeated with its unit only when a unit is set, while the header
    // above shows the locale-formatted number without one.
    if (recipe.optString("yieldUnit").isNotBlank()) Text(
        "${
            recipe.optString(
                "yield"
            )
        } ${recipe.optString("yieldUnit")}"
    )
    if (recipe.optString("description").isNotBlank()) Text(recipe.optString("description"))
    // optInt turns a missing time into 0, so the line appears when either time is positive; with
    // working 20 and waiting 0 it still reads "Waiting · 0 min".
    val work = recipe.optInt("working") + recipe.optInt("waiting")
    if (work > 0) {
        Text(
            "${
                vm.label(
                    "Active",
                    "Préparation"
                )
            } · ${recipe.optInt("working")} min" +
                "   ${
                    vm.label(
                        "Waiting",
                        "Repos"
                    )
                } · ${recipe.optInt("waiting")} min"
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Cooking needs at least one step, and a recipe flagged as draft cannot be added to the
        // week.
        Button(onClick = { setView(viewState, "cook") }, enabled = steps.isNotEmpty()) { Text(vm.label("Cook", "Cuisiner")) }
        OutlinedButton(
            onClick = {
                setView(viewState, "batch")
            },
            enabled = !recipe.optBoolean("draft")
        ) {
            Text(vm.label("Add to week", "Ajouter à la semaine"))
        }
    }
    // Plain-text export: the title, then one line per ingredient, with the to-taste label in place
    // of quantity and unit, then steps numbered from 1 and rendered at scale 1.0, then the source,
    // which is appended even when it is empty.
    val plainRecipe = buildList {
        add(vm.title(recipe))
        lines.forEach { line ->
            add(
                "${ingredientName(vm, line)} · ${
                    if (line.optBoolean("toTaste")) vm.label(
                        "to taste",
                        "selon le goût"
                    ) else "${line.optString("qty")} ${line.optString("unit")}"
                }"
            )
        }
        steps.forEachIndexed { index, step ->
            add("${index + 1}. ${renderInstruction(vm, step.optString("text"), lines, 1.0)}")
        }
        add(recipe.optString("source"))
    }.joinToString("\n")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A recipe whose id matches an entry in vm.starter gets the edit_copy label instead of
        // edit.
        TextButton(onClick = edit) {
            Text(
                t(
                    if (vm.starter.any { it.optString("id") == recipe.optString("id") }) R.string.edit_copy else R.string.edit
                )
            )
        }
        // Plain remember, unlike the rememberSaveable flags below, so the menu starts closed again
        // after the activity is recreated.
        val more = remember { mutableStateOf(false) }
        Box {
            TextButton(onClick = {
                setMenuOpen(more, true)
            }) { Text(vm.label("More actions", "Autres actions")) }
            DropdownMenu(expanded = isMenuOpen(more), onDismissRequest = { setMenuOpen(more, false) }) {
                shareMenuContent(shoppingState, context, plainRecipe, vm, recipe, more, this)
            }
        }
    }
    if (isShopping(shoppingState)) {
        Input(
            portions(portionsState),
            {
                setPortions(portionsState, it)
            },
            vm.label(
                "Shopping portions",
                "Portions à acheter"
            )
        )
        // The typed portions are parsed on every recomposition; a null result (text that does not
        // parse as a number) makes the count invalid.
        val quantity = number(portions(portionsState))
        // The accepted range is above 0 and at most 10000, so "0" and "10001" both disable the
        // button while "0.5" and "10000" enable it, and the click only runs with a non-null
        // quantity.
        val valid = quantity != null && quantity > 0 && quantity <= 10000
        Button(
            onClick = { addShoppingAction(quantity, recipe, scope, vm, lines, shoppingState, messageState) },
            enabled = valid
        ) {
            Text(vm.label("Add ingredients", "Ajouter les ingrédients"))
        }
    }
    if (message(messageState).isNotEmpty()) Text(message(messageState))
    val ingredientsContent: @Composable ColumnScope.() -> Unit = {
        Text(
            t(R.string.ingredients),
            fontFamily = FontFamily.Serif,
            style = MaterialTheme.typography.headlineSmall
        )
        IngredientRows(vm, lines, 1.0)
    }
    val method: @Composable ColumnScope.() -> Unit = {
        methodContent(vm, steps, lines, recipe, openRelated, this)
    }
    BoxWithConstraints {
        // At 1000 dp the 24 dp gap leaves 976 dp, which the 1 : 1.3 weights split into about 424
        // dp for ingredients and 552 dp for the method.
        if (maxWidth >= 640.dp) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    ingredientsContent()
                }
                Column(
                    Modifier.weight(1.3f),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    method()
                }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // false means the ingredients tab is shown; rememberSaveable keeps the chosen tab
                // across recreation.
                val methodFirst = rememberSaveable { mutableStateOf(false) }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    FilterChip(
                        selected = !isShowingMethod(methodFirst),
                        onClick = { setShowingMethod(methodFirst, false) },
                        label = { Text(t(R.string.ingredients)) })
                    FilterChip(
                        selected = isShowingMethod(methodFirst),
                        onClick = { setShowingMethod(methodFirst, true) },
                        label = { Text(vm.label("Method", "Préparation")) })
                }
                if (isShowingMethod(methodFirst)) method() else ingredientsContent()
            }
        }
    }
    // Each entry in the optional "properties" array is shown as a "name · value" line.
    objects(array(recipe, "properties")).forEach {
        Text(
            "${it.optString("name")} · ${
                it.optString(
                    "value"
                )
            }"
        )
    }
    val nutritionExpanded = rememberSaveable { mutableStateOf(false) }
    TextButton(onClick = {
        setNutritionShown(
            nutritionExpanded,
            !isNutritionShown(nutritionExpanded)
        )
    }) { Text(vm.label("Estimated nutrition per portion", "Apports estimés par portion")) }
    if (isNutritionShown(nutritionExpanded)) {
        // Keying on the serialized recipe ties the reload to its content rather than to the object
        // instance.
        val recipeJson = recipe.toString()
        // The state starts at "[]", so nothing is listed until nutritionLoader writes a result.
        val nutrition = produceState("[]", recipeJson, nutritionLoader(recipe))
        objects(JSONArray(nutritionJson(nutrition))).forEach { item ->
            val definition = vm.catalog.nutrients[item.optString("id")]
            // If the catalog has no entry for the id, the raw id is shown as the name and the unit
            // is left empty.
            val name = definition?.optString(
                if (vm.french) "fr" else "en"
            ) ?: item.optString("id")
            Text(
                "$name · ${format(item.optDouble("value"), vm.locale)} ${
                    definition?.optString(
                        "unit"
                    ).orEmpty()
                }"
            )
            // A non-empty "missing" list marks the value as partial and names each listed food
            // through vm.food.
            val missing = texts(array(item, "missing"))
            if (missing.isNotEmpty()) Text(
                "${
                    vm.label(
                        "Partial",
                        "Partiel"
                    )
                } · ${missing.joinToString(", ") { vm.food(it) }}",
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
    // The source closes the sheet only when it is non-blank, while the plain-text export above
    // includes it either way.
    if (recipe.optString("source").isNotBlank()) Text(recipe.optString("source"))
        }
    }
}

// notebookSheetContent reads and sets its state holders under these names.
private fun currentView(view: MutableState<String>) = view.value

private fun setView(view: MutableState<String>, value: String) {
    view.value = value
}

private fun isMenuOpen(menu: MutableState<Boolean>) = menu.value

private fun setMenuOpen(menu: MutableState<Boolean>, open: Boolean) {
    menu.value = open
}

private fun isShopping(shopping: MutableState<Boolean>) = shopping.value

private fun portions(portions: MutableState<String>) = getPortions(portions)

private fun message(message: MutableState<String>) = message.value

private fun isShowingMethod(method: MutableState<Boolean>) = method.value

private fun setShowingMethod(method: MutableState<Boolean>, shown: Boolean) {
    method.value = shown
}

private fun isNutritionShown(nutrition: MutableState<Boolean>) = nutrition.value

private fun setNutritionShown(nutrition: MutableState<Boolean>, shown: Boolean) {
    nutrition.value = shown
}

private fun nutritionJson(nutrition: State<String>) = nutrition.value

private fun nutritionLoader(recipe: JSONObject): suspend ProduceStateScope<String>.() -> Unit = { produceRecipeNutrition(recipe) }

@Composable
private fun shareMenuContent(shopping: MutableState<Boolean>, context: Context, shareText: String, vm: Kitchen, recipe: JSONObject, menuOpen: MutableState<Boolean>, menu: ColumnScope) =
    ShareMenuItems(recipe, objects(array(recipe, "lines")), vm, shareText, shopping, menuOpen)

// The method is shown from the sheet's steps, so French steps and stale details follow methodOf.
@Composable
private fun methodContent(vm: Kitchen, steps: List<JSONObject>, lines: List<JSONObject>, recipe: JSONObject, openRelated: (String) -> Unit, column: ColumnScope) =
    MethodSteps(copy(recipe).put("method", array(steps)), lines, vm, openRelated)

// The typed portions over the recipe's yield scale each line: 6 portions of a recipe for 4 add 1.5 times its amounts.
private fun addShoppingAction(
    quantity: Double?,
    recipe: JSONObject,
    scope: CoroutineScope,
    vm: Kitchen,
    lines: List<JSONObject>,
    shoppingState: MutableState<Boolean>,
    messageState: MutableState<String>,
) {
    scope.launch { saveGroceryLines(vm, lines, (quantity ?: 0.0) / recipe.optDouble("yield", 1.0), shoppingState, messageState) }
}

/*
 * Builds parts of a recipe notebook screen in Compose: an overflow menu with grocery, share and
 * print entries, a nutrition dialog, and the numbered method steps. The caller owns the
 * MutableState flags. The grocery menu entry sets shopping to true, and saveGroceryLines sets it
 * back to false after saving. Every label comes from vm.label with an English and a French string.
 * Recipe data is read directly from JSONObject fields such as "yield", "method" and
 * "unit".
 */
/**
 * Holds the context, Kitchen and recipe that the print entry passes in for its off-screen page.
 */
class NotebookWebViewClient(
    private val context: Context,
    private val vm: Kitchen,
    private val recipe: JSONObject
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) = RecipePrintClient(context, vm, recipe).onPageFinished(view, url)
}

@Composable
private fun ShareMenuItems(recipe: JSONObject, lines: List<JSONObject>, vm: Kitchen, shareText: String, shopping: MutableState<Boolean>, menuOpen: MutableState<Boolean>) {
    val context = LocalContext.current
    /**
     * Each entry closes the menu before it acts, so the menu is not left open behind the dialog,
     * the chooser or the print page.
     */
    DropdownMenuItem(
        text = { Text(vm.label("Add to groceries", "Ajouter aux courses")) },
        onClick = { menuOpen.value = false; shopping.value = true }
    )
    DropdownMenuItem(
        text = { Text(vm.label("Share", "Partager")) },
        onClick = {
            menuOpen.value = false
            context.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, shareText), null
                )
            )
        }
    )
    DropdownMenuItem(
        text = { Text(vm.label("Print", "Imprimer")) },
        onClick = {
            menuOpen.value = false
            // The page is rendered off-screen; the client takes over once it has loaded.
            val page = WebView(context)
            page.webViewClient = NotebookWebViewClient(context, vm, recipe)
            page.loadDataWithBaseURL(
                null,
                "<meta charset='utf-8'><pre style='white-space:pre-wrap;font:18px serif'>" +
                    TextUtils.htmlEncode(shareText) + "</pre>",
                "text/html",
                "UTF-8",
                null
            )
        }
    )
}

@Composable
private fun NutritionDialog(recipe: JSONObject, lines: List<JSONObject>, vm: Kitchen, showNutrition: MutableState<Boolean>, nutrition: State<String>) {
    AlertDialog(
        onDismissRequest = { showNutrition.value = false },
        confirmButton = {
            Button(onClick = { showNutrition.value = false }) { Text(vm.label("Done", "Fait")) }
        },
        title = { Text(vm.label("Nutrition table", "Tableau nutritionnel")) },
        text = {
            Text(nutrition.value.ifBlank { vm.label("Loading...", "Chargement...") })
        }
    )
}

@Composable
private fun MethodSteps(recipe: JSONObject, lines: List<JSONObject>, vm: Kitchen, openRelated: (String) -> Unit) {
    val steps = objects(array(recipe, "method"))
    Text(
        vm.label("Method", "Préparation"),
        style = MaterialTheme.typography.headlineSmall,
        fontFamily = FontFamily.Serif
    )
    steps.forEachIndexed { i, s ->
        val text = s.optString("text")
        // Step numbers start at 1. Instructions are rendered with factor 1.0, so their amounts are
        // not scaled.
        Text("${i + 1}. ${renderInstruction(vm, text, lines, 1.0)}")
        // Only a step whose recipeId matches a loaded recipe gets a button, and the button passes
        // that recipe's id to openRelated.
        vm.recipes.firstOrNull { it.optString("id") == s.optString("recipeId") }?.let { related ->
            TextButton(onClick = { openRelated(related.getString("id")) }) { Text(vm.title(related)) }
        }
        // The image field is set to the recipe value stored under "asset_" followed by the step's
        // photo field.
        RecipeImage(
            vm,
            copy(s).put("image", recipe.optString("asset_${s.optString("photo")}")),
            Modifier
                .widthIn(max = 220.dp)
                .heightIn(max = 150.dp)
        )
        // Names the ingredient lines whose id appears in the step's ingredients array, in the
        // order of lines, joined with middle dots. Nothing is shown when no id matches.
        val ingredientIds = texts(array(s, "ingredients"))
        val ingredientNames = lines.filter { it.optString("id") in ingredientIds }
            .map { ingredientName(vm, it) }
        if (ingredientNames.isNotEmpty()) {
            Text(ingredientNames.joinToString(" · "), style = MaterialTheme.typography.labelMedium)
        }
        HorizontalDivider()
    }
}

/*
 * Cooking shows one recipe step at a time and saves progress per recipe id in a private
 * SharedPreferences file: the current step, the set of ticked ingredients and one timer deadline
 * per step. The portions field sets a scale of portions divided by the recipe yield, which resizes
 * both the instruction text and the ingredient quantities. An optional pan diameter rewrites the
 * portions from the ratio of pan areas. A launched effect refreshes the clock while a deadline is
 * still ahead, and the last step clears every step's timer before calling finish.
 */
@Composable
fun Cooking(
    vm: Kitchen,
    recipe: JSONObject,
    steps: List<JSONObject>,
    lines: List<JSONObject>,
    initialQuantity: String = recipe.optString("yield"),
    finish: () -> Unit,
) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("recipe-cooking", Context.MODE_PRIVATE)
    val recipeId = recipe.getString("id")
    // Resume at the saved step when it is still a valid position
    var index by rememberSaveable(recipeId) {
        mutableIntStateOf(prefs.getInt("$recipeId.step", 0).takeIf { it in steps.indices } ?: 0)
    }
    var portions by rememberSaveable { mutableStateOf(initialQuantity) }
    // steps must not be empty: index falls back to 0, so an empty list throws here.
    val step = steps[index]
    val allowed = step.array("ingredients").texts()
    // The step id, or else its position, gives each step its own saved deadline, and
    // remember(timerKey) reloads that deadline whenever the step changes.
    val timerKey = "$recipeId.timer.${step.optString("id", index.toString())}"
    var deadline by remember(timerKey) { mutableLongStateOf(prefs.getLong(timerKey, 0L)) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect restarts each time deadline changes and ticks now every 500 ms until the deadline
    // passes. A final tick lets the display reach zero, and a deadline of 0 skips the loop.
    LaunchedEffect(deadline) {
        while (deadline > System.currentTimeMillis()) {
            now = System.currentTimeMillis()
            delay(500)
        }
        now = System.currentTimeMillis()
    }
    Text(
        "${vm.label("Step", "Étape")} ${index + 1} / ${steps.size}",
        style = MaterialTheme.typography.labelLarge,
    )
    RecipeImage(
        vm,
        step.copy().put("image", recipe.optString("asset_" + step.optString("photo"))),
        Modifier.fillMaxWidth().heightIn(max = 220.dp),
    )
    // The scale factor is portions divided by yield, so 6 portions of a recipe yielding 4
    // multiplies by 1.5.
    Text(
        renderInstruction(
            vm,
            step.optString("text"),
            lines,
            (portions.number() ?: 0.0) / recipe.optDouble("yield"),
        ),
        fontFamily = FontFamily.Serif,
        style = MaterialTheme.typography.headlineSmall,
    )
    Input(portions, { portions = it }, vm.label("Cook portions", "Portions à cuisiner"))
    val diameter = recipe.optDouble("diameter", 0.0)
    if (diameter > 0) {
        var pan by rememberSaveable { mutableStateOf(diameter.toString()) }
        Input(
            pan,
            {
                pan = it
                // Only diameters above 0 and up to 200 are applied, and portions scale with the
                // area ratio: yield 8 with a 20 cm pan, changed to 24 cm, gives 8·576/400 = 11.52.
                it.number()?.takeIf { value -> value > 0 && value <= 200 }
                    ?.let { value ->
                        portions = (recipe.optDouble("yield") * value * value / (diameter * diameter)).toString()
                    }
            },
            vm.label("Round pan diameter (cm)", "Diamètre du moule rond (cm)"),
        )
    }
    // scale is null when portions is blank, not a number, or not above zero, and then the whole
    // ingredient list is hidden.
    val scale = portions.number()?.takeIf { it > 0 }?.let { it / recipe.optDouble("yield") }
    var checked by remember(recipeId) {
        mutableStateOf((prefs.getStringSet("$recipeId.checked", emptySet()) ?: emptySet()).toSet())
    }
    scale?.let {
        lines.forEachIndexed { ingredientIndex, line ->
            if (allowed.isEmpty() || allowed.contains(line.optString("id"))) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Ticks are keyed by the line id, or else its position. They are shared across
                    // all steps of the recipe and saved on every toggle.
                    Checkbox(line.optString("id", ingredientIndex.toString()) in checked, {
                        val key = line.optString("id", ingredientIndex.toString())
                        checked = if (it) checked + key else checked - key
                        prefs.edit { putStringSet("$recipeId.checked", checked) }
                    })
                    Text(
                        "${ingredientName(vm, line)} · " +
                            if (line.optBoolean("toTaste")) vm.label("to taste", "selon le goût")
                            else "${(line.optDouble("qty") * it).format(vm.locale)} ${line.optString("unit").unitName()}",
                    )
                }
            }
        }
    }
    val minutes = step.optInt("minutes")
    if (minutes > 0) {
        // Whole seconds are rounded up: 1500 ms left gives (1500+999)/1000 = 2, shown as 0:02.
        // Past deadlines clamp to 0, which shows the finished label.
        val remaining = ((deadline - now + 999) / 1000).coerceAtLeast(0)
        if (deadline > 0) {
            Text(
                if (remaining == 0L) vm.label("Timer finished", "Minuteur terminé")
                else "%d:%02d".format(remaining / 60, remaining % 60),
            )
        }
        OutlinedButton({
            // Restarting overwrites the saved deadline. Setting now keeps the first frame fresh,
            // and the new deadline relaunches the ticking effect.
            deadline = System.currentTimeMillis() + minutes * 60_000L
            now = System.currentTimeMillis()
            prefs.edit { putLong(timerKey, deadline) }
        }) {
            Text(if (deadline > 0) vm.label("Restart timer", "Relancer le minuteur") else vm.label("Start timer", "Démarrer le minuteur"))
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton({
            // Previous is enabled only above step 0, and the saved step follows each move.
            index--
            prefs.edit { putInt("$recipeId.step", index) }
        }, enabled = index > 0) { Text(vm.label("Previous", "Précédent")) }
        Button({
            if (index == steps.lastIndex) {
                // Each step's saved deadline is removed using the same key scheme as timerKey
                // before finish is called.
                steps.forEachIndexed { stepIndex, s ->
                    prefs.edit { remove("$recipeId.timer.${s.optString("id", stepIndex.toString())}") }
                }
                finish()
            } else {
                index++
                prefs.edit { putInt("$recipeId.step", index) }
            }
        }) {
            val t = if (index == steps.lastIndex) vm.label("Finish", "Terminer")
            else vm.label("Next", "Suivant")
            Text(t)
        }
    }
}

/*
 * Holds the live state of a recipe walkthrough (current step, ticked item ids and a timer
 * deadline) in Compose state holders, and saves each change to SharedPreferences. Step and ticks
 * are stored under the recipe key with ".step" and ".checked" suffixes, and the deadline under its
 * own clock key. Each mutator updates the state first, then saves the value it reads back. The
 * label composables read the same holders, so they recompose after a mutator runs.
 */
/**
 * A Long, so multiplying Int minutes by it is done in Long arithmetic.
 */
private const val MinuteMs = 60_000L

private fun getStepIndex(indexState: MutableIntState): Int {
    return indexState.intValue
}

private fun setStepIndex(indexState: MutableIntState, i: Int) {
    indexState.intValue = i
}

private fun createStepIndexState(prefs: SharedPreferences, key: String, steps: List<*>): MutableIntState {
    // A saved index past the end is clamped to the last step, so 7 with five steps becomes 4.
    // Steps must be non-empty, because a lastIndex of -1 makes coerceIn throw.
    return mutableIntStateOf(prefs.getInt("$key.step", 0).coerceIn(0, steps.lastIndex))
}

private fun getPortions(portions: MutableState<String>): String {
    return portions.value
}

private fun setPortions(portions: MutableState<String>, s: String) {
    portions.value = s
}

private fun getDeadline(deadline: MutableLongState): Long {
    return deadline.longValue
}

private fun setDeadline(deadline: MutableLongState, l: Long) {
    deadline.longValue = l
}

private fun getNow(now: MutableLongState): Long {
    return now.longValue
}

private fun setNow(now: MutableLongState, l: Long) {
    now.longValue = l
}

private fun getPan(pan: MutableState<String>): String {
    return pan.value
}

private fun setPan(pan: MutableState<String>, s: String) {
    pan.value = s
}

private fun getChecked(checked: MutableState<Set<String>>): Set<String> {
    return checked.value
}

private fun setChecked(checked: MutableState<Set<String>>, set: Set<String>) {
    checked.value = set
}

private fun onCheckedChange(
    id: String,
    prefs: SharedPreferences,
    key: String,
    checked: MutableState<Set<String>>,
    on: Boolean
) {
    val current = getChecked(checked)
    // Adding an id that is already present, or removing one that is absent, leaves the set
    // unchanged.
    setChecked(checked, if (on) current + id else current - id)
    prefs.edit().putStringSet("$key.checked", getChecked(checked)).apply()
}

// Starts the timer, or cancels it when one is still running, and stores the deadline.
private fun startTimer(
    minutes: Int,
    prefs: SharedPreferences,
    clockKey: String,
    deadline: MutableLongState,
    now: MutableLongState
) {
    // A deadline later than the last tick means a timer is running, so it is reset to 0. Otherwise
    // 5 minutes gives the current time plus 300000 ms.
    setDeadline(
        deadline,
        if (getDeadline(deadline) > getNow(now)) 0L
        else System.currentTimeMillis() + minutes * MinuteMs
    )
    prefs.edit().putLong(clockKey, getDeadline(deadline)).apply()
}

@Composable
private fun RowScope.TimerLabel(
    vm: Kitchen,
    minutes: Int,
    deadline: MutableLongState,
    now: MutableLongState
) {
    Text(
        if (getDeadline(deadline) > getNow(now)) vm.label("Cancel timer", "Annuler le minuteur")
        else vm.label("Start timer", "Démarrer le minuteur") + " · $minutes min"
    )
}

private fun previousStep(
    prefs: SharedPreferences,
    key: String,
    index: MutableIntState
) {
    setStepIndex(index, getStepIndex(index) - 1)
    prefs.edit().putInt("$key.step", getStepIndex(index)).apply()
}

private fun nextStep(
    steps: List<*>,
    prefs: SharedPreferences,
    key: String,
    finish: () -> Unit,
    index: MutableIntState
) {
    // On the last step both saved keys are removed before finish runs, so the recipe reopens at
    // step 0 with nothing ticked.
    if (getStepIndex(index) == steps.lastIndex) {
        prefs.edit().remove("$key.step").remove("$key.checked").apply()
        finish()
    } else {
        setStepIndex(index, getStepIndex(index) + 1)
        prefs.edit().putInt("$key.step", getStepIndex(index)).apply()
    }
}

@Composable
private fun RowScope.StepButtonLabel(
    steps: List<*>,
    vm: Kitchen,
    index: MutableIntState
) {
    Text(
        if (getStepIndex(index) == steps.lastIndex) vm.label("Finish cooking", "Terminer")
        else vm.label("Next step", "Étape suivante")
    )
}

/*
 * Lets the user spread one cooking of a recipe over the week. The first row is the meal where the
 * recipe is cooked, and later rows are leftover meals; each row has a day, a slot and portions per
 * adult. The rows live as a JSON string in saveable state and are reparsed on every recomposition.
 * Each edit writes a fresh string back, which triggers the next pass. Validity is rebuilt on each
 * pass and, together with the replace checkbox, gates the save button, which turns every row into
 * a slot record of one batch and saves them together through saveBatchPlan.
 */
@Composable
fun BatchPlanner(
    vm: Kitchen,
    recipe: JSONObject,
    done: () -> Unit,
    initialDay: Int = 0,
    initialSlot: String = "dinner",
    initialQuantity: String = recipe.optString("yield"),
) {
    val scope = rememberCoroutineScope()
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    var replace by rememberSaveable { mutableStateOf(false) }
    val slots = listOf("breakfast", "lunch", "dinner", "snack")
    var total by rememberSaveable { mutableStateOf(initialQuantity) }
    // Held as a string rather than a JSONArray so rememberSaveable can store it. It starts with
    // one cooking row whose portions are zero for every adult.
    var occurrences by rememberSaveable {
        mutableStateOf(
            JSONArray().put(
                JSONObject()
                    .put("day", initialDay)
                    .put("slot", initialSlot)
                    .put("portions", JSONObject().apply { vm.adults.forEach { put(it.getString("id"), 0.0) } })
            ).toString()
        )
    }
    val rows = JSONArray(occurrences).objects()
    // Total portions across all rows and adults. A null from number() counts as zero, so blank
    // fields add nothing.
    val used = rows.sumOf { row ->
        vm.adults.sumOf { row.getJSONObject("portions").optString(it.getString("id")).number() ?: 0.0 }
    }
    val yield = total.number() ?: 0.0
    Text(vm.label("Plan this batch", "Planifier cette préparation"), style = MaterialTheme.typography.headlineSmall)
    Input(total, { total = it }, vm.label("Portions to cook", "Portions à cuisiner"))
    var showIngredients by rememberSaveable { mutableStateOf(false) }
    TextButton(onClick = { showIngredients = !showIngredients }) {
        Text(vm.label("Ingredients for this batch", "Ingrédients pour cette préparation"))
    }
    // The scale factor is planned portions over the recipe's own yield: planning 8 portions from a
    // yield of 4 doubles each line.
    if (showIngredients) IngredientRows(vm, recipe.array("lines").objects(), yield / recipe.getDouble("yield"))
    // Position of each meal within the week; leftovers must come after the cooking meal.
    val ordered = rows.map { it.optInt("day") * 4 + slots.indexOf(it.optString("slot")) }
    // The slot index comes from the slots list, so day 2 dinner ranks 2*4+2 = 10. A day 2 lunch
    // (9) as leftovers of it fails, because every later row must rank above the first and no two
    // rows may share a rank.
    var valid = yield > 0.0 && yield <= 100000.0 && used <= yield &&
        ordered.distinct().size == rows.size && ordered.drop(1).all { it > ordered.first() }
    var replacementNeeded = false
    // valid and replacementNeeded are also changed inside this loop, so they are only final after
    // the last row has been drawn.
    rows.forEachIndexed { index, row ->
        val day = row.getInt("day")
        val slot = row.getString("slot")
        Text(if (index == 0) vm.label("Cooking meal", "Repas cuisiné") else vm.label("Leftovers", "Restes"), style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Choose(
                vm.label("Day", "Jour"),
                day.toString(),
                (0..6).map { it.toString() to vm.week.plusDays(it.toLong()).format(DateTimeFormatter.ofPattern("EEE d MMM", vm.locale)) },
            ) { chosen -> occurrences = JSONArray(occurrences).put(index, row.put("day", chosen.toInt())).toString() }
            Choose(
                t(R.string.meal),
                slot,
                slots.map { it to t(slotLabel(it)) },
            ) { chosen -> occurrences = JSONArray(occurrences).put(index, row.put("slot", chosen)).toString() }
        }
        val existing = vm.meals.firstOrNull { it.optInt("day") == day && it.optString("slot") == slot }
        // Any existing meal in a chosen slot means the replace checkbox must be ticked before
        // saving, even when that meal may be overwritten.
        if (existing != null) replacementNeeded = true
        // Locked meals and meals belonging to a batch cannot be replaced.
        if (existing != null && (existing.optBoolean("locked") || existing.optString("batch").isNotBlank())) {
            valid = false
            Text(vm.label("This meal is occupied. Choose another slot.", "Ce repas est déjà planifié. Choisissez un autre créneau."))
        }
        val portions = row.getJSONObject("portions")
        var assigned = 0.0
        vm.adults.forEach { adult ->
            val id = adult.getString("id")
            val value = portions.optString(id).number()
            // Each adult's share must parse and lie between 0 and 1000. Only valid values add to
            // assigned.
            if (value == null || value !in 0.0..1000.0) valid = false else assigned += value
            Input(portions.optString(id), { chosen ->
                occurrences = JSONArray(occurrences).put(index, row.put("portions", portions.put(id, chosen))).toString()
            }, adult.getString("name"))
        }
        // Only adults who eat from this row contribute their diets. Every food in the recipe must
        // carry all of them, and a food missing from the catalog counts as having none.
        val diets = vm.adults.filter { (portions.optString(it.getString("id")).number() ?: 0.0) > 0.0 }
            .flatMap { it.array("diets").texts() }
        if (recipe.array("lines").objects().any { line -> !(vm.catalog.byId[line.optString("food")]?.array("diets")?.texts() ?: emptyList()).containsAll(diets) }) {
            valid = false; Text(t(R.string.diet_mismatch))
        }
        // A row with no portions given to anyone blocks saving.
        if (assigned <= 0.0) valid = false
        // The cooking row at index 0 has no remove button, so at least one row always remains.
        if (index > 0) TextButton(onClick = { occurrences = JSONArray(occurrences).apply { remove(index) }.toString() }) { Text(t(R.string.remove)) }
    }
    // 28 is seven days of four slots. A new leftover takes the last row's slot on the next day,
    // capped at day 6, so adding beyond day 6 repeats a rank and fails the distinct check until it
    // is changed.
    if (rows.size < 28) OutlinedButton(onClick = {
        val last = rows.lastOrNull()
        val targetDay = ((last?.optInt("day") ?: 0) + 1).coerceAtMost(6)
        val targetSlot = last?.optString("slot") ?: "dinner"
        occurrences = JSONArray(occurrences).put(JSONObject().put("day", targetDay).put("slot", targetSlot).put("portions", JSONObject().apply { vm.adults.forEach { put(it.getString("id"), 0.0) } })).toString()
    }) { Text(vm.label("Add leftover meal", "Ajouter un repas de restes")) }
    Text("${vm.label("Allocated", "Réparties")} · ${used.format(vm.locale)} / $total")
    if (replacementNeeded) Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = replace, onCheckedChange = { replace = it })
        Text(vm.label("Replace selected meals", "Remplacer les repas sélectionnés"))
    }
    if (error.isNotBlank()) Text(error)
    Button(
        onClick = {
            scope.launch {
                busy = true; error = ""
                val batch = UUID.randomUUID().toString()
                val week = vm.week.toString()
                val items = rows.mapIndexed { i, row ->
                    val portions = JSONObject().apply { vm.adults.forEach { profile -> val id = profile.getString("id"); put(id, number(row.getJSONObject("portions").getString(id))) } }
                    val day = row.getInt("day"); val slot = row.getString("slot")
                    // Only the first allocation carries the cooked amount.
                    val cooked = if (i == 0) yield else 0.0
                    // The item id comes from the week, day and slot. The row is extended with week,
                    // batch, recipe, cooked, locked = true and deleted = false. The third argument is
                    // the existing meal with the same day and slot as JSON text, or an empty string if
                    // there is none.
                    Item(slotId(week, day, slot), "slot", row.copy().put("portions", portions).put("week", week).put("batch", batch).put("recipe", recipe.getString("id")).put("cooked", cooked).put("locked", true).put("deleted", false), vm.meals.firstOrNull { it.optInt("day") == row.getInt("day") && it.optString("slot") == row.getString("slot") }?.toString().orEmpty())
                }
                // busy is cleared after both success and failure.
                saveBatchPlan(vm, items, done, errorState, busyState)
            }
        },
        enabled = valid && !busy && (!replacementNeeded || replace),
    ) { Text(vm.label("Add batch to week", "Ajouter à la semaine")) }
}
