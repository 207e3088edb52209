/*
 * Holds the kitchen's screen state for Compose and sends local edits through one persist path:
 * items are written to the store under a mutex, the projection is re-read, the current week is
 * re-analyzed in the background and, when connected, a debounced sync is scheduled. A revision
 * counter ties each launched analysis to the request that started it, so results from superseded
 * runs are dropped. Synchronization and pairing share a second mutex, so only one of them runs at
 * a time. Network calls go through a common POST helper. Initialization loads the catalogue and
 * records before any analysis or sync is allowed.
 */
package studio.beldavan.nutraide

import android.app.Application
import android.content.res.Resources
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mobile.Mobile
import mobile.Replica
import org.json.JSONArray
import org.json.JSONObject

class Kitchen(app: Application) : AndroidViewModel(app) {

    val store = Store(app)
    /**
     * Serializes store access: held around update plus projection in persist, and around the
     * pending, accept and integrate steps of a sync, so a local write cannot interleave with them.
     */
    private val lock = Mutex()
    /**
     * Held for a whole sync or pairing; callers test isLocked and return rather than queue behind
     * it.
     */
    private val syncLock = Mutex()

    /**
     * Opened lazily by engine() and closed in onCleared.
     */
    private var replica: Replica? = null
    /**
     * Bumped by week changes, edits and every analyze; each coroutine keeps the value it saw and
     * treats any later change as meaning it has been superseded.
     */
    private var revision = 0L
    private var calculation: Job? = null
    private var scheduled: Job? = null

    var catalog by mutableStateOf(Catalogue(emptyList(), emptyMap()))
        private set
    var starter by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var records by mutableStateOf(Projection(emptyList(), emptyList()))
        private set
    var week by mutableStateOf(monday())
        private set
    var report by mutableStateOf(JSONObject())
        private set
    var state by mutableStateOf(SyncState.Local)
        private set
    var ready by mutableStateOf(false)
        private set
    var working by mutableStateOf(false)
        private set
    var error by mutableStateOf("")
        private set
    var lang by mutableStateOf(store.setting("language"))
        private set
    var origin by mutableStateOf(store.setting("origin"))
        private set
    /**
     * Connected state is derived from whether a session setting is stored, not from a network
     * check.
     */
    var connected by mutableStateOf(store.setting("session").isNotEmpty())
        private set
    var invite by mutableStateOf("")
    var pairingCode by mutableStateOf("")
    var imported by mutableStateOf<JSONObject?>(null)
    var pendingText by mutableStateOf("")
    var importing by mutableStateOf(false)
        private set

    /**
     * An explicit "fr" wins; an empty setting falls back to the system's first locale, so lang
     * "en" on a French phone still gives false.
     */
    val french: Boolean
        get() = lang == "fr" ||
            (lang.isEmpty() && Resources.getSystem().configuration.locales[0].language == "fr")

    /**
     * Recomputed whenever starter or records change. Starter recipes come first, then stored
     * recipe records; the native link resolver runs only when some method step has a recipeId,
     * otherwise the list is returned without a JSON round trip.
     */
    val recipes by derivedStateOf {
        val local = starter + records.items.filter { it.kind == "recipe" }.map { it.fields }
        if (local.none { r -> objects(array(r, "method")).any { it.has("recipeId") } }) {
            local
        } else {
            objects(JSONArray(Mobile.resolveRecipeLinks(array(local).toString())))
        }
    }

    val adults: List<JSONObject>
        get() = records.items.filter { it.kind == "adult" }.map { it.fields }.ifEmpty { listOf(defaultAdult()) }

    val meals: List<JSONObject>
        get() = records.items
            .filter { it.kind == "slot" && it.fields.optString("week") == week.toString() }
            .map { it.fields }

    val locale: Locale get() = if (french) Locale.FRENCH else Locale.ENGLISH

    fun label(en: String, fr: String) = if (french) fr else en

    fun title(recipe: JSONObject): String {
        return if (french) recipe.optString("titleFr").ifBlank { recipe.optString("title") }
        else recipe.optString("title")
    }

