/*
 * Edits one adult's profile held as a JSONObject. Each field is copied once into saveable Compose
 * state, and the typed text is parsed again on every recomposition. In auto mode a calorie
 * estimate from Mobile.estimateCalories shows live as the fields change. Saving goes through
 * profileEditorSave, deleting marks the adult deleted through vm.edit, and both then call
 * close.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

// Sheet for editing an adult's profile. The calorie estimate is only computed while no manual
// target is set.
@Composable
internal fun ProfileEditor(vm: Kitchen, adult: JSONObject, close: () -> Unit) {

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
