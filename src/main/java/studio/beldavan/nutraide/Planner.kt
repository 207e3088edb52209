/*
 * Renders the weekly meal planner in Compose: a header with week switching, nutrition and generate
 * actions, one row per day showing that day's dinner, and an expanded panel for the selected day
 * with every meal slot and each adult's planned energy. All data comes from JSON objects held by
 * the Kitchen model. Meals are matched to days by a 0–6 day index and to recipes by id, and
 * changes go back through the model's analyze and saveMeal calls. RecipeImage picks a picture from
 * a private photo, an inline JPEG data URI or a bundled asset, and draws nothing if none applies.
 * The slot being edited is kept in saveable state keyed to the week, and a dialog shows while that
 * state is non-empty.
 */
package studio.beldavan.nutraide

import android.util.Base64
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Grain
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal val plannerCocoa = Color(0xFF352219); internal val plannerIvory = Color(0xFFFFFAF1)
internal val plannerBeige = Color(0xFFF2E5D6); internal val plannerApricot = Color(0xFFF6AB76)
internal val plannerOrange = Color(0xFFA84424)
internal val plannerDisplay = FontFamily(Font(R.font.archivo_black)); private val plannerScript = FontFamily(Font(R.font.caveat_variable))
/**
 * Fixed display order of the expanded day's rows; the names are matched against each meal's "slot"
 * value.
 */