    fun food(id: String): String {
        // Ids missing from the catalogue are returned as they are, so unknown foods show their raw
        // id.
        val item = catalog.byId[id] ?: return id
        return item.optString(if (french) "fr" else "en")
    }

    fun clearError() {
        error = ""
    }

    fun notifyError(code: String) {
        error = code
    }

    fun language(value: String) {
        lang = value
        store.set("language", value)
    }

    /**
     * Revision is bumped and the running analysis cancelled before the week moves, so a result for
     * the old week is discarded rather than shown; the report is cleared until the new analysis
     * finishes.
     */
    fun changeWeek(days: Long) {
        revision += 1
        calculation?.cancel()
        week = week.plusDays(days)
        report = JSONObject()
        analyze()
    }

    /**
     * Builds a snapshot of the current inputs; draft recipes are left out and the rest are reduced
     * to the listed keys, since the JSONObject name constructor copies only those names.
     */
    private fun request(action: String, day: Int, slot: String): String {
        return json(
            "action" to action,
            "" to week.toString(),
            "recipes" to array(
                recipes.filter { !it.optBoolean("draft") }.map {
                    JSONObject(it, arrayOf("id", "title", "slot", "yield", "lines"))
                },
            ),
            "adults" to array(adults),
            "meals" to array(meals),
            "day" to day,
            "slot" to slot,
        ).toString()
    }

    /**
     * Does nothing until init has set ready. The payload and ownerWeek are captured before
     * launching, so a later week change cannot alter what is computed or where planned slots are
     * saved.
     */
    fun analyze(action: String = "analyze", day: Int = 0, slot: String = "dinner") {
        calculation?.cancel()
        if (!ready) return
        val current = ++revision
        val payload = request(action, day, slot)
        val ownerWeek = week.toString()
        calculation = viewModelScope.launch {
            working = true
            try {
                val result = withContext(Dispatchers.Default) {
                    KitchenAnalyzeResult(payload).compute()
                }
                // A newer request has superseded this one.
                if (current != revision) return@launch
                // Any action other than analyze returns a plan: each returned meal becomes a slot
                // item with an id derived from week, day and slot. Existing meals of this week
                // that the plan omits get a record with deleted set to true; for example, with
                // Monday dinner and Tuesday lunch stored and only Monday dinner returned, Tuesday
                // lunch is marked deleted.
                if (action != "analyze") {
                    val next = objects(array(result, "meals")).map {
                        val day = it.getInt("day")
                        val slot = it.getString("slot")
                        Item(
                            slotId(ownerWeek, day, slot),
                            "slot",
                            copy(it).put("week", ownerWeek).put("deleted", false),
                        )
                    }.toMutableList()
                    val kept = next.map { it.id }.toSet()
                    meals.forEach { meal ->
                        if (meal.optString("id") !in kept) {
                            next += Item(meal.optString("id"), "slot", json("deleted" to true))
                        }
                    }
                    persist(next)
                    // persist suspends, so another edit or week change may have started meanwhile;
                    // its newer run then owns the report.
                    if (current != revision) return@launch
                }
                report = result
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                notifyError("plan_failed")
            } finally {
                // Only the newest request clears the busy flag, so a superseded run cannot hide
                // progress of the current one.
                if (current == revision) working = false
            }
        }
    }

    /**
     * Revision is bumped and analysis cancelled before saving, so results computed from the old
     * records are thrown away; resolve is passed through to store.update.
     */
    fun edit(items: List<Item>, resolve: Boolean = false) {
        revision += 1
        val current = revision
        calculation?.cancel()
        viewModelScope.launch {
            try {
                persist(items, resolve)
                analyze()
            } catch (exception: Exception) {
                notifyError("save_failed")
                // A cancelled analysis leaves the busy flag on; clear it unless a newer request runs.
                if (current == revision) working = false
            }
        }
    }

