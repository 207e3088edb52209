/*
 * Imports a recipe archive from a URI and shows a localized result that includes the import
 * summary.
 */
package studio.beldavan.nutraide

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun importRecipeArchive(
    vm: Kitchen,
    uri: Uri,
    archiveMessage: MutableState<String>
) {
    archiveMessage.value = try {
        val imported = vm.label("Recipes imported", "Recettes importées")
        // On success this reads as "Recipes imported · summary". Any exception but cancellation shows the ZIP error
        // instead.
        vm.importArchive(uri).let { summary ->
            "$imported · $summary"
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        vm.label(
            "Could not import this recipe ZIP.",
            "Impossible d’importer ce ZIP de recettes."
        )
    }
}
