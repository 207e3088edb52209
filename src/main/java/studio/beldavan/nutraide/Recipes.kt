/*
 * The recipes tab: the starter and own recipes, searchable, each opening its sheet; an import
 * sheet for pasted or shared text, a link or a photo; recipe ZIP import and export through the
 * system's document picker; the library tools over the matching recipes; and the recipe editor
 * with its cover and step photos.
 */
package studio.beldavan.nutraide

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// A new recipe: a fresh id, two portions for any meal, and no lines or steps yet.
fun blankRecipe(): JSONObject = json(
    "id" to UUID.randomUUID().toString(),
    "title" to "",
    "yield" to 2,
    "slot" to "any",
    "lines" to JSONArray(),
    "steps" to JSONArray(),
    "method" to JSONArray(),
)

internal suspend fun parsePastedLines(text: String) = parsePastedIngredients(mutableStateOf(text))

@Composable
fun RecipesScreen(vm: Kitchen, shared: String, clearShared: () -> Unit) {
    val scope = rememberCoroutineScope()
    var query by rememberSaveable { mutableStateOf("") }
    var opened by rememberSaveable { mutableStateOf("") }
    var tools by rememberSaveable { mutableStateOf(false) }
    var link by rememberSaveable { mutableStateOf("") }
    // The recipe JSON open in the editor; empty while the editor is closed.
    val draft = rememberSaveable { mutableStateOf("") }
    val showImport = rememberSaveable { mutableStateOf(false) }
    val pasted = rememberSaveable { mutableStateOf("") }
    val archiveMessage = rememberSaveable { mutableStateOf("") }
    val exportZip = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) scope.launch { exportRecipeArchive(vm, uri, archiveMessage) }
    }
    val importZip = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importRecipeArchive(vm, uri, archiveMessage) }
    }
    val importPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.importPhoto(uri)
    }
    // Text shared from another app opens the import sheet with the text pasted in.
    LaunchedEffect(shared) {
        if (shared.isNotEmpty()) {
            pasted.value = shared
            showImport.value = true
            clearShared()
        }
    }
    // A draft the server read from a link or a photo opens in the editor, its ingredients parsed.
    LaunchedEffect(vm.imported) {
        val incoming = vm.imported ?: return@LaunchedEffect
        vm.imported = null
        val lines = withContext(Dispatchers.Default) { runCatching { parseIncomingIngredients(incoming) }.getOrDefault("[]") }
        val recipe = blankRecipe()
        incoming.keys().forEach { if (it != "id" && it != "ingredients") recipe.put(it, incoming.get(it)) }
        draft.value = recipe.put("lines", JSONArray(lines)).toString()
        showImport.value = false
    }
    // A starter recipe saved under its own id (e.g. by the library tools) shows once, as saved.
    val matching = vm.recipes.associateBy { it.optString("id") }.values.filter { recipe ->
        query.isBlank() || vm.title(recipe).contains(query.trim(), true) ||
            texts(array(recipe, "tags")).any { it.contains(query.trim(), true) }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Input(query, { query = it }, t(R.string.find_recipe))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ draft.value = blankRecipe().toString() }) { Text(t(R.string.add_recipe)) }
            OutlinedButton({ showImport.value = true }) { Text(t(R.string.import_recipe)) }
            TextButton({ importZip.launch(arrayOf("application/zip")) }) { Text(vm.label("Import ZIP", "Importer un ZIP")) }
            TextButton({ exportZip.launch("recipes.zip") }) { Text(vm.label("Export ZIP", "Exporter en ZIP")) }
            TextButton({ tools = true }, enabled = matching.isNotEmpty()) { Text(vm.label("Organize", "Organiser")) }
        }
        if (archiveMessage.value.isNotEmpty() && !showImport.value) Text(archiveMessage.value)
        if (matching.isEmpty()) Empty(Icons.Outlined.MenuBook, vm.label("No recipe found", "Aucune recette trouvée"))
        matching.forEach { recipe ->
            Row(
                Modifier.fillMaxWidth().heightIn(min = 56.dp)
                    .clickable(onClickLabel = t(R.string.open_recipe)) { opened = recipe.getString("id") },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                RecipeImage(vm, recipe, Modifier.size(56.dp, 48.dp))
                Column(Modifier.weight(1f)) {
                    Text(vm.title(recipe), style = MaterialTheme.typography.titleMedium)
                    Text(
                        t(R.string.yield_count, format(recipe.optDouble("yield"), vm.locale)) + " · " + t(slotLabel(recipe.optString("slot", "any"))),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            HorizontalDivider()
        }
    }
    vm.recipes.firstOrNull { it.optString("id") == opened }?.let { recipe ->
        // A starter recipe is edited as a copy under a new id; the user's own recipes in place.
        val edit = {
            val starter = vm.starter.any { it.optString("id") == recipe.optString("id") }
            draft.value = copy(recipe).apply { if (starter) put("id", UUID.randomUUID().toString()) }.toString()
            opened = ""
        }
        key(opened) { Notebook(vm, recipe, edit, { opened = "" }) { opened = it } }
    }
    if (draft.value.isNotEmpty()) key(draft.value) { RecipeEditor(vm, JSONObject(draft.value)) { draft.value = "" } }
    if (tools) LibraryTools(vm, matching) { tools = false }
    if (showImport.value) Sheet(t(R.string.import_recipe), { showImport.value = false }) {
        Input(link, { link = it }, t(R.string.recipe_url))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ vm.importLink(link) }, enabled = link.isNotBlank() && !vm.importing) { Text(t(R.string.fetch)) }
            OutlinedButton({ importPhoto.launch("image/*") }, enabled = !vm.importing) { Text(t(R.string.choose_photo)) }
        }
        HorizontalDivider()
        Input(pasted.value, { pasted.value = it }, vm.label("Ingredients, one a line", "Ingrédients, un par ligne"), single = false)
        Button({ scope.launch { importPastedRecipe(vm, pasted, draft, showImport, archiveMessage) } }, enabled = pasted.value.isNotBlank()) {
            Text(vm.label("Read ingredients", "Lire les ingrédients"))
        }
        if (archiveMessage.value.isNotEmpty()) Text(archiveMessage.value)
        TextButton({ showImport.value = false; draft.value = blankRecipe().toString() }) { Text(t(R.string.enter_manually)) }
    }
}

