/*
 * Builds the grocery section of a lazy list for the week the Kitchen currently shows. It has three
 * parts: planned ingredient lines with checkboxes, manual items from state that can be ticked or
 * deleted, and an input row for a custom item. Every change goes through Kitchen, tagged with its
 * householdId and the week start for its current weekOffset. The custom text sits in a
 * MutableState the caller owns, and small helpers here read and clear it.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import org.json.JSONObject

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

@Composable
private fun groceryLineCheckbox(checked: Boolean, vm: Kitchen, id: String) = Checkbox(
    checked = checked,
    onCheckedChange = { c ->
        vm.check(
            if (c) {
                // Ticking sends a Checked record for this ingredient, household and shown week,
                // and unticking passes null to vm.check.
                Checked(
                    ingredientId = id,
                    householdId = vm.householdId,
                    weekStart = vm.weekStart(vm.weekOffset),
                )
            } else {
                null
            },
        )
    },
)

private fun manualItemToggled(vm: Kitchen, row: Item, checked: Boolean) {
    vm.setManualItemChecked(row, householdId = vm.householdId, weekStart = vm.weekStart(vm.weekOffset), checked = checked)
}

private fun manualItemRemoved(vm: Kitchen, row: Item) {
    vm.removeManualItem(row)
}

/**
 * The text is trimmed before it is added, and the add request is made before the field is cleared.
 */
private fun addCustomItem(vm: Kitchen, customDelegate: androidx.compose.runtime.MutableState<String>) {
    vm.addManualItem(
        householdId = vm.householdId,
        weekStart = vm.weekStart(vm.weekOffset),
        text = groceriesCustomText(customDelegate).trim(),
    )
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
        item { Empty(Icons.AutoMirrored.Outlined.ShoppingCart, t(R.string.empty_grocery)) }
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
                leadingContent = { Checkbox(checked = row.fields.optBoolean("checked"), onCheckedChange = { manualItemToggled(vm, row, it) }) },
                trailingContent = { IconButton(onClick = { manualItemRemoved(vm, row) }) { Icon(Icons.Outlined.Delete, null) } },
            )
        }
    }

    // A custom item for anything outside the plan, with no unit or quantity.
    item {
        val newItem = groceriesCustomText(customDelegate)
        Input(newItem, { setGroceriesCustomText(customDelegate, it) }, t(R.string.other_item))
        // The button stays disabled while the text is blank, so whitespace-only entries are never
        // added.
        TextButton(enabled = groceriesCustomText(customDelegate).isNotBlank(), onClick = { addCustomItem(vm, customDelegate) }) { Text(t(R.string.add_other)) }
    }
}
