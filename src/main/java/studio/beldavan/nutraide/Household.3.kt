/*
 * Renders the profile editor's form fields inside a column and decides whether the profile can be
 * saved. Each field reads and writes its own MutableState through a paired accessor and setter, so
 * every edit recomposes the sheet. The numbers kilograms, years, centimetres, manualTarget and
 * estimate are not parsed here; they arrive from the caller already worked out. The same numbers
 * drive both the save button's enabled check and the saveProfile call, so what gets saved is
 * exactly what was validated.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import org.json.JSONObject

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
            onValueChange = { setProfileEnergy(energyState, it) },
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
            saveProfile(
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
