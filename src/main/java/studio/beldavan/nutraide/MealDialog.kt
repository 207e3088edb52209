/*
 * The planner's dialog for one meal slot, opened from PlannerScreen.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.json.JSONObject

/**
 * Adds or edits the meal in one slot: a recipe found by title, portions per adult, and the batch it
 * belongs to with the servings cooked that day (zero or blank means leftovers). Saving goes through
 * saveMeal; removing marks the slot record deleted and clears its lock and batch.
 */
@Composable internal fun MealDialog(vm: Kitchen, day: Int, slot: String, meal: JSONObject?, close: () -> Unit) {
    var recipe by remember { mutableStateOf(meal?.optString("recipe").orEmpty()) }
    var query by remember { mutableStateOf("") }
    val shares = meal?.optJSONObject("portions")
    // A new meal starts with one portion per adult.
    val portions = remember {
        vm.adults.map {
            if (shares == null) {
                mutableStateOf("1")
            } else {
                mutableStateOf(format(shares.optDouble(it.optString("id"), 0.0), Locale.ROOT))
            }
        }
    }
    var batch by remember { mutableStateOf(meal?.optString("batch").orEmpty()) }
    // Zero or no servings cooked starts the field blank: the meal is leftovers.
    val servings = meal?.optDouble("cooked", 0.0) ?: 0.0
    var cooked by remember {
        if (servings > 0) {
            mutableStateOf(format(servings, Locale.ROOT))
        } else {
            mutableStateOf("")
        }
    }
    val found = vm.recipes.filter { !it.optBoolean("draft") && vm.title(it).contains(query.trim(), ignoreCase = true) }
    Sheet(t(slotLabel(slot)), close) {
        Input(query, { query = it }, t(R.string.find_recipe))
        found.forEach {
            FilterChip(
                it.optString("id") == recipe,
                { recipe = it.optString("id") },
                { Text(vm.title(it)) },
            )
        }
        Spacer(Modifier.height(12.dp))
        Subheading(t(R.string.portions))
        vm.adults.forEachIndexed { index, adult -> NumberField(portions[index].value, { portions[index].value = it }, name(adult)) }
        Spacer(Modifier.height(14.dp))
        Intro(t(R.string.batch_hint))
        Input(batch, { batch = it }, t(R.string.batch))
        NumberField(cooked, { cooked = it }, t(R.string.servings_cooked))
        Spacer(Modifier.height(20.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Button(
                onClick = {
                    val shared = JSONObject()
                    vm.adults.forEachIndexed { index, adult -> shared.put(adult.optString("id"), number(portions[index].value) ?: 0.0) }
                    val fields = copy(meal ?: JSONObject()).put("recipe", recipe).put("portions", shared)
                    vm.saveMeal(day, slot, fields.put("batch", batch.trim()).put("cooked", number(cooked) ?: 0.0))
                    close()
                },
                enabled = recipe.isNotEmpty() && !vm.working,
            ) { Text(t(R.string.save)) }
            // Removing marks the slot record deleted, the record idiom Store.kt uses. Store merges a
            // record field by field, so the lock and the batch are cleared too: the next meal
            // written into this slot starts plain.
            if (meal != null) TextButton(
                onClick = {
                    val cleared = json("deleted" to true, "locked" to false, "batch" to "", "cooked" to 0.0)
                    vm.edit(listOf(Item(slotId(vm.week.toString(), day, slot), "slot", cleared)))
                    close()
                },
            ) { Text(t(R.string.remove)) }
        }
    }
}

// A one-line field that opens the number keyboard, for portions and servings.
@Composable private fun NumberField(value: String, change: (String) -> Unit, label: String) {
    OutlinedTextField(
        value,
        change,
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}
