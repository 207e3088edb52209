/*
 * The recipes tab: the starter and own recipes, searchable, each opening its sheet; an import
 * sheet for pasted or shared text, a link or a photo; recipe ZIP import and export through the
 * system's document picker; and the library tools over the matching recipes. Adding or editing a
 * recipe opens RecipeEditor.
 */
package studio.beldavan.nutraide

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
        if (uri != null) scope.launch {
            exportRecipeArchive(vm, uri, archiveMessage)
        }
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
        val lines = withContext(Dispatchers.Default) {
            runCatching {
                parseIncomingIngredients(incoming)
            }.getOrDefault("[]")
        }
        val recipe = blankRecipe()
        incoming.keys().forEach { if (it != "id" && it != "ingredients") recipe.put(it, incoming.get(it)) }
        draft.value = recipe.put("lines", JSONArray(lines)).toString()
        showImport.value = false
        // Cleared last: clearing it restarts this effect, which would cancel the steps above.
        vm.imported = null
    }
    // A starter recipe saved under its own id (e.g. by the library tools) shows once, as saved.
    val matching = vm.recipes.associateBy { it.optString("id") }.values.filter { recipe ->
        query.isBlank() || vm.title(recipe).contains(query.trim(), true) ||
            texts(array(recipe, "tags")).any { it.contains(query.trim(), true) } ||
            recipe.optString("book").contains(query.trim(), true)
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Input(query, { query = it }, t(R.string.find_recipe))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ draft.value = blankRecipe().toString() }) { Text(t(R.string.add_recipe)) }
            OutlinedButton({ showImport.value = true }) { Text(t(R.string.import_recipe)) }
            TextButton({ importZip.launch(arrayOf("application/zip")) }) { Text(vm.label("Import ZIP", "Importer un ZIP")) }
            TextButton({ exportZip.launch("recipes.zip") }) { Text(vm.label("Export ZIP", "Exporter en ZIP")) }
            TextButton(
                { tools = true },
                enabled = matching.isNotEmpty(),
            ) { Text(vm.label("Organize", "Organiser")) }
        }
        if (archiveMessage.value.isNotEmpty() && !showImport.value) Text(archiveMessage.value)
        if (matching.isEmpty()) {
            Empty(Icons.Outlined.MenuBook, vm.label("No recipe found", "Aucune recette trouvée"))
        } else {
            Spacer(Modifier.height(8.dp))
        }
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
                        t(R.string.yield_count, format(recipe.optDouble("yield"), vm.locale)) + " · " + t(slotLabel(recipe.optString("slot", "any"))) +
                            recipe.optString("book").let { if (it.isBlank()) "" else " · $it" },
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            HorizontalDivider()
        }
        Spacer(Modifier.height(20.dp))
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
        Spacer(Modifier.height(14.dp))
        HorizontalDivider()
        Spacer(Modifier.height(14.dp))
        Input(
            pasted.value,
            { pasted.value = it },
            vm.label("Ingredients, one a line", "Ingrédients, un par ligne"),
            single = false,
        )
        Button(
            onClick = { scope.launch { importPastedRecipe(vm, pasted, draft, showImport, archiveMessage) } },
            enabled = pasted.value.isNotBlank(),
        ) {
            Text(vm.label("Read ingredients", "Lire les ingrédients"))
        }
        if (archiveMessage.value.isNotEmpty()) Text(archiveMessage.value)
        TextButton({ showImport.value = false; draft.value = blankRecipe().toString() }) { Text(t(R.string.enter_manually)) }
    }
}

