/*
 * The recipe editor: title, yield, meal, ingredient lines matched to catalogue foods, steps with
 * timers, source, cover photo and step photos, saved through SaveRecipe or SaveRecipeWithPhoto.
 */
package studio.beldavan.nutraide

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Objects that already hold an "id" keep it, so reopening a saved recipe keeps the ids that
 * {{amount:id}} placeholders and step photos point at. The others get a fresh random UUID string.
 */
private fun withIds(list: List<JSONObject>) = list.map { if (it.has("id")) it else it.put("id", UUID.randomUUID().toString()) }

// Rewrites one field of the JSON array held as text in state, e.g. a line's quantity or a step's text.
private fun MutableState<String>.edit(index: Int, key: String, value: Any?) {
    // Parses the whole array, changes one object and serialises it again, so the state stays a
    // String that rememberSaveable can keep. The index must lie inside the array, or getJSONObject
    // throws. A null value makes org.json drop the key, which the step photo discard relies on.
    this.value = JSONArray(this.value).apply { getJSONObject(index).put(key, value) }.toString()
}

/**
 * Edits a recipe's title, yield, meal, ingredient lines, steps, source, cover photo and step photos.
 * Lines and steps are held as JSON text; each keeps an id, which {{amount:id}} placeholders and
 * attachStepPhoto use. A line not matched to a catalogue food leaves the recipe a draft, which the
 * planner skips. The recipe is saved with its photo when a new one was chosen.
 */
