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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material.icons.outlined.ShoppingCart

@Composable
fun GroceriesScreen(vm: Kitchen) {
    // Only records whose `week` string equals `vm.week.toString()` count as ticks. `associateBy`
    // keeps the last record for a repeated `line` name.
    val lines = objects(array(vm.report, "groceries"))
    val state = vm.records.items.filter { it.kind == "grocery" && it.fields.optString("week") == vm.week.toString() }
    val checks = state
        .associateBy { it.fields.optString("line") }
    val custom = rememberSaveable { mutableStateOf("") }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        groceriesItems(lines, state, vm, checks, custom)
    }
}

/*
 * Builds the grocery section of a lazy list for the week the Kitchen currently shows. It has three
 * parts: planned ingredient lines with checkboxes, manual items from state that can be ticked or
 * deleted, and an input row for a custom item. Every change goes through Kitchen, which files it
 * under the week it shows. The custom text sits in a
 * MutableState the caller owns, and small helpers here read and clear it.
 */

// -- Courses ---------------------------------------------------------------

data class HouseholdName(val anchor: String, val labelFr: String, val labelEn: String)

/**
 * Orders two memberships into a two-entry list by the "slot" field of mine. For example, slot 2
 * gives [other, mine] and slot 0 or 1 gives [mine, other]. A null membership, a missing slot or
 * any other value reads as -1. In that case mine comes first only when there is no other
 * membership; otherwise the result is [null, other] and mine is left out.
 */
fun spaceSlots(myMembership: Item?, otherMembership: Item?): List<Item?> =
    when (val mine = myMembership?.fields?.optInt("slot", -1) ?: -1) {
        0, 1 -> listOf(myMembership, otherMembership)
        2 -> listOf(otherMembership, myMembership)
        else -> if (otherMembership == null) {
            listOf(myMembership, null)
        } else {
            listOf(null, otherMembership)
        }
    }

private fun groceriesCustomText(customDelegate: androidx.compose.runtime.MutableState<String>) =
    customDelegate.value

private fun setGroceriesCustomText(customDelegate: androidx.compose.runtime.MutableState<String>, value: String) {
    customDelegate.value = value
}

@Composable
private fun groceryLineHeadline(vm: Kitchen, line: JSONObject) = Text(vm.ingredientName(line))

// Ticking or unticking writes this week's check record for the line.
@Composable
private fun groceryLineCheckbox(checked: Boolean, vm: Kitchen, id: String) = Checkbox(
    checked = checked,
    onCheckedChange = { c ->
        vm.checkLine(id, c)
    },
)

private fun manualItemToggled(vm: Kitchen, row: Item, checked: Boolean) {
    vm.edit(listOf(Item(row.id, "grocery", json("checked" to checked))))
}

private fun manualItemRemoved(vm: Kitchen, row: Item) {
    vm.edit(listOf(Item(row.id, "grocery", json("deleted" to true))))
}

/**
 * The text is trimmed before it is added, and the add request is made before the field is cleared.
 */
private fun addCustomItem(vm: Kitchen, customDelegate: androidx.compose.runtime.MutableState<String>) {
    vm.addGrocery(groceriesCustomText(customDelegate).trim())
    // Clearing the field makes the text blank again, which disables the add button.
    setGroceriesCustomText(customDelegate, "")
}

private fun LazyListScope.groceriesItems(
    lines: List<JSONObject>,
    state: List<Item>,
    vm: Kitchen,
    checks: Map<String, Item>,
    customDelegate: androidx.compose.runtime.MutableState<String>,
) {
    item {
        Heading(t(R.string.groceries))
        WeekSwitcher(vm)
    }
    // Only manual rows count against emptiness here, so check records alone in state still show
    // the placeholder when there are no plan lines.
    if (lines.isEmpty() && state.none { it.fields.optBoolean("manual") }) {
        item { Empty(Icons.Outlined.ShoppingCart, t(R.string.grocery_empty)) }
    }
    lines.forEach { line ->
        val id = line.getString("id")
        // A line shows as ticked only when a check record exists for its id and that record's
        // "checked" field is true.
        val checked = checks[id]?.fields?.optBoolean("checked") == true
        // The ingredient id is the lazy-list key, so ids must be unique across the plan lines and
        // the manual rows' ids.
        item(key = id) {
            // The supporting text shows a "to taste" label for that unit, and otherwise the
            // locale-formatted quantity followed by the unit name.
            ListItem(
                headlineContent = { groceryLineHeadline(vm, line) },
                supportingContent = {
                    Text(
                        if (line.optString("unit") == "toTaste") vm.label("To taste", "Selon le goût")
                        else "${format(line.optDouble("qty"), vm.locale)} ${unitName(line.optString("unit"))}",
                    )
                },
                leadingContent = { groceryLineCheckbox(checked, vm, id) },
            )
            HorizontalDivider()
        }
    }
    // Manual items, still deletable or tickable.
    state.filter { it.fields.optBoolean("manual") }.forEach { row ->
        item(key = row.id) {
            ListItem(
                headlineContent = { Text(row.fields.optString("text")) },
                leadingContent = {
                    Checkbox(
                        checked = row.fields.optBoolean("checked"),
                        onCheckedChange = { manualItemToggled(vm, row, it) },
                    )
                },
                trailingContent = {
                    IconButton(onClick = { manualItemRemoved(vm, row) }) { Icon(Icons.Outlined.Delete, null) }
                },
            )
        }
    }

    // A custom item for anything outside the plan, with no unit or quantity.
    item {
        val newItem = groceriesCustomText(customDelegate)
        Input(newItem, { setGroceriesCustomText(customDelegate, it) }, t(R.string.other_item))
        // The button stays disabled while the text is blank, so whitespace-only entries are never
        // added.
        TextButton(enabled = groceriesCustomText(customDelegate).isNotBlank(), onClick = { addCustomItem(vm, customDelegate) }) { Text(t(R.string.add_item)) }
    }
}
