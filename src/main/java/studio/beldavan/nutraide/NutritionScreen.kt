/*
 * The nutrition tab: a list of the chosen adult's rows of the week's report.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.dp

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
