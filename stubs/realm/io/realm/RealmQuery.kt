// Stands in for Realm Java (io.realm): an in-memory replacement, since Realm's native core does not
// load on this JVM. A query filters the stored model instances by field name (dotted paths follow
// links and lists) and sorts them; conditions are joined by AND, or() starts an alternative.
package io.realm

import android.os.Handler
import android.os.Looper

class RealmQuery<E> internal constructor(internal val clazz: Class<E>, private val source: () -> List<E>) {
    private val alternatives = mutableListOf(mutableListOf<(Any?) -> Boolean>())
    private var order: Comparator<E>? = null

    private fun test(fieldName: String, predicate: (Any?) -> Boolean): RealmQuery<E> {
        val path = fieldName.split('.')
        Fields.check(clazz, path)
        alternatives.last().add { obj -> Fields.values(obj, path).any(predicate) }
        return this
    }

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = test(fieldName) { it == value }

    fun equalTo(fieldName: String, value: Int?): RealmQuery<E> = test(fieldName) { it == value }

    fun greaterThanOrEqualTo(fieldName: String, value: Int): RealmQuery<E> = test(fieldName) { it is Int && it >= value }

    fun `in`(fieldName: String, values: Array<out Any?>): RealmQuery<E> = test(fieldName) { it in values }

    fun contains(fieldName: String, value: String, casing: Case = Case.SENSITIVE): RealmQuery<E> =
        test(fieldName) { it is String && it.contains(value, ignoreCase = casing == Case.INSENSITIVE) }

    fun or(): RealmQuery<E> {
        alternatives.add(mutableListOf())
        return this
    }

    fun sort(fieldName: String, sortOrder: Sort = Sort.ASCENDING): RealmQuery<E> = sort(arrayOf(fieldName), arrayOf(sortOrder))

    fun sort(fieldNames: Array<String>, sortOrders: Array<Sort>): RealmQuery<E> {
        order = fieldNames.indices.map { i ->
            val path = fieldNames[i].split('.')
            Fields.check(clazz, path)
            val ascending = Comparator<E> { a, b ->
                @Suppress("UNCHECKED_CAST")
                compareValues(Fields.values(a, path).firstOrNull() as Comparable<Any>?, Fields.values(b, path).firstOrNull() as Comparable<Any>?)
            }
            if (sortOrders[i] == Sort.DESCENDING) ascending.reversed() else ascending
        }.reduce { first, next -> first.then(next) }
        return this
    }

    internal fun run(): List<E> {
        val found = source().filter { obj -> alternatives.any { all -> all.all { it(obj) } } }
        return order?.let { found.sortedWith(it) } ?: found
    }

    fun count(): Long = run().size.toLong()

    fun findFirst(): E? = run().firstOrNull()

    fun findAll(): RealmResults<E> = RealmResults(this, run())

    /** Returns empty results at once; they are filled and their listeners told on the main looper. */
    fun findAllAsync(): RealmResults<E> {
        val results = RealmResults(this, emptyList())
        // Always posts to the main looper, whichever thread calls; Realm Java delivers on the
        // caller's looper and throws on a thread without one.
        Handler(Looper.getMainLooper()).post { results.update() }
        return results
    }
}