private val plannerSlots = listOf("breakfast", "lunch", "dinner", "snack")
private val privatePhotoId = Regex("[0-9a-f]{64}")
private val catalogueImage = Regex("https://media\\.example/recipes/v1/dish-[a-z-]+\\.webp")
@Composable internal fun RecipeImage(vm: Kitchen, recipe: JSONObject?, modifier: Modifier) {
    // A null recipe or absent keys give empty strings, which pass none of the checks below, so
    // nothing is drawn.
    val stored = recipe?.optString("image").orEmpty(); val photo = recipe?.optString("photo").orEmpty()
    // Private photos are only fetched while connected and when the id looks like a 64-char hex hash.
    val private by produceState<ByteArray?>(null, photo, vm.origin, vm.connected) {
        // Resetting to null first keeps a photo from earlier keys from showing while the new one
        // loads. Cancellation is rethrown so produceState can stop the coroutine when its keys
        // change; any other failure leaves null, and the other sources are tried instead.
        value = null; if (vm.connected && privatePhotoId.matches(photo)) try { value = vm.readRecipePhoto(photo) } catch (e: CancellationException) { throw e } catch (_: Exception) { }
    }
    val local = remember(stored) {
        // Only JPEG data URIs shorter than 100000 characters are decoded, with flag 0
        // (Base64.DEFAULT). A malformed payload becomes null through runCatching.
        if (stored.startsWith("data:image/jpeg;base64,") && stored.length < 100000) runCatching { Base64.decode(stored.substringAfter(","), 0) }.getOrNull() else null
    }
    // Catalogue images are served from the bundled assets instead of the network.
    val source = private ?: local ?: when {
        catalogueImage.matches(stored) -> "file:///android_asset/" + stored.substringAfterLast("/")
        else -> return
    }
    // Keying on source gives every new source a fresh attempt. Once loading fails, the image is no
    // longer emitted and the space stays blank.
    var failed by remember(source) { mutableStateOf(false) }; if (failed) return
    AsyncImage(source, null, modifier.clip(RoundedCornerShape(5.dp)), contentScale = ContentScale.Crop, onError = { failed = true })
}
@Composable internal fun PlannerScreen(vm: Kitchen, selectedDate: String, selectDate: (String) -> Unit, listState: LazyListState, openNutrition: () -> Unit) {
    // Holds the slot name whose dialog is open, with empty meaning closed. The week key resets it
    // when the user changes week.
    var editing by rememberSaveable(vm.week.toString()) { mutableStateOf("") }; val meals = vm.meals
    val recipes = vm.recipes.associateBy { it.getString("id") }
    // Selection falls back in order: the day whose ISO string equals selectedDate, then today if
    // it lies in this week, then the week's first day. A date from another week while today is
    // also outside it resolves to vm.week.
    val days = (0..6).map { vm.week.plusDays(it.toLong()) }; val today = LocalDate.now(); val selected = days.firstOrNull { it.toString() == selectedDate } ?: today.takeIf { it in days } ?: vm.week
    // Focus is always between 0 and 6 because selected is taken from days. If two meals share a
    // slot on that day, associateBy keeps the last one.
    val focus = days.indexOf(selected); val dayMeals = meals.filter { it.optInt("day") == focus }.associateBy { it.getString("slot") }
    // Dinners are indexed by day number for the per-day summary rows, whatever day is selected.
    val dinners = meals.filter { it.optString("slot") == "dinner" }.associateBy { it.optInt("day") }
    val dayName = DateTimeFormatter.ofPattern("EEE", vm.locale); val fullDate = DateTimeFormatter.ofPattern("EEEE d MMMM", vm.locale)
    LazyColumn(state = listState, contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                WeekSwitcher(vm, Modifier.weight(1f), true)
                Button(openNutrition, Modifier.heightIn(min = 48.dp), shape = RoundedCornerShape(7.dp), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 7.dp)) { Icon(Icons.Outlined.Grain, null); Text(t(R.string.nutrition), fontWeight = FontWeight.SemiBold) }
            }
            // The label shows the planning text while working, generate when the week has no
            // meals, and regenerate otherwise.
            TextButton({ vm.analyze("generate") }, Modifier.heightIn(min = 48.dp), enabled = !vm.working) {
                Text(t(if (vm.working) R.string.planning_week else if (meals.isEmpty()) R.string.generate else R.string.regenerate))
            }
        }
        days.forEachIndexed { index, day ->
            val dinner = dinners[index]; val recipe = dinner?.let { recipes[it.optString("recipe")] }; val active = index == focus
            // The ISO date keys each item, so the row and its expanded panel keep their identity
            // as the selection moves.
            item(key = day.toString()) {
                Surface(selected = active, onClick = { selectDate(day.toString()) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(7.dp), color = if (active) plannerApricot else plannerBeige, contentColor = plannerCocoa) {
                    Row(Modifier.heightIn(min = 56.dp).padding(horizontal = 12.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Column(Modifier.widthIn(min = 46.dp).semantics { contentDescription = day.format(fullDate) }) { Text(day.format(dayName), fontWeight = FontWeight.SemiBold, fontSize = 12.sp); Text(day.dayOfMonth.toString(), fontFamily = plannerDisplay, fontSize = 25.sp, lineHeight = 26.sp) }
                        RecipeImage(vm, recipe, Modifier.size(52.dp, 43.dp))
                        Column(Modifier.weight(1f)) {
                            // With no dinner, the add-dinner prompt shows. A dinner whose recipe
                            // id is not in recipes shows unavailable; otherwise the recipe's title
                            // shows.
                            Text((if (dinner == null) null else recipe?.let { vm.title(it) } ?: t(R.string.unavailable)) ?: t(R.string.add_dinner), fontFamily = plannerScript, fontSize = 27.sp, lineHeight = 28.sp)
                            BatchLabel(vm, dinner, active)
                        }
                        if (dinner?.optBoolean("locked") == true) Icon(Icons.Outlined.Lock, t(R.string.meal_locked), Modifier.size(16.dp))
                        if (!active) Icon(Icons.Outlined.ExpandMore, null)
                    }
                }
                // Only the focused day gets the slot panel. It lives in the same lazy item as the
                // day row, so both scroll together.
                if (active) Surface(Modifier.padding(top = 5.dp).fillMaxWidth(), shape = RoundedCornerShape(7.dp), color = Color(0xFFFFFDF8), border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                        plannerSlots.forEach {
                            PlannerMeal(vm, it, focus, dayMeals[it], recipes) { editing = it }
                            HorizontalDivider()
                        }
                        val dayDaily = objects(array(vm.report, "daily")).filter { it.optInt("day") == focus }
                        val people = vm.adults.associateBy { it.optString("id") }
                        // Report rows whose adult id matches no current adult are dropped. Rows
                        // flagged incomplete get a partial-estimate suffix, for example "…
                        // (partial estimate)".
                        val daily = dayDaily.mapNotNull { row ->
                            val person = people[row.optString("adult")] ?: return@mapNotNull null
                            t(R.string.planned_kcal, name(person), format(row.optDouble("kcal", 0.0), vm.locale)).let {
                                if (row.optBoolean("incomplete")) "$it (${t(R.string.partial_estimate)})" else it
                            }
                        }
                        if (daily.isNotEmpty()) {
                            Text(t(R.string.planned_energy), Modifier.padding(top = 10.dp), fontWeight = FontWeight.Bold)
                            Text(daily.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
        item {
            // distinct keeps a repeated issue code from being listed twice.
            texts(array(vm.report, "issues")).distinct().forEach {
                Text(t(reason(it)), color = MaterialTheme.colorScheme.error)
            }
        }
    }
    // It is placed outside the LazyColumn, so it shows whichever list items are composed. The
    // dismiss callback clears editing, which closes it.
    if (editing.isNotEmpty()) MealDialog(vm, focus, editing, dayMeals[editing]) { editing = "" }
}
/**
 * Only meals with a non-blank batch get a label. A positive cooked amount shows a cocoa badge with
 * that portion count. Zero or absent shows leftovers text, drawn in cocoa on the selected apricot
 * row and in orange elsewhere.
 */
@Composable private fun BatchLabel(vm: Kitchen, dinner: JSONObject?, selected: Boolean = false) {
    if (dinner == null || dinner.optString("batch").isBlank()) return
    val cooked = dinner.optDouble("cooked", 0.0)
    if (cooked > 0) Surface(shape = RoundedCornerShape(4.dp), color = plannerCocoa, contentColor = plannerIvory) { Text(t(R.string.cook_portions, format(cooked, vm.locale)), Modifier.padding(horizontal = 6.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall) }
    else Text(t(R.string.leftovers), color = if (selected) plannerCocoa else plannerOrange, style = MaterialTheme.typography.labelMedium)
}
/**
 * Tapping the left part calls edit, which sets PlannerScreen's editing state to this slot and
 * opens the dialog there.
 */
@Composable private fun PlannerMeal(vm: Kitchen, slot: String, day: Int, meal: JSONObject?, recipes: Map<String, JSONObject>, edit: () -> Unit) {
    // This flag controls only the overflow menu and is not saved across configuration changes.
    var options by remember { mutableStateOf(false) }
    val recipe = meal?.let { recipes[it.optString("recipe")] }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.weight(1f).heightIn(min = 48.dp).clickable(onClickLabel = t(if (meal == null) R.string.add_meal else R.string.edit), onClick = edit).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(t(slotLabel(slot)), Modifier.weight(.34f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            Column(Modifier.weight(.66f)) {
                if (meal == null) Text(t(R.string.add_meal), color = plannerOrange, style = MaterialTheme.typography.bodySmall) else {
                    Text(recipe?.let { vm.title(it) } ?: t(R.string.unavailable))
                    val shares = meal.optJSONObject("portions") ?: JSONObject()
                    // One entry is shown per adult, with the portion looked up under the adult's
                    // id in "portions". Adults with no entry show 0.
                    Text(vm.adults.map { "${name(it)} × ${format(shares.optDouble(it.optString("id"), 0.0), vm.locale)}" }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    // Dinner's batch label already appears on the day row, so only other slots
                    // repeat it here.
                    if (slot != "dinner") BatchLabel(vm, meal)
                }
            }
        }
        // Empty slots show no image, lock or actions, only the add prompt on the left.
        if (meal != null) {
            val locked = meal.optBoolean("locked")
            RecipeImage(vm, recipe, Modifier.size(36.dp))
            if (locked) Icon(Icons.Outlined.Lock, t(R.string.meal_locked), Modifier.size(16.dp))
            Box(contentAlignment = Alignment.TopStart) {
                IconButton({ options = true }, Modifier.size(48.dp)) { Icon(Icons.Outlined.MoreVert, t(R.string.meal_actions, t(slotLabel(slot)))) }
                DropdownMenu(options, { options = false }) {
                    // Asking for an alternative is disabled for locked meals and while the model
                    // is working.
                    DropdownMenuItem({ Text(t(R.string.swap)) }, { options = false; vm.analyze("swap", day, slot) }, enabled = !locked && !vm.working)
                    // Toggles the lock by saving the result of copy(meal) with "locked" flipped,
                    // for the same day and slot.
                    DropdownMenuItem({ Text(t(if (locked) R.string.unlock else R.string.lock)) }, { options = false; vm.saveMeal(day, slot, copy(meal).put("locked", !locked)) }, enabled = !vm.working)
                }
            }
        }
    }
}
