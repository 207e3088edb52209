/*
 * Turns recipe JSON into display data: numbered steps merged with saved step details and optional
 * French text, ingredient names, amount placeholders in instructions, and composable ingredient
 * rows. Quantities are multiplied by a scale factor and formatted with the kitchen's locale.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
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
