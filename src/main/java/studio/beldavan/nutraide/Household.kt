/*
 * Renders the household settings screen as one lazy list. It covers language choice, a summary row
 * per adult profile, adding a profile, server sharing controls, the pairing code, sync conflict
 * choices, the app version and source links. Local UI state is kept with rememberSaveable, so it
 * survives recreation. A profile is edited by storing its JSON text in `edit`, which makes
 * ProfileEditor appear after the list until its dismiss callback clears that text.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import java.util.UUID
import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HouseholdScreen(vm: Kitchen, changeLanguage: (String) -> Unit, checkForUpdates: () -> Unit) {
    val links = LocalUriHandler.current
    // Holds the profile being edited as JSON text, and an empty string means no editor is open. A
    // String rather than a JSONObject is kept so that rememberSaveable can save it; the text is
    // parsed again where the editor is shown.
    var edit by rememberSaveable { mutableStateOf("") }
    // The initial value is taken from vm.origin only once, so this is an editable draft. Later
    // changes to vm.origin do not overwrite what the user typed.
    val server = rememberSaveable { mutableStateOf(vm.origin) }
    val code = rememberSaveable { mutableStateOf("") }
    val redeem = rememberSaveable { mutableStateOf(false) }
    // Toggled from the connected section to show the server fields again while still connected.
    var renew by rememberSaveable { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Heading(t(R.string.settings))
            Choose(
                t(R.string.language), vm.lang,
                listOf("" to t(R.string.system), "en" to "English", "fr" to "Français"),
                changeLanguage
            )
        }
        item {
            Intro(t(R.string.diners))
        }
        for (x in vm.adults) {
            // Each element of vm.adults is cast to JSONObject, and any other element type throws
            // ClassCastException here.
            val p = x as JSONObject
            item {
                ListItem(headlineContent = { Text(name(p)) }, supportingContent = {
                    val target = p.optDouble("energy", 0.0)
                    Text(
                        when {
                            // Branch order matters. A manual target wins only when autoEnergy is
                            // false or absent (optBoolean gives false) and energy is positive. For
                            // example, autoEnergy false with energy 2000 shows the manual kcal
                            // text, while energy 0 falls through to the height check.
                            !p.optBoolean("autoEnergy") && target > 0 -> t(R.string.manual_kcal, format(target, vm.locale))
                            p.optDouble("height", 0.0) > 0 -> t(R.string.automatic_target)
                            else -> t(R.string.height_needed)
                        }
                    )
                }, trailingContent = {
                    IconButton({ edit = p.toString() }) { Icon(Icons.Default.Edit, t(R.string.edit)) }
                })
            }
        }
        item {
            // Opens the editor on a fresh adult with a new id and an empty name.
            OutlinedButton({
                edit = defaultAdult().put("id", UUID.randomUUID().toString()).put("name", "").toString()
            }) { Text(t(R.string.add_adult)) }
            HorizontalDivider(Modifier.padding(vertical = 12.dp))
            Subheading(t(R.string.sharing))
        }
        if (vm.connected) item {
            Text(vm.origin)
            Status(vm)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TextButton(SynchronizeAction(vm)) { Text(t(R.string.sync_now)) }
                TextButton(CreateInviteAction(vm)) { Text(t(R.string.invite_member)) }
            }
            TextButton({ renew = !renew }) { Text(t(R.string.reauthenticate)) }
            if (vm.invite.isNotEmpty()) {
                Text(t(R.string.invite_code))
                SelectionContainer { Text(vm.invite) }
            }
        }
        // Both conditions can hold at once, so when connected with renew on, the connected block
        // and these server fields are listed together.
        if (!vm.connected || renew) {
            item { Input(server.server, { server.server = it }, t(R.string.server)) }
            redeemItem(code, redeem)
            connectItem(vm, server, code, redeem)
        }
        if (vm.pairingCode.isNotEmpty()) item {
            Text(t(R.string.keep_pairing))
            SelectionContainer { Text(vm.pairingCode) }
        }
        // The conflicts heading and its rows are only added when there is at least one conflict.
        if (vm.records.conflicts.isNotEmpty()) {
            item { Subheading(t(R.string.conflicts)) }
            for (dispute in vm.records.conflicts) item {
                Text("${dispute.field} · ${dispute.id}", style = MaterialTheme.typography.labelLarge)
                // Each distinct value is offered once.
                dispute.values.distinctBy { it.optString("value") }.forEach { value ->
                    val text = value.getString("value")
                    // The full value text is passed on, even though the label below shows at most
                    // its first 200 characters.
                    OutlinedButton({ applyConflict(vm, dispute, text) }) {
                        Text(t(R.string.keep_value, text.take(200)))
                    }
                }
            }
        }
        item {
            HorizontalDivider()
            Subheading(t(R.string.app_version, "1.1.1"))
            OutlinedButton(checkForUpdates) { Text(t(R.string.check_for_updates)) }
        }
        item {
            Subheading(t(R.string.sources))
            TextButton({ links.openUri("https://ciqual.anses.fr/cms/fr/node/19") }) { Text(t(R.string.source)) }
            TextButton({ links.openUri("https://agirpourlatransition.ademe.fr/acteurs-education/enseigner/catalogue/calendrier-fruits-legumes-saison") }) { Text(t(R.string.seasons_source)) }
            TextButton({ links.openUri("https://www.anses.fr/fr/dossier/alimentation-quels-besoins-et-apports-nutritionnels") }) { Text(t(R.string.intake_source)) }
        }
    }
    // The editor is composed outside the LazyColumn and receives a JSONObject freshly parsed from
    // the saved text on each recomposition. Clearing `edit` in its callback is what removes it.
    if (edit.isNotEmpty()) ProfileEditor(vm, JSONObject(edit), { edit = "" })
}

/*
 * Builds list items for connecting to a sync server: a switch choosing invite-code redemption, a
 * code input labelled by that switch, a connect button, and a helper that resolves a conflict by
 * sending one edit. The caller passes in the shared MutableState holders, so the switch and input
 * write the same state that the connect button reads. The extension properties only read and write
 * value, so each write triggers recomposition.
 */

