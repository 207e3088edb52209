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
