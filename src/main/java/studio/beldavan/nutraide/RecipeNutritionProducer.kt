/*
 * Sets produced Compose state to a recipe's nutrition string, computing it on the Default
 * dispatcher rather than the caller's thread.
 */
package studio.beldavan.nutraide

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ProduceStateScope<String>.produceRecipeNutrition(recipe: JSONObject) {
  value = withContext(Dispatchers.Default) { fetchRecipeNutrition(recipe) }
}
