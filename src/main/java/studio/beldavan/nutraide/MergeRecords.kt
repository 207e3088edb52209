/*
 * Merges a view's records into the store and returns the store's resulting projection.
 */
package studio.beldavan.nutraide

import org.json.JSONObject

suspend fun Kitchen.integrate(view: JSONObject): Projection {
    store.merge(array(view, "records"))
    return store.projection()
}