    /**
     * The store write and projection read happen together on IO under lock, and records is
     * replaced with the fresh projection; the sync state then becomes Pending and a sync is
     * scheduled only when connected.
     */
    private suspend fun persist(items: List<Item>, resolve: Boolean = false) {
        records = lock.withLock {
            withContext(Dispatchers.IO) {
                store.update(items, resolve)
                store.projection()
            }
        }
        state = if (connected) SyncState.Pending else SyncState.Local
        if (connected) scheduleSync()
    }

    /**
     * The id is derived from week, day and slot, so saving the same slot again replaces it. The
     * caller's fields object is modified in place, since JSONObject.put returns the same object.
     */
    fun saveMeal(day: Int, slot: String, fields: JSONObject) {
        val id = slotId(week.toString(), day, slot)
        val item = fields.put("day", day).put("slot", slot).put("week", week.toString()).put("deleted", false)
        edit(listOf(Item(id, "slot", item)))
    }

    fun checkLine(line: String, checked: Boolean) {
        // One record per week and line text, so toggling a line again updates the same record.
        val id = "grocery:$week:$line"
        edit(listOf(Item(id, "grocery", json("line" to line, "week" to week.toString(), "checked" to checked))))
    }

    fun addGrocery(name: String) {
        // A random id means adding the same name twice creates two separate entries.
        val id = UUID.randomUUID().toString()
        val item = json("week" to week.toString(), "text" to name, "manual" to true, "checked" to false)
        edit(listOf(Item(id, "grocery", item)))
    }

    /**
     * Opens the replica under the app's files directory on first use and reuses it afterwards.
     */
    private suspend fun engine(): Replica = withContext(Dispatchers.IO) {
        replica ?: Mobile.openReplica(getApplication<Application>().filesDir.resolve("replica").absolutePath).also {
            replica = it
        }
    }

    /**
     * Debounce: each call cancels the previous timer, so a burst of edits less than 650 ms apart
     * starts only one sync.
     */
    private fun scheduleSync() {
        scheduled?.cancel()
        scheduled = viewModelScope.launch {
            delay(650)
            synchronize()
        }
    }

    fun synchronize() {
        // Returns silently when not paired, before loading has finished, or while a sync or
        // pairing holds syncLock.
        if (!connected || !ready || syncLock.isLocked) return
        viewModelScope.launch {
            syncLock.withLock {
                try {
                    state = SyncState.Syncing
                    val engine = engine()
                    var row = lock.withLock {
                        withContext(Dispatchers.IO) { pending() }
                    }
                    // Sends batches until accept returns an empty one; each accept runs under lock
                    // so local writes cannot slip in between.
                    while (row.isNotEmpty()) {
                        withContext(Dispatchers.IO) { syncWithServer(engine, row) }
                        row = lock.withLock {
                            withContext(Dispatchers.IO) { accept(row) }
                        }
                    }
                    val complete = withContext(Dispatchers.IO) {
                        confirmSync(engine)
                    }
                    val changes = withContext(Dispatchers.IO) { fetchView(engine) }
                    lock.withLock {
                        records = withContext(Dispatchers.IO) {
                            integrate(changes)
                        }
                        // Confirmed needs all three: the server confirmed, the store has nothing
                        // pending, and the fetched view reports zero pending; a view without a
                        // pending field gives -1 and stays Pending.
                        state = if (
                            complete &&
                            store.pending().isEmpty() &&
                            changes.optInt("pending", -1) == 0
                        ) {
                            SyncState.Confirmed
                        } else {
                            SyncState.Pending
                        }
                    }
                    analyze()
                } catch (exception: Exception) {
                    // Any failure leaves the state Offline; the next attempt comes from a later
                    // edit, a call to synchronize or a new pairing.
                    state = SyncState.Offline
                }
            }
            // Runs after syncLock is released, so the follow-up synchronize is not rejected by the
            // isLocked check.
            if (state == SyncState.Pending && store.pending().isNotEmpty()) scheduleSync()
        }
    }

