/*
 * Builds the app's Compose shell: a context bound to the chosen locale for string lookup, a light
 * color scheme, small text and field helpers, maps from stored codes to string resources, and a
 * five-tab scaffold. App derives a context from the Kitchen's locale and provides it through
 * CopyContext, so every t call below it resolves strings in that locale rather than the device's.
 * The selected page, planner date and shared text live in App's saved state and reach the screens
 * as values plus callbacks. The Kitchen's error, pending text and import signals are each handled
 * in a LaunchedEffect that then calls the matching Kitchen method to clear the signal.
 */
package studio.beldavan.nutraide

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.ShoppingBasket
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject
import studio.beldavan.updater.UpdateProvider

// Context configured with the app's chosen locale, used for all string lookups.
val CopyContext = staticCompositionLocalOf<Context> { error("No strings context") }

/**
 * t reads CopyContext, so it works only inside App's CompositionLocalProvider; outside it the
 * default factory throws. The args are spread into getString as format arguments.
 */
@Composable fun t(key: Int, vararg args: Any) = CopyContext.current.getString(key, *args)

/**
 * paper is the one color given to both background and surface below.
 */
val paper = plannerIvory
/**
 * Applied once by App; any role not set here keeps the lightColorScheme default.
 */
private val theme = lightColorScheme(
primary = plannerCocoa,
onPrimary = plannerIvory,
primaryContainer = plannerApricot,
onPrimaryContainer = plannerCocoa,
secondary = Color(0xff6d5134),
secondaryContainer = plannerBeige,
onSecondaryContainer = plannerCocoa,
tertiary = plannerOrange,
background = paper,
onBackground = plannerCocoa,
surface = paper,
onSurface = plannerCocoa,
onSurfaceVariant = Color(0xff684e40),
outlineVariant = Color(0xffd7beab),
surfaceContainer = plannerBeige,
)

/**
 * A serif heading at 32sp with a 38sp line height, used for page titles.
 */
@Composable fun Heading(text: String) {
    Text(text, fontSize = 32.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Serif, lineHeight = 38.sp)
}

@Composable fun Subheading(text: String) = Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)

/**
 * Passing a modifier replaces the default fillMaxWidth, so callers who still want full width must
 * add it themselves; pass single = false for a multi-line field.
 */
@Composable fun Input(value: String, change: (String) -> Unit, label: String, modifier: Modifier = Modifier.fillMaxWidth(), single: Boolean = true) {
    OutlinedTextField(value, change, label = { Text(label) }, modifier = modifier, singleLine = single)
}

/**
 * Any slot not matched here falls through to the dinner label, so an unknown code such as "brunch"
 * is shown as dinner.
 */
fun slotLabel(slot: String) = when (slot) {
    "breakfast" -> R.string.breakfast; "lunch" -> R.string.lunch; "snack" -> R.string.snack; "any" -> R.string.any_meal
    else -> R.string.dinner
}
/**
 * Only vegetarian and vegan are matched; every other diet value gets the gluten-free label.
 */
fun dietLabel(diet: String) = when (diet) { "vegetarian" -> R.string.vegetarian; "vegan" -> R.string.vegan; else -> R.string.gluten_free }
/**
 * Anything other than the two named female groups, including unknown codes, gets the adult_m
 * label.
 */
fun groupLabel(group: String) = when (group) {
    "adultF" -> R.string.adult_f; "adultFHighIron" -> R.string.adult_iron; else -> R.string.adult_m
}
// The untouched default adult is shown with a localized name.
@Composable fun name(adult: JSONObject): String = if (adult.optString("id") == "adult-default-0001" && adult.optString("name") == "Adult 1") t(R.string.adult_one) else adult.optString("name")
/**
 * Builds a new formatter per call and keeps at most two fraction digits, e.g. 1234.567 gives
 * "1,234.57" under Locale.US and "1.234,57" under Locale.GERMANY.
 */
