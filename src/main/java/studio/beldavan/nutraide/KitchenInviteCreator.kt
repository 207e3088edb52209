/*
 * Requests an invite at kitchen.origin, passing the stored session, and returns the invite string.
 */
package studio.beldavan.nutraide

import org.json.JSONObject

internal class KitchenInviteCreator(private val kitchen: Kitchen) {
    suspend fun compute(): String =
        kitchen.api(kitchen.origin, "invite", JSONObject(), kitchen.store.setting("session")).getString("invite")
}
