/*
 * Parses the replica's view string as a JSON object, so malformed text throws JSONException.
 */
package studio.beldavan.nutraide

import mobile.Replica
import org.json.JSONObject

suspend fun fetchView(db: Replica): JSONObject = JSONObject(db.view())
