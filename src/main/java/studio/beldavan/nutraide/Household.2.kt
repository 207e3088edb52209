/*
 * Edits one adult's profile held as a JSONObject. Each field is copied once into saveable Compose
 * state, and the typed text is parsed again on every recomposition. In auto mode a calorie
 * estimate from Mobile.estimateCalories shows live as the fields change. Saving builds a fresh
 * "adult" object for vm.update, deleting works on the root through vm.commit, and both then call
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

// Sheet for editing an adult's profile. The calorie estimate is only computed while no manual
// target is set.
@Composable
private fun ProfileEditor(vm: Kitchen, adult: JSONObject, close: () -> Unit) {

    val originalName = name(adult)
    var name by rememberSaveable { mutableStateOf(originalName) }
    var weight by rememberSaveable { mutableStateOf(adult.optString("weight")) }
    // optDouble gives NaN for a missing key, and NaN > 0 is false, so a missing or non-positive
    // height starts as an empty field.
    var height by rememberSaveable { mutableStateOf(if (adult.optDouble("height") > 0) adult.optString("height") else "") }
    val savedEnergy = adult.optDouble("energy", 0.0)
    // A stored target counts as manual only if autoEnergy is false and energy is positive, so
    // autoEnergy=false with energy 0 still opens in auto mode.
    val hasManualTarget = !adult.optBoolean("autoEnergy") && savedEnergy > 0
    var manual by rememberSaveable { mutableStateOf(hasManualTarget) }
    var energy by rememberSaveable { mutableStateOf(if (hasManualTarget) adult.optString("energy") else "") }
    // When the keys are missing, age starts as "30" and group as "adultM".
    var age by rememberSaveable { mutableStateOf(adult.optString("age", "30")) }
    var group by rememberSaveable { mutableStateOf(adult.optString("group", "adultM")) }
    // Diets are held as an Array<String>, which rememberSaveable can store in a Bundle, and are
    // turned into a Set only when passed to the picker.
    var diets by rememberSaveable { mutableStateOf(texts(array(adult, "diets")).toTypedArray()) }

    // Text that does not parse becomes 0, so an age of "abc" is saved as 0 rather than rejected.
    val parsedAge = age.toIntOrNull() ?: 0
    val parsedWeight = number(weight) ?: 0.0
    val parsedHeight = number(height) ?: 0.0
    val parsedEnergy = number(energy) ?: 0.0
    // In manual mode the estimate is skipped and stays 0.0, which the hint below would show as
    // "—".
    val estimate = if (manual) 0.0 else Mobile.estimateCalories(parsedAge, parsedWeight, parsedHeight, group)

    Sheet(t(R.string.adult_profile), close) {
        OutlinedTextField(age, { age = it }, Modifier.fillMaxWidth(), label = { Text(t(R.string.age)) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        OutlinedTextField(weight, { weight = it }, Modifier.fillMaxWidth(), label = { Text(t(R.string.current_weight)) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), suffix = { Text("kg") })
        OutlinedTextField(height, { height = it }, Modifier.fillMaxWidth(), label = { Text(t(R.string.height)) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), suffix = { Text("cm") })
        Spacer(Modifier.height(14.dp))
        SectionTitle(t(R.string.kcal_target))
        Segmented(listOf(false to t(R.string.kcal_auto), true to t(R.string.kcal_manual)), manual, { manual = it }, Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        if (manual) {
            OutlinedTextField(energy, { energy = it }, Modifier.fillMaxWidth(), label = { Text(t(R.string.energy)) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), suffix = { Text("kcal") })
        } else {
            OutlinedTextField(group, { group = it }, Modifier.fillMaxWidth(), label = { Text(t(R.string.energy_group_adult)) }, singleLine = true)
            // If the estimate is zero or negative, "—" is shown instead of a number.
            Text(t(R.string.kcal_auto_hint, if (estimate > 0) estimate.held() else "—"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
        }
        Spacer(Modifier.height(14.dp))
        DietPicker(diets.toSet()) { diets = it.toTypedArray() }
        Spacer(Modifier.height(14.dp))
        // Energy is written as JSON null in auto mode. autoEnergy is the inverse of manual, and
        // the numbers are the parsed values with their 0 fallbacks.
        TextButton(onClick = {
            vm.update(JSONObject().put("type", "adult").put("id", adult.optString("id"))
                .put("name", name.trim()).put("age", parsedAge).put("weight", parsedWeight).put("height", parsedHeight)
                .put("autoEnergy", !manual).put("energyGroup", group).put("energy", if (manual) parsedEnergy else JSONObject.NULL)
                .put("diets", JSONArray(diets)))
            close()
        }, Modifier.fillMaxWidth()) { Text(t(R.string.save_energy)) }
        TextButton({
            // Inside the commit, every profile whose adultId matches this adult's id is passed to
            // building(root).filtered with true. The sheet is closed after the commit returns.
            vm.commit { root -> root.profiles().forEach { if (it.optString("adultId") == adult.optString("id")) building(root).filtered(it, true) } }
            close()
        }, Modifier.fillMaxWidth()) { Text(t(R.string.delete_adult), color = MaterialTheme.colorScheme.error) }
    }
}
