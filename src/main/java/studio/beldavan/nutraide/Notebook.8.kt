/*
 * Renders a screen that splits one recipe into meal allocations, each with a day, a slot and
 * per-adult portions, then saves them as locked slot items. The allocation rows live in `saved` as
 * the text of a JSON array. Count, total, busy, error and replace are kept as separate saveable
 * values. Every edit parses that text, changes it and serializes it back, and `rows` is rebuilt
 * from it on each recomposition. The final button turns each row into an `Item`, sends all of them
 * through `vm.write` in a coroutine, and calls `done` only if the write succeeds.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun BatchPlanner(vm: Kitchen, recipe: JSONObject, done: () -> Unit, initialDay: Int = vm.today, initialSlot: String = "lunch", initialQuantity: String = "1") {
    val scope = rememberCoroutineScope()
    val defaultCount = number(initialQuantity).toInt()
    // Every adult starts with one portion in a new allocation.
    fun allocation(day: Int, slot: String) = json(
        "day" to day,
        "slot" to slot,
        "portions" to JSONObject().apply { vm.adults.forEach { put(it.getString("id"), 1.0) } }
    )
    val count = rememberSaveable { mutableStateOf(defaultCount.toString()) }
    val valid = number(count.value).toInt()
    // The `rememberSaveable` initializer runs only once, so the total starts as the allocation
    // count times `vm.portionsFor` and later changes to `count` do not recompute it.
    val total = rememberSaveable { mutableStateOf((valid * vm.portionsFor(recipe, vm.settings)).format()) }
    val saved = rememberSaveable {
        // The plan starts with a single allocation at the requested day and slot.
        mutableStateOf(JSONArray().put(allocation(initialDay, initialSlot)).toString())
    }
    fun update(i: Int, row: JSONObject) {
        // `JSONArray.put(index, value)` overwrites the element at `i`, so the row's position is
        // kept and the updated array text becomes the new saved state.
        saved.value = JSONArray(saved.value).put(i, row).toString()
    }
    val busy = rememberSaveable { mutableStateOf(false) }
    val error = rememberSaveable { mutableStateOf("") }
    // Each row object comes from a fresh parse, so calling `put` on a row changes nothing saved
    // until `update` stores it.
    val rows = (0 until JSONArray(saved.value).length()).map { JSONArray(saved.value).getJSONObject(it) }
    val amount = number(total.value)
    val replace = rememberSaveable { mutableStateOf(true) }
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Plan recipe batches", fontWeight = FontWeight.Bold, fontSize = 20.sp, modifier = Modifier.weight(1f))
            OutlinedButton(enabled = !busy.value, onClick = done) { Text("Close") }
        }
        listOf(
            if (replace.value) "Replace only this recipe's scheduled batch slots." else
                "Create a visible batch that is clearly marked uncooked.",
            "Prep footprint: ${totalText(total).trim().ifBlank { "1" }} portions. Each allocation is edited in portions."
        ).forEach { OnSurfaceLabel(it) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Replace scheduled slots", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(if (replace.value) "Yes" else "No")
            Switch(checked = replace.value, onCheckedChange = { replace.value = it })
        }
        AppField("Allocations", count.value) {
            // `((today + it) % 7 + 7) % 7` keeps the weekday index in 0..6 even if `today` is
            // negative. For example, `today` = 5 and `it` = 3 gives 8 % 7 = 1. The first three
            // letters of each of the next seven weekdays are passed to `clamp`.
            val days = (0..6).map { vm.weekday(((vm.today + it) % 7 + 7) % 7).take(3) }.joinToString(" ")
            count.value = BatchAllocations.clamp(it, days)
            // Editing the allocation count resets the total to "1.0".
            total.value = "1.0"
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The string from `equalTotal` is stored as both the total and the count. `sync` then
            // resizes `saved` to `equal.toInt()` rows, and any new rows are lunch on today.
            Button(enabled = !busy.value, onClick = { val equal = BatchAllocations.equalTotal(valid); total.value = equal; count.value = equal; saved.value = BatchAllocations.sync(saved.value, equal.toInt()) { allocation(vm.today, "lunch") } }) { Text("Divide equally") }
            // Appends a lunch allocation on the day after the last row, capped at day 6, so a last
            // day of 6 adds another row on day 6.
            Button(enabled = !busy.value, onClick = { saved.value = JSONArray(saved.value).put(allocation(minOf(rows.last().optInt("day") + 1, 6), "lunch")).toString() }) { Text("Add next day") }
        }
        // Editing the total recalculates the allocation count from the new text.
        AppField("Total portions", total.value) { total.value = it; count.value = BatchAllocations.count(it) }
        error.value.takeIf(String::isNotBlank)?.let { Text("Blocked: $it", color = MaterialTheme.colorScheme.error) }
        rows.forEachIndexed { i, row ->
            Surface(shape = StadiumShape, tonalElevation = 1.dp) {
                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Batch ${i + 1} at ${vm.weekday(row.optInt("day")).take(3)} ${row.optString("slot").replaceFirstChar { it.uppercase() }}", fontWeight = FontWeight.Bold)
                    // The day comes from the field through `toInt` and replaces the day in this
                    // row only.
                    AppField("Day number", row.optInt("day").toString(), ::number) { update(i, row.put("day", it.toInt())) }
                    androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { listOf("breakfast", "lunch", "dinner").forEach { slot -> FilterChip(selected = row.optString("slot") == slot, onClick = { update(i, row.put("slot", slot)) }, label = { Text(slot.replaceFirstChar(Char::uppercase)) }) } }
                    val portions = row.getJSONObject("portions")
                    // The adult's entry in the row's nested portions object is changed in place,
                    // and `update` then stores the whole row.
                    vm.adults.forEach { profile -> val id = profile.getString("id"); AppField("${profile.getString("name")} portions", portions.getString(id), ::number) { update(i, row.put("portions", portions.put(id, it))) } }
                    // Removing a row shifts every later allocation down one index.
                    TextButton(onClick = { saved.value = JSONArray(saved.value).apply { remove(i) }.toString() }) { Text("Remove allocation") }
                }
            }
        }
        // All items share one random batch id. `busy` is set before launching, which disables the
        // other buttons during the write. If the write fails, `busy` is cleared and a blocking
        // message is shown. If it succeeds, `done` closes the planner.
        Button(enabled = !busy.value, onClick = {
            val batch = UUID.randomUUID().toString()
            val week = vm.week.toString()
            val items = rows.mapIndexed { i, row ->
                val portions = JSONObject().apply { vm.adults.forEach { profile -> val id = profile.getString("id"); put(id, number(row.getJSONObject("portions").getString(id))) } }
                val day = row.getInt("day"); val slot = row.getString("slot")
                // Only the first allocation carries the cooked amount.
                val cooked = if (i == 0) amount else 0.0
                // The item id comes from the week, day and slot. The row is extended with week,
                // batch, recipe, cooked, locked = true and deleted = false. The third argument is
                // the existing meal with the same day and slot as JSON text, or an empty string if
                // there is none.
                Item(slotId(week, day, slot), "slot", row.copy().put("portions", portions).put("week", week).put("batch", batch).put("recipe", recipe.getString("id")).put("cooked", cooked).put("locked", true).put("deleted", false), vm.meals.firstOrNull { it.optInt("day") == row.getInt("day") && it.optString("slot") == row.getString("slot") }?.toString().orEmpty())
            }
            busy.value = true
            scope.launch { try { vm.write(items); done() } catch (_: Exception) { error.value = "Batch not saved."; busy.value = false } }
        }) { Text(if (busy.value) "Planning" else "Replace and plan") }
    }
}
