/*
 * Holds food records and nutrient entries, with foods indexed by id when constructed.
 */
package studio.beldavan.nutraide

import org.json.JSONObject

/** The food catalogue plus an eager id index and the nutrient table. */
data class Catalogue(val foods: List<JSONObject>, val nutrients: Map<String, JSONObject>) {
    /**
     * Duplicate ids keep the last food; a missing id throws JSONException.
     */
    val byId: Map<String, JSONObject> = foods.associateBy { it.getString("id") }
}