fun format(n: Double, locale: Locale) = NumberFormat.getNumberInstance(locale).apply { maximumFractionDigits = 2 }.format(n)
/**
 * Maps error codes held in vm.error to messages; recipe_photo_busy shares the storage message, and
 * any unknown code falls back to generic_error, so a new code still shows something.
 */
fun reason(code: String) = when (code) {
    "diet_mismatch" -> R.string.diet_mismatch
    "invalid_batch" -> R.string.invalid_batch
    "missing_recipe" -> R.string.unavailable
    "no_eligible_recipe" -> R.string.no_eligible
    "recipe_photo_busy" -> R.string.recipe_photo_storage
    "recipe_photo_invalid" -> R.string.recipe_photo_invalid
    "recipe_photo_pair" -> R.string.recipe_photo_pair
    "recipe_photo_size" -> R.string.recipe_photo_size
    "recipe_photo_storage", "recipe_photos_unavailable" -> R.string.recipe_photo_storage
    "need_pair" -> R.string.need_pair
    "load_failed" -> R.string.load_failed; "save_failed" -> R.string.save_failed; "pair_failed" -> R.string.pair_failed; "invite_failed" -> R.string.invite_failed; "link_failed" -> R.string.link_failed; "photo_failed" -> R.string.photo_failed; "plan_failed" -> R.string.plan_failed
    else -> R.string.generic_error
}

/**
 * The when has no else branch and covers every SyncState, so adding a state stops compilation
 * until a label is mapped here.
 */
@Composable fun Status(vm: Kitchen, color: Color = MaterialTheme.colorScheme.primary) {
    val label = when (vm.state) {
        SyncState.Local -> R.string.local; SyncState.Pending -> R.string.pending; SyncState.Syncing -> R.string.syncing
        SyncState.Offline -> R.string.offline; SyncState.Confirmed -> R.string.confirmed
    }
    Text(t(label), color = color, style = MaterialTheme.typography.labelMedium)
}

/**
 * Root composable that owns navigation state and wires the Kitchen's one-shot signals to the UI.
 */