    fun api(base: String, endpoint: String, body: JSONObject, token: String = ""): JSONObject {
        // The base must be https, or http to a local host in debug builds, and may carry no user
        // info, query, fragment or path other than "/"; failing any of these throws https_required
        // before connecting. Endpoints are then appended under /api/v1/.
        val target = URL(base)
        val local = setOf("", "localhost", "[::1]").contains(target.host)
        // Plain HTTP is only accepted for local hosts in debug builds.
        val secure = target.protocol == "https" ||
            (BuildConfig.DEBUG && local && target.protocol == "http")
        require(secure && target.userInfo == null && target.query == null && target.ref == null && (target.path == "" || target.path == "/")) {
            "https_required"
        }
        val connection = (URL("${base.trimEnd(*charArrayOf())}/api/v1/$endpoint")
            .openConnection() as HttpURLConnection)
        try {
            // Redirects are not followed, so a 3xx response falls into the non-2xx branch below.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 35_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            if (token.isNotBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            connection.outputStream.use {
                it.write(body.toString().toByteArray())
            }
            val status = connection.responseCode
            // The thrown message is the "code" field of a JSON error body when one can be parsed,
            // and request_failed otherwise; error() throws IllegalStateException with it.
            if (status !in 200..299) {
                val code = connection.errorStream?.bufferedReader()?.use {
                    runCatching { JSONObject(it.readText()).optString("code") }.getOrNull()
                }.orEmpty().ifBlank { "request_failed" }
                error(code)
            }
            return connection.inputStream.bufferedReader().use {
                JSONObject(it.readText())
            }
        } finally {
            connection.disconnect()
        }
    }

    fun connect(server: String, code: String, redeem: Boolean) {
        if (syncLock.isLocked || code.isBlank()) return
        viewModelScope.launch {
            syncLock.withLock {
                try {
                    state = SyncState.Syncing
                    val trimmed = server.trim().trimEnd('/')
                    val pairing = if (redeem) {
                        withContext(Dispatchers.IO) {
                            KitchenRedeemKey(this@Kitchen, trimmed, code).compute()
                        }
                    } else {
                        code.trim()
                    }
                    if (redeem) pairingCode = pairing
                    val engine = engine()
                    val token = withContext(Dispatchers.IO) {
                        KitchenSessionOpener(this@Kitchen, trimmed, pairing, engine).compute()
                    }
                    origin = trimmed
                    connected = token.isNotEmpty()
                    state = SyncState.Pending
                } catch (exception: Exception) {
                    // A failed pairing keeps an existing connection's state as Offline; without
                    // one the app stays Local.
                    state = if (connected) SyncState.Offline else SyncState.Local
                    notifyError("pair_failed")
                }
            }
            // Started after syncLock is released, since synchronize would otherwise return
            // immediately.
            if (connected) synchronize()
        }
    }

    fun createInvite() {
        viewModelScope.launch {
            try {
                invite = withContext(Dispatchers.IO) {
                    KitchenInviteCreator(this@Kitchen).compute()
                }
            } catch (exception: Exception) {
                notifyError("invite_failed")
            }
        }
    }

    /**
     * Uses the stored session token; network and decoding failures propagate to the caller.
     */
    suspend fun readRecipePhoto(id: String): ByteArray {
        return withContext(Dispatchers.IO) {
            val token = store.setting("session")
            val value = api(origin, "recipe-photo/read", json("id" to id), token)
            Base64.decode(value.getString("data"), Base64.DEFAULT)
        }
    }

    suspend fun uploadRecipePhoto(photo: Uri): String {
        return withContext(Dispatchers.IO) {
            val token = store.setting("session")
            require(token.isNotBlank()) { "recipe_photo_pair" }
            // Uploads are refused without a session and capped at 8388608 bytes before being
            // base64 encoded.
            val bytes = photoBytes(photo, 8388608, "recipe_photo_size", "recipe_photo_invalid")
            val content = Base64.encodeToString(bytes, Base64.NO_WRAP)
            val value = api(
                origin,
                "recipe-photo/upload",
                json("data" to content),
                token,
            )
            value.getString("id")
        }
    }

    /**
     * Runs in the caller's coroutine, so store errors propagate instead of becoming save_failed.
     */
    suspend fun saveNotebookItems(items: List<Item>) {
        persist(items)
        analyze()
    }

    /**
     * The photo is uploaded first, so if it fails nothing is saved; the revision bump and cancel
     * then mirror edit().
     */
    suspend fun saveRecipeWithPhoto(fields: JSONObject, photo: Uri) {
        val photoId = uploadRecipePhoto(photo)
        revision += 1
        calculation?.cancel()
        persist(listOf(Item(fields.getString("id"), "recipe", fields.put("photo", photoId))))
        analyze()
    }

    /**
     * Reads in buffer-sized chunks and checks the total before each write, so an oversized stream
     * fails as soon as it passes the limit without being read to the end. A file of exactly
     * maximum bytes is accepted and one more byte fails; a null stream raises the missing code.
     */
    private fun photoBytes(
        photo: Uri,
        maximum: Int,
        oversized: String,
        missing: String,
    ): ByteArray {
        return getApplication<Application>().contentResolver.openInputStream(photo)?.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                require(output.size() + read <= maximum) { oversized }
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        } ?: error(missing)
    }

    suspend fun importArchive(uri: Uri): Int {
        // Each recipe from the native archive reader is stored under its own id; an empty archive
        // still persists an empty list, runs analysis and returns 0.
        val count = withContext(Dispatchers.IO) {
            val bytes = photoBytes(uri, 33554432, "archive_size", "archive_missing")
            val archive = Mobile.importRecipeArchive(bytes)
            objects(JSONArray(archive)).map {
                Item(
                    it.getString("id"),
                    "recipe",
                    it,
                )
            }
        }
        persist(count)
        analyze()
        return count.size
    }

    suspend fun exportArchive(uri: Uri) {
        // Recipes are copied on the calling thread before switching to IO, so the export works on
        // a snapshot.
        val source = recipes.map(::copy)
        withContext(Dispatchers.IO) {
            KitchenArchiveExporter(this@Kitchen, source, uri).export()
        }
    }

    fun importLink(url: String) {
        importDraft("link") { json("url" to url.trim()) }
    }

    fun importPhoto(uri: Uri) {
        importDraft("photo") {
            // Falls back to image/jpeg when the resolver reports no type.
            val mediaType = getApplication<Application>().contentResolver.getType(uri)
                ?: "image/jpeg"
            val bytes = photoBytes(uri, 5242880, "photo_size", "image_unavailable")
            json(
                "mime" to mediaType,
                "data" to Base64.encodeToString(bytes, Base64.NO_WRAP),
            )
        }
    }

    /**
     * Requires a paired session and allows one import at a time through the importing flag; the
     * body lambda is handed to the importer rather than evaluated here, and its result lands in
     * imported.
     */
    private fun importDraft(type: String, body: () -> JSONObject) {
        if (!connected) {
            notifyError("need_pair")
            return
        }
        if (importing) return
        viewModelScope.launch {
            importing = true
            try {
                imported = withContext(Dispatchers.IO) {
                    KitchenDraftImporter(this@Kitchen, type, body).compute()
                }
            } catch (exception: Exception) {
                notifyError(if (type == "photo") "photo_failed" else "link_failed")
            } finally {
                importing = false
            }
        }
    }

    /**
     * Releases the replica, if one was opened, and the store when the view model is discarded.
     */
    override fun onCleared() {
        super.onCleared()
        replica?.close()
        store.close()
    }

    /**
     * Loads on IO and publishes catalogue, starter recipes and records before setting ready, then
     * runs the first analysis and sync. On failure ready stays false, so analyze and synchronize
     * remain no-ops.
     */
    init {
        viewModelScope.launch {
            try {
                val snapshot = withContext(Dispatchers.IO) {
                    KitchenCatalogueLoader(this@Kitchen).load()
                }
                catalog = snapshot.first
                starter = snapshot.second
                records = snapshot.third
                ready = true
                analyze()
                if (connected) synchronize()
            } catch (exception: Exception) {
                notifyError("load_failed")
            }
        }
    }
}
