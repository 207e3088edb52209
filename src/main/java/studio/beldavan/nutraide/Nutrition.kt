/*
 * Builds the lazy-list items for a weekly nutrition report held as JSON on the view model, showing
 * one selected adult. The report's daily entries give one calorie row per day. Each
 * caller-supplied row renders one nutrient: its status, its total against the target, missing
 * foods, limits, days over the upper limit and an optional recipe suggestion. Day offsets are
 * added to the week start to get weekday names in the view model's locale. The only write back is
 * the save button, which passes a meal to saveMeal with the suggested recipe set on it.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.time.format.DateTimeFormatter

import org.json.JSONObject

// The nutrition tab: the chosen adult's rows of the week's report. The choice starts on the first
// adult and falls back to it when the chosen one is gone.
@Composable
fun NutritionScreen(vm: Kitchen) {
    val chosen = rememberSaveable { mutableStateOf("") }
    val ids = vm.adults.map { it.optString("id") }
    val id = if (chosen.value in ids) chosen.value else ids.firstOrNull()
    val rows = objects(array(vm.report, "nutrients")).filter { it.optString("adult") == id }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        nutritionScreenItems(vm, rows, id, chosen)
    }
}

// List content of the nutrition screen: week and diner pickers, daily calories and per-nutrient rows.
private fun LazyListScope.nutritionScreenItems(
    vm: Kitchen,
    rows: List<JSONObject>,
    id: String?,
    chosen: MutableState<String>,
) {
    item {
        Heading(t(R.string.nutrition))
        WeekSwitcher(vm)
    }
    // Picking a diner writes its id into chosen, so the caller can recompose with that id; id is
    // asserted non-null here.
    item { Choose(t(R.string.diner), id!!, vm.adults.map { it.optString("id") to name(it) }) { chosen.value = it } }
    item {
        Subheading(t(R.string.daily_energy))
    }
    // Only daily entries whose adult field matches the selected id are kept, so with two adults
    // and seven days, seven rows remain.
    val daily = objects(array(vm.report, "daily")).filter { it.optString("adult") == id }
    for (timing in daily) item {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The day field is an offset from the week start, so day 2 in a week starting on
                // Monday shows Wednesday in full.
                Text(vm.week.plusDays(timing.optInt("day").toLong()).format(DateTimeFormatter.ofPattern("EEEE", vm.locale)))
                // An incomplete day still shows its summed kcal but adds the unknown marker after
                // it.
                Text(
                    format(timing.optDouble("kcal"), vm.locale) + " kcal" +
                        if (timing.optBoolean("incomplete")) " · ${t(R.string.unknown)}" else "",
                )
            }
        }
    item {
        Subheading(t(R.string.weekly_nutrition))
    }
    for (row in rows) {
        item {
            val code = row.getString("nutrient")
            val definition = vm.catalog.nutrients[code]
            // A nutrient code missing from the catalog is shown as the raw code; a known code
            // takes its French or English name.
            val label = if (definition == null) code else {
                definition.optString(if (vm.french) "fr" else "en")
            }
            // Any status outside the four known values is shown as unassessed.
            val status = when (row.optString("status")) {
                "unknown" -> R.string.unknown
                "low" -> R.string.low
                "met" -> R.string.met
                "high" -> R.string.high
                else -> R.string.unassessed
            }
            Subheading(label)
            // The target part is appended only when the target is positive, so a total of 40
            // against a target of 50 in g reads as 40 g / 50 g.
            Text(
                t(status) + " · " +
                    format(row.optDouble("total", 0.0), vm.locale) + " " +
                    row.optString("unit") +
                    if (row.optDouble("target", 0.0) > 0) {
                        " / " + format(row.optDouble("target"), vm.locale) + " " + row.optString("unit")
                    } else {
                        ""
                    },
            )
            val missed = texts(array(row, "missing"))
            if (missed.isNotEmpty()) Text(
                t(R.string.missing, missed.joinToString { vm.food(it) }),
                style = MaterialTheme.typography.bodySmall,
            )
            // A zero or absent value hides this line, and the same holds for the weekly range
            // below.
            val cap = row.optDouble("dailyUpper", 0.0)
            if (cap > 0.0) Text(
                t(R.string.daily_upper, format(cap, vm.locale), row.optString("unit")),
                style = MaterialTheme.typography.bodySmall,
            )
            val regulated = row.optDouble("rangeMax", 0.0)
            if (regulated > 0.0) Text(
                t(R.string.weekly_range, format(regulated, vm.locale), row.optString("unit")),
                style = MaterialTheme.typography.bodySmall,
            )
            val exceeded = array(row, "upperDays")
            if (exceeded.length() > 0) {
                // Each entry in upperDays is a day offset, shown as a short weekday name in a
                // comma-joined list.
                val days = (0 until exceeded.length()).joinToString {
                    vm.week.plusDays(exceeded.getInt(it).toLong())
                        .format(DateTimeFormatter.ofPattern("EEE", vm.locale))
                }
                Text(t(R.string.upper_days, days), style = MaterialTheme.typography.bodySmall)
            }
            val recipeId = row.optString("suggestion")
            val recipe = vm.recipes.firstOrNull { it.optString("id") == recipeId }
            // The suggestion appears only when its id matches a loaded recipe and the row gives a
            // day.
            if (recipe != null && row.has("suggestionDay")) {
                val day = row.getInt("suggestionDay")
                val slot = row.optString("suggestionSlot")
                Text(
                    t(R.string.suggested, vm.title(recipe)) + " · " +
                        vm.week.plusDays(day.toLong())
                            .format(DateTimeFormatter.ofPattern("EEEE", vm.locale)) +
                        " · " + t(slotLabel(slot)),
                    style = MaterialTheme.typography.bodySmall,
                )
                val meal = vm.meals.firstOrNull { it.optInt("day") == day && it.optString("slot") == slot }
                // The button is offered only for an existing meal in that day and slot that is not
                // locked and has a blank batch.
                if (meal != null && !meal.optBoolean("locked") && meal.optString("batch").isBlank()) {
                    TextButton(onClick = {
                        val copied = studio.beldavan.nutraide.copy(meal).put("recipe", recipe.getString("id"))
                        vm.saveMeal(day, slot, copied)
                    }) { Text(t(R.string.save)) }
                }
            }
            HorizontalDivider(modifier = Modifier.padding(top = 6.dp))
        }
    }
}
