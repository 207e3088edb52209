/*
 * Converts ingredient lines into scaled grocery items for the current week and saves them,
 * reporting the outcome through the message state.
 */
package studio.beldavan.nutraide

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import java.util.UUID
import org.json.JSONObject

internal suspend fun saveGroceryLines(
  vm: Kitchen,
  lines: List<JSONObject>,
  factor: Double,
  shoppingState: MutableState<Boolean>,
  messageState: MutableState<String>,
) {
  try {
    val items = lines.map { line ->
      val name = ingredientName(vm, line)
      // Lines marked toTaste skip scaling; otherwise qty (missing means 0) is multiplied by
      // factor, e.g. 2 × 1.5 gives 3, followed by the unit.
      val quantity = if (line.optBoolean("toTaste")) vm.label("to taste", "selon le goût")
      else "${format(line.optDouble("qty", 0.0) * factor, vm.locale)} ${line.optString("unit")}"
      // Each line gets a fresh random id and starts unchecked.
      Item(UUID.randomUUID().toString(), "grocery", json("week" to vm.week.toString(), "manual" to true, "checked" to false, "text" to "$name · $quantity"))
    }
    vm.saveNotebookItems(items)
    shoppingState.value = false
    messageState.value = vm.label("Added to groceries", "Ajouté aux courses")
  } catch (exception: CancellationException) {
    throw exception
  } catch (exception: Exception) {
    messageState.value = vm.label("Could not save groceries", "Impossible d’enregistrer les courses")
  }
}
