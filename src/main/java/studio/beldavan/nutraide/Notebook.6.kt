/*
 * Holds the live state of a recipe walkthrough (current step, ticked item ids and a timer
 * deadline) in Compose state holders, and saves each change to SharedPreferences. Step and ticks
 * are stored under the recipe key with ".step" and ".checked" suffixes, and the deadline under its
 * own clock key. Each mutator updates the state first, then saves the value it reads back. The
 * label composables read the same holders, so they recompose after a mutator runs.
 */
package studio.beldavan.nutraide

import android.content.SharedPreferences
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf

/**
 * A Long, so multiplying Int minutes by it is done in Long arithmetic.
 */
private const val MinuteMs = 60_000L

private fun getStepIndex(indexState: MutableIntState): Int {
    return indexState.intValue
}

private fun setStepIndex(indexState: MutableIntState, i: Int) {
    indexState.intValue = i
}

private fun createStepIndexState(prefs: SharedPreferences, key: String, steps: List<*>): MutableIntState {
    // A saved index past the end is clamped to the last step, so 7 with five steps becomes 4.
    // Steps must be non-empty, because a lastIndex of -1 makes coerceIn throw.
    return mutableIntStateOf(prefs.getInt("$key.step", 0).coerceIn(0, steps.lastIndex))
}

private fun getPortions(portions: MutableState<String>): String {
    return portions.value
}

private fun setPortions(portions: MutableState<String>, s: String) {
    portions.value = s
}

private fun getDeadline(deadline: MutableLongState): Long {
    return deadline.longValue
}

private fun setDeadline(deadline: MutableLongState, l: Long) {
    deadline.longValue = l
}

private fun getNow(now: MutableLongState): Long {
    return now.longValue
}

private fun setNow(now: MutableLongState, l: Long) {
    now.longValue = l
}

private fun getPan(pan: MutableState<String>): String {
    return pan.value
}

private fun setPan(pan: MutableState<String>, s: String) {
    pan.value = s
}

private fun getChecked(checked: MutableState<Set<String>>): Set<String> {
    return checked.value
}

private fun setChecked(checked: MutableState<Set<String>>, set: Set<String>) {
    checked.value = set
}

private fun onCheckedChange(
    id: String,
    prefs: SharedPreferences,
    key: String,
    checked: MutableState<Set<String>>,
    on: Boolean
) {
    val current = getChecked(checked)
    // Adding an id that is already present, or removing one that is absent, leaves the set
    // unchanged.
    setChecked(checked, if (on) current + id else current - id)
    prefs.edit().putStringSet("$key.checked", getChecked(checked)).apply()
}

// Starts the timer, or cancels it when one is still running, and stores the deadline.
private fun startTimer(
    minutes: Int,
    prefs: SharedPreferences,
    clockKey: String,
    deadline: MutableLongState,
    now: MutableLongState
) {
    // A deadline later than the last tick means a timer is running, so it is reset to 0. Otherwise
    // 5 minutes gives the current time plus 300000 ms.
    setDeadline(
        deadline,
        if (getDeadline(deadline) > getNow(now)) 0L
        else System.currentTimeMillis() + minutes * MinuteMs
    )
    prefs.edit().putLong(clockKey, getDeadline(deadline)).apply()
}

@Composable
private fun RowScope.TimerLabel(
    vm: Kitchen,
    minutes: Int,
    deadline: MutableLongState,
    now: MutableLongState
) {
    Text(
        if (getDeadline(deadline) > getNow(now)) vm.label("Cancel timer", "Annuler le minuteur")
        else vm.label("Start timer", "Démarrer le minuteur") + " · $minutes min"
    )
}

private fun previousStep(
    prefs: SharedPreferences,
    key: String,
    index: MutableIntState
) {
    setStepIndex(index, getStepIndex(index) - 1)
    prefs.edit().putInt("$key.step", getStepIndex(index)).apply()
}

private fun nextStep(
    steps: List<*>,
    prefs: SharedPreferences,
    key: String,
    finish: () -> Unit,
    index: MutableIntState
) {
    // On the last step both saved keys are removed before finish runs, so the recipe reopens at
    // step 0 with nothing ticked.
    if (getStepIndex(index) == steps.lastIndex) {
        prefs.edit().remove("$key.step").remove("$key.checked").apply()
        finish()
    } else {
        setStepIndex(index, getStepIndex(index) + 1)
        prefs.edit().putInt("$key.step", getStepIndex(index)).apply()
    }
}

@Composable
private fun RowScope.StepButtonLabel(
    steps: List<*>,
    vm: Kitchen,
    index: MutableIntState
) {
    Text(
        if (getStepIndex(index) == steps.lastIndex) vm.label("Finish cooking", "Terminer")
        else vm.label("Next step", "Étape suivante")
    )
}
