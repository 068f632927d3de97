/*
 * STAND-IN for Cloud Firestore (a Google server; its Android SDK is not served here).
 * An in-memory store, one a process, with only the members this app calls: documents with auto
 * ids, set/update/delete, batches, equality and less-than filters, ordering, and live snapshot
 * listeners, which get the current result at once and again after each write that changes it.
 * Objects are mapped to fields and back in Mapping.kt.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap

class FirebaseFirestore private constructor() {
    private val collections = HashMap<String, TreeMap<String, Map<String, Any?>>>()
    private val listeners = LinkedHashSet<() -> Unit>()

    fun collection(path: String) = CollectionReference(this, path)

    fun batch() = WriteBatch(this)

    internal fun read(ref: DocumentReference) = synchronized(this) { collections[ref.collection]?.get(ref.id) }

    internal fun read(collection: String) = synchronized(this) { collections[collection]?.toList().orEmpty() }

    /** Applies all writes or, when one updates a missing document, none. */
    internal fun commit(writes: List<Write>): Task<Void> = synchronized(this) {
        writes.firstOrNull { it.update && read(it.ref) == null }?.let {
            return Tasks.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: ${it.ref.path}"))
        }
        for (w in writes) {
            val docs = collections.getOrPut(w.ref.collection) { TreeMap() }
            when {
                w.fields == null -> docs.remove(w.ref.id)
                // A dotted field name becomes one literal key here, where the SDK's update takes
                // it as a path into nested maps.
                w.update -> docs[w.ref.id] = docs.getValue(w.ref.id) + w.fields
                else -> docs[w.ref.id] = w.fields
            }
        }
        // Writes land and listeners run on the calling thread, under the lock, before commit
        // returns an already complete Task; the SDK delivers snapshots later on the main thread
        // and completes the Task when the server confirms.
        listeners.toList().forEach { it() }
        Tasks.forResult(null)
    }

    /** Calls onChange with the current value now and after each write that changes it. */
    internal fun <T> listen(current: () -> T, onChange: (T) -> Unit): ListenerRegistration = synchronized(this) {
        var last = current()
        val listener = {
            val now = current()
            if (now != last) {
                last = now
                onChange(now)
            }
        }
        listeners += listener
        onChange(last)
        ListenerRegistration { synchronized(this) { listeners -= listener } }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** A set (fields), an update (update, fields) or a delete (no fields) of one document. */
internal class Write(val ref: DocumentReference, val fields: Map<String, Any?>?, val update: Boolean = false)

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val inequalityField: String? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?) =
        Query(db, path, filters + { it.containsKey(field) && compareValues(it[field], value) == 0 }, orders, inequalityField)

    /** Matches only values of the same type as value, as the SDK does. */
    fun whereLessThan(field: String, value: Any) = Query(db, path, filters + {
        rank(it[field]) == rank(value) && compareValues(it[field], value) < 0
    }, orders, inequalityField ?: field)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        Query(db, path, filters, orders + (field to direction), inequalityField)

    /**
     * The Task is complete on return, so its result can be read at once; the SDK's get() completes
     * later, and reading result before then throws.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(QuerySnapshot(run()))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) =
        db.listen(::run) { listener.onEvent(QuerySnapshot(it), null) }

    /**
     * Matching documents ordered by id, then by the orderBy fields (documents without such a field
     * are left out) or, with none given, by the field of an inequality filter.
     */
    private fun run(): List<DocumentSnapshot> {
        val sort = orders.ifEmpty { listOfNotNull(inequalityField?.let { it to Direction.ASCENDING }) }
        return db.read(path)
            .filter { (_, fields) -> filters.all { it(fields) } && sort.all { fields.containsKey(it.first) } }
            .sortedWith { (_, a), (_, b) ->
                sort.asSequence().map { (field, dir) ->
                    compareValues(a[field], b[field]) * if (dir == Direction.ASCENDING) 1 else -1
                }.firstOrNull { it != 0 } ?: 0
            }
            .map { (id, fields) -> DocumentSnapshot(DocumentReference(db, path, id), fields) }
    }

    private companion object {
        /** Firestore's order of types: null, booleans, numbers, strings, then anything else. */
        fun rank(v: Any?) = when (v) {
            null -> 0
            is Boolean -> 1
            is Number -> 2
            is String -> 3
            else -> 4
        }

        /**
         * Types beyond these four share rank 4 and compare by toString here, while the SDK gives
         * NaN, timestamps, bytes, references, geopoints, arrays and maps each their own place.
         */
        fun compareValues(a: Any?, b: Any?): Int = when {
            rank(a) != rank(b) -> rank(a).compareTo(rank(b))
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is Boolean && b is Boolean -> a.compareTo(b)
            a is String && b is String -> a.compareTo(b)
            else -> if (a == b) 0 else a.toString().compareTo(b.toString())
        }
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    /** A new document with an auto id of 20 letters and digits. */
    fun document() = document(List(20) { AUTO_ID_CHARS.random() }.joinToString(""))

    fun document(id: String) = DocumentReference(db, path, id)

    private companion object {
        const val AUTO_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    internal val collection: String,
    val id: String
) {
    internal val path get() = "$collection/$id"

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, db.read(this)))

    fun set(data: Any): Task<Void> = db.commit(listOf(Write(this, Mapping.toFields(data))))

    fun update(field: String, value: Any?) = update(mapOf(field to value))

    fun update(data: Map<String, Any?>): Task<Void> = db.commit(listOf(Write(this, Mapping.toFields(data), update = true)))

    fun delete(): Task<Void> = db.commit(listOf(Write(this, null)))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) =
        db.listen({ db.read(this) }) { listener.onEvent(DocumentSnapshot(this, it), null) }

    override fun equals(other: Any?) = other is DocumentReference && other.path == path

    override fun hashCode() = path.hashCode()
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {
    val id get() = reference.id

    fun exists() = fields != null

    fun <T> toObject(type: Class<T>): T? = fields?.let { Mapping.toObject(it, type) }

    fun getString(field: String) = fields?.get(field) as String?

    fun getBoolean(field: String) = fields?.get(field) as Boolean?

    override fun equals(other: Any?) = other is DocumentSnapshot && other.reference == reference && other.fields == fields

    override fun hashCode() = reference.hashCode()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    fun <T> toObjects(type: Class<T>): List<T> = documents.map { it.toObject(type)!! }
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = mutableListOf<Write>()

    fun update(ref: DocumentReference, field: String, value: Any?) = apply {
        writes += Write(ref, Mapping.toFields(mapOf(field to value)), update = true)
    }

    fun delete(ref: DocumentReference) = apply { writes += Write(ref, null) }

    fun commit() = db.commit(writes.toList())
}
