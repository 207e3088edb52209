/*
 * Lets the user spread one cooking of a recipe over the week. The first row is the meal where the
 * recipe is cooked, and later rows are leftover meals; each row has a day, a slot and portions per
 * adult. The rows live as a JSON string in saveable state and are reparsed on every recomposition.
 * Each edit writes a fresh string back, which triggers the next pass. Validity is rebuilt on each
 * pass and, together with the replace checkbox, gates the save button, which turns every row into
 * a slot record of one batch and saves them together through saveBatchPlan.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.util.UUID
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.content.edit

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
                Modifier.weight(1f),
            ) { chosen -> occurrences = JSONArray(occurrences).put(index, row.put("day", chosen.toInt())).toString() }
            Choose(
                t(R.string.meal),
                slot,
                slots.map { it to t(slotLabel(it)) },
                Modifier.weight(1f),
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
