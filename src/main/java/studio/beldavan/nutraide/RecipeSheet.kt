/*
 * Renders the body of a recipe sheet from a JSON recipe, choosing a cooking view, a batch planner
 * or a details view from the string held in viewState. The details view reads recipe fields with
 * opt accessors, so missing keys fall back to defaults instead of throwing. It builds a plain-text
 * copy of the recipe for the share menu, and offers a shopping-portions form that hands a checked
 * count to addShoppingAction. Ingredients and method sit side by side when the sheet is at least
 * 640 dp wide, and behind filter chips when it is narrower. Nutrition is loaded only once the user
 * expands it, and loading restarts whenever the recipe's JSON changes.
 */
package studio.beldavan.nutraide

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import android.content.Intent
import android.text.TextUtils
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import android.content.SharedPreferences
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.content.edit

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