@Composable
fun RecipeEditor(vm: Kitchen, recipe: JSONObject, close: () -> Unit) {
    // Runs the suspend calls to attachStepPhoto and the save functions from click and picker
    // callbacks.
    val scope = rememberCoroutineScope()
    var title by rememberSaveable { mutableStateOf(recipe.optString("title")) }
    var portions by rememberSaveable { mutableStateOf(recipe.optString("yield")) }
    // A recipe without a slot starts at "any", the first choice offered by the meal selector.
    var slot by rememberSaveable { mutableStateOf(recipe.optString("slot", "any")) }
    var source by rememberSaveable { mutableStateOf(recipe.optString("source")) }
    // Ingredient lines and steps are held as JSON text, each object carrying an id, because
    // rememberSaveable can keep a String but not a JSONArray.
    val lines = rememberSaveable { mutableStateOf(array(withIds(objects(array(recipe, "lines")))).toString()) }
    val method = rememberSaveable { mutableStateOf(array(withIds(methodOf(recipe, false))).toString()) }
    // Id of the step whose photo is being picked. It is set before the picker launches because the
    // picker's result callback only receives a Uri.
    val photoStep = rememberSaveable { mutableStateOf("") }
    val photoError = rememberSaveable { mutableStateOf("") }
    // Set to true when Save is clicked. While true it disables the Save button and every step's
    // photo button.
    val saving = rememberSaveable { mutableStateOf(false) }
    // Removing the cover drops both the private photo and a bundled or imported image.
    var discarded by rememberSaveable { mutableStateOf(false) }
    // Uri of a newly picked cover, kept as a string so it survives recreation. Empty means no new
    // pick.
    var selected by rememberSaveable { mutableStateOf("") }
    // A cancelled picker returns null, which leaves any earlier pick as it was.
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) selected = uri.toString() }
    val pickStep = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { attachStepPhoto(vm, uri, saving, method, photoStep, photoError) }
    }
    // Both lists are parsed again on every recomposition, and the edit lambdas below address their
    // objects by index into the same text.
    val rows = JSONArray(lines.value).objects()
    val steps = JSONArray(method.value).objects()
    Sheet(vm.title(recipe).ifBlank { t(R.string.add_recipe) }, close) {
        Input(title, { title = it }, t(R.string.title))
        Input(portions, { portions = it }, t(R.string.recipe_yield))
        Choose(t(R.string.meal), slot, listOf("any", "breakfast", "lunch", "dinner", "snack").map { it to t(slotLabel(it)) }) { slot = it }
        // The existing cover still shows after a new one is picked. Only the text on the next line
        // tells the user about the new choice.
        if (!discarded) RecipeImage(vm, recipe, Modifier.size(120.dp, 90.dp))
        if (selected.isNotEmpty()) Text(vm.label("New photo chosen", "Nouvelle photo choisie"))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // && binds tighter than ||, so a photo counts as chosen when there is a new pick, or
            // when the recipe's own photo or image is kept. With discarded true and nothing picked
            // the result is false, so the discard button disappears.
            val chosen = selected.isNotEmpty() || !discarded && (recipe.optString("photo") + recipe.optString("image")).isNotEmpty()
            TextButton(onClick = {
                pickCover.launch("image/*")
            }) { Text(t(if (chosen) R.string.recipe_photo_replace else R.string.recipe_photo_add)) }
            // Discarding also forgets a cover picked in this session.
            if (chosen) TextButton({ discarded = true; selected = "" }) { Text(t(R.string.recipe_photo_discard)) }
        }
        Spacer(Modifier.height(16.dp))
        Text(t(R.string.ingredients), style = MaterialTheme.typography.titleMedium)
        rows.forEachIndexed { index, line ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Input(line.optString("qty"), { lines.edit(index, "qty", it) }, t(R.string.quantity), Modifier.weight(1f))
                Input(line.optString("unit"), { lines.edit(index, "unit", it) }, t(R.string.unit), Modifier.weight(1f))
            }
            // Typing a new name drops the food matched to the old one.
            Input(line.optString("text"), { lines.edit(index, "text", it); lines.edit(index, "food", "") }, t(R.string.name))
            val food = line.optString("food")
            if (food.isNotBlank()) {
                Text(vm.food(food), style = MaterialTheme.typography.labelMedium)
            } else {
                // An unmatched line offers the catalogue foods whose name holds its text.
                val names = vm.catalog.foods.filter { vm.food(it.getString("id")).contains(line.optString("text").trim(), true) }
                if (line.optString("text").isNotBlank()) FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Only the first four matches are offered, in catalogue order.
                    names.take(4).forEach {
                        TextButton({ lines.edit(index, "food", it.getString("id")) }) { Text(vm.food(it.getString("id"))) }
                    }
                }
            }
            TextButton({ lines.value = JSONArray(lines.value).apply { remove(index) }.toString() }) { Text(t(R.string.remove)) }
            HorizontalDivider()
        }
        // A new line has an empty name and no food, so it counts as unmatched and marks the recipe
        // a draft until a food is picked.
        OutlinedButton({ lines.value = JSONArray(lines.value).put(json("id" to UUID.randomUUID().toString(), "text" to "", "qty" to "", "unit" to "g")).toString() }) {
            Text(t(R.string.add_ingredient))
        }
        Spacer(Modifier.height(16.dp))
        Text(t(R.string.steps), style = MaterialTheme.typography.titleMedium)
        steps.forEachIndexed { index, step ->
            Input(step.optString("text"), { method.edit(index, "text", it) }, "${index + 1}.", single = false)
            Input(
                step.optString("minutes"),
                { method.edit(index, "minutes", it) },
                vm.label("Timer (minutes)", "Minuteur (minutes)"),
            )
            RecipeImage(vm, step, Modifier.size(120.dp, 90.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A step shows Replace and Discard only when its "photo" field is non-empty.
                val photo = step.optString("photo").isNotEmpty()
                TextButton(onClick = {
                    photoStep.value = step.getString("id")
                    pickStep.launch("image/*")
                }, enabled = !saving.value) {
                    Text(t(if (photo) R.string.recipe_photo_replace else R.string.recipe_photo_add))
                }
                // Writing null removes the "photo" key from that step.
                if (photo) TextButton({ method.edit(index, "photo", null) }) { Text(t(R.string.recipe_photo_discard)) }
                TextButton({ method.value = JSONArray(method.value).apply { remove(index) }.toString() }) { Text(t(R.string.remove)) }
            }
        }
        OutlinedButton({ method.value = JSONArray(method.value).put(json("id" to UUID.randomUUID().toString(), "text" to "")).toString() }) {
            Text(vm.label("Add step", "Ajouter une étape"))
        }
        Spacer(Modifier.height(12.dp))
        Input(source, { source = it }, t(R.string.source))
        // Any line without a food makes the save write draft as true. With no lines at all, any
        // returns false and the recipe is not a draft.
        val unmatched = rows.any { it.optString("food").isBlank() }
        if (unmatched) Text(t(R.string.match_required), style = MaterialTheme.typography.labelMedium)
        // Photo saves report a recipe_photo code, the other saves a sentence.
        val error = photoError.value
        if (error.isNotEmpty()) Text(
            if (error.startsWith("recipe_photo")) t(reason(error)) else error,
            color = MaterialTheme.colorScheme.error,
        )
        // Parsed from the typed yield. Both null and values of zero or below disable Save, so "0"
        // and "abc" block saving while "2.5" allows it.
        val yieldValue = number(portions)
        // On click, steps with blank text are dropped and their minutes are parsed to an Int or
        // null. Each line's qty becomes a number, with 0.0 when it does not parse, so "abc" is
        // saved as 0.0. The "steps" field gets the plain texts and "method" gets the full step
        // objects.
        Button(
            onClick = {
                saving.value = true
                photoError.value = ""
                val kept = steps.filter { it.optString("text").isNotBlank() }.map { it.put("minutes", number(it.optString("minutes"))?.toInt()) }
                val stepTexts = kept.map { it.optString("text") }
                val fields = copy(recipe).put("title", title.trim()).put("yield", yieldValue).put("slot", slot).put("source", source.trim())
                    .put("lines", array(rows.map { it.put("qty", number(it.optString("qty")) ?: 0.0) }))
                    .put("steps", JSONArray(stepTexts)).put("method", array(kept)).put("draft", unmatched)
                // The store keeps a field left out, so cleared fields are written blank. Translations of a
                // changed title or changed steps no longer match them.
                if (title.trim() != recipe.optString("title") && recipe.has("titleFr")) fields.put("titleFr", "")
                if (stepTexts != texts(array(recipe, "steps")) && recipe.has("stepsFr")) fields.put("stepsFr", JSONArray())
                if (discarded) fields.put("photo", "").put("image", "")
                scope.launch {
                    // Only a cover picked in this session goes through saveRecipeWithPhoto. Both
                    // paths receive close, photoError and saving, so the save functions report
                    // their own errors.
                    if (selected.isNotEmpty()) {
                        saveRecipeWithPhoto(vm, fields, Uri.parse(selected), close, photoError, saving)
                    } else {
                        saveRecipe(vm, fields, close, photoError, saving)
                    }
                }
            },
            enabled = !saving.value && title.isNotBlank() && yieldValue != null && yieldValue > 0,
        ) { Text(t(R.string.save)) }
    }
}
