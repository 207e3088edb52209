/*
 * Parses pasted ingredient text off the main thread into a fresh recipe draft, then closes the
 * import view and clears the paste.
 */
package studio.beldavan.nutraide

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun importPastedRecipe(
    vm: Kitchen,
    pasted: MutableState<String>,
    draft: MutableState<String>,
    showImport: MutableState<Boolean>,
    archiveMessage: MutableState<String>
) {
    try {
        val lines = withContext(Dispatchers.Default) {
            parsePastedLines(pasted.value)
        }
        // The draft is a blank recipe JSON whose "lines" array holds the parsed lines.
        draft.value = blankRecipe().put("lines", JSONArray(lines)).toString()
        showImport.value = false
        pasted.value = ""
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        archiveMessage.value = vm.label(
            "Use at most 500 ingredient lines.",
            "Utilisez au maximum 500 lignes d’ingrédients."
        )
    }
}