@Composable private fun App(vm: Kitchen, changeLanguage: (String) -> Unit, checkForUpdates: () -> Unit) {
    val base = LocalContext.current
    // Keyed on base and vm.locale, so a language change rebuilds this context and every t call
    // recomposes in the new language; copying the configuration leaves base's own resources
    // untouched.
    val copy = remember(base, vm.locale) {
        Configuration(base.resources.configuration).apply { setLocale(vm.locale) }.let(base::createConfigurationContext)
    }
    // The order here fixes the page numbers 0 to 4 used by the when below and by the planner's
    // jump to page 3.
    val items = listOf(R.string.planner to Icons.Outlined.CalendarToday, R.string.recipes to Icons.Outlined.MenuBook, R.string.groceries to Icons.Outlined.ShoppingBasket, R.string.nutrition to Icons.Outlined.BarChart, R.string.settings to Icons.Outlined.Settings)
    var page by rememberSaveable { mutableIntStateOf(0) }
    // LocalDate.toString gives ISO text, which saved state can hold directly.
    var plannerDate by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    val plannerList = rememberLazyListState()
    var shared by rememberSaveable { mutableStateOf("") }
    val snack = remember { SnackbarHostState() }
    CompositionLocalProvider(CopyContext provides copy) {
        MaterialTheme(colorScheme = theme) {
            // showSnackbar suspends until the snackbar is dismissed, so clearError runs only after
            // that; copy is read directly because t cannot be called inside a coroutine.
            LaunchedEffect(vm.error) { showErrorSnackbar(vm, snack, copy) }
            // Shared text is copied into shared and the recipes page (1) opened before
            // the Kitchen's copy is emptied; an import also opens recipes, whose screen then clears it.
            // Both keys relaunch the effect when either changes.
            LaunchedEffect(vm.pendingText, vm.imported) { applyPendingState(vm, { page = it }, { shared = it }) }
            // Back from any other tab returns to the planner; on the planner the handler is
            // disabled, so back behaves as the system default.
            BackHandler(enabled = page != 0) { page = 0 }
            Scaffold(bottomBar = {
                NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainer) {
                    items.forEachIndexed { i, item -> NavigationBarItem(selected = page == i, onClick = { page = i }, icon = { Icon(item.second, t(item.first)) }, label = { Text(t(item.first), fontSize = 10.sp, maxLines = 1) }, alwaysShowLabel = true, colors = NavigationBarItemDefaults.colors(indicatorColor = plannerApricot)) }
                }
            }, snackbarHost = { SnackbarHost(snack) }, contentWindowInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)) { padding ->
                Column(Modifier.fillMaxSize().padding(padding)) {
                    // The content insets leave out the top edge, so statusBarsPadding here lets
                    // the header's background run under the status bar while its text stays below
                    // it.
                    Row(Modifier.fillMaxWidth().background(plannerCocoa).statusBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("NutrAide", Modifier.weight(1f), color = plannerIvory, fontSize = 22.sp, fontFamily = plannerDisplay)
                        Status(vm, plannerIvory)
                    }
                    HorizontalDivider()
                    // Screens are composed only once vm.ready is true; until then a spinner fills
                    // the area.
                    if (!vm.ready) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    else when (page) {
                        // The planner gets its date as a value plus a setter, so the chosen day
                        // survives switching tabs; its last lambda opens nutrition.
                        0 -> PlannerScreen(vm, plannerDate, { plannerDate = it }, plannerList) { page = 3 }
                        // RecipesScreen receives the shared text and a callback that clears it
                        // once consumed.
                        1 -> RecipesScreen(vm, shared) { shared = "" }
                        2 -> GroceriesScreen(vm)
                        3 -> NutritionScreen(vm)
                        4 -> HouseholdScreen(vm, changeLanguage, checkForUpdates)
                        else -> {}
                    }
                }
            }
        }
    }
}

/**
 * vm.week is taken as the first day and the range ends six days later. The start shows its year
 * only when the range crosses into a new year; the end shows its year unless compact is set and
 * both days fall in the same year.
 */
@Composable fun WeekSwitcher(vm: Kitchen, modifier: Modifier = Modifier.fillMaxWidth(), compact: Boolean = false) {
    val formatter = DateTimeFormatter.ofPattern("d MMM", vm.locale)
    val end = vm.week.plusDays(6)
    val start = vm.week.format(formatter) + if (vm.week.year != end.year) " ${vm.week.year}" else ""
    val last = end.format(formatter) + if (!compact || vm.week.year != end.year) " ${end.year}" else ""
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        // The arrows move by seven days through changeWeek, so the shown range always stays seven
        // days long.
        IconButton({ vm.changeWeek(-7) }, content = { Icon(Icons.Outlined.ChevronLeft, t(R.string.previous)) })
        Text("$start – $last", Modifier.weight(1f), textAlign = TextAlign.Center, style = if (compact) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium)
        IconButton({ vm.changeWeek(7) }, content = { Icon(Icons.Outlined.ChevronRight, t(R.string.next)) })
    }
}

/**
 * The launcher: creates the Kitchen view model and shows App; text shared to the app through
 * ACTION_SEND is handed to the Kitchen, which opens it in the recipes tab.
 */
class MainActivity : ComponentActivity() {
    val vm: Kitchen by viewModels { viewModelFactory { initializer { Kitchen(application) } } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        receive(intent)
        UpdateProvider.attach(this)
        setContent { App(vm, vm::language) { UpdateProvider.checkNow(this) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receive(intent)
    }

    private fun receive(intent: Intent?) {
        if (intent?.action == Intent.ACTION_SEND) intent.getStringExtra(Intent.EXTRA_TEXT)?.let { vm.pendingText = it }
    }
}
