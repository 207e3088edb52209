/*
 * Splits pasted text into lines and sends them as a JSON array to the same parser; empty text
 * gives one empty line.
 */
package studio.beldavan.nutraide

import androidx.compose.runtime.MutableState

import mobile.Mobile

import org.json.JSONArray

internal suspend fun parsePastedIngredients(pasted: MutableState<String>): String =
    Mobile.parseIngredientLines(JSONArray(pasted.value.lines()).toString())
