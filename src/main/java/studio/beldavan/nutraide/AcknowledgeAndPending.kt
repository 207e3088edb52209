/*
 * Acknowledges a page's last sequence number in the store, then returns whatever the store still
 * holds as pending.
 */
package studio.beldavan.nutraide

import org.json.JSONObject

suspend fun Kitchen.accept(page: List<Pair<Long, JSONObject>>): List<Pair<Long, JSONObject>> {
    // An empty page makes last() throw NoSuchElementException.
    val seq = page.last().first
    store.acknowledge(seq)
    return store.pending()
}
