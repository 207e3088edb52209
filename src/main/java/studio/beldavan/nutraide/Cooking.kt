/*
 * Cooking shows one recipe step at a time and saves progress per recipe id in a private
 * SharedPreferences file: the current step, the set of ticked ingredients and one timer deadline
 * per step. The portions field sets a scale of portions divided by the recipe yield, which resizes
 * both the instruction text and the ingredient quantities. An optional pan diameter rewrites the
 * portions from the ratio of pan areas. A launched effect refreshes the clock while a deadline is
 * still ahead, and the last step clears every step's timer before calling finish.
 */
package studio.beldavan.nutraide

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import kotlinx.coroutines.delay
import org.json.JSONObject
import android.content.SharedPreferences
import androidx.compose.foundation.layout.size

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
                        "${vm.ingredientName(line)} · " +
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
                // The saved step and ticks go too, so cooking the recipe again starts afresh.
                prefs.edit { remove("$recipeId.step").remove("$recipeId.checked") }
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