/** Reads a field, writing fires recomposition. */
private var MutableState<String>.edit: String
    get() = value
    set(value) { this.value = value }

/** The server field. */
private var MutableState<String>.server: String
    get() = value
    set(value) { this.value = value }

/** The code field. */
private var MutableState<String>.code: String
    get() = value
    set(value) { this.value = value }

/** Whether an invite code is being redeemed. */
private var MutableState<Boolean>.redeem: Boolean
    get() = value
    set(value) { this.value = value }

/** The renew flag. */
private var MutableState<Boolean>.renew: Boolean
    get() = value
    set(value) { this.value = value }

/** The redeem switch, and the code input whose label follows it. */
private fun LazyListScope.redeemItem(code: MutableState<String>, redeem: MutableState<Boolean>) = item {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(redeem.redeem, { redeem.redeem = it })
        Spacer(Modifier.width(10.dp))
        Text(t(R.string.redeem_invite))
    }
    // Reading redeem.redeem here relabels this same input when the switch flips, and the typed
    // code stays.
    Input(
        code.code,
        { code.code = it },
        t(if (redeem.redeem) R.string.invite_code else R.string.personal_code),
    )
}

/** Connects; enabled only while server and code are filled in and no sync is running. */
private fun LazyListScope.connectItem(
    vm: Kitchen,
    server: MutableState<String>,
    code: MutableState<String>,
    redeem: MutableState<Boolean>,
) = item {
    // Whitespace-only text counts as blank, so the button stays disabled until both fields have
    // real text and also while a sync runs.
    val fillIn = server.server.isNotBlank() &&
        code.code.isNotBlank() &&
        vm.state != SyncState.Syncing
    Button({ vm.connect(server.server, code.code, redeem.redeem) }, enabled = fillIn) {
        Text(t(R.string.connect))
    }
}

/** Applies the chosen value to the conflicting field. */
private fun applyConflict(vm: Kitchen, conflict: Dispute, value: String) {
    // The chosen text is parsed as a JSON value, so "3" is sent as a number and "true" as a
    // Boolean, not as the quoted text.
    vm.edit(
        listOf(Item(conflict.id, conflict.kind, json(conflict.field to JSONTokener(value).nextValue()))),
        true,
    )
}

/*
 * Wraps Kitchen.synchronize as a no-argument callback value.
 */
private class SynchronizeAction(
    private val receiver: Kitchen
) : () -> Unit {
    override fun invoke() = receiver.synchronize()
}

/*
 * Wraps Kitchen.createInvite as a no-argument callback value.
 */
private class CreateInviteAction(
    private val receiver: Kitchen
) : () -> Unit {
    override fun invoke() = receiver.createInvite()
}

/*
 * Edits one adult's profile held as a JSONObject. Each field is copied once into saveable Compose
 * state, and the typed text is parsed again on every recomposition. In auto mode a calorie
 * estimate from Mobile.estimateCalories shows live as the fields change. Saving goes through
 * profileEditorSave, deleting marks the adult deleted through vm.edit, and both then call
 * close.
 */

