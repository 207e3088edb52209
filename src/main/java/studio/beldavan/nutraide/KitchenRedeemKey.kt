/*
 * Trims an invite code, redeems it at base and returns the reply's code field.
 */
package studio.beldavan.nutraide

internal class KitchenRedeemKey(
    private val kitchen: Kitchen,
    private val base: String,
    private val code: String,
) {
    suspend fun compute(): String = kitchen.api(
        base,
        "redeem",
        json("invite" to code.trim())
    ).getString("code")
}
