/*
 * Passes the "ingredients" array, as JSON text, to Mobile.parseIngredientLines.
 */
package studio.beldavan.nutraide

import mobile.Mobile

import org.json.JSONObject

internal suspend fun parseIncomingIngredients(incoming: JSONObject): String =
    Mobile.parseIngredientLines(incoming.array("ingredients").toString())
