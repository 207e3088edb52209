/*
 * Holds an item's id, kind, JSON fields and an optional expected slot.
 */
package studio.beldavan.nutraide

import org.json.JSONObject

data class Item(val id: String, val kind: String, val fields: JSONObject, val expectedSlot: String? = null)
