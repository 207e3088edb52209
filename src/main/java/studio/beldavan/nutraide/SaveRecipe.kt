/*
 * Saves a recipe's JSON fields as one notebook item of kind "recipe", closes the editor on
 * success, and always clears the saving flag.
 */
package studio.beldavan.nutraide

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun saveRecipe(
    vm: Kitchen,
    fields: JSONObject,
    close: () -> Unit,
    photoError: MutableState<String>,
    saving: MutableState<Boolean>
) {
    try {
        // getString throws if "id" is missing, so nothing is saved and the error message appears.
        val id = fields.getString("id")
        vm.saveNotebookItems(listOf(Item(id, "recipe", fields)))
        close()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        photoError.value = vm.label("Could not save recipe", "Impossible d’enregistrer la recette")
    } finally {
        saving.value = false
    }
}