private fun withIds(list: List<JSONObject>) = list.map { if (it.has("id")) it else it.put("id", UUID.randomUUID().toString()) }

// Rewrites one field of the JSON array held as text in state, e.g. a line's quantity or a step's text.
private fun MutableState<String>.edit(index: Int, key: String, value: Any?) {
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
    val scope = rememberCoroutineScope()
    var title by rememberSaveable { mutableStateOf(recipe.optString("title")) }
    var portions by rememberSaveable { mutableStateOf(recipe.optString("yield")) }
    var slot by rememberSaveable { mutableStateOf(recipe.optString("slot", "any")) }
    var source by rememberSaveable { mutableStateOf(recipe.optString("source")) }
    val lines = rememberSaveable { mutableStateOf(array(withIds(objects(array(recipe, "lines")))).toString()) }
    val method = rememberSaveable { mutableStateOf(array(withIds(methodOf(recipe, false))).toString()) }
    val photoStep = rememberSaveable { mutableStateOf("") }
    val photoError = rememberSaveable { mutableStateOf("") }
    val saving = rememberSaveable { mutableStateOf(false) }
    // Removing the cover drops both the private photo and a bundled or imported image.
    var discarded by rememberSaveable { mutableStateOf(false) }
    var selected by rememberSaveable { mutableStateOf("") }
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) selected = uri.toString() }
    val pickStep = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { attachStepPhoto(vm, uri, saving, method, photoStep, photoError) }
    }
    val rows = JSONArray(lines.value).objects()
    val steps = JSONArray(method.value).objects()
    Sheet(vm.title(recipe).ifBlank { t(R.string.add_recipe) }, close) {
        Input(title, { title = it }, t(R.string.title))
        Input(portions, { portions = it }, t(R.string.recipe_yield))
        Choose(t(R.string.meal), slot, listOf("any", "breakfast", "lunch", "dinner", "snack").map { it to t(slotLabel(it)) }) { slot = it }
        if (!discarded) RecipeImage(vm, recipe, Modifier.size(120.dp, 90.dp))
        if (selected.isNotEmpty()) Text(vm.label("New photo chosen", "Nouvelle photo choisie"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val chosen = selected.isNotEmpty() || !discarded && (recipe.optString("photo") + recipe.optString("image")).isNotEmpty()
            TextButton({ pickCover.launch("image/*") }) { Text(t(if (chosen) R.string.recipe_photo_replace else R.string.recipe_photo_add)) }
            if (chosen) TextButton({ discarded = true; selected = "" }) { Text(t(R.string.recipe_photo_discard)) }
        }
        Text(t(R.string.ingredients), style = MaterialTheme.typography.titleMedium)
        rows.forEachIndexed { index, line ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Input(line.optString("qty"), { lines.edit(index, "qty", it) }, t(R.string.quantity), Modifier.weight(1f))
                Input(line.optString("unit"), { lines.edit(index, "unit", it) }, t(R.string.unit), Modifier.weight(1f))
            }
            // Typing a new name drops the food matched to the old one.
            Input(line.optString("text"), { lines.edit(index, "text", it); lines.edit(index, "food", "") }, t(R.string.name))
            val food = line.optString("food")
            if (food.isNotBlank()) Text(vm.food(food), style = MaterialTheme.typography.labelMedium)
            else if (line.optString("text").isNotBlank()) FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                vm.catalog.foods.filter { vm.food(it.getString("id")).contains(line.optString("text").trim(), true) }.take(4).forEach {
                    TextButton({ lines.edit(index, "food", it.getString("id")) }) { Text(vm.food(it.getString("id"))) }
                }
            }
            TextButton({ lines.value = JSONArray(lines.value).apply { remove(index) }.toString() }) { Text(t(R.string.remove)) }
            HorizontalDivider()
        }
        OutlinedButton({ lines.value = JSONArray(lines.value).put(json("id" to UUID.randomUUID().toString(), "text" to "", "qty" to "", "unit" to "g")).toString() }) {
            Text(t(R.string.add_ingredient))
        }
        Text(t(R.string.steps), style = MaterialTheme.typography.titleMedium)
        steps.forEachIndexed { index, step ->
            Input(step.optString("text"), { method.edit(index, "text", it) }, "${index + 1}.", single = false)
            Input(step.optString("minutes"), { method.edit(index, "minutes", it) }, vm.label("Timer (minutes)", "Minuteur (minutes)"))
            RecipeImage(vm, step, Modifier.size(120.dp, 90.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val photo = step.optString("photo").isNotEmpty()
                TextButton({ photoStep.value = step.getString("id"); pickStep.launch("image/*") }, enabled = !saving.value) {
                    Text(t(if (photo) R.string.recipe_photo_replace else R.string.recipe_photo_add))
                }
                if (photo) TextButton({ method.edit(index, "photo", null) }) { Text(t(R.string.recipe_photo_discard)) }
                TextButton({ method.value = JSONArray(method.value).apply { remove(index) }.toString() }) { Text(t(R.string.remove)) }
            }
        }
        OutlinedButton({ method.value = JSONArray(method.value).put(json("id" to UUID.randomUUID().toString(), "text" to "")).toString() }) {
            Text(vm.label("Add step", "Ajouter une étape"))
        }
        Input(source, { source = it }, t(R.string.source))
        val unmatched = rows.any { it.optString("food").isBlank() }
        if (unmatched) Text(t(R.string.match_required), style = MaterialTheme.typography.labelMedium)
        // Photo saves report a recipe_photo code, the other saves a sentence.
        val error = photoError.value
        if (error.isNotEmpty()) Text(if (error.startsWith("recipe_photo")) t(reason(error)) else error, color = MaterialTheme.colorScheme.error)
        val yieldValue = number(portions)
        Button({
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
                if (selected.isNotEmpty()) saveRecipeWithPhoto(vm, fields, Uri.parse(selected), close, photoError, saving)
                else saveRecipe(vm, fields, close, photoError, saving)
            }
        }, enabled = !saving.value && title.isNotBlank() && yieldValue != null && yieldValue > 0) { Text(t(R.string.save)) }
    }
}
