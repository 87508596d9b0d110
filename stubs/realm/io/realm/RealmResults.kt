// Stands in for Realm Java (io.realm): an in-memory replacement, since Realm's native core does not
// load on this JVM. Query results as a read-only list; while they have change listeners, a commit
// that changes their class re-runs the query and tells the listeners on the main looper.
package io.realm

class RealmResults<E> internal constructor(private val query: RealmQuery<E>, items: List<E>) : AbstractList<E>() {
    @Volatile
    private var items: List<E> = items
    private val listeners = ArrayList<RealmChangeListener<RealmResults<E>>>()

    internal val type: Class<E> get() = query.clazz

    override val size: Int get() = items.size

    override fun get(index: Int): E = items[index]

    fun where(): RealmQuery<E> = RealmQuery(query.clazz) { items }

    fun sort(fieldName: String, sortOrder: Sort = Sort.ASCENDING): RealmResults<E> = where().sort(fieldName, sortOrder).findAll()

    fun deleteAllFromRealm() {
        // No transaction is needed here; Realm Java throws IllegalStateException outside one.
        Realm.delete(items)
        items = emptyList()
    }

    fun addChangeListener(listener: RealmChangeListener<RealmResults<E>>) {
        listeners.add(listener)
        Realm.listen(this, true)
    }

    fun removeAllChangeListeners() {
        listeners.clear()
        Realm.listen(this, false)
    }

    internal fun update() {
        items = query.run()
        ArrayList(listeners).forEach { if (it in listeners) it.onChange(this) }
    }
}
