/*
 * Saves a recipe with its chosen photo through the view model, closes on success, and always
 * clears the saving flag.
 */
package studio.beldavan.nutraide

import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun saveRecipeWithPhoto(
    vm: Kitchen,
    fields: JSONObject,
    selected: Uri,
    close: () -> Unit,
    photoError: MutableState<String>,
    saving: MutableState<Boolean>
) {
    try {
        vm.saveRecipeWithPhoto(fields, selected)
        close()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A message starting with "recipe_photo" is kept as the error code; any other or null
        // message becomes "recipe_photo_storage".
        val message = error.message?.takeIf { it.startsWith("recipe_photo") } ?: "recipe_photo_storage"
        photoError.value = message
    } finally {
        saving.value = false
    }
}