// Sheet for editing an adult's profile. The calorie estimate is only computed while no manual
// target is set.
@Composable
private fun ProfileEditor(vm: Kitchen, adult: JSONObject, close: () -> Unit) {

    val originalName = name(adult)
    val nameState = rememberSaveable { mutableStateOf(originalName) }
    val weightState = rememberSaveable { mutableStateOf(adult.optString("weight")) }
    val weight by weightState
    // optDouble gives NaN for a missing key, and NaN > 0 is false, so a missing or non-positive
    // height starts as an empty field.
    val heightState = rememberSaveable { mutableStateOf(if (adult.optDouble("height") > 0) adult.optString("height") else "") }
    val height by heightState
    val savedEnergy = adult.optDouble("energy", 0.0)
    // A stored target counts as manual only if autoEnergy is false and energy is positive, so
    // autoEnergy=false with energy 0 still opens in auto mode.
    val hasManualTarget = !adult.optBoolean("autoEnergy") && savedEnergy > 0
    val manualState = rememberSaveable { mutableStateOf(hasManualTarget) }
    val manual by manualState
    val energyState = rememberSaveable { mutableStateOf(if (hasManualTarget) adult.optString("energy") else "") }
    val energy by energyState
    // When the keys are missing, age starts as "30" and group as "adultM".
    val ageState = rememberSaveable { mutableStateOf(adult.optString("age", "30")) }
    val age by ageState
    val groupState = rememberSaveable { mutableStateOf(adult.optString("group", "adultM")) }
    val group by groupState
    // Diets are held as an Array<String>, which rememberSaveable can store in a Bundle, and are
    // turned into a Set only when passed to the picker.
    val dietsState = rememberSaveable { mutableStateOf(texts(array(adult, "diets")).toTypedArray()) }

    // Text that does not parse becomes 0, so an age of "abc" is saved as 0 rather than rejected.
    val parsedAge = age.toIntOrNull() ?: 0
    val parsedWeight = number(weight) ?: 0.0
    val parsedHeight = number(height) ?: 0.0
    val parsedEnergy = number(energy) ?: 0.0
    // In manual mode the estimate is skipped and stays 0.0, which the hint below would show as
    // "—".
    val estimate = if (manual) 0.0 else Mobile.estimateCalories(parsedAge, parsedWeight, parsedHeight, group)

    Sheet(t(R.string.adult_profile), close) {
        ProfileEditorSheet(
            nameState, ageState, weightState, heightState, groupState, manualState, energyState, estimate, vm,
            parsedWeight, parsedAge, parsedHeight, parsedEnergy, adult, originalName, dietsState, close,
        )
        TextButton({
            vm.edit(listOf(Item(adult.getString("id"), "adult", json("deleted" to true))))
            close()
        }, Modifier.fillMaxWidth()) { Text(t(R.string.remove), color = MaterialTheme.colorScheme.error) }
    }
}

/*
 * Renders the profile editor's form fields inside a column and decides whether the profile can be
 * saved. Each field reads and writes its own MutableState through a paired accessor and setter, so
 * every edit recomposes the sheet. The numbers kilograms, years, centimetres, manualTarget and
 * estimate are not parsed here; they arrive from the caller already worked out. The same numbers
 * drive both the save button's enabled check and the saveProfile call, so what gets saved is
 * exactly what was validated.
 */

