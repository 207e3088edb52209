/*
 * Returns the store's pending operations unchanged, each paired with its Long key.
 */
package studio.beldavan.nutraide

import org.json.JSONObject

suspend fun Kitchen.pending(): List<Pair<Long, JSONObject>> = store.pending()
