/*
 * Builds body only when compute runs and posts it to import/type with the stored session.
 */
package studio.beldavan.nutraide

import org.json.JSONObject

internal class KitchenDraftImporter(
    private val kitchen: Kitchen,
    private val type: String,
    private val body: () -> JSONObject,
) {
    suspend fun compute(): JSONObject =
        kitchen.api(kitchen.origin, "import/$type", body(), kitchen.store.setting("session"))
}