// Sheet body of the profile editor: the text inputs, the reference group and calorie
// mode choosers, the diet checkboxes, and the save button with its validity check.
@Composable
private fun ColumnScope.ProfileEditorSheet(
    nameState: MutableState<String>,
    ageState: MutableState<String>,
    weightState: MutableState<String>,
    heightState: MutableState<String>,
    groupState: MutableState<String>,
    manualState: MutableState<Boolean>,
    energyState: MutableState<String>,
    estimate: Double,
    vm: Kitchen,
    kilograms: Double,
    years: Int,
    centimetres: Double,
    manualTarget: Double,
    adult: JSONObject,
    displayName: String,
    dietsState: MutableState<Array<String>>,
    close: () -> Unit
) {
    Input(profileName(nameState), { setProfileName(nameState, it) }, t(R.string.name))
    Input(
        profileAge(ageState),
        { setProfileAge(ageState, it) },
        t(R.string.age)
    )
    Input(
        profileWeight(weightState),
        { setProfileWeight(weightState, it) },
        t(R.string.weight)
    )
    Input(
        profileHeight(heightState),
        { setProfileHeight(heightState, it) },
        t(R.string.height)
    )
    // Each option pairs a stored key with its translated label, so groupState holds one of the
    // three keys and never the label text.
    Choose(
        label = t(R.string.reference_group),
        selected = profileGroup(groupState),
        options = listOf("adultM", "adultF", "adultFHighIron")
            .map { it to t(groupLabel(it)) },
        onSelected = { setProfileGroup(groupState, it) }
    )
    // Energy target: by default an estimate is shown; the user can flip to a manual value.
    Choose(
        label = t(R.string.calorie_mode),
        selected = if (isManualEnergy(manualState)) "manual" else "automatic",
        options = listOf("automatic" to t(R.string.automatic), "manual" to t(R.string.manual)),
        onSelected = { setManualEnergy(manualState, it == "manual") }
    )
    // This check runs again on every recomposition, so switching the calorie mode immediately
    // swaps the energy input for the estimate text.
    if (isManualEnergy(manualState)) {
        Input(
            value = profileEnergy(energyState),
            change = { setProfileEnergy(energyState, it) },
            label = t(R.string.energy_target)
        )
    } else {
        // An estimate of zero or less, for example 0.0, shows the prompt asking for profile data
        // instead of a formatted number.
        Text(
            if (estimate > 0) t(R.string.estimated_energy, format(estimate, vm.locale))
            else t(R.string.calorie_profile_needed)
        )
    }
    Subheading(t(R.string.diet))
    listOf("vegan", "vegetarian", "glutenFree").forEach { diet ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The box is checked when the diet key is in the diets array, and toggleDiet receives
            // that key along with the new checked flag.
            Checkbox(
                diet in profileDiets(dietsState),
                { toggleDiet(diet, dietsState, it) })
            Text(t(dietLabel(diet)))
        }
    }
    // For example, a name of "Ana" with 70 kg and age 17 leaves the button disabled because years
    // must be 18 to 130. A blank height passes whatever centimetres holds, but any entered height
    // must give 50 to 300 cm. In manual mode a target of 0.5 also keeps the button disabled.
    Button(
        onClick = {
            profileEditorSave(
                adult,
                displayName,
                years,
                kilograms,
                centimetres,
                manualTarget,
                estimate,
                vm,
                close,
                nameState,
                manualState,
                groupState,
                dietsState
            )
        },
        enabled = profileName(nameState).isNotBlank() &&
                kilograms > 0 && kilograms <= 1000 &&
            years in 18..130 &&
                (profileHeight(heightState).isBlank() || centimetres in 50.0..300.0) &&
                // A manual value needs a usable range; the automatic estimate needs profile data.
                (if (isManualEnergy(manualState)) manualTarget in 1.0..30_000.0
                 else estimate > 0),
        content = { Text(t(R.string.save)) }
    )
}

// The editor's fields: each reads or writes the value of the state the editor owns.
private fun profileName(state: MutableState<String>) = state.value

private fun setProfileName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun profileAge(state: MutableState<String>) = state.value

private fun setProfileAge(state: MutableState<String>, value: String) {
    state.value = value
}

private fun profileWeight(state: MutableState<String>) = state.value

private fun setProfileWeight(state: MutableState<String>, value: String) {
    state.value = value
}

private fun profileHeight(state: MutableState<String>) = state.value

private fun setProfileHeight(state: MutableState<String>, value: String) {
    state.value = value
}

private fun profileGroup(state: MutableState<String>) = state.value

private fun setProfileGroup(state: MutableState<String>, value: String) {
    state.value = value
}

private fun isManualEnergy(state: MutableState<Boolean>) = state.value

private fun setManualEnergy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun profileEnergy(state: MutableState<String>) = state.value

private fun setProfileEnergy(state: MutableState<String>, value: String) {
    state.value = value
}

private fun profileDiets(state: MutableState<Array<String>>) = state.value

private fun toggleDiet(diet: String, state: MutableState<Array<String>>, on: Boolean) = state.toggle(diet, on)

/*
 * Builds an adult profile from editor state and saves it, and draws the weekly grocery list.
 * profileEditorSave starts from a copy of the stored profile JSON, overwrites the edited keys, may
 * add a default adult in the same batch, passes everything to `vm.edit`, and then closes the
 * editor. GroceriesScreen reads the grocery lines from `vm.report` and matches each one by id to
 * this week's grocery records. Ticking a row, removing a custom item or adding one all go
 * back to `vm`.
 */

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
private fun groceryLineHeadline(vm: Kitchen, line: JSONObject) = Text(ingredientName(vm, line))

// Ticking or unticking writes this week's check record for the line.
@Composable
private fun groceryLineCheckbox(checked: Boolean, vm: Kitchen, id: String) = Checkbox(
    checked = checked,
    onCheckedChange = { c -> vm.checkLine(id, c) },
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
        TextButton(enabled = groceriesCustomText(customDelegate).isNotBlank(), onClick = { addCustomItem(vm, customDelegate) }) { Text(t(R.string.add_item)) }
    }
}
