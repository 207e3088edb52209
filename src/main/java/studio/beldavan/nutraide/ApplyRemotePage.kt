/*
 * Passes a page's operations to the replica as one JSON string, dropping each operation's Long
 * key.
 */
package studio.beldavan.nutraide

import mobile.Replica
import org.json.JSONObject

suspend fun syncWithServer(db: Replica, page: List<Pair<Long, JSONObject>>) {
    db.apply(array(page.map { (_, op) -> op }).toString())
}
