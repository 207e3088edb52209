/*
 * Shows a recipe as a bottom sheet with three views kept in the saveable `view` string. "book" is
 * the overview: cover, body, ingredient lines with prep notes, cost, related recipes and actions.
 * "prep" and "order" both fall into the cook branch, which lists the method with amounts scaled by
 * `portions`. The back handler always returns to "book" before closing. The shopping-list share
 * path runs in a coroutine and uses `buildingList` and `listStatus` to block repeat taps and to
 * report the result under the buttons.
 */
package studio.beldavan.nutraide

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun Notebook(
    vm: Kitchen, recipe: JSONObject, edit: () -> Unit, close: () -> Unit,
    openRelated: (String) -> Unit = {},
) {
    // Holds "book", "prep" or "order". Any value other than "book" renders the cook branch, so
    // "prep" and "order" differ only in what callers or children make of it. rememberSaveable
    // keeps the current view across configuration changes.
    var view by rememberSaveable { mutableStateOf("book") }
    // Both branches read these lines: the book view lists them, and the cook view uses them to
    // decide whether scaling is possible.
    val lines = objects(recipe.array("lines"))
    val method = methodOf(recipe, vm.french)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Portions drives the quantities; every ingredient line scales off it.
    var portions by rememberSaveable { mutableStateOf(recipe.optString("yield")) }
    var buildingList by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so the status text from the last share is lost on configuration change,
    // while the `buildingList` flag survives.
    var listStatus by remember { mutableStateOf("") }

    // Back and the × return to the book first; only close the sheet from there.
    val back = { if (view == "book") close() else view = "book" }
    // The title is non-null asserted, so this throws if vm.title returns null while a sub-view is
    // open.
    Sheet((if (view == "book") vm.label("Recipe notebook", "Carnet de recette") else vm.title(recipe))!!, back) {
        if (view == "book") {
            if (recipe.has("cover")) CoverImage(recipe, Modifier.fillMaxWidth().padding(bottom = 12.dp))
            BodyText(vm.body(recipe))
            Spacer(Modifier.height(16.dp))
            NumberedCaps(vm.labels.ingredients)
            Spacer(Modifier.height(12.dp))
            // Without stock data only the fixed unit note is shown. With stock data the
            // per-serving cost sentence appears, and the store line is added only when the verdict
            // on R.bool.show_stores is true.
            if (!vm.hasStock) Label("Solids in grams, liquids in millilitres, eggs by count.")
            else {
                val store = vm.verdict(R.bool.show_stores)
                Label(vm.t(
                    "With ${vm.location}'s catalogue, this comes to about ${vm.cost(vm.costs(recipe))} per serving.",
                    "Avec le catalogue de ${vm.location}, environ ${vm.cost(vm.costs(recipe))} la portion."))
                if (store) storeLine(vm, recipe, vm.storesFor(vm.costs(recipe)))
            }
            Spacer(Modifier.height(16.dp))
            // Each ingredient line is followed by its own prep.
            lines.forEach { l ->
                Text(vm.label(l), style = MaterialTheme.typography.headlineSmall, fontFamily = Serif,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 14.dp))
                Spacer(Modifier.height(6.dp))
                val food = l.str("item")
                // The line's own "treatment" array wins. The prepHacks entry for the item is used
                // only when that array is empty. If both are empty, the line's "as" text is shown
                // instead of a prep block.
                val treatments = l.array("treatment").ifEmpty { prepHacks(food).array("treatments") }
                if (treatments.isEmpty()) Label(l.str("as"))
                else {
                    val hack = prepHacks(food)
                    // A logo is chosen only when the hack names a store and the current store code
                    // is exactly one of the three listed. Any other code leaves it null, and no
                    // Brand is drawn.
                    val logo = if (hack.has("store") && vm.store.code == "aldi") Logos.aldi
                               else if (hack.has("store") && vm.store.code == "lidl") Logos.lidl
                               else if (hack.has("store") && vm.store.code == "walmart") Logos.walmart
                               else null
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Prep today", fontFamily = Serif, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                        if (logo != null) Brand(logo, hack.str("store"), Modifier.height(18.dp))
                    }
                    treatments.forEach { step -> BulletLine(step) }
                    BodyText(l.str("plan"))
                    if (hack.has("note")) {
                        // vm.pick returns the note text and a language flag. If the flag matches
                        // vm.french the text is shown as is; otherwise it goes through vm.asked
                        // with that flag.
                        val (nl, nf) = vm.pick(hack, "note")
                        Row(Modifier.fillMaxWidth().padding(top = 6.dp).background(AccentGreen.copy(alpha = .08f)).border(2.dp, AccentGreen).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            if (logo != null) Brand(logo, hack.str("store"), Modifier.padding(end = 8.dp).height(18.dp))
                            Text((if (nf == vm.french) nl else vm.asked(nf, nl)), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }
            if (method.isEmpty()) BodyText(vm.t("No method in this notebook yet.", "Pas de pré i re dans ce carnet."))
            else {
                Spacer(Modifier.height(20.dp))
                // Both cards only change `view`. Nothing else changes, and Sheet keeps rendering
                // until back is pressed.
                ActionCard(
                    vm.t("Step-by-step", "Par étape"),
                    vm.t("Ingredients and steps appear with the exact move and the sense to trust: sight, sound, hand-feel, patience, or a timer.",
                         "Les ingrédients et les étapes apparaissent ensemble, avec le geste exact et le sens à faire confiance: vue, bruit, main, patience, ou minuteur."),
                ) { view = "prep" }
                Spacer(Modifier.height(12.dp))
                ActionCard(countLabel(method.size, vm.french), vm.t("Open each instruction plainly.", "Ouvrir chaque directive simplement.")) { view = "order" }
            }
            // The list stays empty until the effect first finishes. After that, the old list stays
            // on screen while a new lookup runs.
            var related by remember { mutableStateOf<List<Recipe>>(emptyList()) }
            // Runs again whenever the recipe source, vm.version or the language changes, so
            // related titles follow edits and language switches.
            LaunchedEffect(recipe.str("source"), vm.version, vm.french) {
                related = vm.relatedRecipes(recipe)
            }
            if (related.isNotEmpty()) {
                Spacer(Modifier.height(20.dp))
                NumberedCaps(vm.labels.moreInThisThread)
                Spacer(Modifier.height(8.dp))
                related.forEach { r ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 56.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Cream2)
                            .semantics(mergeDescendants = true) {}
                            .clickable { openRelated(r.id) }
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(vm.title(r), fontFamily = Serif, fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f))
                        Chevron()
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlineButton(vm.labels.edit, edit, modifier = Modifier.weight(1f))
                // Export is offered when the recipe is of kind "kitchen" or has ingredient lines,
                // whichever applies.
                if (recipe.optString("kind") == "kitchen" || recipe.has("lines")) OutlineButton(vm.labels.export) {
                    vm.recipeIO.export(context, recipe)
                }
                // Outside the full build, the list is handed to the system share sheet as plain text.
                if (BuildConfig.FLAVOR == "full") PrimaryButton(vm.labels.buildList) { back(); vm.openTab(Tab.SHOPPING) }
                else {
                    val share = vm.labels.share
                    PrimaryButton(share) {
                        // Ignores taps while a list is being built, so only one share job runs at
                        // a time.
                        if (buildingList) return@PrimaryButton
                        buildingList = true; listStatus = ""
                        scope.launch {
                            val name = RecipeIO.safeFileName(vm.title(recipe))
                            val report = vm.buildShoppingList(listOf(recipe))
                            // The share body is the build report, a blank line, then the list
                            // text. For example, a report "3 items" gives "3 items", an empty
                            // line, then the list.
                            val text = "$report\n\n${vm.listAsText(vm.title(recipe), listOf(recipe))}"
                            android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(android.content.Intent.EXTRA_SUBJECT, "$name - list")
                                putExtra(android.content.Intent.EXTRA_TEXT, text)
                            }.let { context.startActivity(android.content.Intent.createChooser(it, share)) }
                            // Cleared only after startActivity returns, so the "building" label
                            // stays visible until the chooser has been launched.
                            buildingList = false
                            listStatus = report
                        }
                    }
                }
            }
            // The status label exists only in non-full flavors, because the full flavor goes to
            // the shopping tab instead of sharing.
            if (BuildConfig.FLAVOR != "full" && (buildingList || listStatus.isNotEmpty())) {
                Spacer(Modifier.height(10.dp))
                Label(if (buildingList) vm.labels.buildingList else listStatus)
            }
        } else {
            // Cook mode: step by step in order, quantity and sense attached.
            // Scale bar - the multiplier that rewrites every amount below.
            val base = yieldFactor(recipe.optString("yield"))
            // Scaling needs both ingredient lines and a yield that yieldFactor can read. Otherwise
            // the else branch shows the steps with null portions and a note that no quantities are
            // stored.
            if (lines.isNotEmpty() && base != null) {
                Column(
                    Modifier.fillMaxWidth()
                        .border(1.dp, Color(0xFF9A9284))
                        .background(Color(0x66FFFFFF))
                        .padding(10.dp),
                ) {
                    NumberedCaps(vm.labels.scale)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlineButton(vm.labels.less, {
                            // Steps back one entry in yields(base) from the current label's
                            // position. At index 2 it picks index 1. At index 0, or when the label
                            // is not in the list (indexOf gives -1, so -2), getOrElse falls back
                            // to 1.0.
                            val prev = yields(base).getOrElse(yields(base).indexOf(portions) - 1) { 1.0 }
                            portions = portionLabel(prev, vm.french); vm.tap()
                        }, thin = true)
                        Text(portions, fontFamily = Serif, fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                        OutlineButton(vm.labels.more, {
                            val ys = yields(base)
                            // Steps forward one entry. A label not in the list gives index 0, the
                            // first yield. Past the last entry, the fallback is four times base,
                            // so with base 2 More lands on 8.
                            val next = ys.getOrElse(ys.indexOf(portions) + 1) { base * 4 }
                            portions = portionLabel(next, vm.french); vm.tap()
                        }, thin = true)
                    }
                }
                Spacer(Modifier.width(6.dp))
                // These alternate amounts go to MethodList along with the current portions label,
                // which the method rows use for their quantities.
                val (alternates, more) = unconventionalAmounts(recipe, vm.french)
                if (method.isNotEmpty()) MethodList(method, lines, vm, portions, alternates, more) {
                    val id = recipe.str("id")
                    // vm.tap() runs whether or not the id is empty. vm.remember runs only for a
                    // non-empty id.
                    if (id.isNotEmpty()) vm.remember(id); vm.tap()
                }
            } else {
                // Without ingredient lines, the steps are shown without quantities.
                if (method.isNotEmpty()) MethodList(method, lines, vm, null, null, {}) {
                    val id = recipe.str("id")
                    if (id.isNotEmpty()) vm.remember(id); vm.tap()
                }
                // Shown even when the method is empty, so this branch always has some content.
                Label(vm.t("No quantities stored for this dish.", "Pas de quantités enregistrées pour ce plat."))
            }
        }
    }
}
