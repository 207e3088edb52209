/*
 * Opens a session at base, connects the replica and stores the origin and token.
 */
package studio.beldavan.nutraide

import mobile.Replica

internal class KitchenSessionOpener(
    private val kitchen: Kitchen,
    private val base: String,
    private val key: String,
    private val engine: Replica,
) {
    suspend fun compute(): String {
        // A reply without token throws here, before anything is connected or stored.
        val token = kitchen.api(base, "session", json("code" to key)).getString("token")
        engine.connect(base, key)
        kitchen.store.set("origin", base)
        kitchen.store.set("session", token)
        return token
    }
}
