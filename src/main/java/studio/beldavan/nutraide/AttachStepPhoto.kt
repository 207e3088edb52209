/*
 * Uploads a photo and writes the returned id onto one step of the recipe method, which is held as
 * a JSON array string in Compose state.
 */
package studio.beldavan.nutraide

import android.net.Uri

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

import org.json.JSONArray

internal suspend fun attachStepPhoto(
    vm: Kitchen,
    uri: Uri,
    saving: MutableState<Boolean>,
    method: MutableState<String>,
    photoStep: MutableState<String>,
    photoError: MutableState<String>
) {
    // The flag goes up before the upload and comes down in finally, whatever the outcome.
    saving.value = true
    try {
        val id = vm.uploadRecipePhoto(uri)
        // Only the step whose id equals photoStep gets "photo"; if none match, the method is
        // written back unchanged.
        val updated = JSONArray(method.value).objects().map { step ->
            if (step.optString("id") == photoStep.value) step.put("photo", id) else step
        }
        method.value = updated.array().toString()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        photoError.value = vm.label("Could not save step photo", "Impossible d’enregistrer la photo")
    } finally {
        saving.value = false
    }
}
