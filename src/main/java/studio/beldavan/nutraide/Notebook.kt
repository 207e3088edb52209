/*
 * Turns recipe JSON into display data: numbered steps merged with saved step details and optional
 * French text, ingredient names, amount placeholders in instructions, and composable ingredient
 * rows. Quantities are multiplied by a scale factor and formatted with the kitchen's locale.
 */
package studio.beldavan.nutraide

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.text.TextUtils
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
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

// The member form that the cooking view and the grocery list call.
@JvmName("ingredientNameOf") fun Kitchen.ingredientName(line: JSONObject) = ingredientName(this, line)

// Replaces each {{amount:id}} placeholder with the scaled quantity of the matching ingredient line.
internal fun renderInstruction(vm: Kitchen, text: String, lines: List<JSONObject>, scale: Double) =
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
internal fun IngredientRows(vm: Kitchen, lines: List<JSONObject>, scale: Double) {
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

/*
 * Shows a recipe as a full-screen sheet whose body is notebookSheetContent, with the views kept in
 * the saveable `view` string. The back handler always returns to "book" before closing.
 */
@Composable
fun Notebook(
    vm: Kitchen, recipe: JSONObject, edit: () -> Unit, close: () -> Unit,
    openRelated: (String) -> Unit = {},
) {
    // Holds "book", "cook" or "batch". rememberSaveable
    // keeps the current view across configuration changes.
    val viewState = rememberSaveable { mutableStateOf("book") }
    var view by viewState
    // The details, the cooking view and the batch planner all read these lines.
    val lines = objects(recipe.array("lines"))
    val method = methodOf(recipe, vm.french)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Portions drives the quantities; every ingredient line scales off it.
    val portionsState = rememberSaveable { mutableStateOf(recipe.optString("yield")) }
    val shoppingState = rememberSaveable { mutableStateOf(false) }
    // Plain remember, so the message from the last grocery add is lost on configuration change,
    // while the shopping form's flag survives.
    val messageState = remember { mutableStateOf("") }

    // Back and the × return to the book first; only close the sheet from there.
    val back = { if (view == "book") close() else view = "book" }
    // The title is non-null asserted, so this throws if vm.title returns null while a sub-view is
    // open.
    Sheet((if (view == "book") vm.label("Recipe notebook", "Carnet de recette") else vm.title(recipe))!!, back) {
        notebookSheetContent(vm, recipe, method, lines, viewState, close, portionsState, scope, shoppingState, edit, context, messageState, openRelated)
    }
}

