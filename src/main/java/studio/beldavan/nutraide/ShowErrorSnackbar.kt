/*
 * Shows the Kitchen's error text as a snackbar message, then clears it so it appears only once.
 */
package studio.beldavan.nutraide

import android.content.Context
import androidx.compose.material3.SnackbarHostState

suspend fun showErrorSnackbar(vm: Kitchen, snack: SnackbarHostState, resources: Context) {
    if (vm.error.isNotEmpty()) {
        snack.showSnackbar(resources.getString(reason(vm.error)))
        // This runs only after showSnackbar returns, which suspends until the snackbar is
        // dismissed.
        vm.clearError()
    }
}
