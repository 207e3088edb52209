/*
 * Builds parts of a recipe notebook screen in Compose: an overflow menu with grocery, share and
 * print entries, a dialog that turns a recipe's ingredient lines into scaled grocery items, a
 * nutrition dialog, and the numbered method steps. The caller owns the MutableState flags. The
 * grocery menu entry sets shopping to true, and ShoppingDialog sets it back to false on dismiss,
 * on Done, or after saving. Every label comes from vm.label with an English and a French string.
 * Recipe data is read directly from JSONObject fields such as "yield", "method", "grams" and
 * "unit".
 */
package studio.beldavan.nutraide

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds the context, Kitchen and recipe that the print entry passes in for its off-screen page.
 */
class NotebookWebViewClient(
    private val context: Context,
    private val vm: Kitchen,
    private val recipe: JSONObject
) : WebViewClient()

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
private fun ShoppingDialog(recipe: JSONObject, lines: List<JSONObject>, vm: Kitchen, shopping: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    val qty = remember { mutableStateOf("1") }
    val message = remember { mutableStateOf<String?>(null) }
    // Keeps each existing grocery item's checked flag by looking it up with the same name-and-unit
    // key. Lines that share a key merge into one item whose grams are summed, then multiplied by
    // factor. For example, flour lines of 100 and 50 with factor 0.5 become one item of 75. A
    // blank unit is stored as null.
    fun addShoppingItems(lines: List<JSONObject>, factor: Double) {
        scope.launch {
            val existing = vm.shopping().values.associate {
                shoppingKey(it.name, it.unit) to it.checked
            }
            val items = lines.groupBy {
                shoppingKey(ingredientName(vm, it), it.getString("unit"))
            }.map { (_, group) ->
                val line = group.first()
                ShoppingItem(
                    ingredientName(vm, line),
                    group.sumOf { it.getDouble("grams") } * factor,
                    line.optString("unit").ifBlank { null },
                    existing[shoppingKey(ingredientName(vm, line), line.getString("unit"))]
                        ?: false
                )
            }
            vm.saveShopping(items)
            shopping.value = false
            message.value = vm.label("Added to groceries", "Ajouté aux courses")
        }
    }

    // The dialog has two states driven by message: while it is null, it shows the quantity field
    // with Add and All; once it is set, it shows the message with Done.
    AlertDialog(
        onDismissRequest = { shopping.value = false },
        confirmButton = {
            if (message.value == null) {
                Row {
                    // The factor is the typed quantity divided by the recipe yield. Typing 2 for a
                    // yield of 4 gives 0.5, which halves every amount. All uses 1.0, which adds
                    // the recipe as written.
                    TextButton(onClick = {
                        addShoppingItems(lines, qty.value.toDoubleOrNull()!! / recipe.getDouble("yield"))
                    }) { Text(vm.label("Add", "Ajouter")) }
                    TextButton(onClick = { addShoppingItems(lines, 1.0) }) {
                        Text(vm.label("All", "Tout"))
                    }
                }
            } else {
                Button(onClick = { shopping.value = false }) { Text(vm.label("Done", "Fait")) }
            }
        },
        title = { Text(vm.label("Add to groceries", "Ajouter aux courses")) },
        text = {
            if (message.value != null) {
                Text(message.value!!)
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(vm.label("Add ", "Ajouter "))
                    OutlinedTextField(
                        value = qty.value,
                        onValueChange = { qty.value = it },
                        singleLine = true,
                        textStyle = MonoSmall,
                        modifier = Modifier.widthIn(min = 0.dp, max = 90.dp)
                    )
                    Text(RecipeYieldText(vm, recipe))
                }
            }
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
