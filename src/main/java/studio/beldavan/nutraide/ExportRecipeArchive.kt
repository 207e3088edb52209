/*
 * Writes the recipe archive to the chosen URI and reports the outcome as a localized message.
 */
package studio.beldavan.nutraide

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun exportRecipeArchive(
    vm: Kitchen,
    uri: Uri,
    archiveMessage: MutableState<String>
) {
    archiveMessage.value = try {
        vm.exportArchive(uri)
        vm.label("Recipes exported", "Recettes exportées")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        vm.label("Export failed", "Échec de l’export")
    }
}
