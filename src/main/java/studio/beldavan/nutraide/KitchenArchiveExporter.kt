/*
 * Adds each recipe's photos as Base64 text under archiveAssets, then has Mobile build one archive
 * and writes it to uri. The recipes are changed in place.
 */
package studio.beldavan.nutraide

import android.net.Uri
import android.util.Base64
import mobile.Mobile
import org.json.JSONObject

internal class KitchenArchiveExporter(
    private val kitchen: Kitchen,
    private val collection: List<JSONObject>,
    private val uri: Uri,
) {
    suspend fun export() {
        collection.forEach { recipe ->
            val assets = JSONObject()
            val cover = recipe.optString("photo")
            val steps = recipe.array("method").objects().map { it.optString("photo") }
                .filter { it.isNotBlank() }
            (steps + cover).filter { it.isNotBlank() }.distinct().forEach { asset ->
                val stored = recipe.optString("asset_$asset")
                // A saved asset_ value is reused, and otherwise the photo is read and
                // Base64-encoded.
                val data = stored.ifBlank { Base64.encodeToString(kitchen.readRecipePhoto(asset), Base64.NO_WRAP) }
                // A photo used as both cover and step is encoded once and stored under both keys.
                if (asset == cover) assets.put("cover", data)
                if (asset in steps) assets.put(asset, data)
            }
            val image = recipe.optString("image")
            // Recipes without a photo of their own fall back to the cover bundled with the app.
            if (cover.isEmpty() && image.startsWith("https://cdn.recipes-app.example/recipes/v1/")) {
                val file = image.substringAfterLast("/")
                // Only the last path part is used, and it must match the pattern before it is
                // opened.
                if (file.matches(Regex("nutraide-[a-z-]+\\.webp"))) {
                    kitchen.application.assets.open(file).use {
                        assets.put("cover", Base64.encodeToString(it.readBytes(), Base64.NO_WRAP))
                    }
                }
            }
            recipe.put("archiveAssets", assets)
        }
        val archive = Mobile.exportRecipeArchive(collection.array().toString())
        // openOutputStream may return null, in which case requireNotNull throws before anything is
        // written.
        val output = requireNotNull(kitchen.application.contentResolver.openOutputStream(uri))
        output.use { it.write(archive) }
    }
}
