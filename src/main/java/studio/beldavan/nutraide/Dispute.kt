package studio.beldavan.nutraide

import org.json.JSONObject

/** A disagreement between values recorded for one field. */
data class Dispute(
    val id: String,
    val kind: String,
    val field: String,
    val values: List<JSONObject>,
)
