/*
 * Gathers the catalogue from Mobile.catalog(), the starter objects and the store's projection, and
 * returns all three together.
 */
package studio.beldavan.nutraide

import mobile.Mobile
import org.json.JSONArray
import org.json.JSONObject

internal class KitchenCatalogueLoader(private val kitchen: Kitchen) {
    suspend fun load(): Triple<Catalogue, List<JSONObject>, Projection> {
        val raw = JSONObject(Mobile.catalog())
        val foods = raw.array("foods").objects()
        // Nutrients are keyed by id, and a repeated id keeps the last entry.
        val nutrients = raw.array("nutrients").objects().associateBy { it.getString("id") }
        return Triple(Catalogue(foods, nutrients), JSONArray(Mobile.starter()).objects(), kitchen.store.projection())
    }
}
