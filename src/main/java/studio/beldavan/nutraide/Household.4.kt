/*
 * Builds an adult profile from editor state and saves it, and draws the weekly grocery list.
 * profileEditorSave starts from a copy of the stored profile JSON, overwrites the edited keys, may
 * add a default adult in the same batch, passes everything to `vm.edit`, and then closes the
 * editor. GroceriesScreen reads the grocery lines from `vm.report` and matches each one by name to
 * this week's grocery records. Ticking a row, choosing "don't need" or adding a custom item all go
 * back to `vm`.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Assigns a new array instead of changing the old one. Going through a set keeps the existing
 * order and never adds an id twice: turning "a" on in ["a","b"] leaves ["a","b"].
 */
private fun MutableState<Array<String>>.toggle(id: String, on: Boolean) {
    val current = value.toSet()
    value = (if (on) current + id else current - id).toTypedArray()
}

/**
 * The saved name comes from `base` when the trimmed edited name equals `name`; otherwise the
 * trimmed edited name is stored. `energy` takes `manual` or `estimate` depending on `manualState`,
 * and `autoEnergy` stores the opposite of that flag.
 */
private fun profileEditorSave(
    base: JSONObject,
    name: String,
    age: Int,
    weight: Double,
    height: Double,
    manual: Double,
    estimate: Double,
    vm: Kitchen,
    close: () -> Unit,
    nameState: MutableState<String>,
    manualState: MutableState<Boolean>,
    groupState: MutableState<String>,
    dietsState: MutableState<Array<String>>,
) {
    // Keys that are not overwritten here stay as they are in `base.copy()`.
    val profile = Item(
        id = base.getString("id"),
        kind = "adult",
        fields = base.copy()
            .put("name", if (nameState.value.trim() == name) base.optString("name") else nameState.value.trim())
            .put("age", age)
            .put("weight", weight)
            .put("height", height)
            .put("energy", if (manualState.value) manual else estimate)
            .put("autoEnergy", !manualState.value)
            .put("group", groupState.value)
            .put("diets", JSONArray(dietsState.value.toList())),
    )
    // With no adult stored yet, the default adult is saved alongside the edited one.
    val seeded = if (vm.records.items.any { it.kind == "adult" } || profile.id == defaultAdult().getString("id")) {
        // Nothing is added when any adult record already exists or when the profile being saved
        // has the default adult's id.
        emptyList()
    } else {
        listOf(Item("adult-default-0001", "adult", defaultAdult()))
    }
    // The default adult and the edited profile go in a single `edit` call, with the default first,
    // before the editor closes.
    vm.edit(seeded + profile)
    close()
}

@Composable
fun GroceriesScreen(vm: Kitchen) {
    // Only records whose `week` string equals `vm.week.toString()` count as ticks. `associateBy`
    // keeps the last record for a repeated `line` name.
    val lines = objects(array(vm.report, "groceries"))
    val checks = vm.records.items.filter { it.kind == "grocery" && it.fields.optString("week") == vm.week.toString() }
        .associateBy { it.fields.optString("line") }
    var custom by rememberSaveable { mutableStateOf("") }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // With no report lines, the intro is followed by a pending message instead of rows.
        if (lines.isEmpty()) {
            item {
                Text(
                    stringResource(R.string.groceries_intro),
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
            item { Text(stringResource(R.string.groceries_pending)) }
        } else {
            item {
                Text(
                    stringResource(R.string.groceries_intro),
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
            items(lines.size) { index ->
                val line = lines[index]
                val name = line.optString("name")
                // The checkbox is ticked whenever a record exists for this week. "Purchased" shows
                // only when that record's `state` is exactly "purchased".
                val checked = checks[name]
                ListItem(
                    headline = stringResource(R.string.grocery_item_label, name, line.optString("support")),
                    supporting = if (checked?.fields?.optString("state") == "purchased") stringResource(R.string.purchased) else null,
                    leading = {
                        Checkbox(
                            checked = checked != null,
                            onCheckedChange = { vm.toggleGrocery(name, line.optString("support")) },
                            modifier = Modifier.semantics { contentDescription = name },
                        )
                    },
                    trailing = {
                        TextButton(
                            onClick = { vm.amend(name) },
                            modifier = Modifier.semantics(mergeDescendants = true) {
                                contentDescription = name
                                role = Role.Button
                            },
                        ) { Text(stringResource(R.string.dont_need)) }
                    }
                )
            }
        }
        // This row is always shown, whether or not the report has lines.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    custom,
                    { custom = it },
                    label = { Text(stringResource(R.string.add_item)) },
                    modifier = Modifier.weight(1f).semantics { contentDescription = "Add an item" },
                )
            TextButton(
                {
                    // Blank input adds nothing, and the button is also disabled while the text is
                    // blank.
                    if (custom.isNotBlank()) vm.toggleGrocery(custom, "added")
                    // The status message reads `custom` here, before the next line clears it.
                    vm.status = accountable("Added $custom to your grocery list.", "Custom items remain local unless an export label is selected.")
                    custom = ""
                },
                enabled = custom.isNotBlank(),
                modifier = Modifier.semantics { contentDescription = "Add an item" },
            ) { Text("Add") }
        }
    }
}
}
