/*
 * Keeps a local copy of records as per-field lists of competing versions, plus a queue of outgoing
 * operations and a key-value settings table. update turns edits into operations, queues them in
 * pending and applies them at once through project. pending and acknowledge hand out batches and
 * drop them once confirmed. merge rebuilds fields from confirmed records and replays the queue,
 * and projection reduces each field to one value, reporting disagreements.
 */
package studio.beldavan.nutraide

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.LocalDate
import java.time.temporal.ChronoField
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class Store(context: Context) : SQLiteOpenHelper(context, "kitchen.sqlite", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // Each row is one field of one record; versions is a JSON array of {id, value} objects
        // whose value is JSON text, so concurrent writes can sit side by side.
        db.execSQL("CREATE TABLE fields(id TEXT, kind TEXT, field TEXT, versions TEXT, PRIMARY KEY(id,field))")
        db.execSQL("CREATE TABLE pending(seq INTEGER PRIMARY KEY AUTOINCREMENT, op TEXT NOT NULL)")
        db.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * A key that was never set reads as an empty string, the same as a stored empty value.
     */
    fun setting(key: String) = readableDatabase.rawQuery("SELECT value FROM settings WHERE key=?", arrayOf(key))
        .use { if (it.moveToFirst()) it.getString(0) else "" }

    fun set(key: String, value: String) = writableDatabase.execSQL("INSERT OR REPLACE INTO settings VALUES(?,?)", arrayOf(key, value))

    private fun versions(db: SQLiteDatabase, id: String, field: String): JSONArray =
        db.rawQuery("SELECT versions FROM fields WHERE id=? AND field=?", arrayOf(id, field)).use {
            if (it.moveToFirst()) JSONArray(it.getString(0)) else JSONArray()
        }

    /**
     * Drops every replaced version and any earlier copy of this same op, so replaying an op twice
     * leaves one entry, then appends the op's version.
     */
    private fun project(db: SQLiteDatabase, op: JSONObject) {
        val id = op.getString("record")
        val field = op.getString("field")
        val removed = op.array("replaces").texts().toHashSet()
        val kept = versions(db, id, field).objects().filter {
            it.getString("id") !in removed && it.getString("id") != op.getString("id")
        }.array()
        kept.put(json("id" to op.getString("id"), "value" to op.getString("value")))
        db.execSQL("INSERT OR REPLACE INTO fields VALUES(?,?,?,?)", arrayOf(id, op.getString("kind"), field, kept.toString()))
    }

    // resolve applies explicit winners; ordinary writes never silently overwrite another value.
    fun update(items: List<Item>, resolve: Boolean = false) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Current fields are loaded only when some item carries an expected value.
            val current = if (items.any { it.expectedSlot != null }) projection().items.associateBy { it.id } else emptyMap()
            for ((id, kind, fields, expected) in items) {
                // The record's whole fields JSON text must match exactly, and a missing record
                // compares as an empty string; throwing skips setTransactionSuccessful, so earlier
                // items in the batch roll back too.
                if (expected != null && current[id]?.fields?.toString().orEmpty() != expected) throw IllegalArgumentException("meal_changed")
                for (field in fields.keys()) {
                    if (field == "id") continue
                    // Wrapping in an array and stripping the brackets yields the value's JSON
                    // text, e.g. 5 stays 5 and the string a becomes "a"; projection parses it
                    // back.
                    val value = JSONArray().put(fields.get(field)).toString().drop(1).dropLast(1)
                    val existing = versions(db, id, field).objects()
                    // Writing the value a field already holds everywhere is skipped, but an empty
                    // field is always written.
                    if (existing.isNotEmpty() && existing.all { it.getString("value") == value }) continue
                    // Without resolve, a field already in dispute is left alone.
                    if (!resolve && existing.map { it.getString("value") }.distinct().size > 1) continue
                    // The op replaces every version read above, so after projecting, the field
                    // holds only this value.
                    val op = json(
                        "record" to id,
                        "id" to UUID.randomUUID().toString(),
                        "kind" to kind,
                        "field" to field,
                        "value" to value,
                        "replaces" to JSONArray(existing.map { it.getString("id") })
                    )
                    db.execSQL("INSERT INTO pending(op) VALUES(?)", arrayOf(op.toString()))
                    project(db, op)
                }
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    fun pending(): List<Pair<Long, JSONObject>> =
        readableDatabase.rawQuery("SELECT seq,op FROM pending ORDER BY seq LIMIT 48", null).use { cursor ->
            val result = mutableListOf<Pair<Long, JSONObject>>()
            var bytes = 0
            while (cursor.moveToNext()) {
                val text = cursor.getString(1)
                val size = text.encodeToByteArray().size
                // The first op is always taken even when oversized, so it cannot block the queue;
                // ops of 100,000 then 90,000 bytes give a batch of one.
                if (result.isNotEmpty() && bytes + size > 175_000) break
                result += cursor.getLong(0) to JSONObject(text)
                bytes += size
            }
            result
        }

    fun acknowledge(sequence: Long) {
        // Acknowledging a batch's last seq clears the whole batch.
        writableDatabase.delete("pending", "seq <= ?", arrayOf(sequence.toString()))
    }

    // Confirmed records remain the base; pending operations are replayed on top of them.
    fun merge(records: JSONArray) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Local fields are discarded and rebuilt from the records, which supply each field's
            // versions array ready-made.
            db.delete("fields", null, null)
            for (record in records.objects()) {
                val fields = record.getJSONObject("fields")
                for (field in fields.keys()) {
                    db.execSQL("INSERT INTO fields VALUES(?,?,?,?)", arrayOf(
                        record.getString("id"), record.getString("kind"), field, fields.getJSONArray(field).toString()
                    ))
                }
            }
            // Queued ops not yet acknowledged are replayed in seq order, so they survive the
            // rebuild.
            db.rawQuery("SELECT op FROM pending ORDER BY seq", null).use { cursor ->
                while (cursor.moveToNext()) project(db, JSONObject(cursor.getString(0)))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    fun projection(): Projection {
        val items = linkedMapOf<String, Item>()
        val conflicts = mutableListOf<Dispute>()
        readableDatabase.rawQuery("SELECT id,kind,field,versions FROM fields ORDER BY id,field", null).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getString(0); val kind = cursor.getString(1); val field = cursor.getString(2)
                // Sorting by version id picks the lowest id as the shown value, the same on every
                // copy holding the same versions.
                val versions = JSONArray(cursor.getString(3)).objects().sortedBy { it.getString("id") }
                if (versions.isEmpty()) continue
                val item = items.getOrPut(id) { Item(id, kind, json("id" to id)) }
                item.fields.put(field, JSONTokener(versions.first().getString("value")).nextValue())
                if (versions.map { it.getString("value") }.distinct().size > 1) conflicts += Dispute(id, kind, field, versions)
            }
        }
        // Only items whose shown deleted field is true are hidden; their disputes are still
        // returned.
        return Projection(items.values.filterNot { it.fields.optBoolean("deleted") }, conflicts)
    }
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun JSONArray.texts(): List<String> = (0 until length()).map { getString(it) }

/**
 * A missing or non-array key yields an empty array instead of throwing.
 */
fun JSONObject.array(key: String): JSONArray = optJSONArray(key) ?: JSONArray()

fun JSONObject.copy(): JSONObject = JSONObject(toString())

fun json(vararg entries: Pair<String, Any?>): JSONObject = JSONObject().apply {
    for ((key, value) in entries) put(key, value)
}

fun List<JSONObject>.array(): JSONArray = JSONArray(this)

// Monday of the current week.
fun monday(): LocalDate = LocalDate.now().with(ChronoField.DAY_OF_WEEK, 1)

fun slotId(week: String, day: Int, slot: String) = "slot:$week:$day:$slot"

/**
 * Builds a new object on each call, so callers may change it freely.
 */
fun defaultAdult() = json(
    "id" to "adult-default-0001",
    "name" to "Adult 1",
    "diets" to JSONArray(),
    "energy" to 2000,
    "autoEnergy" to true,
    "weight" to 70,
    "age" to 30,
    "group" to "adultM"
)
