// Stands in for Realm Java (io.realm): an in-memory replacement, since Realm's native core does not
// load on this JVM. One store per process, emptied by Realm.init; it keeps the model instances
// themselves, and a commit tells the listening results of the changed classes on the main looper.
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.IdentityHashMap

class Realm private constructor() {

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(clazz) { all(clazz) }

    /**
     * Empty in this stub: writes outside a transaction are accepted here, unlike Realm Java, which
     * throws IllegalStateException for them.
     */
    fun beginTransaction() {}

    fun commitTransaction() {
        val targets = synchronized(lock) {
            val classes = HashSet(changed)
            changed.clear()
            listening.filter { it.type in classes }
        }
        if (targets.isNotEmpty()) Handler(Looper.getMainLooper()).post { targets.forEach { it.update() } }
    }

    /** Adds the object, or copies its fields onto the stored one with the same primary key. */
    fun insertOrUpdate(obj: RealmObject) {
        synchronized(lock) {
            val list = store.getOrPut(obj.javaClass) { ArrayList() }
            val key = Fields.primaryKey(obj.javaClass)
            val existing = if (key == null) null else list.firstOrNull { key.get(it) == key.get(obj) }
            if (existing == null) list.add(obj)
            else if (existing !== obj) Fields.of(obj.javaClass).forEach { it.set(existing, it.get(obj)) }
            changed.add(obj.javaClass)
        }
    }

    fun close() {}

    companion object {
        private val instance = Realm()
        private val lock = Any()
        private val store = HashMap<Class<*>, MutableList<Any>>()
        private val changed = HashSet<Class<*>>()
        private val listening: MutableSet<RealmResults<*>> = Collections.newSetFromMap(IdentityHashMap())

        @JvmStatic
        fun init(context: Context) {
            synchronized(lock) {
                // Realm Java's init keeps data already stored; this one empties the store.
                store.clear()
                changed.clear()
                listening.clear()
            }
        }

        @JvmStatic
        fun getDefaultInstance(): Realm = instance

        internal fun <E> all(clazz: Class<E>): List<E> =
            synchronized(lock) { store[clazz]?.map { clazz.cast(it) } ?: emptyList() }

        internal fun delete(objects: Collection<Any?>) {
            synchronized(lock) {
                val gone: MutableSet<Any?> = Collections.newSetFromMap(IdentityHashMap())
                gone.addAll(objects)
                gone.filterNotNull().forEach { obj ->
                    if (store[obj.javaClass]?.removeAll { it in gone } == true) changed.add(obj.javaClass)
                }
            }
        }

        internal fun listen(results: RealmResults<*>, on: Boolean) {
            synchronized(lock) { if (on) listening.add(results) else listening.remove(results) }
        }
    }
}
