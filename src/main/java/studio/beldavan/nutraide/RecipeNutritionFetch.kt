/*
 * Serializes the recipe to a JSON string and returns what Mobile.recipeNutrition yields.
 */
package studio.beldavan.nutraide

import mobile.Mobile
import org.json.JSONObject

internal suspend fun fetchRecipeNutrition(recipe: JSONObject): String =
  Mobile.recipeNutrition(recipe.toString())
