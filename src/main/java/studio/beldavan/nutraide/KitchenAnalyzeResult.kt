/*
 * Runs the payload through Mobile.run and parses the reply as JSON.
 */
package studio.beldavan.nutraide

import mobile.Mobile
import org.json.JSONObject

internal class KitchenAnalyzeResult(private val payload: String) {
    suspend fun compute(): JSONObject = JSONObject(Mobile.run(payload))
}
