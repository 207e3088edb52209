/*
 * Saves batch items via Kitchen, calling done only after a successful save; any exception sets a
 * localized error message instead.
 */
package studio.beldavan.nutraide

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun saveBatchPlan(
  vm: Kitchen,
  items: List<Item>,
  done: () -> Unit,
  errorState: MutableState<String>,
  busyState: MutableState<Boolean>,
) {
  try {
    vm.saveNotebookItems(items)
    done()
  } catch (exception: CancellationException) {
    throw exception
  } catch (exception: Exception) {
    errorState.value = vm.label("Could not save this batch. Review the selected meals.", "Impossible d’enregistrer la préparation. Vérifiez les repas choisis.")
  } finally {
    // Cleared on success and failure alike.
    busyState.value = false
  }
}
